package com.britetix.android.forms;

import java.util.Map;
import org.robolectric.util.ReflectionHelpers;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.data.SubmissionAutoSaver;
import com.britetix.android.forms.data.ResourceStore;
import androidx.core.content.FileProvider;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.net.CheckAssignmentTask;
import com.britetix.android.forms.net.RequestAssignmentTask;
import com.britetix.android.forms.net.ServerConnector;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What tests and the start command share: the stand-in server on a copy of its data, the app's
 * private server URL pointed at it, the job scheduler's work run, the started activities followed,
 * and screens written out as PNG and text.
 */
public final class Harness {

    /** Starts the stand-in server on a fresh copy of stubs/server/data and points the app at it. */
    public static StandInServer startServer(File dataCopy) throws Exception {
        resetStatics();
        // What an earlier run left there (its device states, requests.log) goes first.
        if (dataCopy.exists()) {
            try (Stream<Path> old = Files.walk(dataCopy.toPath())) {
                old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Path source = new File("stubs/server/data").toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = dataCopy.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        StandInServer server = StandInServer.start(0, dataCopy);
        FormsApplication.setServerUrl(server.baseUrl());
        return server;
    }

    /** Runs the work queued on ServerConnector, and what it queues in turn, with the UI thread's. */
    public static void runServerWork() {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = RecordingJobScheduler.work.poll()) != null) {
            Robolectric.setupService(ServerConnector.class).onHandleWork(intent);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Starts the activity that the app last asked for, or null when it asked for none. */
    public static Activity startNextActivity() throws ClassNotFoundException {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Writes the activity's window, and a dialog showing over it, as PNG and as the text of its visible views. */
    public static void capture(Activity activity, File base) throws IOException {
        write(activity.getWindow().getDecorView(), base);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            write(dialog.getWindow().getDecorView(), new File(base.getPath() + "-dialog"));
        }
    }

    static void write(View view, File base) throws IOException {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(base.getPath() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(base.getPath() + ".txt", "UTF-8")) {
            text(view, out);
        }
    }

    /** The text of the visible views, one a line. */
    static void text(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText(), hint = ((TextView) view).getHint();
            if (text.length() > 0 || hint != null) {
                out.println(text.length() > 0 ? text : "[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Takes a fresh app through its own join with QUICK-1000 (auto-approved) until it is ASSIGNED. */
    static void assign(StandInServer server) throws InterruptedException {
        waitForFormStore();
        FormsApplication.updateState(ApplicationState.REQUEST_ASSIGNMENT, "Test Operator", null, "QUICK-1000", null, null);
        FormsApplication.queueServerTask(new RequestAssignmentTask());
        for (int i = 0; i < 5 && FormsApplication.getState() != ApplicationState.ASSIGNED; i++) {
            runServerWork();
            FormsApplication.queueServerTask(new CheckAssignmentTask());
            runServerWork();
        }
        if (FormsApplication.getState() != ApplicationState.ASSIGNED) {
            throw new IllegalStateException("not assigned: " + FormsApplication.getState());
        }
    }

    /** Syncs the forms store with the server and runs the work until forms and resources are downloaded. */
    static void sync() throws InterruptedException {
        waitForFormStore();
        FormStore.getInstance().syncWithServer();
        runServerWork();
    }

    /** Waits for the form store's loader, which runs on the app's thread pool. */
    static void waitForFormStore() throws InterruptedException {
        for (int i = 0; i < 500 && FormStore.getInstance().isLoading(); i++) {
            Thread.sleep(10);
        }
        runServerWork();
    }

    /**
     * The app's statics outlive each test's application, as they don't a process: what an earlier
     * test left is dropped, and the resource store is refilled once the form store's loader is done.
     */
    static void resetStatics() throws Exception {
        RecordingJobScheduler.work.clear();
        SubmissionAutoSaver.instance = null;
        SubmissionAutoSaver.store = null;
        Theme.instance = new Theme();
        waitForFormStore();
        ResourceStore.singleton = new ResourceStore();
        ResourceStore.singleton.loadFromSql(RuntimeEnvironment.getApplication());
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }
}
