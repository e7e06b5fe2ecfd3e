/*
 * Lets the game start only after three checks pass, in this order: storage permission, a Google
 * Play license check, and the expansion (obb) files. Then it starts BootActivity. onCreate asks
 * for storage permission first. Once permission is granted, startLicenseCheck builds a
 * LicenseChecker whose callback either starts BootActivity, when every entry in expansionFiles
 * passes its check, or posts a dialog. Accepting the download dialog runs relaunchForDownload,
 * which shows the download UI, connects the downloader client helper and starts the download
 * service with a PendingIntent that reopens this activity. The service then drives
 * onDownloadStateChanged and onDownloadProgress, and onStart/onStop reconnect the helper while the
 * activity is visible.
 */
package jp.co.melvinor.gyakusai6en;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Google Playのライセンスをチェックし、端末にインストールされたデータ(obb)が正しいかを確認する。
 * Obbが揃っていない場合はダウンロード処理とそのUIを表示する。
 * 確認が終了した場合、BootActivityを起動する。
 */
public class LaunchCheckActivity extends Activity implements IDownloaderClient {
	private static final String TAG = "LaunchCheckActivity";

	/** Obbファイルを特定するための情報をラップするクラスです */
	private static final class ObbFileInfo {
		/** trueの場合メインファイルです */
		public final boolean isMain;

		/** ファイルのバージョンです */
		public final int fileVersion;

		/** ファイルのバイトサイズです */
		public final long fileSize;

		/**
		 * インスタンスを作成します
		 */
		ObbFileInfo(boolean isMain, int fileVersion, long fileSize) {
			this.isMain = isMain;
			this.fileVersion = 5;
			this.fileSize = fileSize;
		}
	}

	/**
	 * 表示するダイアログの種類です
	 */
	enum DialogType {
		/**
		 * Selects the branch in showErrorDialog; each of the five constants has its own case, and
		 * each case builds a dialog with a single positive button.
		 */
		UNLICENSED, NETWORK_ERROR, DEVELOPER_ERROR, OBB_DOWNLOAD, CONFIRM_CELLULAR
	}

	/**
	 * Both the validity check and the download path loop over these entries. The first describes
	 * the main file (isMain true) and the second the other file. The long value is the byte size
	 * handed to ExpansionFileUtils.checkExpansionFile.
	 */
	private static final ObbFileInfo[] expansionFiles = {
			new ObbFileInfo(true, 5, 874600824L),
			new ObbFileInfo(false, 5,
					340491327L) };

	//--------------------------------------------------------------------------
	//
	//  Instance Variables
	//
	//--------------------------------------------------------------------------

	private Handler handler;
	/**
	 * Set the first time the downloader reports state 5, so later reports of that state do not
	 * start BootActivity again. The license and dialog paths to startBootActivity neither read nor
	 * set it.
	 */
	private boolean started = false;

	// googleplay ライセンスチェック用
	private LicenseCheckerCallback licenseCheckerCallback;

	/**
	 * Stays null until startLicenseCheck runs, which only happens once storage permission is held.
	 */
	private LicenseChecker licenseChecker;
	private ActivityHelper permissionChecker;
	/**
	 * Built once in onCreate and reused by every startBootActivity call.
	 */
	private Intent bootIntent;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bootIntent = new Intent(this, BootActivity.class);
        handler = new Handler();
        permissionChecker = new ActivityHelper(this);
        // Without storage permission the license check is put off. Either the system request or
        // the rationale is shown, and onRequestPermissionsResult picks the flow up again.
        if( !permissionChecker.hasStoragePermission() ){
        	//権限がない場合はまず権限を取ろうとする
    		if(!permissionChecker.shouldShowRationale())
    			permissionChecker.requestStoragePermission();
    		else
    			permissionChecker.showRationale();
        } else {
        	//権限がある場合はライセンスのチェックへ進む
            startLicenseCheck();
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Needs the null check because the activity can be destroyed before permission is granted,
		// and then no checker was ever created.
		if (licenseChecker != null) {
			licenseChecker.destroy();
		}
    }
	//--------------------------------------------------------------------------
	//
	//  Overridden Methods: For Android Permission system
	//
	//--------------------------------------------------------------------------

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults
			){
		boolean start = false;
		// A STORAGE result that is empty or not granted skips the inner break and falls through
		// into default. In that case the user is asked again or shown the rationale, just as for
		// an unknown request code.
		switch(ActivityHelper.PermissionType.fromCode(requestCode)){
		case STORAGE:
			//ストレージのリード・ライトの権限が与えられた場合
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				// Confirms the permission with a fresh query rather than relying on grantResults
				// alone; if it is still missing, the rationale is shown instead of starting.
				if(permissionChecker.hasStoragePermission()){
					start = true;
				}else{
					permissionChecker.showRationale();
				}
				break;
			}
		default:
			//ユーザーが権限から拒否していた場合
			if(!permissionChecker.shouldShowRationale())
				permissionChecker.requestStoragePermission();
			else
				permissionChecker.showRationale();
			break;
		}
		if(start){
			startLicenseCheck();
		}
	}

	//--------------------------------------------------------------------------
	//
	//  Overridden Methods: For Downloading Obbs
	//
	//--------------------------------------------------------------------------
	private DownloaderClient downloaderClient;
	private DownloaderClientHelper downloaderClientHelper;
	private TextView statusText;
	private TextView progressAsFraction;
	private TextView progressAsPercentage;
	private TextView progressAverageSpeed;
	private TextView progressTimeRemaining;
	private View downloaderDashboard;
	private View approveCellular;
	private ProgressBar progressBar;
	private Button pauseButton;
	private Button wifiSettingsButton;
	private boolean paused;
	private int downloadState;

	@Override
	protected void onStart() {
		// The helper exists only once initViews has run. Starts and stops during the permission or
		// license phase therefore have nothing to connect.
		if (null != downloaderClientHelper) {
			downloaderClientHelper.connect(this);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (null != downloaderClientHelper) {
			downloaderClientHelper.disconnect(this);
		}
		super.onStop();
	}

	@Override
	public void onServiceConnected(Messenger m) {
		// Wraps the service's messenger so the button handlers can send pause, resume and cellular
		// approval. It then hands this client's own messenger to the service so state and progress
		// can flow back. downloaderClient stays null until this runs.
		downloaderClient = new DownloaderServiceMarshaller.MessengerDownloaderClient(m); // DownloadClientを作成
		downloaderClient.connect(downloaderClientHelper.getMessenger());
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		progressAverageSpeed.setText(getString(R.string.kilobytes_per_second,
				ExpansionFileUtils.formatSpeed(progress.currentSpeed)));
		progressTimeRemaining.setText(getString(R.string.time_remaining,
				ExpansionFileUtils.formatTime(progress.timeRemaining)));

		// The shift divides both values by 256 so that byte counts above Integer.MAX_VALUE fit the
		// int ProgressBar API. For example, a total of 874600824 bytes becomes a max of 3416409.
		// Both values are scaled alike, so the bar's ratio is kept.
		progressBar.setMax((int) (progress.overallTotal >> 8));
		progressBar.setProgress((int) (progress.overallProgress >> 8));
		// Multiplies in long before dividing so the whole-number percentage is not lost. For
		// example, 437300412 of 874600824 bytes gives 43730041200 / 874600824 = 50.
		progressAsPercentage.setText(Long.toString(progress.overallProgress * 100L
				/ progress.overallTotal)
				+ "%");
		progressAsFraction.setText(ExpansionFileUtils.formatFraction(
				progress.overallProgress, progress.overallTotal));
	}

	@Override
	public void onDownloadStateChanged(final int newState) {
		// Updates the status text only when the code differs from the stored downloadState.
		setState(newState);

		// The defaults are: dashboard shown, cellular panel hidden, pause flag off and an
		// indeterminate bar. Each case below overrides only what it needs.
		boolean showDashboard = true;
		boolean showCellularDownload = false;
		boolean enablePause = false;
		boolean indeterminate = true;
		// ダウンロード状態のコードに応じて表示を切り替える
		switch (newState) {
		case 1:
			break;
		case 2:
		case 3:
			break;

		case 4:
			enablePause = false;
			indeterminate = false;
			break;

		// Returns before any view is touched, so this state only launches BootActivity, and at
		// most once.
		case 5:
			if (!started) {
				started = true;
				startBootActivity();
			}
			return;
		case 7:
			enablePause = true;
			indeterminate = false;
			break;
		// These two states hide the dashboard and show the cellular approval panel, whose button
		// approves cellular use and resumes.
		case 8:
		case 9:
			showDashboard = false;
			showCellularDownload = true;
			enablePause = true;
			indeterminate = false;
			break;
		case 12:
		case 14:
			enablePause = true;
			indeterminate = false;
			break;
		case 15:
		case 16:
		case 18:
		case 19:
			showDashboard = false;
			enablePause = true;
			indeterminate = false;
			break;
		default:
			enablePause = true;
			break;
		}

		// Visibility is written only when it differs from the current value.
		int dashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
		if (downloaderDashboard.getVisibility() != dashboardVisibility) {
			downloaderDashboard.setVisibility(dashboardVisibility);
		}
		if (approveCellular.getVisibility() != (showCellularDownload ? View.VISIBLE
				: View.GONE)) {
			approveCellular
					.setVisibility(showCellularDownload ? View.VISIBLE
							: View.GONE);
		}

		progressBar.setIndeterminate(indeterminate);

		// enablePause is stored as the paused flag: true shows the resume label and makes the next
		// click call resume; false shows the pause label.
		updatePauseButton(enablePause);
	}

	private void updatePauseButton(boolean enablePause) {
		paused = enablePause;
		int stringResourceID = paused ? R.string.text_button_resume
				: R.string.text_button_pause;
		pauseButton.setText(stringResourceID);
	}

	private void setState(int newState) {
		if (downloadState != newState) {
			downloadState = newState;
			statusText
					.setText(ExpansionFileUtils.getStatusString(downloadState));
		}
	}

	/**
	 * Google Play よりObbをダウンロードするためのUIなどを表示する
	 */
	private void initViews() {
		// The helper must be created before connect; onStart and onStop only use it after this
		// point. A helper from an earlier call is disconnected before it is replaced.
		if (null != downloaderClientHelper) {
			downloaderClientHelper.disconnect(this);
		}
		downloaderClientHelper = new DownloaderClientMarshaller.DownloaderClientBuilder(this, APKExpansionDownloaderService.class);

		// The layout must be inflated before the findViewById calls below. Every downloader
		// callback writes to the views they return.
		setContentView(R.layout.main);
		downloaderClientHelper.connect(this);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		statusText = (TextView) findViewById(R.id.statusText);
		progressAsFraction = (TextView) findViewById(R.id.progressAsFraction);
		progressAsPercentage = (TextView) findViewById(R.id.progressAsPercentage);
		progressAverageSpeed = (TextView) findViewById(R.id.progressAverageSpeed);
		progressTimeRemaining = (TextView) findViewById(R.id.progressTimeRemaining);
		downloaderDashboard = findViewById(R.id.downloaderDashboard);
		approveCellular = findViewById(R.id.approveCellular);
		pauseButton = (Button) findViewById(R.id.pauseButton);
		wifiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);

		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (paused) {
					downloaderClient.resume();
				} else {
					downloaderClient.pause();
				}
				// Flips the flag locally right after sending the command. The service's next state
				// change calls updatePauseButton again and can overwrite it.
				updatePauseButton(!paused);
			}
		});

		wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(
						Settings.ACTION_WIFI_SETTINGS));
			}
		});
		final Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
		resumeOnCell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sends approval value 1 and a resume, then hides the panel at once rather than
				// waiting for the next state change.
				downloaderClient.setCellularApproval(1);
				downloaderClient.resume();
				approveCellular.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Obbのダウンロードを開始し、完了後に戻るためのアクティビティを指定する
	 */

	private void relaunchForDownload() {
		// Checks each expansion file again, passing true as the final flag where
		// areExpansionFilesValid passes false. The download UI is built afterwards regardless of
		// the results.
		for (ObbFileInfo info : expansionFiles) {
			String fileName = ExpansionFileUtils.getExpansionFileName(this,
					info.isMain, info.fileVersion);
			ExpansionFileUtils.checkExpansionFile(this, fileName,
					info.fileSize, true);
		}

		initViews();
		try {
			Intent launchIntent = getIntent();
			// The PendingIntent reopens this same activity with the launch intent's action and
			// categories. NEW_TASK lets it start from outside an activity context, and CLEAR_TOP
			// removes activities above an existing instance.
			Intent intentToLaunch = new Intent(this, getClass());
			intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentToLaunch.setAction(launchIntent.getAction());
			if (launchIntent.getCategories() != null) {
				for (String category : launchIntent.getCategories()) {
					intentToLaunch.addCategory(category);
				}
			}

			int result = DownloaderService.startDownloadServiceIfRequired(this,
					PendingIntent.getActivity(this, 0, intentToLaunch,
							PendingIntent.FLAG_UPDATE_CURRENT),
					APKExpansionDownloaderService.class);
			// A nonzero result builds the download UI a second time. initViews disconnects the
			// helper from the first call before replacing it. A zero result keeps the first UI.
			if (result != 0) {
				initViews();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			showErrorDialog(DialogType.CONFIRM_CELLULAR);
		}
	}
	
	/**
	 * ObbFileがダウンロードされているかをチェックする
	 * 
	 * @return trueの場合は対象のファイルが存在することを意味します Falseは存在しないファイルが存在する事を意味します
	 */
	boolean areExpansionFilesValid() {
		// Stops at the first entry that fails, so true means every entry in expansionFiles passed
		// with the flag set to false.
		boolean areValid = true;

		for (ObbFileInfo info : expansionFiles) {
			String fileName = ExpansionFileUtils.getExpansionFileName(this,
					info.isMain, info.fileVersion);
			if (!ExpansionFileUtils.checkExpansionFile(this, fileName,
					info.fileSize, false)) {
				areValid = false;
				break;
			}
		}
		return areValid;
	}
	void checkLicense() {
		// Reuses the checker and callback built in startLicenseCheck. The retry buttons call it
		// too, so it only works after startLicenseCheck has run once.
		licenseChecker.checkAccess(licenseCheckerCallback);
	}

	void startBootActivity() {
		startActivity(bootIntent);
	}

	/**
	 * 認証に必要な情報を準備して、 ライセンスチェックをします
	 */
	private void startLicenseCheck() {
		String android_id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// The callback must exist before checkLicense passes it to the checker. Allow,
		// license-error and application-error results arrive in OurLicenseCheckerCallback.
		licenseCheckerCallback = new OurLicenseCheckerCallback();
		String basee64PublicKey = "YOUR_BASE64_PUBLIC_KEY";
		licenseChecker = new LicenseChecker(this, new LicensePolicy(),
				basee64PublicKey);

		checkLicense();
	}

	private void showErrorDialog(final DialogType type){
		// Posts to the Handler created in onCreate on the main thread. The dialog is then built
		// and shown on that thread even when a license callback comes from another thread.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder dialog = null;
				switch (type) {
				case OBB_DOWNLOAD:
					dialog = buildDialog(LaunchCheckActivity.this,
							R.string.confirm_dialog_title,
							R.string.obb_download_dialog_body);
					dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// relaunchForDownload inflates views and binds buttons, so it is
							// queued onto the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									relaunchForDownload();
								}
							});
						}
					});
					break;
				case CONFIRM_CELLULAR:
					dialog = buildDialog(LaunchCheckActivity.this,
							R.string.confirm_dialog_title,
							R.string.network_error_dialog_body);
					dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!areExpansionFilesValid()) {
								showErrorDialog(DialogType.OBB_DOWNLOAD);
							} else {
								startBootActivity();
							}
						}
					});
					break;
				case UNLICENSED:
					dialog = buildDialog(LaunchCheckActivity.this,
							R.string.unlicensed_dialog_title,
							R.string.unlicensed_dialog_body);
					dialog.setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							checkLicense();
						}
					});
					break;
				case DEVELOPER_ERROR:
					dialog = buildDialog(LaunchCheckActivity.this,
							R.string.developer_dialog_title,
							R.string.developer_dialog_body);
					dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							checkLicense();
						}
					});
					break;
				case NETWORK_ERROR:
					dialog = buildDialog(LaunchCheckActivity.this,
							R.string.network_error_dialog_title,
							R.string.network_error_dialog_body);
					dialog.setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							checkLicense();
						}
					});
					break;
				default:
					break;
				}
				showDialog(dialog);
			}
		});
	}
	
	static AlertDialog.Builder buildDialog(Activity activity, int title,
			int message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(title);
		dialog.setMessage(message);
		// Back presses and outside taps cannot close these dialogs, so the positive button is the
		// only way out. Each button leads to a retry, a download or BootActivity.
		dialog.setCancelable(false);
		return dialog;
	}

	
	/**
	 * エラーのメッセージをGoogle Play で用意されたUIを使う以外のカスタマイズを必要とする場合はこのメソッドを定義して、それを通してメッセージを
	 * 通知する ． デフォルトではStringで示す文字列だけを表示する
	 */
	private static void showAlert(Activity activity, String title,
			String message) {
		// A null activity shows nothing. Otherwise a plain dialog with an "OK" button and no click
		// action is shown.
		if (activity != null) {
			new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
					.setPositiveButton("OK", null).show();

		}
	}

	/**
	 * Shows the given builder
	 * 
	 * @param builder
	 */
	public static void showDialog(AlertDialog.Builder builder) {
		builder.create().show();
	}
	
	
	 /**
     * Google Play 上のライセンスチェックの結果に応じて、呼び出されるコールバックです。
     */
	private final class OurLicenseCheckerCallback implements
			LicenseCheckerCallback {

		private OurLicenseCheckerCallback() {
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onAllow() {
			// A granted license still needs every expansion file to pass; otherwise the download
			// prompt comes first.
			if (!areExpansionFilesValid()) {
				showErrorDialog(DialogType.OBB_DOWNLOAD);
			} else {
				startBootActivity();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onLicenseError(int errorCode) {
			// Code 561 leads to the unlicensed dialog and any other code to the network error
			// dialog. Both retry through checkLicense.
			if (errorCode == 561) {
				showErrorDialog(DialogType.UNLICENSED);
			} else {
				showErrorDialog(DialogType.NETWORK_ERROR);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onApplicationError() {
			showErrorDialog(DialogType.DEVELOPER_ERROR);
		}
	}

}
