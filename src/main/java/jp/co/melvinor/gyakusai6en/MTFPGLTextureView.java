/*
 * Shows native OpenGL ES 2 rendering in a TextureView by running a dedicated render thread for
 * each available SurfaceTexture. When the texture becomes available, the listener starts one
 * RenderThread sized to the display's real size, and that thread sets up EGL and then loops
 * calling MTFPJNI.renderFrame and swapping buffers. When the texture is destroyed, the UI thread
 * requests a stop, may notify native code, and joins the thread so that EGL teardown ends before
 * the texture is released. The static destroyPending flag, shared between the two threads, decides
 * which destroy notice the render thread sends after its loop. An EGL context loss turns the loop
 * into an idle wait until the stop request arrives.
 */
package jp.co.melvinor.gyakusai6en;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLUtils;
import android.view.Display;
import android.view.TextureView;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class MTFPGLTextureView extends TextureView {
    private static final String TAG = "MTFPGLTextureView";
    /**
     * Read by the UI thread in onSurfaceTextureDestroyed and by the render thread after its loop,
     * which clears it once notifyOnDestroy has been sent.
     */
    public static volatile boolean destroyPending = false;
    private MTFPGLTextureView.RenderThread renderThread;
    
    MTFPGLTextureView(Context context) {
        super(context);
        
        this.setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            	
                // Keeps to one render thread per view; the field is set back to null only after a
                // destroy has joined the old thread.
                if (null == MTFPGLTextureView.this.renderThread) {
                    
                    Display display = ((WindowManager) getContext()
                            .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    Point size = new Point();
                    // getRealSize includes system decoration areas, and the width and height
                    // passed to the listener are not used.
                    display.getRealSize(size);

                    MTFPGLTextureView.this.renderThread =
                            new MTFPGLTextureView.RenderThread(surface, size.x, size.y);
                    MTFPGLTextureView.this.renderThread.start();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The flag is read before the stop, which lets the render thread report and clear
                // it. Stop is requested before the native notify so the loop ends after its
                // current frame; join then waits for the EGL teardown on that thread.
                boolean reportedByRenderThread = destroyPending;
                MTFPGLTextureView.this.renderThread.requestStop();
                // a pending destroy is reported by the render thread instead
                if (!reportedByRenderThread) {
                	MTFPJNI.notifyOnSurfaceDestroyStart();
                }
                try {
                    MTFPGLTextureView.this.renderThread.join();
                } catch (InterruptedException e) {
                    e.getMessage();
                }
                MTFPGLTextureView.this.renderThread = null;
                // Returning true lets the framework release the SurfaceTexture once this callback
                // returns, which is after the render thread has torn down EGL.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        
    }
 
    /**
     * Owns every EGL object and touches them only on its own thread; the volatile stopped flag is
     * the one field written from outside.
     */
    private static final class RenderThread extends Thread {
        private volatile boolean stopped;
        private SurfaceTexture surfaceTexture;
        private int width;
        private int height;
        /**
         * A one-element output buffer reused for every attribute query, so only the render thread
         * may call getConfigAttrib.
         */
        private int[] scratch = new int[1];
        private EGL10 egl;
        private EGLContext context;
        private EGLDisplay display;
        private EGLConfig config;
        private EGLSurface surface;
        private GL gl;
        
        RenderThread(SurfaceTexture surface, int width_in, int height_in) {
            this.surfaceTexture = surface;
            this.stopped = false;
            this.width = width_in;
            this.height = height_in;
        }
        
        private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
            // A failed query returns 0, which the matcher treats the same as a real depth or
            // stencil size of 0.
            if (egl.eglGetConfigAttrib(display, config, attribute, this.scratch)) {
                return this.scratch[0];
            }
            return 0;
        }

        /**
         * Performs the same two-pass query as initEgl: the first call with a null array only
         * counts matches, and the second fills an array of that size.
         */
        private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // Only configs usable with GLES 2 are requested.
            int[] attribs = new int[]{
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
            };
            int[] num_config = new int[1];
            egl.eglChooseConfig(display, attribs, null, 0, num_config);
            int numConfigs = num_config[0];
            if (numConfigs < 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            } else {
                EGLConfig[] configs = new EGLConfig[numConfigs];
                egl.eglChooseConfig(display, attribs, configs, numConfigs, num_config);
                return chooseMatchingConfig(egl, display, configs);
            }
        }

        private EGLConfig chooseMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            // Returns the first config with no depth and no stencil buffer and exactly 8-bit red,
            // green and blue; alpha is not checked. For example, an 8/8/8 config with a 16-bit
            // depth buffer is skipped, and null comes back if none match.
            for (EGLConfig config : configs) {
                int depth = this.getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
                if (0 == depth) {
                    int stencil = this.getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
                    if (0 == stencil) {
                        int red = this.getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
                        if (redSize == red) {
                            int green = this.getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
                            if (greenSize == green) {
                                int blue = this.getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
                                if (blueSize == blue) {
                                    return config;
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        private static EGLContext createContext(EGL10 egl, EGLDisplay display,
                                                EGLConfig config) {
            // Requests a GLES 2 context, matching the EGL_OPENGL_ES2_BIT renderable type in the
            // config query.
            int[] attrib_list = new int[]{contextClientVersion, 2, EGL10.EGL_NONE};
            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
        }

        private static void destroyContext(EGL10 egl, EGLDisplay display,
                                           EGLContext context) {
            egl.eglDestroyContext(display, context);
        }

        /**
         * Must run on the render thread, because eglMakeCurrent binds the context to the calling
         * thread. The steps are display, initialize, config, context, a window surface on the
         * SurfaceTexture, then make-current, and each one needs the one before it.
         */
        private void initEgl() {
            this.egl = (EGL10) EGLContext.getEGL();
            this.display = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (this.display == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("eglGetDisplay failed"
                        + GLUtils.getEGLErrorString(this.egl.eglGetError()));
            }
            int[] version = new int[2];
            if (!this.egl.eglInitialize(this.display, version)) {
                throw new RuntimeException("eglInitialize failed" +
                        GLUtils.getEGLErrorString(this.egl.eglGetError()));
            }

            int[] attribs = new int[]{
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
            };
            int[] num_config = new int[1];
            // Count pass: a null config array makes num_config receive only the number of matches.
            this.egl.eglChooseConfig(this.display, attribs, null, 0, num_config);
            int numConfigs = num_config[0];
            if (numConfigs < 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            } else {
                EGLConfig[] configs = new EGLConfig[numConfigs];
                this.egl.eglChooseConfig(this.display, attribs, configs, numConfigs, num_config);
                this.config = chooseMatchingConfig(this.egl, this.display, configs);
                if (this.config == null) {
                    throw new RuntimeException("eglChooseConfig failed" +
                            GLUtils.getEGLErrorString(this.egl.eglGetError()));
                } else {
                    this.context = createContext(this.egl, this.display, this.config);
                    this.surface = this.egl.eglCreateWindowSurface(this.display, this.config,
                            this.surfaceTexture, null);
                    if (this.surface != null && this.surface != EGL10.EGL_NO_SURFACE) {
                        if (!this.egl.eglMakeCurrent(this.display, this.surface, this.surface, this.context)) {
                            throw new RuntimeException("eglMakeCurrent failed" +
                                    GLUtils.getEGLErrorString(this.egl.eglGetError()));
                        } else {
                            this.gl = this.context.getGL();
                            // Native code is given the size only after the context is current, so
                            // it can create GL resources right away.
                            MTFPJNI.notifyOnSurfaceChanged(this.width, this.height);
                        }
                    } else {
                        throw new RuntimeException("eglCreateWindowSurface failed" +
                                GLUtils.getEGLErrorString(this.egl.eglGetError()));
                    }
                }
            }
        }

        /**
         * Unbinds the context and surface first, so the destroy calls that follow release them
         * instead of waiting until they stop being current.
         */
        private void releaseEgl() {
            this.gl = null;
            this.egl.eglMakeCurrent(this.display, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            this.egl.eglDestroySurface(this.display, this.surface);
            destroyContext(this.egl, this.display, this.context);
            this.context = null;
            this.surface = null;
            this.config = null;
            this.egl.eglTerminate(this.display);
            this.display = null;
            this.egl = null;
        }

        public final void requestStop() {
            // The loop checks this flag once per pass, so a frame already being drawn is finished
            // before the thread stops.
            this.stopped = true;
        }

        @Override
        public final void run() {
            // Once set, each later pass only sleeps 10 ms, until requestStop ends the loop.
            boolean lostContext = false;
            this.initEgl();
            while (!this.stopped) {
                if (lostContext) {
                    try {
                        sleep(10L);
                    } catch (InterruptedException e) {
                        e.getMessage();
                    }
                } else {
                	// Native code draws into the context made current in initEgl, and the swap
                	// then presents that frame to the SurfaceTexture.
                	MTFPJNI.renderFrame();
                	boolean swapResult = this.egl.eglSwapBuffers(this.display, this.surface);
                    if (!swapResult) {
                        int swapError = this.egl.eglGetError();
                        if (EGL11.EGL_CONTEXT_LOST == swapError) {
                            // Lost EGL context: stop rendering and skip the EGL cleanup below.
                        	MTFPJNI.notifyOnGLContextLost();
                            lostContext = true;
                        } else {
                            // Any other swap error ends the thread with this exception, which
                            // skips the destroy notice and releaseEgl below.
                            throw new RuntimeException("eglSwapBuffers failed");
                        }
                    }
                }
            }
            //C++ に画面の破棄を通知
            if (MTFPGLTextureView.destroyPending) {
            	// A pending destroy gets the full notifyOnDestroy and the flag is cleared;
            	// otherwise only the surface loss is reported, after the
            	// notifyOnSurfaceDestroyStart that the UI thread sent.
            	MTFPJNI.notifyOnDestroy();
            	MTFPGLTextureView.destroyPending = false;
            } else {
            	MTFPJNI.notifyOnSurfaceDestroyed();
            }
            
            if (!lostContext) {
                this.releaseEgl();
            }
        }

        /**
         * These sizes must agree with the 8-bit sizes in the config attribute lists, or
         * chooseMatchingConfig finds no config and initEgl throws.
         */
        private static int redSize = 8;
        private static int greenSize = 8;
        private static int blueSize = 8;
        private static int contextClientVersion = EGL14.EGL_CONTEXT_CLIENT_VERSION;
    }
}
