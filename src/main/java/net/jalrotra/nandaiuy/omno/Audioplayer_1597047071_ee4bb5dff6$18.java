/*
 * Fallback run when no track info is available: it closes the wait dialog, ends the lookup and
 * clears any earlier info dialog. It then shows the info dialog with only the item's title and
 * path, leaving every other field empty.
 */
package net.jalrotra.nandaiuy.omno;

final class Audioplayer_1597047071_ee4bb5dff6$18 implements Runnable {
	final Audioplayer_1597047071_ee4bb5dff6 audioplayer;
	final AudioItem item;

	Audioplayer_1597047071_ee4bb5dff6$18(Audioplayer_1597047071_ee4bb5dff6 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(Audioplayer_1597047071_ee4bb5dff6.WAIT_DIALOG);
		Audioplayer_1597047071_ee4bb5dff6.endInfoLookup(audioplayer);
		Audioplayer_1597047071_ee4bb5dff6.removeInfoDialog(audioplayer);
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoComment = "";
		audioplayer.infoPath = item.path;
		Audioplayer_1597047071_ee4bb5dff6.composeInfoText(audioplayer);
		audioplayer.infoDialogRequested = true;
		audioplayer.showDialog(Audioplayer_1597047071_ee4bb5dff6.INFO_DIALOG);
	}
}
