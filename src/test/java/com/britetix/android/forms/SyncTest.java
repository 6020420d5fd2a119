/*
 * Robolectric tests of the forms list on the main screen and its sync. They cover what a sync
 * shows, how search, filter and tabs narrow it, a refresh following forms added, changed and
 * removed on the server, a resource refused for a bad MD5, the conflict state when the server no
 * longer knows the device, and forms stored in SQL and collected once deleted. Before each test a
 * server starts on a fresh temporary directory and the device is assigned to it; tests edit files
 * there to change what the server offers. Harness.runServerWork carries out queued server work,
 * text lays out and dumps the window, and describe flattens a form so in-memory and SQL copies
 * compare as strings.
 */
package com.britetix.android.forms;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.britetix.android.forms.data.Form;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Resource;
import com.britetix.android.forms.data.ResourceStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.data.questions.Question;
import com.britetix.android.forms.data.questions.QuestionItem;
import com.britetix.android.forms.data.sql.FormsSqlHelper;
import com.britetix.android.forms.net.PullFormsListTask;
import com.britetix.android.forms.net.PullResourceTask;
import com.britetix.android.forms.net.PullResourcesListTask;
import com.britetix.android.forms.net.ServerConnector;
import com.britetix.android.forms.net.ServerTask;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.presentation.activities.MainActivity;
import com.britetix.android.forms.presentation.fragments.AllFormFragment;
import com.britetix.android.forms.presentation.fragments.DispatchFormFragment;
import com.britetix.android.forms.presentation.fragments.DraftsFormFragment;
import com.britetix.android.forms.presentation.fragments.SubmissionsFormFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.TreeMap;

import standin.server.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The forms list and its sync with the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class SyncTest {

    private StandInServer server;
    /**
     * The server's data directory, which tests edit to change the forms and resources it serves.
     */
    private File data;
    /**
     * Used as context for the SQL helper, new submissions and the app's file list.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void assigned() throws Exception {
        // A new directory per test, so edits from one test never reach the next.
        data = Files.createTempDirectory("sync").toFile();
        server = Harness.startServer(data);
        Harness.assign(server);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void mainScreenListsTheServersFormsUnderItsTheme() throws Exception {
        // Setting the activity up starts a sync, and runServerWork then carries out the work it
        // queued.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.runServerWork();

        String screen = text(main);
        assertTrue(screen, screen.contains("Quickstart Deliveries"));
        assertTrue(screen, screen.contains("Site inspection") && screen.contains("Photo report") && screen.contains("Customer feedback"));
        // The dispatched job is not in the all-forms tab; the tab loop below finds it only in the
        // dispatch tab.
        assertFalse(screen, screen.contains("Delivery job JOB-1042"));
        // Forms needing resources show their own description once the resources are in.
        assertTrue(screen, screen.contains("Every kind of text") && screen.contains("Photo, sketch, signature"));
        // No form is still waiting for its resources.
        assertFalse(screen, screen.contains("Downloading resources"));
        assertEquals(View.VISIBLE, main.logo.getVisibility());
        // The theme from the server has been applied to the shared Theme instance.
        assertEquals(0xFF1E5A8C, Theme.instance.foregroundColor);

        // Search across the lists, then narrowed by the filter to dispatches.
        MenuItem search = main.menu.findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("e", false);
        // The query "e" matches four forms before the filter narrows them.
        await(main, "4 forms found");
        // The your-forms filter leaves one match, the dispatched job.
        main.formFilter.yourForms.performClick();
        assertTrue(await(main, "1 forms found").contains("Delivery job JOB-1042"));
        // A row updated while a search narrows the list comes back with the rest once the query is cleared.
        ((SearchView) search.getActionView()).setQuery("", false);
        ((SearchView) search.getActionView()).setQuery("Site", false);
        // The query is cleared first, then "Site" leaves only the site inspection row before it is
        // updated.
        await(main, "1 forms found");
        Form site = FormStore.getInstance().findFormById(101);
        ((AllFormFragment) tab(main)).formUpdated(site, site);
        ShadowLooper.idleMainLooper();
        ((SearchView) search.getActionView()).setQuery("", false);
        // With the query cleared, the other forms and the dispatched job are listed again.
        assertTrue(await(main, "Photo report").contains("Delivery job JOB-1042"));
        // Collapsed so the search does not narrow the tabs checked below.
        search.collapseActionView();

        Class<?>[] tabs = {AllFormFragment.class, DispatchFormFragment.class, DraftsFormFragment.class, SubmissionsFormFragment.class};
        // Walks the tabs from last to first, indexing tabs by bottom bar position. Only position
        // 1, the dispatch tab, shows the dispatched job.
        for (int position = 3; position >= 0; position--) {
            main.bottomBar.selectTabAtPosition(position);
            ShadowLooper.idleMainLooper();
            assertEquals(tabs[position], tab(main).getClass());
            assertEquals(position == 1, text(main).contains("Delivery job JOB-1042"));
        }
    }

    @Test
    public void refreshAddsChangesAndRemovesFormsAsTheServerDoes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.runServerWork();
        // The instance held before the refresh, checked afterwards to be marked deleted.
        Form photo = FormStore.getInstance().findFormById(102);

        File forms = new File(data, "forms");
        String inspection = new String(Files.readAllBytes(new File(forms, "101.xml").toPath()), "UTF-8");
        // Form 105 is a copy of 101 under another title, giving the refresh one form to add.
        Files.write(new File(forms, "105.xml").toPath(), inspection.replace("Site inspection", "Roof inspection").getBytes("UTF-8"));
        String report = new String(Files.readAllBytes(new File(forms, "102.xml").toPath()), "UTF-8");
        // Retitling 102 changes it on the server, so the refresh replaces it with a new version.
        Files.write(new File(forms, "102.xml").toPath(), report.replace("Photo report", "Photo report 2").getBytes("UTF-8"));
        assertTrue(new File(forms, "104.xml").delete());

        ((AllFormFragment) tab(main)).onRefresh();
        Harness.runServerWork();

        FormStore store = FormStore.getInstance();
        assertEquals(Form.State.READY, store.findFormById(105).getState());
        Form changed = store.findFormById(102);
        // The old 102 is marked deleted, while the store holds a new, ready copy with another
        // version.
        assertTrue(photo.isDeleted());
        assertNotEquals(photo.getVersion(), changed.getVersion());
        assertEquals(Form.State.READY, changed.getState());
        assertNull(store.findFormById(104));
        String screen = text(main);
        assertTrue(screen, screen.contains("Roof inspection") && screen.contains("Photo report 2"));
        assertFalse(screen, screen.contains("Customer feedback"));
    }

    @Test
    public void resourceFailingItsMd5IsRefused() throws Exception {
        // The sync's server work lands in RecordingJobScheduler.work and is run by hand below, one
        // intent at a time, so the server can change between listing and downloading.
        FormStore.getInstance().syncWithServer();
        Intent intent;
        while ((intent = RecordingJobScheduler.work.poll()) != null) {
            // Between the list and the download the manual changes on the server, under its listed MD5.
            Resource pulled = intent.getParcelableExtra(PullResourceTask.EXTRA_RESOURCE_PARCEL);
            // Intents without a resource parcel give null here and are run unchanged.
            if (pulled != null && pulled.getIdentifier().equals("safety-manual")) {
                // Other bytes replace the manual after the list has sent its MD5.
                Files.write(new File(data, "resources/43-safety-manual.txt").toPath(), "tampered".getBytes("UTF-8"));
            }
            // Each intent goes straight to the ServerConnector service, and the main looper is
            // idled so its results land before the next intent.
            Robolectric.setupService(ServerConnector.class).onHandleWork(intent);
            ShadowLooper.idleMainLooper();
        }

        ResourceStore resources = ResourceStore.getInstance();
        // The manual that failed its MD5 is neither kept in the store nor left among the app's
        // files.
        assertNull(resources.getResource("safety-manual"));
        assertFalse(String.join(",", context.fileList()).contains("safety-manual"));
        // The other resources still come in: the floor plan as a file, and the parts reference
        // data as a three-row table.
        assertTrue(resources.getResource("floor-plan").getContent().isFile());
        assertEquals(3, resources.getResource("parts").getReferenceData().getTable("parts").getRowCount());
    }

    @Test
    public void listsNotFoundPutTheAppInConflict() throws Exception {
        // The server forgets the device, so it answers 404 to its lists.
        HttpURLConnection leave = (HttpURLConnection) new URL(server.baseUrl() + "/api/v2/devices/"
                + FormsApplication.deviceId() + "/leave_organization").openConnection();
        leave.setRequestMethod("DELETE");
        assertEquals(200, leave.getResponseCode());

        for (ServerTask list : new ServerTask[] {new PullFormsListTask(), new PullResourcesListTask()}) {
            // Reset before each task, since after the first one the app is already in CONFLICT
            // with an activity started.
            FormsApplication.updateState(ApplicationState.ASSIGNED);
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            FormsApplication.queueServerTask(list);
            Harness.runServerWork();
            // A 404 to either list puts the app in CONFLICT and starts BaseActivity.
            assertEquals(ApplicationState.CONFLICT, FormsApplication.getState());
            assertEquals(BaseActivity.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void formsRoundTripThroughSqlAndDeletedOnesAreCollected() throws Exception {
        // After a full sync, each form read back from SQL must describe the same as the one in the
        // store.
        Harness.sync();
        FormStore store = FormStore.getInstance();
        FormsSqlHelper sql = new FormsSqlHelper(context);
        for (long id = 101; id <= 104; id++) {
            Form form = store.findFormById(id);
            assertEquals(describe(form), describe(sql.getForm(form.getSqlKey(), true)));
        }

        // A deleted form goes with its questions, items, attributes and initial answers; one with a draft stays.
        Form inspection = store.findFormById(101), delivery = store.findFormById(103);
        // A saved draft of 103 keeps that form, though it is marked for deletion too.
        store.saveSubmission(new Submission(delivery, context, true, null));
        sql.markFormForDeletion(inspection);
        sql.markFormForDeletion(delivery);
        // One collector pass, given the current time and 60000, must report true before the tables
        // are checked.
        assertTrue(sql.createGarbageCollector().advance(System.currentTimeMillis(), 60000));

        assertNull(sql.getForm(inspection.getSqlKey(), false));
        SQLiteDatabase db = sql.getReadableDatabase();
        String key = String.valueOf(inspection.getSqlKey());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Question", "FormKey=?", new String[] {key}));
        // No item, attribute or initial answer may point at a question that no longer exists.
        for (String table : new String[] {"QuestionItem", "QuestionAttribute", "Answer"}) {
            assertEquals(table, 0, DatabaseUtils.queryNumEntries(db, table, "QuestionKey NOT IN (SELECT Key FROM Question)"));
        }
        // The form with a draft and the form never marked both read back whole.
        assertEquals(describe(delivery), describe(sql.getForm(delivery.getSqlKey(), true)));
        assertEquals(describe(store.findFormById(102)), describe(sql.getForm(store.findFormById(102).getSqlKey(), true)));
    }

    private static Fragment tab(MainActivity main) {
        // The fragment shown in the main content area, which is the selected tab.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Polls the screen text up to 100 times, 20 ms apart (about 2 s), and fails with the last text
     * as the message if wanted never appears.
     */
    private static String await(MainActivity main, String wanted) throws InterruptedException {
        String screen = text(main);
        for (int i = 0; i < 100 && !screen.contains(wanted); i++, screen = text(main)) {
            Thread.sleep(20);
        }
        assertTrue(screen, screen.contains(wanted));
        return screen;
    }

    private static String text(MainActivity main) {
        ShadowLooper.idleMainLooper();
        View root = main.getWindow().getDecorView();
        // Measured and laid out at 480 by 2000 pixels, so the lists bind their rows before the
        // text is read.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2000);
        StringWriter out = new StringWriter();
        Harness.text(root, new PrintWriter(out));
        return out.toString();
    }

    /** The form as stored: its declaration, model, initial answers and every question with all it carries. */
    private static String describe(Form form) {
        // One line for the form. Missing resources become empty and initial answers are sorted by
        // key in a TreeMap, so the text depends only on content.
        StringBuilder text = new StringBuilder(form.getIdentifier() + " " + form.getTitle() + " " + form.getVersion() + " "
                + form.getModelName() + " " + form.getModelNamespace() + " " + String.join(",", form.getDependentResources() == null
                ? new String[0] : form.getDependentResources()) + " " + form.getCustomSubmissionURL() + " " + form.isOneshot()
                + " " + (form.getInitialAnswers() == null ? "{}" : new TreeMap<>(form.getInitialAnswers().getAnswers())) + "\n");
        describe(form.iterator(), "", text);
        return text.toString();
    }

    private static void describe(Iterator<Question> questions, String indent, StringBuilder text) {
        // A null iterator counts as no questions.
        while (questions != null && questions.hasNext()) {
            Question q = questions.next();
            // Each expression, title and flag of the question is joined with '|', so any stored
            // difference shows up.
            text.append(indent).append(String.join("|", q.getPath(), q.getIdentifier(), q.getType().name(), q.getStaticTitle(),
                    q.getDynamicTitleExpression(), q.getStaticDescription(), q.getDynamicDescriptionExpression(),
                    q.getRequiredExpression(), q.getRelevantExpression(), q.getReadonlyExpression(), q.getCalculatedExpression(),
                    q.getConstraintExpression(), q.getConstraintError(), q.getAnswerSummaryExpression(),
                    q.getCalculatedInitialAnswerExpression(), q.getOptionsFilterExpression(), String.valueOf(q.isHidden())));
            for (Iterator<QuestionItem> items = q.getStaticItems(); items != null && items.hasNext(); ) {
                QuestionItem item = items.next();
                text.append(" [").append(item.getLabel()).append('=').append(item.getValue()).append(']');
            }
            // Extra attributes are sorted by key, or written as {} when absent.
            text.append(' ').append(q.getExtraAttributes() == null ? "{}" : new TreeMap<>(q.getExtraAttributes())).append('\n');
            // Children follow their parent, indented two more spaces per level.
            describe(q.getChildren(), indent + "  ", text);
        }
    }
}
