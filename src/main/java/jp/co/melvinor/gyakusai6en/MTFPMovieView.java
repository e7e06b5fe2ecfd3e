/*
 * Draws subtitle text onto a transparent TextureView over movie playback, rotated and scaled to
 * match the movie's orientation. When the surface becomes available, the view hides itself, clears
 * to transparent and sends an MTFPMovieViewTextureAvailable event through MTFPJNI. Callers fill
 * the fixed subtitle slots with setSubtitle and set orientation and a center offset. They then
 * call update, which redraws every non-empty slot using the player's video size. update locks the
 * canvas, so the surface must already exist.
 */
package jp.co.melvinor.gyakusai6en;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.view.TextureView;

public class MTFPMovieView extends TextureView {

	private static final String TAG = "MTFPMovieView";

	private MTFPMoviePlayer player;
	/**
	 * Fixed-size slots created in the constructor; subtitleCount equals the array length and
	 * bounds setSubtitle.
	 */
	private Subtitle[] subtitles;
	private int subtitleCount;
	private int orientation;
	private int subtitleCenterX;
	private int subtitleCenterY;

	private final class Subtitle {
		public String text;
		public int x;
		public int y;
		public String fontName;
		public float textSize;
		public int color;
		public boolean shadow;
		public int alignment;
	}

	public MTFPMovieView(Context context, MTFPMoviePlayer player, int subtitleCount) {
		super(context);
		
		this.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				MTFPMovieView.this.setVisibility(INVISIBLE);
				
				MTFPMovieView.this.setOpaque(false);
				// Clearing once at the start keeps the non-opaque view from showing stale pixels
				// before the first update.
				Canvas canvas = MTFPMovieView.this.lockCanvas();
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				MTFPMovieView.this.unlockCanvasAndPost(canvas);

				MTFPEvent event = new MTFPEvent(new String("MTFPMovieViewTextureAvailable"), 1);
				event.setParameter(0, null);
				MTFPJNI.notifyEvent(event);
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				// Returning true lets the TextureView release the SurfaceTexture itself.
				return true;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
		});

		this.player = player;
		
		subtitles = new Subtitle[subtitleCount];
		for(int i = 0; i < subtitleCount; i++)
			subtitles[i] = new Subtitle();
		this.subtitleCount = subtitleCount;

		orientation = 0;
		subtitleCenterX = 0;
		subtitleCenterY = 0;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
	
	public void setSubtitle(int index, String text, int x, int y, String fontName, int textSize, int r, int g, int b, boolean shadow, int alignment) {
		// Indexes at or beyond the slot count are ignored without error.
		if (index < subtitleCount) {
			subtitles[index].text = text;
			subtitles[index].x = x;
			subtitles[index].y = y;
			subtitles[index].fontName = fontName;
			subtitles[index].textSize = textSize;
			// Alpha is fixed at 255, so subtitle text is always fully opaque.
			subtitles[index].color = Color.argb(255, r, g, b);
			subtitles[index].shadow = shadow;
			subtitles[index].alignment = alignment;
		}
	}

	public void setSubtitleCenter(int x, int y) {
		this.subtitleCenterX = x;
		this.subtitleCenterY = y;
	}

	public void update() {
		float viewWidth, viewHeight;
		viewWidth = getWidth();
		viewHeight = getHeight();

		float movieWidth, movieHeight;
		movieWidth = player.getVideoWidth();
		movieHeight = player.getVideoHeight();

		float rotation;
		float scaleX, scaleY;

		// Values 1, 2 and 3 select 90, 180 and 270 degrees; any other value is handled as 0.
		switch (orientation) {
		case 1:
			scaleX = viewWidth / movieHeight;
			scaleY = viewHeight / movieWidth;
			rotation = 90.0f;
			break;
		case 2:
			scaleX = viewHeight / movieHeight;
			scaleY = viewWidth / movieWidth;
			rotation = 180.0f;
			break;
		case 3:
			scaleX = viewWidth / movieHeight;
			scaleY = viewHeight / movieWidth;
			rotation = 270.0f;
			break;
		default:
			scaleX = viewHeight / movieHeight;
			scaleY = viewWidth / movieWidth;
			rotation = 0.0f;
			break;
		}

		// The smaller ratio is used for both axes, which keeps the aspect ratio. For example, with
		// orientation 0, a 1920x1200 view and a 1280x720 movie, scaleX = 1200/720 ≈ 1.67 and
		// scaleY = 1920/1280 = 1.5, so scale = 1.5.
		float scale = scaleX;
		if (scaleY < scaleX) {
			scale = scaleY;
		}

		Canvas canvas = this.lockCanvas();
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		Matrix matrix = new Matrix();
		// The order matters. The origin is first moved to the view center plus the subtitle
		// offset, and only then do rotation and scaling pivot on the view center. As a result,
		// subtitle x and y are unscaled coordinates relative to that shifted center.
		matrix.setTranslate(viewWidth / 2 + subtitleCenterX, viewHeight / 2 + subtitleCenterY);
		matrix.postRotate(rotation, viewWidth / 2, viewHeight / 2);
		matrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);
		canvas.setMatrix(matrix);

		Paint paint = new Paint();
		Rect bounds = new Rect();

		for (Subtitle subtitle : subtitles) {
			// Null or empty slots are skipped, so clearing a subtitle means setting its text to
			// null or empty.
			if (subtitle.text == null || subtitle.text.length() <= 0) {
				continue;
			}

			paint.setTypeface(Typeface.create(subtitle.fontName, Typeface.NORMAL));
            paint.setTextSize(subtitle.textSize);
            paint.getTextBounds(subtitle.text, 0, subtitle.text.length(), bounds);

            float x = subtitle.x;
            float y = subtitle.y;
            // For alignments 0 to 8, the column is alignment % 3. Column 0 keeps x, column 1
            // shifts left by the bounds' center, and column 2 shifts left by the full width;
            // values outside 0 to 8 get no shift.
            switch (subtitle.alignment) {
            case 1:
            case 4:
            case 7:
            	x = x - bounds.centerX();
            	break;
            case 2:
            case 5:
            case 8:
            	x = x - bounds.width();
            	break;
            }
            // Paint ascent is negative. Rows 0 to 2 move the baseline down by the full ascent so y
            // marks the text top, rows 3 to 5 move it by half, and rows 6 to 8 keep y as the
            // baseline.
            switch (subtitle.alignment) {
            case 0:
            case 1:
            case 2:
            	y = y - paint.ascent();
            	break;
            case 3:
            case 4:
            case 5:
            	y = y - paint.ascent() / 2;
            	break;
            }

            // The shadow is a black copy offset one unit right and down. It is drawn first so the
            // colored text lands on top of it.
            if (subtitle.shadow) {
            	paint.setARGB(255, 0, 0, 0);
            	canvas.drawText(subtitle.text, x + 1, y + 1, paint);
            }

            paint.setColor(subtitle.color);
            canvas.drawText(subtitle.text, x, y, paint);
		}

		this.unlockCanvasAndPost(canvas);
	}
}
