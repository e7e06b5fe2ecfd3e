/*
 * Wraps one MediaPlayer and turns its prepared, completion, seek, error and video-size callbacks
 * into named events for MTFPJNI.notifyEvent. Control calls catch IllegalStateException and log it,
 * so a call made in the wrong player state does nothing beyond the log. A data source from
 * setAssetPath or setExternalStoragePath must come before prepare. After cleanUp no other method
 * may be called, because the player is released and set to null.
 */
package jp.co.melvinor.android.mtfp;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

public class MTFPMoviePlayer {
    
    private static final String TAG = "MTFPMoviePlayer";
    private MediaPlayer mediaPlayer;
    private Surface surface;
    
    public MTFPMoviePlayer(){
        mediaPlayer = new MediaPlayer();
        
        // The listeners are attached before any data source is set, so no callback can arrive
        // before them.
        registerListeners();
    }
    
    private void registerListeners(){
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            
            @Override
            public void onPrepared(MediaPlayer mediaPlayer){
                // Each callback event has one null parameter, except the error event, which
                // carries what and extra.
                MTFPEvent event = new MTFPEvent(new String("MediaPlayerOnPrepared"), 1);
                event.setParameter(0, null);
                MTFPJNI.notifyEvent(event);
            }
        });
        
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

            @Override
            public void onCompletion(MediaPlayer mp) {
                MTFPEvent event = new MTFPEvent(new String("MediaPlayerOnCompletion"), 1);
                event.setParameter(0, null);
                MTFPJNI.notifyEvent(event);
            }
            
        });
        
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){

            @Override
            public void onSeekComplete(MediaPlayer mp) {
                MTFPEvent event = new MTFPEvent(new String("MediaPlayerOnSeekCompleted"), 1);
                event.setParameter(0, null);
                MTFPJNI.notifyEvent(event);
            }
            
        });
        
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                MTFPEvent event = new MTFPEvent(new String("MediaPlayerOnError"), 2);
                event.setParameter(0, event.new IntValue(what));
                event.setParameter(1, event.new IntValue(extra));
                MTFPJNI.notifyEvent(event);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
            
        });
        
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener(){

            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                Logger.info(TAG, "Video size changed(" + width + "," + height + ")");
                MTFPEvent event = new MTFPEvent(new String("MTFPMoviePlayerVideoSizeChanged"), 1);
                // The event carries only 0; the new size is read back through getVideoWidth and
                // getVideoHeight.
                event.setParameter(0, event.new IntValue(0));
                MTFPJNI.notifyEvent(event);
            }
            
        });
    }
    
    /**
     * Order matters: stop, reset, then release, and the Surface is released only once the player
     * has been released.
     */
    public void cleanUp(){
        if(mediaPlayer != null){
            // stop logs the IllegalStateException of a player that was never prepared.
            stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(surface != null){
            surface.release();
            surface = null;
        }
    }
    
    public int getCurrentPosition(){
        return mediaPlayer.getCurrentPosition();
    }
    
    public int getDuration(){
        return mediaPlayer.getDuration();
    }
    
    public int getVideoHeight(){
        return mediaPlayer.getVideoHeight();
    }
    
    public int getVideoWidth(){
        return mediaPlayer.getVideoWidth();
    }
    
    public void pause(){
        try{
            mediaPlayer.pause();
        }catch(IllegalStateException e){
            Logger.error(TAG, e.getMessage());
        }
    }
    
    public void play(){
        try{
            mediaPlayer.start();
        }catch(IllegalStateException e){
            Logger.error(TAG, e.getMessage());
        }
    }
    
    /**
     * Blocks the calling thread until the source is ready or fails; a failure is only logged.
     */
    public void prepare(){
        try{
            mediaPlayer.prepare();
        }catch(IllegalStateException e){
            Logger.error(TAG, e.getMessage());
        }catch(IOException e){
            Logger.error(TAG, e.getMessage());
        }
    }
    
    /**
     * position is in milliseconds; completion arrives as the MediaPlayerOnSeekCompleted event.
     */
    public void seek(int position){
        try{
            mediaPlayer.seekTo(position);
        }catch(IllegalStateException e){
            Logger.error(TAG, e.getMessage());
        }
    }
    
    /**
     * The IOException branch also covers an asset that cannot be opened as a file descriptor, such
     * as a compressed one.
     */
    public void setAssetPath(Context context, String assetPath){
        Logger.info(TAG, assetPath);
        
        Resources resources = context.getResources();
        AssetManager assetManager = resources.getAssets();
        
        try{
            AssetFileDescriptor descriptor = assetManager.openFd(assetPath);
            // The offset and length are needed because an asset can sit inside the APK, sharing
            // its file descriptor.
            // Closing the descriptor right after setDataSource is fine, because MediaPlayer keeps
            // its own reference to it; it is closed when setDataSource fails too.
            try{
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }finally{
                descriptor.close();
            }
        }catch(IllegalArgumentException e){
            Logger.error(TAG, e.getMessage());
        }catch(IllegalStateException e){
            Logger.error(TAG, e.getMessage());
        }catch(IOException e){
            Logger.error(TAG, e.getMessage());
        }
    }
    
    /**
     * path goes straight to setDataSource, so it may be a file path or a URI string.
     */
    public void setExternalStoragePath(String path){
        Logger.info(TAG, path);
        
        try{
            mediaPlayer.setDataSource(path);
        }catch(IllegalArgumentException e){
            Logger.error(TAG, e.getMessage());
        }catch(IllegalStateException e){
            Logger.error(TAG, e.getMessage());
        }catch(IOException e){
            Logger.error(TAG, e.getMessage());
        }
    }

    public void setSurface(SurfaceTexture surfaceTexture){
        Logger.info(TAG, "MoviePlayer surface attached.");
        // A new Surface is made on each call; the one before it is released.
        if(surface != null){
            surface.release();
        }
        surface = new Surface(surfaceTexture);
        mediaPlayer.setSurface(surface);
    }
    
    /**
     * The same gain goes to the left and right channels; MediaPlayer takes 0.0 to 1.0.
     */
    public void setVolume(float volume){
        mediaPlayer.setVolume(volume, volume);
    }
    
    public void stop(){
        try{
            mediaPlayer.stop();
        }catch(IllegalStateException e){
            Logger.error(TAG, e.getMessage());
        }
    }

}
