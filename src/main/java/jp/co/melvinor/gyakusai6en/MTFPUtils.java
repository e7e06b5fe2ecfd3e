/*
 * Static helpers that the rest of the program calls for directory creation, storage state, input
 * devices, memory and view visibility. enumGamePadDevice does not return a list. Instead, it
 * reports each game pad as a separate UtilEnumInputDevice event through MTFPJNI.
 */
package jp.co.melvinor.gyakusai6en;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.InputDevice;
import android.view.View;

import java.io.File;

class MTFPUtils {

	public static boolean createDir(String path) {
		File dir = new File(path);
		// False covers both a path that already exists and a failed mkdir, which also fails when a
		// parent directory is missing.
		if (dir.exists()) {
			return false;
		}
		return dir.mkdir();
	}

	public static boolean createDirRecursive(String path) {
		File dir = new File(path);
		if (dir.exists()) {
			return false;
		}
		// Unlike createDir, mkdirs also creates any missing parent directories.
		return dir.mkdirs();
	}

	public static void enumGamePadDevice() {
		for (int deviceId : InputDevice.getDeviceIds()) {
			InputDevice device = InputDevice.getDevice(deviceId);
			if (device != null) {
				int sources = device.getSources();
				// Both the button and the joystick source-class bits must be set; a device with
				// only one of them is skipped.
				if ((sources & InputDevice.SOURCE_CLASS_BUTTON) != 0 && (sources & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
					MTFPEvent event = new MTFPEvent(new String("UtilEnumInputDevice"), 2);
					// Parameter 0 is the device id and parameter 1 is its name.
					event.setParameter(0, event.new IntegerParameter(deviceId));
					event.setParameter(1, event.new StringParameter(device.getName()));
					MTFPJNI.notifyEvent(event);
				}
			}
		}
	}

	public static long getAvailMemory(Activity activity) {
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memInfo);
		// Memory available to the whole system, in bytes, not what this process uses.
		return memInfo.availMem;
	}
	
	public static String getInputDeviceName(int deviceId) {
		InputDevice device = InputDevice.getDevice(deviceId);
		return device == null ? null : device.getName();
	}

	/**
	 * Measures with the same typeface style NORMAL and size handling that MTFPMovieView uses, so
	 * the bounds match what is drawn.
	 */
	public static void getTextBounds(Rect bounds, String text, String fontName, int textSize) {
		Paint paint = new Paint();
		paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
		paint.setTextSize(textSize);
		// The result goes into the caller's Rect rather than being returned.
		paint.getTextBounds(text, 0, text.length(), bounds);
	}

	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	public static boolean isInputDeviceAvailable(int deviceId) {
		return InputDevice.getDevice(deviceId) != null;
	}

	public static void setViewVisibility(Activity activity, final View view, final boolean visible) {
		// Posted to the UI thread so it can be called from any thread; the change happens later,
		// not before this method returns.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (visible) {
					view.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE keeps the view's layout space, unlike GONE.
					view.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
}
