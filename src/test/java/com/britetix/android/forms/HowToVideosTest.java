/*
 * Opens the how-to videos screen from Settings against a StandInServer. The address of its video
 * index reaches the app through the howToVideosIndexUrl system property. The list and its
 * thumbnails load on other threads, so await polls a condition while idling the main looper. The
 * test then checks the rows, the server's request log for the thumbnail fetch and the intent that
 * a tapped card starts.
 */
package com.britetix.android.forms;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britetix.android.forms.presentation.activities.HowToVideosActivity;
import com.britetix.android.forms.presentation.activities.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The how-to videos, listed from the stand-in server's video index. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class HowToVideosTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = Harness.startServer(folder.newFolder("server"));
        // Set only after the server starts, because the server's port, and so its base URL, is
        // known only then.
        System.setProperty("howToVideosIndexUrl", server.baseUrl() + "/video_index.json");
    }

    @After
    public void stop() {
        // Cleared so that no later test in the same JVM reads this stopped server's address.
        System.clearProperty("howToVideosIndexUrl");
        server.stop();
    }

    /** Retrofit and Glide answer on their own threads and post to the main thread: wait, idling it. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 1000 times, 10 ms apart, which is about ten seconds. The final assert fails
        // the test when the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void listsTheVideoIndexWithThumbnailsAndATapOpensTheVideo() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.howToVideosFrame).performClick();
        HowToVideosActivity videos = (HowToVideosActivity) Harness.startNextActivity();
        RecyclerView list = videos.findViewById(R.id.recyclerView);
        // The index must yield two rows. The first row's title and the second row's description
        // are then checked.
        await(() -> list.getChildCount() == 2);

        assertEquals("Getting started", ((TextView) list.getChildAt(0).findViewById(R.id.videoTitleTextView)).getText().toString());
        assertEquals("Drafts, uploads and retries", ((TextView) list.getChildAt(1).findViewById(R.id.videoDescriptionTextView)).getText().toString());
        ImageView thumbnail = list.getChildAt(0).findViewById(R.id.videoPlaceholderImageView);
        await(() -> thumbnail.getDrawable() != null);
        // The server writes each request it receives to requests.log, so this shows the first
        // thumbnail was actually fetched from it.
        String log = new String(Files.readAllBytes(new File(server.receivedDir(), "requests.log").toPath()));
        assertTrue(log, log.contains("GET /videos/getting-started.png"));

        // Tapping the second card must start a VIEW intent with the mp4 type, pointing at that
        // video's address on the server.
        list.getChildAt(1).findViewById(R.id.videoCardView).performClick();
        Intent view = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals(server.baseUrl() + "/videos/working-offline.mp4", view.getDataString());
    }
}
