package com.britetix.android.forms.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.RepeatAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.expressions.PathResolver;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Handles automatically saving submissions. Each call to {@link #autoSave(Submission, Context)}
 * starts auto-saving the contents of the submission to {@link SharedPreferences} in the given
 * Context. To retrieve submission after a save (e.g., if app was abruptly stopped), call
 * {@link #restore(Context)} which restores the most recently stored submission.
 */
public final class SubmissionAutoSaver implements AnswerListener {

    /**
     * At most one active saver. All static methods synchronize on the class, which guards both
     * fields.
     */
    public static SubmissionAutoSaver instance;
    public static Store store;

    public Thread backgroundThread;
    public Submission submission;
    public BlockingQueue<Answer> dirtyAnswers = new LinkedBlockingQueue<>();
    public int answersPendingSave;

    public SubmissionAutoSaver(Submission submission) {
        this.submission = submission;
        for (Answer answer : submission) {
            answer.addListener(this);
        }
    }

    public static synchronized Store getStore(Context context) {
        if (store == null) {
            store = new Store(context);
        }
        return store;
    }

    public static synchronized void autoSave(Submission submission, Context context) {
        // Auto-saving the same submission again is a no-op, so listeners are not registered twice.
        if (instance != null && instance.submission == submission) {
            return;
        }
        // The previous saver is stopped and the stored data cleared before the new header values
        // are written.
        abandon(context);

        instance = new SubmissionAutoSaver(submission);
        Store store = getStore(context);
        long sqlKey = submission.getForm().getSqlKey();
        store.getEditor().putLong("::FormSqlKey", sqlKey);
        String idToServer = submission.getIdToServer();
        store.getEditor().putString("::IdToServer", idToServer);
        long submissionSqlKey;
        if (submission.hasSqlKey()) {
            submissionSqlKey = submission.getSqlKey();
            // The key is left absent when the submission has no SQL key.
            store.getEditor().putLong("::SubmissionSqlKey", submissionSqlKey);
        }
        Submission.State state = submission.getState();
        store.getEditor().putString("::State", state.name());
        Date lastUpdate = submission.getLastUpdate();
        // -1 stands for no last update.
        store.getEditor().putLong("::LastUpdate", (lastUpdate == null) ? -1 : lastUpdate.getTime());
        String lastError = submission.getLastError();
        store.getEditor().putString("::LastError", lastError);
        // The header values are only put in the editor. They are committed by the next commit the
        // background thread makes, which every answer queued here brings about: the store then
        // holds the whole submission (initial answers too), not only later changes.
        for (Answer answer : submission) {
            instance.dirtyAnswers.add(answer);
        }
        instance.startBackgroundSaving();
        FormsLog.logInfo("SubmissionAutoSaver",
                "Auto-save started for '" + submission.getForm().getTitle() + "'.");
    }

    public static synchronized void abandon(Context context) {
        if (instance == null) {
            return;
        }
        FormsLog.logInfo("SubmissionAutoSaver",
                "Auto-save stopped for '" + instance.submission.getForm().getTitle() + "'.");
        instance.stopBackgroundSaving();
        instance = null;

        Store store = getStore(context);
        // Dropping the editor discards uncommitted puts; the clear is then committed on its own
        // editor.
        if (store.editor != null) {
            store.editor = null;
        }
        if (!store.preferences.edit().clear().commit()) {
            FormsLog.logErrorLocally("SubmissionAutoSaver.Store", "wipe",
                    "Failed to commit cleared editor.");
        }
    }

    public static synchronized Submission restore(Context context) {
        // An active saver's submission is returned without reading the store.
        if (instance != null) {
            return instance.submission;
        }
        Submission submission = restore(getStore(context), context);
        // A null result leaves no saver running.
        if (submission != null) {
            instance = new SubmissionAutoSaver(submission);
            instance.startBackgroundSaving();
        }
        return submission;
    }

    /**
     * Rebuilds the submission from what autoSave keeps in the store: its form, header values and
     * answers by path. Null when nothing is kept or it cannot be rebuilt.
     */
    public static Submission restore(Store store, Context context) {
        long formSqlKey = store.getFormSqlKey();
        if (formSqlKey == -1) {
            return null;
        }
        SharedPreferences preferences = store.preferences;
        try {
            Submission submission = new Submission(FormStore.getInstance().getForm(formSqlKey), context, false,
                    preferences.getString("::IdToServer", null));
            if (preferences.contains("::SubmissionSqlKey")) {
                submission.setSqlKey(preferences.getLong("::SubmissionSqlKey", -1));
            }
            long lastUpdate = preferences.getLong("::LastUpdate", -1);
            submission.updateState(Submission.State.valueOf(preferences.getString("::State", Submission.State.UNSAVED.name())),
                    lastUpdate == -1 ? null : new Date(lastUpdate), preferences.getString("::LastError", null));
            // Sorted by path, so a repeat's rows come before the answers inside them. A path that
            // leads to no answer (one of a row deleted before the saver wrote it) is passed over.
            for (Map.Entry<String, ?> entry : new TreeMap<>(preferences.getAll()).entrySet()) {
                DataModelNode node = entry.getKey().startsWith("::") ? null : PathResolver.resolve(submission, entry.getKey());
                if (node instanceof Answer) {
                    ((Answer) node).parseAnswer((String) entry.getValue());
                }
            }
            submission.enableAnswerRecalculation();
            return submission;
        } catch (Exception e) {
            FormsLog.logError(context, "SubmissionAutoSaver", "restore", e);
            return null;
        }
    }

    public static synchronized void writeToStore(Answer answer) {
        if (instance == null || store == null) {
            return;
        }
        if (answer instanceof RepeatAnswer) {
            // A repeat's rows are written again whole, so added or deleted rows leave no stale
            // paths: what is pending is committed, the kept rows are dropped, the current written.
            saveStore();
            for (String path : store.preferences.getAll().keySet()) {
                if (path.startsWith(answer.getPath() + "[")) {
                    store.getEditor().remove(path);
                }
            }
            for (Iterator<Answer> rows = ((RepeatAnswer) answer).iterator(); rows.hasNext(); ) {
                writeToStore(rows.next());
            }
            return;
        }
        store.getEditor().putString(answer.getPath(), answer.getSavableAnswer());
    }

    public static synchronized void saveStore() {
        if (instance == null || store == null || store.editor == null) {
            return;
        }
        if (!store.editor.commit()) {
            FormsLog.logErrorLocally("SubmissionAutoSaver.Store", "save",
                    "Failed to commit  editor.");
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // AnswerListener methods
    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void answerChanged(@NonNull Answer answer) {
        // Changes reaching a saver that is no longer the active instance are ignored.
        if (instance != this) {
            return;
        }
        // The queue is unbounded, so the answering thread never blocks here.
        dirtyAnswers.add(answer);
    }

    public final void startBackgroundSaving() {
        backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Queued answers are first written without committing. Then up to 3 seconds
                    // are allowed for more when writes are pending; otherwise the thread blocks
                    // until a change arrives. For example, two changes followed by silence are
                    // committed when poll times out.
                    for (;;) {
                        // drain queued answers without committing
                        if (!dirtyAnswers.isEmpty()) {
                            SubmissionAutoSaver.this.writeIfActive(dirtyAnswers.take());
                            answersPendingSave++;
                            continue;
                        }
                        saveStore(false);
                        Answer answer;
                        if (answersPendingSave > 0) {
                            // commit pending answers if nothing new arrives within 3 seconds
                            answer = dirtyAnswers.poll(3, TimeUnit.SECONDS);
                        }
                        else {
                            answer = dirtyAnswers.take();
                        }
                        if (answer != null) {
                            SubmissionAutoSaver.this.writeIfActive(answer);
                            answersPendingSave++;
                        }
                        // Forced only when the poll timed out with writes pending.
                        saveStore(answer == null);
                    }
                }
                catch (InterruptedException e) {
                    FormsLog.logInfo("SubmissionAutoSaver", "Background auto-saving stopped");
                }
                catch (Exception e) {
                    FormsLog.logErrorLocally("SubmissionAutoSaver",
                            "startBackgroundSaving.run", e);
                }
                backgroundThread = null;
            }
        });
        // Minimum priority keeps saving out of the way of the UI and answering threads.
        backgroundThread.setPriority(Thread.MIN_PRIORITY);
        backgroundThread.start();
    }

    public final void stopBackgroundSaving() {
        try {
            if (backgroundThread != null) {
                // Interrupting ends a blocked take or poll with InterruptedException, which stops
                // the loop.
                backgroundThread.interrupt();
            }
        }
        catch (Exception e) {
            FormsLog.logErrorLocally("SubmissionAutoSaver", "stopBackgroundSaving", e);
        }
        backgroundThread = null;
    }

    private void writeIfActive(Answer answer) throws InterruptedException {
        synchronized (SubmissionAutoSaver.class) {
            if (instance != this) {
                throw new InterruptedException();
            }
            writeToStore(answer);
        }
    }

    public final void saveStore(boolean force) {
        // commit only when forced or once more than 3 answers are pending
        if (force || answersPendingSave > 3) {
            saveStore();
            answersPendingSave = 0;
        }
    }

    /**
     * Wraps the SharedPreferences holding the auto-saved submission
     */
    public static class Store {
        public SharedPreferences preferences;
        public SharedPreferences.Editor editor;

        /**
         * One fixed private file, so only one submission is ever held.
         */
        public Store(Context context) {
            preferences = context.getSharedPreferences("FormsAutoSavedSubmission",
                    Context.MODE_PRIVATE);
        }

        public long getFormSqlKey() {
            // -1 when no submission is stored.
            return preferences.getLong("::FormSqlKey", -1);
        }

        /**
         * A single editor is reused so batched puts commit together. It is dropped only by
         * abandon.
         */
        public final SharedPreferences.Editor getEditor() {
            if (editor == null) {
                editor = preferences.edit();
            }
            return editor;
        }
    }
}
