package net.jalrotra.nandaiuy.omno;

/**
 * Shows dialog 2 for an item with only its title and path, all other fields empty. It runs the
 * same steps as the track-info callback but without looking up the track.
 */
final class Audioplayer_1597047071_ee4bb5dff6$18 implements Runnable {
	final Audioplayer_1597047071_ee4bb5dff6 audioplayer;
	final AudioItem item;

	Audioplayer_1597047071_ee4bb5dff6$18(Audioplayer_1597047071_ee4bb5dff6 audioplayer1, AudioItem audioitem)
	{
		audioplayer = audioplayer1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Audioplayer_1597047071_ee4bb5dff6.access$5400(audioplayer);
		Audioplayer_1597047071_ee4bb5dff6.access$5600(audioplayer);
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoComment = "";
		audioplayer.infoPath = item.path;
		Audioplayer_1597047071_ee4bb5dff6.access$5100(audioplayer);
		audioplayer.infoDialogRequested = true;
		audioplayer.showDialog(2);
	}
}
