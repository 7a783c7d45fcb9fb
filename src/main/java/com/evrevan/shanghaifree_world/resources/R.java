package com.evrevan.shanghaifree_world.resources;

public final class R {
    private R() {}

    public static final class style {
        public static final int ButtonBackground = 0x7f060001;
        public static final int NotificationText = 0x7f060002;
        public static final int NotificationTextSecondary = 0x7f060003;
        public static final int NotificationTextShadow = 0x7f060004;
        public static final int NotificationTitle = 0x7f060005;
        private style() {}
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int kilobytes_per_second = 0x7f050002;
        public static final int notification_download_complete = 0x7f050003;
        public static final int notification_download_failed = 0x7f050004;
        public static final int state_completed = 0x7f050005;
        public static final int state_connecting = 0x7f050006;
        public static final int state_downloading = 0x7f050007;
        public static final int state_failed = 0x7f050008;
        public static final int state_failed_cancelled = 0x7f050009;
        public static final int state_failed_fetching_url = 0x7f05000a;
        public static final int state_failed_sdcard_full = 0x7f05000b;
        public static final int state_failed_unlicensed = 0x7f05000c;
        public static final int state_fetching_url = 0x7f05000d;
        public static final int state_idle = 0x7f05000e;
        public static final int state_paused_by_request = 0x7f05000f;
        public static final int state_paused_network_setup_failure = 0x7f050010;
        public static final int state_paused_network_unavailable = 0x7f050011;
        public static final int state_paused_roaming = 0x7f050012;
        public static final int state_paused_sdcard_unavailable = 0x7f050013;
        public static final int state_paused_wifi_disabled = 0x7f050014;
        public static final int state_paused_wifi_unavailable = 0x7f050015;
        public static final int state_unknown = 0x7f050016;
        public static final int text_button_cancel = 0x7f050017;
        public static final int text_button_cancel_verify = 0x7f050018;
        public static final int text_button_pause = 0x7f050019;
        public static final int text_button_resume = 0x7f05001a;
        public static final int text_button_resume_cellular = 0x7f05001b;
        public static final int text_button_wifi_settings = 0x7f05001c;
        public static final int text_paused_cellular = 0x7f05001d;
        public static final int text_paused_cellular_2 = 0x7f05001e;
        public static final int text_validation_complete = 0x7f05001f;
        public static final int text_validation_failed = 0x7f050020;
        public static final int text_verifying_download = 0x7f050021;
        public static final int time_remaining = 0x7f050022;
        public static final int time_remaining_notification = 0x7f050023;
        private string() {}
    }

    public static final class layout {
        public static final int main = 0x7f030000;
        public static final int status_bar_ongoing_event_progress_bar = 0x7f030001;
        private layout() {}
    }

    public static final class id {
        public static final int appIcon = 0x7f020000;
        public static final int approveCellular = 0x7f020001;
        public static final int buttonRow = 0x7f020002;
        public static final int cancelButton = 0x7f020003;
        public static final int description = 0x7f020004;
        public static final int downloaderDashboard = 0x7f020005;
        public static final int notificationLayout = 0x7f020006;
        public static final int pauseButton = 0x7f020007;
        public static final int progressAsFraction = 0x7f020008;
        public static final int progressAsPercentage = 0x7f020009;
        public static final int progressAverageSpeed = 0x7f02000a;
        public static final int progressBar = 0x7f02000b;
        public static final int progressTimeRemaining = 0x7f02000c;
        public static final int progress_bar = 0x7f02000d;
        public static final int resumeOverCellular = 0x7f02000e;
        public static final int splashImage = 0x7f02000f;
        public static final int statusText = 0x7f020010;
        public static final int textPausedParagraph1 = 0x7f020011;
        public static final int textPausedParagraph2 = 0x7f020012;
        public static final int time_remaining = 0x7f020013;
        public static final int title = 0x7f020014;
        public static final int wifiSettingsButton = 0x7f020015;
        private id() {}
    }

    public static final class drawable {
        public static final int notify_panel_notification_icon_bg = 0x7f010000;
        private drawable() {}
    }
}
