package jp.co.melvinor.gyakusai6en;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int ic_launcher = 0x7f020000;
		public static final int shape       = 0x7f020001;
	}

	public static final class id {
		public static final int appIcon                                      = 0x7f080024;
		public static final int approveCellular                              = 0x7f08001d;
		public static final int buttonRow                                    = 0x7f080020;
		public static final int cancelButton                                 = 0x7f08001c;
		public static final int defaultconsoleandroid_LinearLayout           = 0x7f080000;
		public static final int defaultconsoleandroid_buttonCancel           = 0x7f080001;
		public static final int defaultconsoleandroid_buttonOK               = 0x7f080002;
		public static final int defaultconsoleandroid_editText               = 0x7f080003;
		public static final int defaultconsoleandroidphone_LinearLayout      = 0x7f080004;
		public static final int defaultconsoleandroidphone_buttonCancel      = 0x7f080005;
		public static final int defaultconsoleandroidphone_buttonOK          = 0x7f080006;
		public static final int defaultconsoleandroidphone_editText          = 0x7f080007;
		public static final int defaultconsoleandroidphonetextview_LinearLayout = 0x7f080008;
		public static final int defaultconsoleandroidphonetextview_buttonCancel = 0x7f080009;
		public static final int defaultconsoleandroidphonetextview_buttonOK  = 0x7f08000a;
		public static final int defaultconsoleandroidphonetextview_editText  = 0x7f08000b;
		public static final int defaultconsoleandroidtextview_LinearLayout   = 0x7f08000c;
		public static final int defaultconsoleandroidtextview_buttonCancel   = 0x7f08000d;
		public static final int defaultconsoleandroidtextview_buttonOK       = 0x7f08000e;
		public static final int defaultconsoleandroidtextview_editText       = 0x7f08000f;
		public static final int defaultlayout_LinearLayout                   = 0x7f080010;
		public static final int defaultlayout_buttonCancel                   = 0x7f080013;
		public static final int defaultlayout_buttonOK                       = 0x7f080012;
		public static final int defaultlayout_editText                       = 0x7f080011;
		public static final int description                                  = 0x7f08002a;
		public static final int downloaderDashboard                          = 0x7f080015;
		public static final int notificationLayout                           = 0x7f080023;
		public static final int pauseButton                                  = 0x7f08001b;
		public static final int progressAsFraction                           = 0x7f080016;
		public static final int progressAsPercentage                         = 0x7f080017;
		public static final int progressAverageSpeed                         = 0x7f080019;
		public static final int progressBar                                  = 0x7f080018;
		public static final int progressTimeRemaining                        = 0x7f08001a;
		public static final int progress_bar                                 = 0x7f080029;
		public static final int progress_bar_frame                           = 0x7f080028;
		public static final int progress_text                                = 0x7f080025;
		public static final int resumeOverCellular                           = 0x7f080021;
		public static final int statusText                                   = 0x7f080014;
		public static final int textPausedParagraph1                         = 0x7f08001e;
		public static final int textPausedParagraph2                         = 0x7f08001f;
		public static final int time_remaining                               = 0x7f080027;
		public static final int title                                        = 0x7f080026;
		public static final int wifiSettingsButton                           = 0x7f080022;
	}

	public static final class integer {
		public static final int google_play_services_version = 0x7f070000;
	}

	public static final class layout {
		public static final int defaultconsoleandroid           = 0x7f030000;
		public static final int defaultconsoleandroidphone      = 0x7f030001;
		public static final int defaultconsoleandroidphonetextview = 0x7f030002;
		public static final int defaultconsoleandroidtextview   = 0x7f030003;
		public static final int defaultlayout                   = 0x7f030004;
		public static final int main                            = 0x7f030005;
		public static final int status_bar_ongoing_event_progress_bar = 0x7f030006;
	}

	public static final class raw {
		public static final int dummy = 0x7f040000;
	}

	public static final class string {
		public static final int app_id                         = 0x7f050001;
		public static final int app_name                       = 0x7f050000;
		public static final int app_setting_button             = 0x7f050010;
		public static final int btn_Cancel                     = 0x7f050018;
		public static final int btn_OK                         = 0x7f050017;
		public static final int btn_Send                       = 0x7f050019;
		public static final int buy_button                     = 0x7f05000c;
		public static final int confirm_dialog_title           = 0x7f050003;
		public static final int developer_dialog_body          = 0x7f05000b;
		public static final int developer_dialog_title         = 0x7f05000a;
		public static final int dialog_ok                      = 0x7f05000e;
		public static final int expansion_error_body           = 0x7f050011;
		public static final int gamehelper_app_misconfigured   = 0x7f050013;
		public static final int gamehelper_license_failed      = 0x7f050014;
		public static final int gamehelper_sign_in_failed      = 0x7f050012;
		public static final int gamehelper_unknown_error       = 0x7f050015;
		public static final int gamehelper_sign_in_failed_title = 0x7f050016;
		public static final int kilobytes_per_second           = 0x7f05002e;
		public static final int network_error_dialog_body      = 0x7f050007;
		public static final int network_error_dialog_title     = 0x7f050002;
		public static final int notification_download_complete = 0x7f05001a;
		public static final int notification_download_failed   = 0x7f05001b;
		public static final int obb_download_dialog_body       = 0x7f050008;
		public static final int permission_request_body        = 0x7f05000f;
		public static final int retry_button                   = 0x7f05000d;
		public static final int signature_error_dialog_title   = 0x7f050005;
		public static final int sigunature_error_dialog_body   = 0x7f050009;
		public static final int state_completed                = 0x7f050021;
		public static final int state_connecting               = 0x7f05001f;
		public static final int state_downloading              = 0x7f050020;
		public static final int state_failed                   = 0x7f05002d;
		public static final int state_failed_cancelled         = 0x7f05002c;
		public static final int state_failed_fetching_url      = 0x7f05002a;
		public static final int state_failed_sdcard_full       = 0x7f05002b;
		public static final int state_failed_unlicensed        = 0x7f050029;
		public static final int state_fetching_url             = 0x7f05001e;
		public static final int state_idle                     = 0x7f05001d;
		public static final int state_paused_by_request        = 0x7f050024;
		public static final int state_paused_network_setup_failure = 0x7f050023;
		public static final int state_paused_network_unavailable = 0x7f050022;
		public static final int state_paused_roaming           = 0x7f050027;
		public static final int state_paused_sdcard_unavailable = 0x7f050028;
		public static final int state_paused_wifi_disabled     = 0x7f050026;
		public static final int state_paused_wifi_unavailable  = 0x7f050025;
		public static final int state_unknown                  = 0x7f05001c;
		public static final int text_button_cancel             = 0x7f05003a;
		public static final int text_button_cancel_verify      = 0x7f05003b;
		public static final int text_button_pause              = 0x7f050038;
		public static final int text_button_resume             = 0x7f050039;
		public static final int text_button_resume_cellular    = 0x7f050033;
		public static final int text_button_wifi_settings      = 0x7f050034;
		public static final int text_paused_cellular           = 0x7f050031;
		public static final int text_paused_cellular_2         = 0x7f050032;
		public static final int text_validation_complete       = 0x7f050036;
		public static final int text_validation_failed         = 0x7f050037;
		public static final int text_verifying_download        = 0x7f050035;
		public static final int time_remaining                 = 0x7f05002f;
		public static final int time_remaining_notification    = 0x7f050030;
		public static final int unlicensed_dialog_body         = 0x7f050006;
		public static final int unlicensed_dialog_title        = 0x7f050004;
	}

	public static final class style {
		public static final int AppTheme             = 0x7f060004;
		public static final int ButtonBackground     = 0x7f060003;
		public static final int NotificationText     = 0x7f060000;
		public static final int NotificationTextSecondary = 0x7f060005;
		public static final int NotificationTextShadow = 0x7f060001;
		public static final int NotificationTitle    = 0x7f060002;
	}
}
