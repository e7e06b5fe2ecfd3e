package jp.co.melvinor.gyakusai6en;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

/**
 * Wraps a single MediaPlayer and forwards its callbacks to the native side as events.
 */
public class MTFPMoviePlayer {
	private MediaPlayer mediaPlayer = null;
	private Surface surface = null;
	private static final String TAG = "MTFPMoviePlayer";
	
	public MTFPMoviePlayer() {
		mediaPlayer = new MediaPlayer();
		registerListeners();
	}
	private void registerListeners() {
		mediaPlayer.setOnPreparedListener(new MTFPMoviePlayer$1(this));
		mediaPlayer.setOnCompletionListener(new MTFPMoviePlayer$2(this));
		mediaPlayer.setOnSeekCompleteListener(new MTFPMoviePlayer$3(this));
		mediaPlayer.setOnErrorListener(new MTFPMoviePlayer$4(this));
		mediaPlayer.setOnVideoSizeChangedListener(new MTFPMoviePlayer$5(this));
		
	}
	/**
	 * Leaves mediaPlayer null, so no other method may be called afterwards.
	 */
	public void cleanUp() {
		if ( mediaPlayer != null ) {
			stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (surface != null) {
			surface.release();
			surface = null;
		}
	}
	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}
	public int getDuration() {
		return mediaPlayer.getDuration();
	}
	public int getVideoHeight() {
		return mediaPlayer.getVideoHeight();
	}
	public int getVideoWidth() {
		return mediaPlayer.getVideoWidth();
	}
	/**
	 * An IllegalStateException from calling in the wrong player state is swallowed, so the call
	 * silently does nothing.
	 */
	public void pause() {
		try {
			mediaPlayer.pause();
		} catch(IllegalStateException e) {
			e.getMessage();
		}
	}
	public void play() {
		try {
			mediaPlayer.start();
		} catch(IllegalStateException e) {
			e.getMessage();
		}
	}
	public void prepare() {
		try {
			mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.getMessage();
		} catch (IOException e) {
			e.getMessage();
		}
	}
	public void seek(int ms) {
		try {
			mediaPlayer.seekTo(ms);
		} catch(IllegalStateException e) {
			e.getMessage();
		}
	}
	public void setAssetPath(Context context, String path) {
		final AssetManager assetManager = context.getResources().getAssets();
		try {
			// The descriptor is closed once the data source has been set from it, or has failed.
			AssetFileDescriptor afd = assetManager.openFd(path);
			try {
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				afd.close();
			}
		} catch (IllegalArgumentException e){
			e.getMessage();
		} catch (IllegalStateException e){
			e.getMessage();
		} catch (IOException e) {
			e.getMessage();
		}
	}
	/**
	 * When the file is absent from the expansion zip, no data source is set and prepare will fail.
	 */
	public void setExpansionFileMoviePath(String path){
		ExpansionZipFile mZipFile = MTFPActivity.getMovieZipFile();
		try {
			AssetFileDescriptor afd = mZipFile.getAssetFileDescriptor(path);
			if (null != afd) {
				try {
					mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				new StringBuilder("can not find movie file : ").append(path);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void setExternalStoragePath(String path) {
		try {
			mediaPlayer.setDataSource(path);
		} catch (IllegalArgumentException e){
			e.getMessage();
		} catch (IllegalStateException e) {
			e.getMessage();
		} catch (IOException e) {
			e.getMessage();
		}
	}
	/**
	 * Each call wraps the texture in a new Surface and releases the one before it.
	 */
	public void setSurface(SurfaceTexture texture) {
		if (surface != null) {
			surface.release();
		}
		surface = new Surface(texture);
		mediaPlayer.setSurface(surface);
	}
	/**
	 * The same volume is applied to both the left and right channels.
	 */
	public void setVolume(float volume) {
		mediaPlayer.setVolume(volume, volume);
	}
	public void stop() {
		try {
			mediaPlayer.stop();
		} catch(IllegalStateException e) {
			e.getMessage();
		}
	}
}
