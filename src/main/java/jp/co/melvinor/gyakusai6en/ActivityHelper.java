/*
 * Checks, requests and explains the write-external-storage permission for one Activity. The answer
 * to a request reaches the activity's onRequestPermissionsResult, where fromCode maps the code
 * back to a PermissionType, and showRationale sends the user to this app's settings page.
 */
package jp.co.melvinor.gyakusai6en;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * 実行時の権限(ストレージ)の確認と要求をまとめたクラスです。
 */
public class ActivityHelper {

	/**
	 * 要求した権限の種類です。要求コードから引き戻します。
	 */
	public enum PermissionType {
		/**
		 * Code 1 is what requestStoragePermission sends and what fromCode(1) turns back into
		 * STORAGE.
		 */
		STORAGE(1);

		private final int requestCode;

		PermissionType(int requestCode) {
			this.requestCode = requestCode;
		}

		/** 要求コードに対応する種類、該当しない場合はnullを返します */
		public static PermissionType fromCode(int requestCode) {
			for (PermissionType type : values()) {
				if (type.requestCode == requestCode) {
					return type;
				}
			}
			// Any other code, such as 2, ends here, so callers must check for null.
			return null;
		}
	}

	private final Activity activity;

	public ActivityHelper(Activity activity) {
		this.activity = activity;
	}

	public boolean hasStoragePermission() {
		return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/** 一度拒否された後など、理由を説明すべき場合にtrueを返します */
	public boolean shouldShowRationale() {
		return activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** 結果はActivity.onRequestPermissionsResultにPermissionType.STORAGEのコードで届きます */
	public void requestStoragePermission() {
		activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				PermissionType.STORAGE.requestCode);
	}

	/**
	 * 権限が必要な理由を表示し、ボタンでこのアプリの設定画面を開きます。
	 */
	public void showRationale() {
		// Back and outside taps cannot close the dialog, so its one button is the only way out,
		// and that button opens this package's details page in system settings.
		new AlertDialog.Builder(activity)
				.setMessage(R.string.permission_request_body)
				.setCancelable(false)
				.setPositiveButton(R.string.app_setting_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.fromParts("package", activity.getPackageName(), null)));
					}
				}).show();
	}
}
