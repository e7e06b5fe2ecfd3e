package jp.co.melvinor.gyakusai6en;

import android.media.MediaPlayer;

/*
 * 		prepared events
 */

final class MTFPMoviePlayer$1 implements MediaPlayer.OnPreparedListener{

		final MTFPMoviePlayer moviePlayer;

		MTFPMoviePlayer$1(MTFPMoviePlayer moviePlayer)
		{

			this.moviePlayer = moviePlayer;
			
		}

		@Override
		public final void onPrepared(MediaPlayer mp){
			// Sent with one empty parameter slot. The event name alone identifies the callback.
			MTFPEvent evt =  new MTFPEvent(new String("MediaPlayerOnPrepared"), 1);
			evt.setParameter(0, null);
			MTFPJNI.notifyEvent(evt);
		}
}
