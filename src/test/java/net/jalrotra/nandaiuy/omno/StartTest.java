/*
 * Starts the launcher activity, waits until its track list shows three rows, checks their titles
 * and draws the window to an image. It then tears the activity down and starts a new one whose
 * host receives PLAYLIST_LOADED, and that activity must list the same titles.
 */
package net.jalrotra.nandaiuy.omno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start run: the launcher activity in Robolectric, its host here, with the track server
 * stand-in running. It prints the listed titles and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private static final String LOADED = Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.actionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Only the row views laid out right now are read, and each one is cast to TextView.
     */
    static List<String> listed(Audioplayer_1597047071_ee4bb5dff6 activity) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * setup() runs the activity through resume, and runUntil then waits through the host until
     * three rows are listed.
     */
    static ActivityController<Audioplayer_1597047071_ee4bb5dff6> start(Host host) throws InterruptedException {
        ActivityController<Audioplayer_1597047071_ee4bb5dff6> controller =
                Robolectric.buildActivity(Audioplayer_1597047071_ee4bb5dff6.class).setup();
        host.runUntil(() -> listed(controller.get()).size() == 3);
        return controller;
    }

    @Test
    public void theStartListsTheBundledTracks() throws Exception {
        // The files are served on port 8737, the port named in the track paths, and the server
        // stops when the try block ends.
        try (TrackServer server = new TrackServer(TrackServer.TRACKS, TrackServer.PORT)) {
            ActivityController<Audioplayer_1597047071_ee4bb5dff6> first = start(new Host());
            List<String> titles = listed(first.get());
            System.out.println("Listed tracks: " + titles);
            assertEquals(List.of("Low tone", "Middle tone", "High tone"), titles);

            View window = first.get().getWindow().getDecorView();
            // The bitmap matches the decor view's size, and NATIVE graphics mode makes draw
            // produce real pixels.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                // PNG is lossless, so the quality value of 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window written to target/start.png");
            first.pause().stop().destroy();

            // This host is given PLAYLIST_LOADED, so the second start must broadcast it and list
            // the same titles as the first.
            Host next = new Host(LOADED);
            assertEquals(titles, listed(start(next).get()));
            assertTrue(next.actions().contains("PLAYLIST_LOADED"));
        }
    }
}
