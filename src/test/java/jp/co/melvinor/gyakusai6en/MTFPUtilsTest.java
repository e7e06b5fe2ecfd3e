/*
 * Robolectric tests of MTFPUtils's static helpers, run against a booted BootActivity: directory
 * creation, free memory, text measuring, view visibility and game-pad lookup. Where a helper reads
 * a system service, the test sets that service's shadow state before calling the helper.
 */
package jp.co.melvinor.gyakusai6en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MTFPUtilsTest {
	private BootActivity activity;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so its files dir, system
		// services and content view all exist before each test.
		activity = Robolectric.buildActivity(BootActivity.class).setup().get();
	}

	@Test
	public void directoriesAreCreatedOnlyWhereNoneIs() {
		File base = activity.getFilesDir();
		String saves = new File(base, "saves").getPath();
		assertTrue(MTFPUtils.createDir(saves));
		// The second call on the same path is expected to give false, so true means the directory
		// was made by this call.
		assertFalse(MTFPUtils.createDir(saves));
		// The parent "missing" does not exist, and the single-level call is expected not to make
		// parents, so it fails.
		assertFalse(MTFPUtils.createDir(new File(base, "missing/child").getPath()));
		String nested = new File(base, "cache/movies/subtitles").getPath();
		// The recursive form makes all three levels in one call; the repeat below finds the leaf
		// already there and gives false.
		assertTrue(MTFPUtils.createDirRecursive(nested));
		assertTrue(new File(nested).isDirectory());
		assertFalse(MTFPUtils.createDirRecursive(nested));
	}

	@Test
	public void memoryTextBoundsAndVisibilityComeFromTheSystem() {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 512L * 1024 * 1024;
		// The shadow's MemoryInfo is what ActivityManager hands back, so the helper should return
		// availMem as it is: 512 × 1024 × 1024 = 536870912 bytes.
		shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
		assertEquals(512L * 1024 * 1024, MTFPUtils.getAvailMemory(activity));

		Rect bounds = new Rect();
		MTFPUtils.getTextBounds(bounds, "Well done!", "sans-serif", 24);
		// Paint.getTextBounds measures from the baseline at y 0, so the top edge above the
		// baseline is negative and the bottom is 0.
		assertEquals(new Rect(0, -17, 120, 0), bounds);

		View view = activity.findViewById(android.R.id.content);
		// The test expects false to give INVISIBLE rather than GONE, so the view keeps its place
		// in the layout.
		MTFPUtils.setViewVisibility(activity, view, false);
		assertEquals(View.INVISIBLE, view.getVisibility());
		MTFPUtils.setViewVisibility(activity, view, true);
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	@Test
	public void gamePadIsEnumeratedAndLookedUp() {
		// The pad carries the gamepad and joystick source bits and the keyboard carries neither,
		// so only id 5 should be enumerated.
		InputDevice pad = new InputDevice.Builder().setId(5).setName("Game pad")
				.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
		InputDevice keyboard = new InputDevice.Builder().setId(6).setName("Keyboard")
				.setSources(InputDevice.SOURCE_KEYBOARD).build();
		shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(pad);
		shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(keyboard);

		// the engine hears of the pad alone (UtilEnumInputDevice)
		MTFPUtils.enumGamePadDevice();
		assertTrue(MTFPUtils.isInputDeviceAvailable(5));
		assertEquals("Game pad", MTFPUtils.getInputDeviceName(5));
		// Id 99 was never added, so the lookup gives false and the name lookup gives null rather
		// than throwing.
		assertFalse(MTFPUtils.isInputDeviceAvailable(99));
		assertNull(MTFPUtils.getInputDeviceName(99));
	}
}
