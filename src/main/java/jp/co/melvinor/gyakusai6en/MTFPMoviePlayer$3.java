package jp.co.melvinor.gyakusai6en;

import android.media.MediaPlayer;

/*
 * 		seek complete events
 */

final class MTFPMoviePlayer$3 implements MediaPlayer.OnSeekCompleteListener {
	final MTFPMoviePlayer moviePlayer;

	MTFPMoviePlayer$3(MTFPMoviePlayer player) {
		moviePlayer = player;
	}
	
	@Override
	public final void onSeekComplete(MediaPlayer mp) {
		// Sent with one empty parameter slot once a seek finishes.
		MTFPEvent evt = new MTFPEvent(new String("MediaPlayerOnSeekCompleted"), 1);
		evt.setParameter(0, null);
		MTFPJNI.notifyEvent(evt);
	}
}
