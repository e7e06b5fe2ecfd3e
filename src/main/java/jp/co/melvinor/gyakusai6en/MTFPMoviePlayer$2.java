package jp.co.melvinor.gyakusai6en;

import android.media.MediaPlayer;

/*
 * 		complete events
 */
final class MTFPMoviePlayer$2 implements MediaPlayer.OnCompletionListener {
	final MTFPMoviePlayer moviePlayer;

	MTFPMoviePlayer$2(MTFPMoviePlayer player) {
		moviePlayer = player;
	}

	@Override 
	public final void onCompletion(MediaPlayer mp) {
		// Sent with one empty parameter slot. The event name alone identifies playback completion.
		MTFPEvent evt = new MTFPEvent(new String("MediaPlayerOnCompletion"), 1);
		evt.setParameter(0, null);
		MTFPJNI.notifyEvent(evt);
	}
}
