/*
 * Stateless static helpers that wrap Android platform queries about files, input devices, memory,
 * text metrics, storage state and view visibility. The gamepad scan is the one helper that reports
 * back by posting events through MTFPJNI instead of returning a value.
 */
package jp.co.melvinor.android.mtfp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.InputDevice;
import android.view.View;

import java.io.File;

public class MTFPUtils
{
	/**
	 * Creates only the last path component. It returns false when the directory already exists as
	 * well as when mkdir fails, so false does not mean the directory is missing.
	 */
	public static boolean createDir(String path)
	{
		boolean ret = false;
		File dir = new File(path);
		
		if (!dir.exists()) {
			ret = dir.mkdir();
		}
		
		return ret;
	}
	
	/**
	 * Creates any missing parent directories too. As with createDir, false is returned when the
	 * path already exists.
	 */
	public static boolean createDirRecursive(String path)
	{
		boolean ret = false;
		File dir = new File(path);
		
		if (!dir.exists()) {
			ret = dir.mkdirs();
		}
		
		return ret;
	}
	
	public static void enumGamePadDevice()
	{
		int[] ids = InputDevice.getDeviceIds();
		for (int id : ids) {
			InputDevice device = InputDevice.getDevice(id);
			if (device != null) {
				int sources = device.getSources();

				// ボタンとジョイスティックの両方を持つデバイスのみ通知する
				if (((sources & InputDevice.SOURCE_CLASS_JOYSTICK) != InputDevice.SOURCE_CLASS_JOYSTICK) ||
						((sources & InputDevice.SOURCE_CLASS_BUTTON) != InputDevice.SOURCE_CLASS_BUTTON)) {
					continue;
				}
				
				// One event is sent per matching device: parameter 0 is the device id and
				// parameter 1 its name.
				MTFPEvent event = new MTFPEvent(new String("UtilEnumInputDevice"), 2);
				event.setParameter(0, event.new IntParameter(id));
		 		event.setParameter(1, event.new StringParameter(device.getName()));
		 		MTFPJNI.notifyEvent(event);
			}
		}
	}
	
	/**
	 * Returns availMem, the available memory in bytes as reported by ActivityManager.MemoryInfo.
	 */
	static public long getAvailMemory(Activity act)
	{
		ActivityManager am = (ActivityManager)act.getSystemService(Context.ACTIVITY_SERVICE);
		MemoryInfo mi = new MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem;
	}
	
	/**
	 * Returns null when no device has this id.
	 */
	static public String getInputDeviceName(int deviceId)
	{
		String name = null;
		InputDevice device = InputDevice.getDevice(deviceId);
		if (device != null) {
			name = device.getName();
		}
		return name;
	}
	
	/**
	 * The measured rectangle is written into the caller's bounds. size is applied as the Paint
	 * text size in pixels.
	 */
	static public void getTextBounds(Rect bounds, String text, String fontFamilyName, int size)
	{
		Paint paint = new Paint();
		Typeface tf = Typeface.create(fontFamilyName, Typeface.NORMAL);
		paint.setTypeface(tf);
		paint.setTextSize(size);
		paint.getTextBounds(text, 0, text.length(), bounds);
	}
	
	static public boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	static public boolean isInputDeviceAvailable(int deviceId)
	{
		boolean ret = false;
		// True whenever the platform still resolves this id to a device.
		InputDevice device = InputDevice.getDevice(deviceId);
		if (device != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * viewの表示/非表示を設定します
	 * @param act UIスレッドで実行するActivity
	 * @param view 対象のview
	 * @param visible true: 表示, false: 非表示
	 */
	static public void setViewVisibility(Activity act, final View view, final boolean visible)
	{
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Hidden views use INVISIBLE, so they keep their layout space.
				view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}
}
