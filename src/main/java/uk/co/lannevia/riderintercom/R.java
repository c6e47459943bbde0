package uk.co.lannevia.riderintercom;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int card = 2131034156;
        public static int green = 2131034218;
        public static int muted = 2131034875;
        public static int orange = 2131034878;
        public static int orange_dark = 2131034879;
        public static int red = 2131034888;
        public static int surface = 2131034895;
        public static int white = 2131034904;
        public static int yellow = 2131034905;
    }
    public static final class drawable {
        private drawable() {}

        public static int ic_close = 2131165348;
        public static int ic_mic = 2131165353;
        public static int ic_mic_off = 2131165354;
        public static int ic_settings = 2131165360;
        public static int ic_share = 2131165361;
        public static int logo = 2131165363;
    }
    public static final class id {
        private id() {}

        public static int announceSwitch = 2131230796;
        public static int closeButton = 2131230828;
        public static int copyButton = 2131230837;
        public static int editNameButton = 2131230874;
        public static int homePanel = 2131230915;
        public static int homeSettingsButton = 2131230916;
        public static int input = 2131230927;
        public static int inputLayout = 2131230928;
        public static int joinRideButton = 2131230933;
        public static int leaveButton = 2131230938;
        public static int linkText = 2131230946;
        public static int muteButton = 2131231008;
        public static int nameLabel = 2131231009;
        public static int newRideButton = 2131231018;
        public static int progress = 2131231058;
        public static int qrImage = 2131231061;
        public static int recentCard = 2131231064;
        public static int recentCount = 2131231065;
        public static int recentName = 2131231066;
        public static int rejoinButton = 2131231068;
        public static int riderList = 2131231071;
        public static int roomPanel = 2131231076;
        public static int roomTitle = 2131231077;
        public static int settingsButton = 2131231103;
        public static int shareButton = 2131231104;
        public static int shareLinkButton = 2131231105;
        public static int statusText = 2131231134;
        public static int tonesSwitch = 2131231174;
        public static int updateButton = 2131231193;
        public static int updateStatus = 2131231194;
        public static int versionText = 2131231196;
        public static int windSwitch = 2131231206;
    }
    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int dialog_input = 2131427373;
        public static int dialog_settings = 2131427374;
        public static int dialog_share = 2131427375;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
    }
    public static final class style {
        private style() {}

        public static int Theme_RiderIntercom = 2131755636;
    }
    public static final class xml {
        private xml() {}

        public static int file_paths = 2131886080;
    }
}
