/*
 * Load listener for one item. For codes -1 or -3 it keeps the message as the player's load error
 * message and ignores all other codes. It passes the final result, with the item, to
 * showLoadResult.
 */
package net.jalrotra.nandaiuy.omno;

final class Audioplayer_1597047071_ee4bb5dff6$16 implements ItemLoader.LoadListener {
	final Audioplayer_1597047071_ee4bb5dff6 audioplayer;
	final AudioItem item;

	Audioplayer_1597047071_ee4bb5dff6$16(Audioplayer_1597047071_ee4bb5dff6 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onMessage(String message, int code)
	{
		if(code == -3 || code == -1)
			audioplayer.loadErrorMessage = message;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		Audioplayer_1597047071_ee4bb5dff6.showLoadResult(audioplayer, item, result);
	}
}
