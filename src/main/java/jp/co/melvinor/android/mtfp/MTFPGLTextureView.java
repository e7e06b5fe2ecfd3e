/*
 * Drives native rendering on a TextureView. When the surface texture becomes available, a
 * RenderThread sets up an EGL display, config, context and window surface on it. It then loops,
 * calling MTFPJNI.renderFrame and swapping buffers until it is stopped. When the texture is
 * destroyed, the listener asks the thread to stop, may tell native code that teardown is starting,
 * and waits for the thread to end. The static destroying flag picks the native callback the thread
 * sends at the end: notifyOnDestroy, after which the flag is cleared, or notifyOnSurfaceDestroyed.
 */
package jp.co.melvinor.android.mtfp;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLUtils;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class MTFPGLTextureView extends TextureView {
	private static final String TAG = "MTFPGLTextureView";
	private RenderThread renderThread;

	/**
	 * Shared by all instances and read on both the UI and render threads, hence volatile; the
	 * render thread clears it after sending notifyOnDestroy.
	 */
	public static volatile boolean destroying = false;

	MTFPGLTextureView(Context context) {
		super(context);
		setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				// A thread is started only if none is running; size changes are ignored, so the
				// width and height stay those first reported.
				if (renderThread == null) {
					renderThread = new RenderThread(surface, width, height);
					renderThread.start();
				}
			}
			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			}


			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

				// The shared flag is read before the stop, after which the render thread may reset
				// it.
				boolean destroyingWhole = MTFPGLTextureView.destroying;
				renderThread.requestStop();

				if(destroyingWhole == false){
					MTFPJNI.notifyOnSurfaceDestroyStart();
				}

				try {
					// Blocks the UI thread until the render loop exits and releases EGL; returning
					// true then lets the view release the SurfaceTexture.
					renderThread.join();
				} catch (InterruptedException e) {
					Logger.log(TAG, e.getMessage());
				}
				renderThread = null;
				return true;
			}
			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
		});
	}
	private static class RenderThread extends Thread {
		private volatile boolean stopped;
		private EGL10 egl;
		private EGLConfig config;
		private EGLContext context;
		private GL gl;
		private EGLDisplay display;
		private EGLSurface surface;
		/**
		 * Reused one-element output buffer for eglGetConfigAttrib, touched only by this thread.
		 */
		private int[] attribValue = new int[1];

		private SurfaceTexture surfaceTexture;
		private int width;
		private int height;

		RenderThread(SurfaceTexture surfaceTexture, int width, int height) {
			this.surfaceTexture = surfaceTexture;
			this.stopped = false;
			this.width = width;
			this.height = height;
		}
		/**
		 * Returns 0 when the query fails, which findMatchingConfig treats the same as having no
		 * depth or stencil buffer.
		 */
		private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
			if (egl.eglGetConfigAttrib(display, config, attribute, this.attribValue)) {
				return this.attribValue[0];
			}
			return 0;
		}
		/**
		 * Unbinds the context from this thread first, then destroys the surface and context,
		 * terminates the display and clears each reference.
		 */
		private void releaseEgl() {
			this.gl = null;

			this.egl.eglMakeCurrent(this.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

			this.egl.eglDestroySurface(this.display, this.surface);
			this.egl.eglDestroyContext(this.display, this.context);
			this.context = null;
			this.surface = null;
			this.config = null;

			this.egl.eglTerminate(this.display);
			this.display = null;
			this.egl = null;
		}
		/**
		 * Any failed step throws a RuntimeException with the EGL error text, which ends the thread
		 * before its loop starts; on success native code is told the initial size.
		 */
		private void initEgl() {
			this.egl = ((EGL10)EGLContext.getEGL());

			this.display = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			if (this.display == EGL10.EGL_NO_DISPLAY) {
				throw new RuntimeException("eglGetDisplay failed" + GLUtils.getEGLErrorString(this.egl.eglGetError()));
			}
			int[] versionTemp = new int[2];
			if (!this.egl.eglInitialize(this.display, versionTemp)) {
				throw new RuntimeException("eglInitialize failed" + GLUtils.getEGLErrorString(this.egl.eglGetError()));
			}
			this.config = chooseConfig(this.egl, this.display);
			if (this.config == null) {
				throw new RuntimeException("eglChooseConfig failed" + GLUtils.getEGLErrorString(this.egl.eglGetError()));
			}
			this.context = createContext(this.egl, this.display, this.config);

			this.surface = this.egl.eglCreateWindowSurface(this.display, this.config, this.surfaceTexture, null);

			if ((this.surface == null) || (this.surface == EGL10.EGL_NO_SURFACE)) {
				throw new RuntimeException("eglCreateWindowSurface failed" + GLUtils.getEGLErrorString(this.egl.eglGetError()));
			}

			if (!this.egl.eglMakeCurrent(this.display, this.surface, this.surface, this.context)) {
				throw new RuntimeException("eglMakeCurrent failed" + GLUtils.getEGLErrorString(this.egl.eglGetError()));
			}

			this.gl = this.context.getGL();

			MTFPJNI.notifyOnSurfaceChanged(this.width, this.height);
		}
		/**
		 * Queries EGL twice: first for the number of configs that match the spec, then to fill an
		 * array of that size, and findMatchingConfig makes the final choice.
		 */
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			int[] configSpec = { 12324, 8, 12323, 8, 12322, 8, 12352, 4, 12344 };

			int[] num_config = new int[1];
			egl.eglChooseConfig(display, configSpec, null, 0, num_config);

			int numConfigs = num_config[0];
			if (numConfigs < 0) {
				throw new IllegalArgumentException("No configs match configSpec");
			}
			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config);

			return findMatchingConfig(egl, display, configs);
		}
		private static int redSize = 8;
		private static int greenSize = 8;
		private static int blueSize = 8;
		/**
		 * Returns the first config that has no depth and no stencil buffer and exactly 8 bits each
		 * of red, green and blue, or null if none does, which initEgl turns into an exception.
		 */
		public EGLConfig findMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
			for (EGLConfig config : configs)
			{
				int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
				int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
				if ((d != 0) || (s != 0)) {
					continue;
				}

				int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
				int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
				int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
				if ((r == redSize) && (g == greenSize) && (b == blueSize)) {
					return config;
				}
			}
			return null;
		}
		private static int contextClientVersion = 12440;
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
			// Requests a context with contextClientVersion set to 2, sharing with no other
			// context.
			int[] contextAttrs = { contextClientVersion, 2, 12344 };
			return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttrs);
		}
		public void requestStop() {
			this.stopped = true;
		}

		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
		@Override
		public void run() {
			initEgl();
			boolean contextLost = false;
			// Because stopped is volatile, this loop sees requestStop from the UI thread; each
			// pass renders one native frame and presents it.
			while (!this.stopped) {
				if (!contextLost) {
					MTFPJNI.renderFrame();

					if (!this.egl.eglSwapBuffers(this.display, this.surface)) {
						int error = this.egl.eglGetError();
						// Error 12302 is reported to native code as a lost context, after which
						// the loop only sleeps in 10 ms steps until stopped; any other swap
						// failure throws and ends the thread.
						if (error == 12302){

							MTFPJNI.notifyOnGLContextLost();
							contextLost = true;
						} else {
							throw new RuntimeException("eglSwapBuffers failed");
						}
					}
				}else{

					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						Logger.log(TAG, e.getMessage());
					}
				}
			}

			// Native code is notified here while the EGL context is still current, since
			// releaseEgl runs only afterwards.
			if(MTFPGLTextureView.destroying){

				MTFPJNI.notifyOnDestroy();
				MTFPGLTextureView.destroying = false;
			}else{

				MTFPJNI.notifyOnSurfaceDestroyed();
			}

			// After a lost context the EGL objects are left as they are instead of being released.
			if(contextLost != true){

				releaseEgl();
			}
		}
	}
}
