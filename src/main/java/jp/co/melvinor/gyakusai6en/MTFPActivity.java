package jp.co.melvinor.gyakusai6en;

import android.app.Activity;
import android.os.Bundle;

/**
 * Loads the native engine, shows its GL view as the content and tells the engine each step of the
 * activity's lifecycle.
 */
public class MTFPActivity extends Activity {
	/** The engine library's name, passed to the engine as its soname too. */
	private static final String ENGINE_LIBRARY = "mtfp";

	private MTFPGLTextureView glView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.loadLibrary(ENGINE_LIBRARY);
		glView = new MTFPGLTextureView(this);
		setContentView(glView);
		MTFPJNI.notifyOnCreate(this, ENGINE_LIBRARY, getAssets());
	}

	@Override
	protected void onStart() {
		super.onStart();
		MTFPJNI.notifyOnStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		MTFPJNI.notifyOnRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MTFPJNI.notifyOnResume();
	}

	@Override
	protected void onPause() {
		MTFPJNI.notifyOnPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		MTFPJNI.notifyOnStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// While the surface is up, the render thread reports the destroy once it has stopped
		// drawing; otherwise the engine is told here.
		if (glView.isAvailable()) {
			MTFPGLTextureView.destroyPending = true;
		} else {
			MTFPJNI.notifyOnDestroy();
		}
		super.onDestroy();
	}
}
