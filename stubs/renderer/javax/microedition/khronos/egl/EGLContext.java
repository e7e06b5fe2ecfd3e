/*
 * Renderer stand-in (test classpath): replaces android-all's EGLContext, whose getEGL() needs the
 * device's native EGL library. getEGL() hands out an EGL that succeeds at every call and draws
 * nothing: configs answer eglGetConfigAttrib with the sizes they were chosen with (0 for any size
 * not asked), and eglSwapBuffers counts the frames presented.
 */
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
	/** Frames swapped onto a window surface since the run began. */
	public static final AtomicInteger swappedFrames = new AtomicInteger();

	private static final EGL EGL_INSTANCE = new StandInEgl();

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();

	private static final class Config extends EGLConfig {
		final int[] attribs;

		Config(int[] attribs) {
			this.attribs = attribs.clone();
		}

		int get(int attribute) {
			for (int i = 0; i + 1 < attribs.length && attribs[i] != EGL10.EGL_NONE; i += 2) {
				if (attribs[i] == attribute) {
					return attribs[i + 1];
				}
			}
			return 0;
		}
	}

	private static final class StandInEgl implements EGL11 {
		/**
		 * Unlike real EGL, which fills configs with every matching config and counts them, this
		 * stub always reports exactly one config, built from the requested attributes, even when
		 * configs is null.
		 */
		public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
			if (configs != null && size > 0) {
				configs[0] = new Config(attribs);
			}
			count[0] = 1;
			return true;
		}

		public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
			value[0] = ((Config) config).get(attribute);
			return true;
		}

		public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
			return eglChooseConfig(display, new int[] { EGL_NONE }, configs, size, count);
		}

		public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
			return new EGLContextImpl(1);
		}

		public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
			return new EGLSurface() {
			};
		}

		public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
			return eglCreateWindowSurface(display, config, this, attribs);
		}

		public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) {
			return eglCreateWindowSurface(display, config, pixmap, attribs);
		}

		public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
			swappedFrames.incrementAndGet();
			return true;
		}

		public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
			return true;
		}

		public EGLDisplay eglGetDisplay(Object nativeDisplay) {
			return new EGLDisplay() {
			};
		}

		public int eglGetError() {
			return EGL_SUCCESS;
		}

		public boolean eglInitialize(EGLDisplay display, int[] version) {
			if (version != null) {
				version[0] = 1;
				version[1] = 4;
			}
			return true;
		}

		public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
			return true;
		}

		public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
			return true;
		}

		/**
		 * Real EGL returns the context last made current on the thread; this stub's eglMakeCurrent
		 * records nothing, so the result is always EGL_NO_CONTEXT.
		 */
		public EGLContext eglGetCurrentContext() {
			return EGL_NO_CONTEXT;
		}

		public EGLDisplay eglGetCurrentDisplay() {
			return EGL_NO_DISPLAY;
		}

		public EGLSurface eglGetCurrentSurface(int readdraw) {
			return EGL_NO_SURFACE;
		}

		public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
			return true;
		}

		public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
			value[0] = 0;
			return true;
		}

		public String eglQueryString(EGLDisplay display, int name) {
			return "";
		}

		/**
		 * Real EGL answers a surface's width, height and other attributes; this stub answers 0 for
		 * each.
		 */
		public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
			value[0] = 0;
			return true;
		}

		public boolean eglReleaseThread() {
			return true;
		}

		public boolean eglTerminate(EGLDisplay display) {
			return true;
		}

		public boolean eglWaitGL() {
			return true;
		}

		public boolean eglWaitNative(int engine, Object bindTarget) {
			return true;
		}
	}
}
