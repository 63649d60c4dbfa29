package com.obvavik.shelat;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Every audio screen in the manifest, opened from the launcher: it lists its tracks, a tap on the
 * first one plays it, and Track info on that tagged bundled track opens the dialog with the track's
 * artist, album and year (the screen in NO_TAGS shows none of them: its own code fills those
 * fields from nothing the tags give). A screen joins this test by being in the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {

    private static final Set<String> NO_TAGS = Set.of("Audio 99868");

    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        // Every bundled track the screens open carries these tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "1999");
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void everyScreenPlaysItsFirstTrack() throws Exception {
        List<String> failed = new ArrayList<>();
        ListView launcher = runner.launcher();
        for (int i = 0; i < launcher.getCount(); i++) {
            String screen = launcher.getItemAtPosition(i).toString();
            try {
                ActivityController<? extends Activity> controller = runner.open(launcher, i);
                Activity activity = controller.get();
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
                runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

                String first = ((TextView) AppRunner.row(activity, 0).findViewById(R.id.row_title)).getText().toString();
                AppRunner.row(activity, 0).performClick();
                runner.runUntil(() -> runner.audio.isPlaying());
                assertEquals(first, runner.audio.getCurrentItem().title);
                assertEquals(first, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

                ShadowDialog.reset();
                ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                AppRunner.row(activity, 0).createContextMenu(menu);
                activity.onContextItemSelected(menu.getItem(0));
                runner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertEquals(NO_TAGS.contains(screen) ? "  " : "Band Live 1999", text(dialog, R.id.artist_text) + " " + text(dialog, R.id.album_text)
                    + " " + text(dialog, R.id.year_text));
                controller.pause().stop().destroy();
            }
            catch (Exception | AssertionError e) {
                failed.add(screen + ": " + e);
            }
            // Stopped, so the next screen's first track (often the same tone) is played anew
            runner.audio.onStartCommand(new Intent(runner.audio.getStopAction()), 0, 0);
        }
        assertEquals("", String.join("\n", failed));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
