/*
 * Track info callback that closes the wait dialog and ends the lookup. It fills the player's info
 * fields from the item and the returned track info, composes the info text and shows the info
 * dialog. Comment and path never come from the track info: comment is always empty and path is
 * always the item's.
 */
package net.jalrotra.nandaiuy.omno;

final class Audioplayer_1597047071_ee4bb5dff6$17 implements ItemInfoCallback {
	final Audioplayer_1597047071_ee4bb5dff6 audioplayer;
	final AudioItem item;

	Audioplayer_1597047071_ee4bb5dff6$17(Audioplayer_1597047071_ee4bb5dff6 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audioplayer.removeDialog(Audioplayer_1597047071_ee4bb5dff6.WAIT_DIALOG);
		Audioplayer_1597047071_ee4bb5dff6.endInfoLookup(audioplayer);
		audioplayer.infoTitle = item.title;
		// A null trackInfo gives empty artist, album and year, so the dialog never gets null
		// fields.
		if(trackInfo != null)
		{
			audioplayer.infoArtist = trackInfo.artist;
			audioplayer.infoAlbum = trackInfo.album;
			audioplayer.infoYear = trackInfo.year;
		} else
		{
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoPath = item.path;
		Audioplayer_1597047071_ee4bb5dff6.composeInfoText(audioplayer);
		audioplayer.infoDialogRequested = true;
		Audioplayer_1597047071_ee4bb5dff6.removeInfoDialog(audioplayer);
		// The text is composed and the request flag set before any earlier info dialog is removed
		// and the new one is shown.
		audioplayer.showDialog(Audioplayer_1597047071_ee4bb5dff6.INFO_DIALOG);
	}
}
