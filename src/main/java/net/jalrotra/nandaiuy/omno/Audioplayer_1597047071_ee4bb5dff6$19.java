package net.jalrotra.nandaiuy.omno;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1597047071_ee4bb5dff6$19 implements Runnable {
	final Audioplayer_1597047071_ee4bb5dff6 audioplayer;

	Audioplayer_1597047071_ee4bb5dff6$19(Audioplayer_1597047071_ee4bb5dff6 audioplayer1)
	{
		audioplayer = audioplayer1;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
	}
}
