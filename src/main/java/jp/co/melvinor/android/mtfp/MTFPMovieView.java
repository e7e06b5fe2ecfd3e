/*
 * Draws up to a fixed number of text subtitles on a transparent TextureView, fitted to video whose
 * size comes from the given MTFPMoviePlayer. When the texture becomes available, the view is
 * hidden, made non-opaque, cleared and announced to native code by an event. setSubtitle,
 * setSubtitleCenter and setOrientation only store values. Nothing is drawn until update, which
 * scales and rotates the canvas to fit the video and redraws every non-empty subtitle.
 */
package jp.co.melvinor.android.mtfp;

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
import android.view.View;

/**
 * このクラスが外部から引数に使用する座標は全て、TextureView中央を0とした座標系である。
 */
public class MTFPMovieView extends TextureView{
    
    private static final String TAG = "MTFPMovieView";
    /**
     * Values 1 to 3 select 90, 180 or 270 degrees in update; any other value acts as 0.
     */
    private int orientation;
    /**
     * Offset added to the view center before rotation and scaling, in the same units as subtitle
     * coordinates.
     */
    private int subtitleCenterX;
    private int subtitleCenterY;
    private MTFPMoviePlayer player;
    /**
     * Fixed in size at construction; slots are reused, and a slot with null or empty text is
     * skipped when drawing.
     */
    private Subtitle[] subtitles;
    private int subtitleCount;
    
    public MTFPMovieView(Context context, MTFPMoviePlayer player, int maxSubtitleCount){
        super(context);
        this.setSurfaceTextureListener(new SurfaceTextureListener(){

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Logger.info(TAG, "MovieView texture available.");
                MTFPMovieView.this.setVisibility(View.INVISIBLE);
                MTFPMovieView.this.setOpaque(false);
                Canvas canvas = MTFPMovieView.this.lockCanvas();
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                MTFPMovieView.this.unlockCanvasAndPost(canvas);
                MTFPEvent event = new MTFPEvent(new String("MTFPMovieViewTextureAvailable"), 1);
                event.setParameter(0, null);
                MTFPJNI.notifyEvent(event);
            }
            
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        this.player = player;
        this.subtitles = new Subtitle[maxSubtitleCount];
        for(int i = 0; i < maxSubtitleCount; i++){
            subtitles[i] = new Subtitle();
        }
        this.subtitleCount = maxSubtitleCount;
        this.orientation = 0;
        this.subtitleCenterX = 0;
        this.subtitleCenterY = 0;
    }
    
    public void setOrientation(int orientation){
        this.orientation = orientation;
    }
    
    public void setSubtitle(
            int index,
            String subtitle,
            int x,
            int y,
            String fontName,
            int fontSize,
            int r,
            int g,
            int b,
            boolean shadow,
            int alignMode){
        
        // Indexes at or past maxSubtitleCount are logged and dropped.
        if(index < subtitleCount){
            subtitles[index].text = subtitle;
            subtitles[index].x = x;
            subtitles[index].y = y;
            subtitles[index].fontName = fontName;
            subtitles[index].fontSize = fontSize;
            // Alpha is always 255, so subtitles are opaque.
            subtitles[index].color = Color.argb(255, r, g, b);
            subtitles[index].hasShadow = shadow;
            subtitles[index].alignment = alignMode;
        }else{
            Logger.info(TAG, "Invalid subtitle's index.");
        }
    }
    
    public void setSubtitleCenter(int subtitleCenterX, int subtitleCenterY){
        this.subtitleCenterX = subtitleCenterX;
        this.subtitleCenterY = subtitleCenterY;
    }
    
    /**
     * Must run once the texture is available, since lockCanvas needs it, and once the video size
     * is known, since both video dimensions are divisors.
     */
    public void update(){
        float viewWidth = this.getWidth();
        float viewHeight = this.getHeight();
        float movieWidth = player.getVideoWidth();
        float movieHeight = player.getVideoHeight();
        float scale;
        float scaleX;
        float scaleY;
        float rotate;
        // For 90 and 270 degrees the view's width and height swap roles, because the rotated video
        // spans them crosswise.
        switch(orientation)
        {
        case 1:
            rotate = 90;
            scaleX = viewHeight / movieWidth;
            scaleY = viewWidth / movieHeight;
            break;
        case 2:
            rotate = 180;
            scaleX = viewWidth / movieWidth;
            scaleY = viewHeight / movieHeight;
            break;
        case 3:
            rotate = 270;
            scaleX = viewHeight / movieWidth;
            scaleY = viewWidth / movieHeight;
            break;
        default:
            rotate = 0;
            scaleX = viewWidth / movieWidth;
            scaleY = viewHeight / movieHeight;
            break;
        }
        // The smaller factor keeps the whole video inside the view. Example: a 1080x1920 view and
        // 1920x1080 video at orientation 0 give scaleX 0.5625 and scaleY about 1.78, so scale is
        // 0.5625; at orientation 1 both factors are 1.
        scale = (scaleX < scaleY) ? scaleX : scaleY;
        
        Canvas canvas = this.lockCanvas();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        
        // The matrix steps apply in order: move the origin to the view center plus subtitleCenter,
        // rotate about the view center, then scale about it. As a result, subtitle x, y, font size
        // and shadow offset are all in video units.
        Matrix matrix = new Matrix();
        matrix.setTranslate(viewWidth / 2.0f + subtitleCenterX, viewHeight / 2.0f + subtitleCenterY);
        matrix.postRotate(rotate, viewWidth / 2.0f, viewHeight / 2.0f);
        matrix.postScale(scale, scale, viewWidth / 2.0f, viewHeight / 2.0f);
        canvas.setMatrix(matrix);

        Paint paint = new Paint();
        Rect bounds = new Rect();
        for(Subtitle subtitle : subtitles){
            
            if (subtitle.text == null || subtitle.text.length() <= 0) {
                continue;
            }
            
            paint.setTypeface(Typeface.create(subtitle.fontName, Typeface.NORMAL));
            paint.setTextSize(subtitle.fontSize);
            paint.getTextBounds(subtitle.text, 0, subtitle.text.length(), bounds);
            
            // 座標(x, y)を揃え方に応じてテキストの描画基準座標(x, y)へ変換する
            float alignedX = subtitle.x;
            float alignedY = subtitle.y;
            // Alignment is a 3-by-3 grid: 0, 3 and 6 keep x as the left edge, 1, 4 and 7 center
            // the text on x, and 2, 5 and 8 end it at x. Example: text 100 wide with bounds.left 0
            // and alignment 2 at x 0 is drawn from -100.
            switch(subtitle.alignment){
            case 1:
                alignedX -= bounds.centerX();
                break;
            case 2:
                alignedX -= bounds.width();
                break;
            case 4:
                alignedX -= bounds.centerX();
                break;
            case 5:
                alignedX -= bounds.width();
                break;
            case 7:
                alignedX -= bounds.centerX();
                break;
            case 8:
                alignedX -= bounds.width();
                break;
            default:
                break;
            }
            // Rows: 0 to 2 put the text top at y by subtracting ascent, which is negative; 3 to 5
            // subtract half of it to center the text roughly; 6 to 8 and any other value leave y
            // as the baseline. Example: with ascent -30, alignment 0 moves the baseline from y to
            // y + 30.
            switch(subtitle.alignment){
            case 0:
                alignedY -= paint.ascent();
                break;
            case 1:
                alignedY -= paint.ascent();
                break;
            case 2:
                alignedY -= paint.ascent();
                break;
            case 3:
                alignedY -= paint.ascent() / 2.0f;
                break;
            case 4:
                alignedY -= paint.ascent() / 2.0f;
                break;
            case 5:
                alignedY -= paint.ascent() / 2.0f;
                break;
            default:
                alignedY -= 0;
                break;
            }
            
            // The shadow is black and drawn one unit down and right before the text, so the text
            // covers it.
            if(subtitle.hasShadow){
                paint.setARGB(0xFF, 0, 0, 0);
                canvas.drawText(subtitle.text, alignedX + 1.0f, alignedY + 1.0f, paint);
            }
            
            // setColor replaces the black set for the shadow, so each subtitle draws in its own
            // color.
            paint.setColor(subtitle.color);
            canvas.drawText(subtitle.text, alignedX, alignedY, paint);
        }
        
        this.unlockCanvasAndPost(canvas);
    }

    /**
     * One subtitle slot; fontSize is a float to match Paint.setTextSize.
     */
    private class Subtitle{
        public int x;
        public int y;
        public int color;
        public String text;
        public String fontName;
        public float fontSize;
        public boolean hasShadow;
        public int alignment;
    }
}
