package jp.co.melvinor.gyakusai6en;

import android.media.MediaPlayer;

/*
 * 		playing movie size change events
 */

final class MTFPMoviePlayer$5 implements MediaPlayer.OnVideoSizeChangedListener {
	
	final MTFPMoviePlayer moviePlayer;

	MTFPMoviePlayer$5(MTFPMoviePlayer player){
		moviePlayer = player;
	}
	
	@Override
	public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		new StringBuilder("Video size changed(").append(width).append(",").append(height).append(")");
		// Slot 0 always carries 0, not the new size. Read the size through getVideoWidth and
		// getVideoHeight instead.
		MTFPEvent evt = new MTFPEvent(new String("MTFPMoviePlayerVideoSizeChanged"), 1);
		evt.setParameter(0, evt.new IntegerParameter(0));
		MTFPJNI.notifyEvent(evt);
	} 
}
