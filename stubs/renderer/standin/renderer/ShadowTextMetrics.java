/*
 * Renderer stand-in (test classpath): a Robolectric shadow of Paint, named in
 * robolectric.properties. Robolectric's legacy graphics measure no text (bounds stay empty and the
 * ascent is 0); this one gives plain metrics of a fixed-pitch font: each character is half the
 * text size wide, capitals reach 0.7 of it above the baseline and the ascent is 0.8 of it.
 */
package standin.renderer;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

@Implements(Paint.class)
public class ShadowTextMetrics extends ShadowPaint {

	@Implementation
	protected void getTextBounds(String text, int start, int end, Rect bounds) {
		float size = getTextSize();
		// Counts characters only; real Paint measures the actual glyphs.
		bounds.set(0, Math.round(-0.7f * size), Math.round((end - start) * size / 2), 0);
	}

	@Implementation
	protected float ascent() {
		return -0.8f * getTextSize();
	}
}
