package com.galletor.plugins.imageupload;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import galletor.online.chess.R;

/**
 * Counts faces on a bitmap in the background and adds a square 200x200 thumbnail of each face to
 * the activity's adapter.
 */
public class FaceDetectorAsyncTask extends AsyncTask<Bitmap, Void, Integer> {

    /**
     * Holds the parent activity.
     */
    private PicSelectActivity picSelectActivity;

    /**
     * Holds the progress dialog to display.
     */
    private ProgressDialog dialog;


    /**
     * Constructor for the face detetcor async task.
     *
     * @param _PicSelectActivity The parent activity.
     */
    public FaceDetectorAsyncTask(PicSelectActivity _PicSelectActivity) {
        picSelectActivity = _PicSelectActivity;
        dialog = new ProgressDialog(_PicSelectActivity);
    }


    /**
     * Helper method to update status dialog before doInBackground().
     */
    protected void onPreExecute() {
        dialog.setMessage(picSelectActivity.getString(R.string.image_loader_analysing_faces));
        dialog.show();
    }


    /**
     * Updates the UI after everything has been calculated.
     *
     * @param _Result The number of faces detected.
     */
    protected void onPostExecute(final Integer _Result) {

        try {

            // Show no faces found label
            if (_Result == 0) {
                // The no-faces label is only shown, never hidden again here.
                TextView lblNoFaces = (TextView) picSelectActivity.findViewById(R.id.image_label_no_faces);
                lblNoFaces.setText(R.string.image_no_faces);
                lblNoFaces.setVisibility(View.VISIBLE);
            }

            // Update adapter
            picSelectActivity.picGallery.setAdapter(picSelectActivity.imgAdapt);

            // Update UI
            dialog.dismiss();
        } catch (final Exception ex) {

        }

        // Runs on the UI thread, so the adapter can be reattached to show thumbnails added during
        // the scan.
        super.onPostExecute(_Result);
    }


    /**
     * Start the actual face detection algorithm.
     *
     * @param _Params The bitmap which will be analyzed.
     * @return int The number of faces detected.
     */
    protected Integer doInBackground(Bitmap... _Params) {

        try {

            // Detect faces
            return detectFaces(_Params[0]);

        } catch (final Exception ex) {
            // Any failure in the scan, including one partway through the loop, reports 0 faces;
            // thumbnails already added stay in the adapter.
            return 0;
        }

    }


    /**
     * Detects the faces on the given _Bitmap and adds a thumbnail of each face to the adapter.
     *
     * @param _Bitmap The bitmap to scan.
     * @return int The number of detected faces.
     */
    public int detectFaces(final Bitmap _Bitmap) {

        int countFaces = 0;

        // Get dimension of the image
        int width = _Bitmap.getWidth();
        int height = _Bitmap.getHeight();

        // Create a face detector and scan the bitmap
        FaceDetector.Face[] faces = new FaceDetector.Face[10];
        // The array length and the detector limit must match; at most 10 faces are found.
        FaceDetector faceDetector = new FaceDetector(width, height, 10);
        countFaces = faceDetector.findFaces(_Bitmap, faces);

        for (int i = 0; i < countFaces; i++) {

            // Get face object
            FaceDetector.Face face = faces[i];

            // Get face area
            Area area = getAreaForFace(face, _Bitmap.getWidth(), _Bitmap.getHeight(), 1);

            // Get cropped preview image
            Bitmap croppedBitmap = Bitmap.createBitmap(_Bitmap, area.startX, area.startY, area.width, area.height);
            // The crop is always square, so scaling to 200x200 keeps its proportions.
            Bitmap croppedBitmapThumb = Bitmap.createScaledBitmap(croppedBitmap, 200, 200, true);

            // Add image to adapter
            picSelectActivity.imgAdapt.addPic(croppedBitmapThumb, face, area);
        }

        return countFaces;
    }


    /**
     * Helper method which computes the area around a face.
     *
     * @param _Face The detected _Face object.
     * @param _Width The image input width.
     * @param _Height The image input height.
     * @param _DivideBy The factor the area is scaled by.
     * @return Area The area containing the face.
     */
    private Area getAreaForFace(FaceDetector.Face _Face, final int _Width, final int _Height, float _DivideBy) {

        // Get measures
        final PointF mid = new PointF();
        _Face.getMidPoint(mid);
        final float eyeDist = _Face.eyesDistance();

        // Get ratio
        final float widthFace = 3 * eyeDist;
        // Box before fitting is 3 eye distances either side of the midpoint, 2 above and 4 below,
        // clipped to the image.
        int startX = Math.max(0, (int) (mid.x - widthFace));
        int startY = Math.max(0, (int) (mid.y - (2 * eyeDist)));
        int endX = Math.min(_Width, (int) (mid.x + widthFace));
        int endY = Math.min(_Height, (int) (mid.y + (4 * eyeDist)));

        // Make sure it has the correct supported proportions
        startX = (int) mid.x - Math.min((int) mid.x - startX, endX - (int) mid.x);
        startY = (int) mid.y - Math.min((int) mid.y - startY, (endY - (int) mid.y) / 2);
        // Both terms keep the square inside the clipped box, so it fits the image.
        final int width = Math.min(((int) mid.x - startX) * 2, ((int) mid.y - startY) * 3);
        startX = (int) mid.x - (width / 2);
        startY = (int) mid.y - (width / 3);

        // Scale
        final int endWidth = (int) (_DivideBy * width);

        // Return area
        return new Area((int) (Math.max(0, startX) * _DivideBy), (int) (Math.max(0, startY) * _DivideBy), endWidth,
            endWidth);
    }
}
