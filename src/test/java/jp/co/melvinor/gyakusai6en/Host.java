package jp.co.melvinor.gyakusai6en;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** The host's part that the tests share: the device's storage and the main thread. */
final class Host {
	private Host() {
	}

	/** Mounts the device's shared storage and empties the app's OBB folder there, which outlives a test. */
	static File mountStorage() {
		// Leftover files in the OBB folder would make LaunchCheckActivity see expansion files in
		// the next test.
		ShadowEnvironment.addExternalDir("sdcard");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File obbDir = RuntimeEnvironment.getApplication().getObbDir();
		for (File file : obbDir.listFiles()) {
			file.delete();
		}
		return obbDir;
	}

	/** A private field of the owner's class, read as JNI reads it */
	static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void idle() {
		// Runs the tasks queued on the main looper that are due now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread until the condition holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Sleeps 10 ms between rounds so other threads can post. At the deadline, the assert fails
		// the test if the condition is still false.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
