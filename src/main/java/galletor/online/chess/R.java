package galletor.online.chess;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 0x7f050019;
        public static int cdv_splashscreen_background = 0x7f050034;
        public static int lightgrey = 0x7f05004a;
        public static int primary = 0x7f05005a;
        public static int primary_dark = 0x7f05005b;

        private color() {}
    }

    public static final class drawable {
        public static int ic_action_next_item = 0x7f070072;
        public static int ic_action_previous_item = 0x7f070073;
        public static int ic_action_remove = 0x7f070074;
        public static int ic_cdv_splashscreen = 0x7f07007b;
        public static int icon = 0x7f07007f;
        public static int notification_icon = 0x7f070089;
        public static int notification_icon_large = 0x7f07008b;

        private drawable() {}
    }

    public static final class id {
        public static int gallery = 0x7f080078;
        public static int image_label_no_faces = 0x7f080086;
        public static int picture = 0x7f0800a7;

        private id() {}
    }

    public static final class layout {
        public static int imageupload_main = 0x7f0b0025;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;

        private mipmap() {}
    }

    public static final class string {
        public static int activity_name = 0x7f0e001b;
        public static int app_name = 0x7f0e001f;
        public static int com_crashlytics_android_build_id = 0x7f0e0028;
        public static int default_notification_channel_id = 0x7f0e003c;
        public static int default_notification_channel_name = 0x7f0e003d;
        public static int default_web_client_id = 0x7f0e003e;
        public static int firebase_database_url = 0x7f0e0043;
        public static int gcm_defaultSenderId = 0x7f0e0044;
        public static int google_api_key = 0x7f0e0045;
        public static int google_app_id = 0x7f0e0046;
        public static int google_crash_reporting_api_key = 0x7f0e0047;
        public static int google_storage_bucket = 0x7f0e0048;
        public static int image_loader_analysing_faces = 0x7f0e0049;
        public static int image_loader_uploading_image = 0x7f0e004a;
        public static int image_no_faces = 0x7f0e004b;
        public static int image_picture = 0x7f0e004c;
        public static int image_select_intro = 0x7f0e004d;
        public static int image_select_picture = 0x7f0e004e;
        public static int image_upload_failed = 0x7f0e004f;
        public static int launcher_name = 0x7f0e0050;
        public static int project_id = 0x7f0e0060;

        private string() {}
    }

    public static final class style {
        public static int Theme_App_SplashScreen = 0x7f0f0113;

        private style() {}
    }

    public static final class styleable {
        public static int[] PicGallery = {0x0101004c};
        public static int PicGallery_android_galleryItemBackground = 0;

        private styleable() {}
    }

    public static final class xml {
        public static int cdv_core_file_provider_paths = 0x7f110000;
        public static int config = 0x7f110002;
        public static int file_paths = 0x7f110003;
        public static int provider_paths = 0x7f110006;
        public static int sharing_paths = 0x7f110007;

        private xml() {}
    }
}
