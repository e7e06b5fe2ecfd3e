/*
 * Renderer stand-in (test classpath): a Robolectric shadow of TextureView, named in
 * robolectric.properties. Robolectric has no surface behind a TextureView, so lockCanvas()
 * returns null there; this one hands out a canvas of the view's size and keeps the canvas last
 * posted, on which what was drawn can be read back.
 */
package standin.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(TextureView.class)
public class ShadowTextureView extends org.robolectric.shadows.ShadowView {
	@RealObject
	private TextureView textureView;

	private Canvas posted;

	@Implementation
	protected Canvas lockCanvas() {
		// Never null here; real TextureView gives null without a surface.
		return new Canvas(Bitmap.createBitmap(Math.max(1, textureView.getWidth()),
				Math.max(1, textureView.getHeight()), Bitmap.Config.ARGB_8888));
	}

	@Implementation
	protected void unlockCanvasAndPost(Canvas canvas) {
		posted = canvas;
	}

	/** The canvas last posted, or null. */
	public Canvas getPostedCanvas() {
		return posted;
	}
}
