/*
 * Robolectric tests of BootActivity, whose first content child must be an MTFPGLTextureView. One
 * test walks the whole activity lifecycle once the engine answers an event. The other drives the
 * view's surface listener by hand and counts EGLContext.swappedFrames to see the render loop start
 * and then stop when a pending destroy is reported.
 */
package jp.co.melvinor.gyakusai6en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import javax.microedition.khronos.egl.EGLContext;

@RunWith(RobolectricTestRunner.class)
public class BootActivityTest {

	static MTFPGLTextureView contentOf(BootActivity activity) {
		return (MTFPGLTextureView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void lifecycleRunsThroughTheEngine() {
		// setup() takes the activity through create, start and resume before the view and the
		// engine are checked.
		ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class).setup();
		assertTrue(contentOf(controller.get()) instanceof MTFPGLTextureView);
		// the engine answers, so its library is loaded
		assertTrue(MTFPJNI.notifyEvent(new MTFPEvent("BootActivityTest", 0)));

		// The walk includes restart and goes through pause and stop twice before destroy.
		controller.pause().stop().restart().resume().pause().stop().destroy();
		assertTrue(controller.get().isDestroyed());
	}

	@Test
	public void renderLoopDrawsUntilTheSurfaceIsDestroyed() throws Exception {
		ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class).setup();
		TextureView.SurfaceTextureListener listener = contentOf(controller.get()).getSurfaceTextureListener();
		SurfaceTexture surface = new SurfaceTexture(0);

		// the host's part: the surface becomes available
		int before = EGLContext.swappedFrames.get();
		listener.onSurfaceTextureAvailable(surface, 100, 100);
		long deadline = System.currentTimeMillis() + 5000;
		// Waits for at least three swaps past the count taken before the surface came up, and
		// gives up after five seconds, so a loop that never draws fails the next assertion.
		while (EGLContext.swappedFrames.get() < before + 3 && System.currentTimeMillis() < deadline) {
			Thread.sleep(5);
		}
		assertTrue(EGLContext.swappedFrames.get() >= before + 3);

		// a pending destroy is reported by the render thread, which then clears the flag
		MTFPGLTextureView.destroyPending = true;
		assertTrue(listener.onSurfaceTextureDestroyed(surface));
		assertFalse(MTFPGLTextureView.destroyPending);
		// The count is taken after the destroy returns; if no swap is added in the next 50 ms, the
		// render thread is held to have ended.
		int after = EGLContext.swappedFrames.get();
		Thread.sleep(50);
		assertEquals("the render thread has ended", after, EGLContext.swappedFrames.get());
	}
}
