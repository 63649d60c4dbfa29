package com.obvavik.shelat;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every audio screen in the manifest, opened from the launcher: Track info on a tagged bundled
 * track opens the dialog with the track's artist, album and year (the screens in NO_TAGS show none
 * of them: their own code fills those fields from nothing the tags give).
 */
@RunWith(RobolectricTestRunner.class)
public class TaggedTrackInfoTest {

    private static final Set<String> NO_TAGS = new HashSet<>(Arrays.asList("Audio 99868"));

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
    public void everyScreenShowsTheTagsOfABundledTrack() throws Exception {
        List<String> failed = new ArrayList<>();
        ListView launcher = runner.launcher();
        for (int i = 0; i < launcher.getCount(); i++) {
            String screen = launcher.getItemAtPosition(i).toString();
            try {
                ActivityController<? extends Activity> controller = runner.open(launcher, i);
                Activity activity = controller.get();
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
                runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

                ShadowDialog.reset();
                ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                AppRunner.row(activity, 0).createContextMenu(menu);
                MenuItem info = menu.getItem(0);
                activity.onContextItemSelected(info);
                runner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertEquals(NO_TAGS.contains(screen) ? "  " : "Band Live 1999", text(dialog, R.id.artist_text) + " " + text(dialog, R.id.album_text)
                    + " " + text(dialog, R.id.year_text));
                controller.pause().stop().destroy();
            }
            catch (Exception | AssertionError e) {
                failed.add(screen + ": " + e);
            }
        }
        assertEquals("", String.join("\n", failed));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
