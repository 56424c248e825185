/*
 * Robolectric tests of the player activity, started through StartTest with a Host so that its
 * services and broadcasts run, against a TrackServer on TrackServer.PORT serving the bundled
 * tracks. They check the grid's column count for three screen shapes, that a tap downloads and
 * plays a track, that an HTTP error shows as a toast, the long-press info dialog, and the manifest
 * entries.
 */
package net.jalrotra.nandaiuy.omno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The first track's URL; its port has to equal TrackServer.PORT, because play() looks up the
     * cached file under this exact key.
     */
    private static final String LOW = "http://localhost:8737/low-tone.wav";

    private Audioplayer_1597047071_ee4bb5dff6 activity;

    private Host start() throws Exception {
        Host host = new Host();
        activity = StartTest.start(host).get();
        return host;
    }

    private View track(int index) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        return list.getChildAt(index);
    }

    private int columns(String qualifiers) throws Exception {
        // The qualifiers are set before start, so the activity is created under that
        // configuration.
        RuntimeEnvironment.setQualifiers(qualifiers);
        start();
        RecyclerView list = activity.findViewById(R.id.track_list);
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    public void thePhoneGridTakesMoreColumnsInLandscapeAndATabletKeepsItsCount() throws Exception {
        // Both phone shapes have a smallest width of 360dp and the tablet 800dp, so only the phone
        // goes from 2 to 4 columns in landscape.
        assertEquals(2, columns("w360dp-h640dp-port"));
        assertEquals(4, columns("w640dp-h360dp-land"));
        assertEquals(2, columns("w1280dp-h800dp-land"));
    }

    /** Plays the first track, downloading it, and returns its cached file. */
    private File play(Host host) throws Exception {
        // Every data source reports a 250 ms duration and prepares with no delay, so playback can
        // start as soon as the file is ready.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        track(0).performClick();
        // The player appears only after the download through the cache services, so Host polls for
        // it.
        host.runUntil(() -> activity.player != null);
        return new File(activity.cacheService.getItemPath(LOW));
    }

    @Test
    public void aTapPlaysTheDownloadedTrack() throws Exception {
        try (TrackServer server = new TrackServer(TrackServer.TRACKS, TrackServer.PORT)) {
            File file = play(start());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.player).getState());
            assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(activity.player).getDataSource());
            // The cached copy has the full length of the served file.
            assertEquals(Files.size(new File(TrackServer.TRACKS, "low-tone.wav").toPath()), file.length());
        }
    }

    @Test
    public void aServerErrorShowsTheLoadErrorMessage() throws Exception {
        // An empty served folder makes every track request a 404.
        try (TrackServer server = new TrackServer(Files.createTempDirectory("empty").toFile(), TrackServer.PORT)) {
            Host host = start();
            track(0).performClick();
            host.runUntil(() -> ShadowToast.shownToastCount() == 1);
            assertEquals("HTTP 404 Not Found: " + LOW, ShadowToast.getTextOfLatestToast());
            // The same message is also kept in the activity's loadErrorMessage.
            assertEquals(ShadowToast.getTextOfLatestToast(), activity.loadErrorMessage);
        }
    }

    private String infoOf(Host host, int index) throws Exception {
        // Toasts are counted before the press, so that an earlier toast is not taken for a failure
        // of this one.
        int toasts = ShadowToast.shownToastCount();
        track(index).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The press first shows a ProgressDialog; the wait ends when another dialog replaces it or
        // a new toast appears.
        host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || ShadowToast.shownToastCount() > toasts);
        if (ShadowToast.shownToastCount() > toasts) {
            return ShadowToast.getTextOfLatestToast();
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void aLongPressShowsTheTrackInfo() throws Exception {
        try (TrackServer server = new TrackServer(TrackServer.TRACKS, TrackServer.PORT)) {
            Host host = start();
            DataSource played = DataSource.toDataSource(play(host).getPath());
            // Metadata is keyed by the cached file's data source, so only the played track has
            // tags; track 1 shows empty fields and its URL as the path.
            ShadowMediaMetadataRetriever.addMetadata(played, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Oscillators");
            ShadowMediaMetadataRetriever.addMetadata(played, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
            ShadowMediaMetadataRetriever.addMetadata(played, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
            assertEquals("Title: Low tone\nArtist: The Oscillators\nAlbum: Sines\nYear: 2026\nComment: \nPath: " + LOW,
                    infoOf(host, 0));
            assertEquals("Title: Middle tone\nArtist: \nAlbum: \nYear: \nComment: \nPath: http://localhost:8737/middle-tone.wav",
                    infoOf(host, 1));
            // Once reading this file's metadata throws, track 0's info becomes the
            // unable_to_get_track_info toast, while track 1 still gets its dialog.
            ShadowMediaMetadataRetriever.addException(played, new IllegalArgumentException("unreadable"));
            assertEquals(activity.getString(R.string.unable_to_get_track_info), infoOf(host, 0));
            assertTrue(infoOf(host, 1).startsWith("Title: Middle tone"));
        }
    }

    @Test
    public void theManifestDeclaresTheServicesAndTheReceiver() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        String name = RuntimeEnvironment.getApplication().getPackageName();
        for (Class<?> service : new Class<?>[] {AudioCacheService.class, AudioCacheSaver.class, AudioCacheUpdater.class,
                AudioCacheLoader.class, FileDownloader.class, Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.class}) {
            // getServiceInfo throws when the component is not declared, so any listed service
            // missing from the manifest fails the test.
            packages.getServiceInfo(new ComponentName(name, service.getName()), 0);
        }
        packages.getReceiverInfo(new ComponentName(name, AudioIntentReceiver.class.getName()), 0);
        // The launcher intent must open the player activity.
        assertEquals(Audioplayer_1597047071_ee4bb5dff6.class.getName(),
                packages.getLaunchIntentForPackage(name).getComponent().getClassName());
    }
}
