package jp.co.melvinor.gyakusai6en;

import android.media.MediaPlayer;

/*
 * 		error events
 */

final class MTFPMoviePlayer$4 implements MediaPlayer.OnErrorListener {
	
	final MTFPMoviePlayer moviePlayer;

	MTFPMoviePlayer$4(MTFPMoviePlayer player) {
		moviePlayer = player;
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		// Two slots hold MediaPlayer's what and extra codes. Returning true marks the error as
		// handled, so OnCompletion is not also called.
		MTFPEvent evt = new MTFPEvent(new String("MediaPlayerOnError"), 2);
		evt.setParameter(0, evt.new IntegerParameter(what));
		evt.setParameter(1, evt.new IntegerParameter(extra));
		MTFPJNI.notifyEvent(evt);
		return true;
	}
}
