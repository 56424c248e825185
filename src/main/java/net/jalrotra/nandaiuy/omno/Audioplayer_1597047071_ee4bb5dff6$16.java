package net.jalrotra.nandaiuy.omno;

/**
 * Load callback bound to one item. The result is passed on to the player.
 */
final class Audioplayer_1597047071_ee4bb5dff6$16 implements ItemLoader.LoadListener {
	final Audioplayer_1597047071_ee4bb5dff6 audioplayer;
	final AudioItem item;

	Audioplayer_1597047071_ee4bb5dff6$16(Audioplayer_1597047071_ee4bb5dff6 audioplayer1, AudioItem audioitem)
	{
		audioplayer = audioplayer1;
		item = audioitem;
	}

	@Override
	public final void onMessage(String s, int i)
	{
		// Only the message codes -3 and -1 are kept as the load error text. Other codes are
		// ignored.
		if(i == -3 || i == -1)
			audioplayer.loadErrorMessage = s;
	}

	@Override
	public final void onResult(DownloadResult downloadresult)
	{
		Audioplayer_1597047071_ee4bb5dff6.access$3300(audioplayer, item, downloadresult);
	}
}
