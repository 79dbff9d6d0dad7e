package com.galletor.plugins.imageupload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import galletor.online.chess.MainActivity;
import galletor.online.chess.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Uploads the chosen image to imageUploadPath as a multipart POST with the user id and password.
 */
public class ImageUploadAsyncTask extends AsyncTask<Integer, Void, Boolean> {

    /**
     * Holds the parent activity.
     */
    private PicSelectActivity picSelectActivity;

    /**
     * Holds the progress dialog to display.
     */
    private ProgressDialog dialog;

    /**
     * Holds the user id of the logged in user.
     */
    private int userId;

    /**
     * Holds the password of the logged in user.
     */
    private String password;

    /**
     * Holds the path to the upload server script.
     */
    private String imageUploadPath;


    /**
     * Constructor for the image upload async task.
     *
     * @param _PicSelectActivity The parent activity.
     */
    public ImageUploadAsyncTask(PicSelectActivity _PicSelectActivity, int userId, String password,
            String imageUploadPath) {
        picSelectActivity = _PicSelectActivity;
        dialog = new ProgressDialog(_PicSelectActivity);
        this.userId = userId;
        this.password = password;
        this.imageUploadPath = imageUploadPath;
    }


    /**
     * Helper method to update status dialog before doInBackground().
     */
    protected void onPreExecute() {
        dialog.setMessage(picSelectActivity.getString(R.string.image_loader_uploading_image));
        dialog.show();
    }


    /**
     * Updates the UI after the upload has finished.
     *
     * @param result Whether the upload has been successful.
     */
    protected void onPostExecute(final Boolean result) {
        if (result) {
            // Return result to the calling activity
            Intent result_intent = new Intent();
            // Only reached when result is true, so the extra is always true.
            result_intent.putExtra("result", result);
            picSelectActivity.setResult(Activity.RESULT_OK, result_intent);
            picSelectActivity.finish();

        } else {
            // Show upload failed label
            TextView lblNoFaces = (TextView) picSelectActivity.findViewById(R.id.image_label_no_faces);
            lblNoFaces.setText(R.string.image_upload_failed);
            lblNoFaces.setVisibility(View.VISIBLE);
        }

        // Failures while dismissing are ignored.
        try {
            // Update UI
            dialog.dismiss();
        } catch (final Exception ex) {
        }

        super.onPostExecute(result);
    }


    /**
     * Start the actual image upload.
     *
     * @param _Params The index of the selected image in the adapter.
     * @return Boolean Whether the upload has been successful.
     */
    protected Boolean doInBackground(Integer... _Params) {
        boolean result = false;
        int selectedListItem = _Params[0];
        PicSelectActivity.PicAdapter adapt = picSelectActivity.imgAdapt;
        int origFileWidth = picSelectActivity.origFileWidth;
        int origFileHeight = picSelectActivity.origFileHeight;
        int orginalOrientation = picSelectActivity.orginalOrientation;
        float origSampleSize = picSelectActivity.origSampleSize;
        Uri origUri = picSelectActivity.origUri;
        // Without a face, the adapter bitmap is uploaded as it is. With a face, the region is cut
        // again from the original file in full quality.
        if (adapt.getFace(selectedListItem) == null) {
            result = uploadImage(adapt.getBitmap(selectedListItem));
        } else {
            // Correct width and height in case picture is rotated
            if (orginalOrientation == 270 || orginalOrientation == 90) {
                int temp = origFileHeight;
                origFileHeight = origFileWidth;
                origFileWidth = temp;
            }

            // Get coordinates for full quality image
            Area fullQualityArea = new Area(adapt.getArea(selectedListItem), origSampleSize);

            // Receive full quality image from original file
            InputStream is = null;
            try {
                is = MainActivity.getInstance().getContentResolver().openInputStream(origUri);

                Bitmap bitmap = ImageTool.getFullQualityImageRegion(is,
                    fullQualityArea.getRect(orginalOrientation, origFileWidth, origFileHeight));
                // The region is cropped first and rotated afterwards.
                result = uploadImage(ImageTool.getRotatedImage(bitmap, orginalOrientation));
            } catch (final FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (final IOException ex) {
                ex.printStackTrace();
            } catch (final Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (final IOException ex) {
                }
            }
        }
        // Stays false after any exception.
        return result;
    }


    /**
     * Uploads the _Bitmap to the server.
     *
     * @param _Bitmap The bitmap to upload
     * @return True or false depending on the success of the upload.
     */
    public boolean uploadImage(final Bitmap _Bitmap) {
        String serverResponseMessage = null;
        int serverResponseCode = -1;
        boolean result = false;
        HttpURLConnection con = null;

        // A null bitmap counts as a failed upload, and no request is sent.
        if (_Bitmap == null) {
            return false;
        }

        // DO THE UPLOAD
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG quality.
            _Bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            InputStream bis = new ByteArrayInputStream(stream.toByteArray());

            URL url = new URL(imageUploadPath);
            con = (HttpURLConnection) url.openConnection();
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "*****";
            int bytesRead, bytesAvailable, bufferSize;
            byte[] buffer;
            int maxBufferSize = 1024 * 1024;

            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("ENCTYPE", "multipart/form-data");
            // Each part starts with "--" plus the boundary, and the body ends with "--*****--".
            con.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);

            // CREATE MULTIPART REQUEST
            DataOutputStream dos = new DataOutputStream(con.getOutputStream());
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"userID\"" + lineEnd);
            dos.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
            String userIdString = String.valueOf(userId);
            // writeBytes writes one byte per char, so the char count equals the bytes sent. A user
            // id of 4711 gives a length of 4.
            dos.writeBytes("Content-Length: " + userIdString.length() + lineEnd);
            dos.writeBytes(lineEnd);
            dos.writeBytes(userIdString + lineEnd);
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"password\"" + lineEnd);
            dos.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
            byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
            dos.writeBytes("Content-Length: " + passwordBytes.length + lineEnd);
            dos.writeBytes(lineEnd);
            dos.write(passwordBytes);
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\"" + lineEnd);
            dos.writeBytes(lineEnd);
            // For a ByteArrayInputStream, available() is the number of unread bytes, so each read
            // fills the whole chunk. Chunks are at most 1 MiB and shrink from the first size, so
            // the buffer allocated once always fits. Example: 2.5 MiB goes out as 1, 1 and 0.5
            // MiB. The loop stops when 0 remains.
            bytesAvailable = bis.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];
            bytesRead = bis.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                dos.write(buffer, 0, bufferSize);
                bytesAvailable = bis.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = bis.read(buffer, 0, bufferSize);
            }
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            // Sends the request and reads the status line.
            serverResponseMessage = con.getResponseMessage();
            serverResponseCode = con.getResponseCode();

            bis.close();
            dos.flush();
            dos.close();
        } catch (final Exception ex) {

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        // Success means a 2xx status whose reason phrase does not contain "ERROR". A missing
        // response or an HTTP error status such as 404 or 500 counts as failure.
        if (serverResponseMessage != null) {
            result = serverResponseCode / 100 == 2 && !serverResponseMessage.contains("ERROR");
        }

        return result;
    }
}
