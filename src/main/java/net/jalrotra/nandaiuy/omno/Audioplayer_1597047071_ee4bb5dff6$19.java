/*
 * Runs when track info cannot be fetched: it closes the wait dialog and shows the
 * unable_to_get_track_info string as a long toast.
 */
package net.jalrotra.nandaiuy.omno;

import android.widget.Toast;

final class Audioplayer_1597047071_ee4bb5dff6$19 implements Runnable {
	final Audioplayer_1597047071_ee4bb5dff6 audioplayer;

	Audioplayer_1597047071_ee4bb5dff6$19(Audioplayer_1597047071_ee4bb5dff6 audioplayer)
	{
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(Audioplayer_1597047071_ee4bb5dff6.WAIT_DIALOG);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
