/*
 * Wraps one Android MediaPlayer for the native side. The native code picks a source from assets,
 * the expansion zip or a file path, attaches a SurfaceTexture, then prepares and drives playback
 * through play, pause, seek and stop. Player exceptions are caught and dropped, so a failed call
 * raises nothing to the caller and shows only through later events or queries. The prepared,
 * completion, seek, error and size-change callbacks each become a named MTFPEvent sent through
 * MTFPJNI.notifyEvent, and cleanUp ends the instance.
 */
package jp.co.melvinor.gyakusai6en;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

public class MTFPMoviePlayer {
	private MediaPlayer mediaPlayer = null;
	private Surface surface = null;
	private static final String TAG = "MTFPMoviePlayer";
	
	public MTFPMoviePlayer() {
		mediaPlayer = new MediaPlayer();
		registerListeners();
	}
	private void registerListeners() {
		mediaPlayer.setOnPreparedListener(new PreparedListener(this));
		mediaPlayer.setOnCompletionListener(new CompletionListener(this));
		mediaPlayer.setOnSeekCompleteListener(new SeekCompleteListener(this));
		mediaPlayer.setOnErrorListener(new ErrorListener(this));
		mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeChangedListener(this));
		
	}
	/**
	 * Stops before reset and release, then nulls the player. After this call only cleanUp again,
	 * which then does nothing, since the other methods use the player without a null check.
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
	/**
	 * Position and duration are in milliseconds, as MediaPlayer reports them.
	 */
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
	/**
	 * Prepares synchronously on the calling thread, blocking until the source is ready or fails.
	 */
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
	/**
	 * The path is relative to the app's assets; openFd works only on assets stored uncompressed,
	 * and otherwise the IOException is swallowed.
	 */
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
	 * When the zip gives no descriptor for the path, no data source is set and nothing is
	 * reported. Only IOException is caught here.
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
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Takes a file path or URI string that MediaPlayer opens directly.
	 */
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
	 * The same gain goes to the left and right channels; MediaPlayer expects 0.0 to 1.0.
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

	/*
	 * 		prepared events
	 */

	private static final class PreparedListener implements MediaPlayer.OnPreparedListener{

		final MTFPMoviePlayer moviePlayer;

		PreparedListener(MTFPMoviePlayer moviePlayer)
		{

			this.moviePlayer = moviePlayer;

		}

		@Override
		public final void onPrepared(MediaPlayer mp){
			MTFPEvent evt =  new MTFPEvent(new String("MediaPlayerOnPrepared"), 1);
			evt.setParameter(0, null);
			MTFPJNI.notifyEvent(evt);
		}
	}

	/*
	 * 		complete events
	 */
	private static final class CompletionListener implements MediaPlayer.OnCompletionListener {
		final MTFPMoviePlayer moviePlayer;

		CompletionListener(MTFPMoviePlayer player) {
			moviePlayer = player;
		}

		@Override 
		public final void onCompletion(MediaPlayer mp) {
			MTFPEvent evt = new MTFPEvent(new String("MediaPlayerOnCompletion"), 1);
			evt.setParameter(0, null);
			MTFPJNI.notifyEvent(evt);
		}
	}

	/*
	 * 		seek complete events
	 */

	private static final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
		final MTFPMoviePlayer moviePlayer;

		SeekCompleteListener(MTFPMoviePlayer player) {
			moviePlayer = player;
		}

		@Override
		public final void onSeekComplete(MediaPlayer mp) {
			MTFPEvent evt = new MTFPEvent(new String("MediaPlayerOnSeekCompleted"), 1);
			evt.setParameter(0, null);
			MTFPJNI.notifyEvent(evt);
		}
	}

	/*
	 * 		error events
	 */

	private static final class ErrorListener implements MediaPlayer.OnErrorListener {

		final MTFPMoviePlayer moviePlayer;

		ErrorListener(MTFPMoviePlayer player) {
			moviePlayer = player;
		}

		@Override
		public final boolean onError(MediaPlayer mp, int what, int extra) {
			MTFPEvent evt = new MTFPEvent(new String("MediaPlayerOnError"), 2);
			evt.setParameter(0, evt.new IntegerParameter(what));
			evt.setParameter(1, evt.new IntegerParameter(extra));
			MTFPJNI.notifyEvent(evt);
			return true;
		}
	}

	/*
	 * 		playing movie size change events
	 */

	private static final class VideoSizeChangedListener implements MediaPlayer.OnVideoSizeChangedListener {

		final MTFPMoviePlayer moviePlayer;

		VideoSizeChangedListener(MTFPMoviePlayer player){
			moviePlayer = player;
		}

		@Override
		public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			MTFPEvent evt = new MTFPEvent(new String("MTFPMoviePlayerVideoSizeChanged"), 1);
			evt.setParameter(0, evt.new IntegerParameter(0));
			MTFPJNI.notifyEvent(evt);
		} 
	}
}
