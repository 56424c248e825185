package net.jalrotra.nandaiuy.omno;

/**
 * Fills the info fields for one item and shows dialog 2, closing dialog 3 first.
 */
final class Audioplayer_1597047071_ee4bb5dff6$17 implements ItemInfoCallback {
	final Audioplayer_1597047071_ee4bb5dff6 audioplayer;
	final AudioItem item;

	Audioplayer_1597047071_ee4bb5dff6$17(Audioplayer_1597047071_ee4bb5dff6 audioplayer1, AudioItem audioitem)
	{
		audioplayer = audioplayer1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audioplayer.removeDialog(3);
		Audioplayer_1597047071_ee4bb5dff6.access$5400(audioplayer);
		audioplayer.infoTitle = item.title;
		// A null trackinfo gives empty artist, album and year, so the dialog never gets null
		// fields.
		if(trackinfo != null)
		{
			audioplayer.infoArtist = trackinfo.artist;
			audioplayer.infoAlbum = trackinfo.album;
			audioplayer.infoYear = trackinfo.year;
		} else
		{
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoPath = item.path;
		Audioplayer_1597047071_ee4bb5dff6.access$5100(audioplayer);
		audioplayer.infoDialogRequested = true;
		Audioplayer_1597047071_ee4bb5dff6.access$5600(audioplayer);
		this.audioplayer.showDialog(2);
	}
}
