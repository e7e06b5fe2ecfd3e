/*
 * Renderer stand-in (test classpath): replaces android-all's EGLContextImpl, whose constructor
 * builds a GLImpl that needs the device's native GL library. EGL10.EGL_NO_CONTEXT is one of these.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	long mEGLContext;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
	}

	/**
	 * Always null, unlike android-all.
	 */
	@Override
	public GL getGL() {
		return null;
	}
}
