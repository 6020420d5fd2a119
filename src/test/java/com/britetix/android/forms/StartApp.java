package com.britetix.android.forms;

import android.app.Activity;

import com.britetix.android.forms.presentation.activities.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.server.StandInServer;

/**
 * The start command (README): the stand-in server, then the app from its launcher, BaseActivity,
 * with the private server URL pointed at it. The work the app queues runs as the job scheduler
 * would, each activity it starts is started, and each screen goes to target/start as PNG and text.
 * Not a test: surefire runs it only when named, as in mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File out = new File("target/start");
        out.mkdirs();
        StandInServer server = Harness.startServer(new File(out, "server-data"));
        System.out.println("Stand-in server at " + server.baseUrl());
        Activity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        for (int screen = 1; activity != null && screen <= 10; screen++) {
            File base = new File(out, screen + "-" + activity.getClass().getSimpleName());
            Harness.capture(activity, base);
            System.out.println("Screen " + base + ".png");
            Harness.runServerWork();
            activity = Harness.startNextActivity();
        }
        server.stop();
    }
}
