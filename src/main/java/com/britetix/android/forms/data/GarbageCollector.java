/*
 * Runs a time-sliced sweep that deletes app files and reference-data databases no longer used by
 * any form, submission or resource, then hands off to an SQL collector for the forms database. A
 * single-thread executor calls advance() every FORM_STORE_COLLECTION_PERIOD ms with a fixed delay,
 * and each call runs runTaskForState() for at most about that long before yielding. Progress lives
 * in the instance fields, so a step that runs out of time resumes where it stopped on the next
 * call. Candidate names are gathered first, then every name still referenced is removed from the
 * candidate sets, and whatever remains is deleted. The static runningInstance allows only one
 * collection at a time and is cleared when the sweep ends.
 */
package com.britetix.android.forms.data;

import android.content.Context;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.answers.InitialAnswers;
import com.britetix.android.forms.data.sql.FormsSqlGarbageCollector;
import com.britetix.android.forms.util.Utils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Removes old files and databases for {@link Resource}s and {@link Submission}s. */
public final class GarbageCollector {
    /**
     * Stages in the order runTaskForState() moves through them; each stage ends by setting the
     * next one, and the last ends the collection.
     */
    public enum State {
        PREPARING,
        ENUMERATING_FORM_STORE,
        ENUMERATING_RESOURCE_STORE,
        REMOVING_FILES,
        REMOVING_DATABASES,
        CLEANING_FORMS_DATABASE
    }

    /**
     * Serves both as the time budget of one step and as the delay between steps, in milliseconds.
     */
    private static final long FORM_STORE_COLLECTION_PERIOD = 500;

    /**
     * Non-null while a collection is in progress. It is written under the class lock in collect()
     * and cleared on the executor thread in advance(), hence volatile.
     */
    public static volatile GarbageCollector runningInstance;

    /** Starts a new gc process unless one is already running. */
    public static synchronized void collect(Context context) {
        // A null context or a collection already in progress makes this a no-op, so repeated calls
        // never stack sweeps.
        if (context == null || runningInstance != null) {
            return;
        }
        // Keeps the application context, which lives as long as the process, instead of whatever
        // shorter-lived context the caller passed in.
        context = context.getApplicationContext();
        
        if (context == null) {
            return;
        }
        
        runningInstance = new GarbageCollector(context);
        runningInstance.start();
    }

    public Context context;
    public long runningTimeMillis;
    public long startTimeMillis;
    public State state;

    /**
     * Working sets consumed one element per iteration, so a step interrupted mid-way resumes with
     * only the unprocessed items left.
     */
    public Set<Form> formsSnapshot;
    public Set<Submission> submissionsSnapshot;
    /**
     * Bare file names, as returned by Context.fileList(), that will be deleted unless found to be
     * referenced.
     */
    public Set<String> filesForCollection;
    public Set<String> databasesForCollection;
    public Set<Resource> resourcesSnapshot;

    public FormsSqlGarbageCollector formsSqlCollector;

    public ScheduledExecutorService executor;
    public ScheduledFuture<?> future;

    /**
     * Only creates the executor; nothing runs until start() schedules the first step.
     */
    public GarbageCollector(Context context) {
        this.context = context;

        executor = Executors.newSingleThreadScheduledExecutor();
    }

    /** Advances the GC by a single step. Stops the collection once it has finished or failed. */
    public final void advance() {
        try {
            long stepStartTimeMillis = System.currentTimeMillis();
            // Elapsed time is added only for work done inside steps, so runningTimeMillis excludes
            // the idle delays between scheduled runs.
            boolean finished = runTaskForState(stepStartTimeMillis);
            runningTimeMillis += System.currentTimeMillis() - stepStartTimeMillis;

            // Returning here keeps the periodic task scheduled for another step; reaching the
            // teardown below needs either completion or an exception.
            if (finished == false) {
                return;
            }

            FormsLog.logInfo(TAG, "Collection completed after " + Long.toString(System.currentTimeMillis() - startTimeMillis) + "ms, active running time was " + Long.toString(runningTimeMillis) + "ms.");
        } catch (Exception e) {
            FormsLog.logError(context, TAG, "advance", e);
        }

        // Teardown is shared by success and failure: the periodic task is cancelled without
        // interrupting the current run, the executor is stopped, and runningInstance is cleared so
        // a later collect() can start afresh.
        future.cancel(false);
        executor.shutdown();
        runningInstance = null;
    }

    /** Removes answer files that lie in the app's files directory from
     * {@link GarbageCollector#filesForCollection}, so that they are kept.
     */
    public final void enumerateAnswers(Collection<String> answers) {
        // Only paths inside the internal files directory are matched. For example, a path ending
        // in "/files/FileAnswer-1" keeps "FileAnswer-1", while a path elsewhere is ignored even
        // when its name matches.
        String filesDirectoryPrefix = context.getFilesDir().toString();

        for (String answerFilePath : answers) {
            if (answerFilePath == null || answerFilePath.startsWith(filesDirectoryPrefix) == false) {
                continue;
            }

            // Candidates are bare names, so the directory part of the path is dropped before the
            // lookup.
            String filename = new File(answerFilePath).getName();
            filesForCollection.remove(filename);
        }
    }

    public final void logStepComplete(long stepStartTimeMillis) {
        long stepRunningTimeMillis = System.currentTimeMillis() - stepStartTimeMillis;
        FormsLog.logInfo(TAG, "Step " + state + " completed in " + Long.toString(stepRunningTimeMillis) + "ms");
    }

    /** Runs a step for the current state.
     *
     * @return True if the collection has finished, false if more steps are needed.
     */
    public final boolean runTaskForState(long stepStartTimeMillis) {
        FormsLog.logInfo(TAG, "Starting step for state " + state);

        boolean completed;

        // Every branch except CLEANING_FORMS_DATABASE and default returns false, so the sweep
        // finishes only after the SQL collector reports completion.
        switch (state) {
        case PREPARING:
            // The null check lets a PREPARING step that timed out after listing files skip the
            // listing when it resumes.
            if (filesForCollection == null) {
                filesForCollection = new HashSet<String>();

                for (String filename : context.fileList()) {
                    // FileAnswer- and Resource- files are always candidates, while SubmissionPush-
                    // files become candidates only once they are old enough.
                    boolean root =
                            filename.startsWith("FileAnswer-")
                            || filename.startsWith("Resource-");

                    boolean tmp = false;

                    if (filename.startsWith("SubmissionPush-")) {
                        File file = context.getFileStreamPath(filename);
                        long now = System.currentTimeMillis();
                        long whenModified = file.lastModified();
                        long elapsed = now - whenModified;
                        // After 48 hours.
                        tmp = elapsed > (1000 * 3600 * 48);
                    }

                    if (root || tmp) {
                        filesForCollection.add(filename);
                    }
                }
            }

            // If listing files used up the budget, the database listing and the state change are
            // deferred to the next step.
            completed = stepTimeHasExpired(stepStartTimeMillis) == false;

            if (completed) {
                if (databasesForCollection == null) {
                    databasesForCollection = new HashSet<String>();

                    for (String database : context.databaseList()) {
                        if (database.startsWith("ResourceReferenceData-")) {
                            databasesForCollection.add(database);
                        }
                    }
                }

                logStepComplete(stepStartTimeMillis);
            }

            if (completed) {
                state = State.ENUMERATING_FORM_STORE;
            }

            return false;

        case ENUMERATING_FORM_STORE:
            // Forms and submissions are snapshotted together in one call, so both sets are rebuilt
            // whenever either is missing.
            if (formsSnapshot == null || submissionsSnapshot == null) {
                formsSnapshot = new HashSet<Form>();
                submissionsSnapshot = new HashSet<Submission>();

                FormStore.getInstance().snapshotFormsAndSubmissions(formsSnapshot, submissionsSnapshot);
            }

            completed = stepTimeHasExpired(stepStartTimeMillis) == false;

            while (completed && formsSnapshot.isEmpty() == false) {
                // Each processed element is removed before the time check, which keeps the loop
                // resumable without re-reading forms already handled.
                Form form = formsSnapshot.iterator().next();
                InitialAnswers initialAnswers = form.getInitialAnswers();

                if (initialAnswers != null) {
                    // Keys are ignored; only the answer file paths matter.
                    enumerateAnswers(initialAnswers.getAnswers().values());
                }

                formsSnapshot.remove(form);
                completed = stepTimeHasExpired(stepStartTimeMillis) == false;
            }

            while (completed && submissionsSnapshot.isEmpty() == false) {
                Submission submission = submissionsSnapshot.iterator().next();

                enumerateAnswers(submission.getAnswerFilePathsByIdentifier().values());

                submissionsSnapshot.remove(submission);
                completed = stepTimeHasExpired(stepStartTimeMillis) == false;
            }

            if (completed && formsSnapshot.isEmpty() && submissionsSnapshot.isEmpty()) {
                logStepComplete(stepStartTimeMillis);
            }

            // The state advances only when both loops drained their sets within budget; otherwise
            // this stage repeats on the next step with the remaining items.
            if (completed) {
                state = State.ENUMERATING_RESOURCE_STORE;
            }

            return false;

        case ENUMERATING_RESOURCE_STORE:
            if (resourcesSnapshot == null) {
                resourcesSnapshot = new HashSet<Resource>();
                ResourceStore.getInstance().snapshotResources(resourcesSnapshot);
            }

            completed = stepTimeHasExpired(stepStartTimeMillis) == false;

            while (completed && resourcesSnapshot.isEmpty() == false) {
                Resource resource = resourcesSnapshot.iterator().next();

                if (resource != null) {
                    Collection<String> fileUrls = resource.getAllFilePaths();

                    if (fileUrls != null) {
                        for (String fileUrl : fileUrls) {
                            // Resource file paths are reduced to their names and matched against
                            // the file candidates the same way answer paths are.
                            String filename = new File(fileUrl).getName();
                            filesForCollection.remove(filename);
                        }
                    }

                    Collection<String> databases = resource.getAllDatabaseNames();

                    if (databases != null) {
                        // Matches are collected separately and removed after the loop, since
                        // removing from databasesForCollection while iterating it would break the
                        // iteration.
                        Collection<String> toRemove = new HashSet<String>();

                        for (String database : databasesForCollection) {
                            for (String prefix : databases) {
                                // A resource's database names are used as prefixes, so any
                                // candidate whose name begins with one of them is kept.
                                if (database.startsWith(prefix)) {
                                    toRemove.add(database);
                                }
                            }
                        }

                        databasesForCollection.removeAll(toRemove);
                    }
                }

                resourcesSnapshot.remove(resource);
                completed = stepTimeHasExpired(stepStartTimeMillis) == false;
            }

            if (completed && resourcesSnapshot.isEmpty()) {
                logStepComplete(stepStartTimeMillis);
            }

            if (completed) {
                state = State.REMOVING_FILES;
            }

            return false;

        case REMOVING_FILES:
            // No setup precedes the loop here, so the step starts with budget left and the first
            // deletion always runs.
            completed = true;

            while (completed && filesForCollection.isEmpty() == false) {
                String filename = filesForCollection.iterator().next();

                try {
                    if (context.deleteFile(filename) == false) {
                        // This can be a little noisy. And by the same token, it isn't an error if the
                        // file is already missing.
                        FormsLog.logInfo(TAG, "Failed to remove file '" + filename + "'");
                    }

                    // A file of the same name in the external storage directory is deleted along
                    // with the internal copy.
                    File exportedAnswer = new File(Utils.getDeviceMagicExternalStorageDirectory(), filename);
                    if (exportedAnswer.exists()) {
                        if (! exportedAnswer.delete()) {
                            FormsLog.logInfo(TAG, "Failed to remove public file '" + exportedAnswer + "'");
                        }
                    }
                } catch (Exception e) {
                    FormsLog.logErrorLocally(TAG, "removeFile", e);
                }

                // The name is dropped even after a failed or throwing delete, so one undeletable
                // file cannot stall the loop forever.
                filesForCollection.remove(filename);
                completed = stepTimeHasExpired(stepStartTimeMillis) == false;
            }

            if (completed && filesForCollection.isEmpty()) {
                logStepComplete(stepStartTimeMillis);
            }

            if (completed) {
                state = State.REMOVING_DATABASES;
            }

            return false;

        case REMOVING_DATABASES:
            completed = true;

            while (completed && databasesForCollection.isEmpty() == false) {
                String database = databasesForCollection.iterator().next();

                try {
                    if (context.deleteDatabase(database) == false) {
                        FormsLog.logInfo(TAG, "Failed to remove database '" + database + "'");
                    }
                } catch (Exception e) {
                    FormsLog.logErrorLocally(TAG, "removeDatabase", e);
                }

                // As with files, a failed database is not retried, which guarantees the set
                // shrinks on every iteration.
                databasesForCollection.remove(database);
                completed = stepTimeHasExpired(stepStartTimeMillis) == false;
            }

            if (completed && databasesForCollection.isEmpty()) {
                logStepComplete(stepStartTimeMillis);
            }

            if (completed) {
                state = State.CLEANING_FORMS_DATABASE;
            }

            return false;

        case CLEANING_FORMS_DATABASE:
            if (formsSqlCollector == null) {
                // Created on first entry and kept in the field, so the SQL collector's own
                // progress carries over between steps.
                formsSqlCollector = FormStore.getInstance().createSqlGarbageCollector();
            }

            // The SQL collector receives the same step start and budget and returns true only when
            // it has finished its whole pass.
            completed = formsSqlCollector.advance(stepStartTimeMillis, FORM_STORE_COLLECTION_PERIOD);

            if (completed) {
                logStepComplete(stepStartTimeMillis);
            } else {
                long stepRunningTimeMillis = System.currentTimeMillis() - stepStartTimeMillis;
                FormsLog.logInfo(TAG, "Step " + state + " running time " + Long.toString(stepRunningTimeMillis) + "ms has exceeded max and was interrupted by SQL GC.");
            }

            return completed;

        default:
            FormsLog.logErrorLocally(TAG, "runTaskForState", "Unrecognized state: " + state);
            // Returning true ends the collection instead of looping forever on an unknown state.
            return true;
        }
    }

    public final void start() {
        // A future that is still pending means a sweep is active on this instance, so restarting
        // is refused.
        if (future != null && future.isDone() == false) {
            FormsLog.logErrorLocally(TAG, "start", "Can't start an already running collection.");
            return;
        }

        runningTimeMillis = 0;
        startTimeMillis = System.currentTimeMillis();
        state = State.PREPARING;

        Runnable cleaner = new Runnable() {
            public void run() {
                // The task goes through the static runningInstance, which collect() assigns before
                // calling start().
                runningInstance.advance();
            }};

        // Initial delay 0 runs the first step immediately; later steps begin
        // FORM_STORE_COLLECTION_PERIOD ms after the previous one ends.
        future = executor.scheduleWithFixedDelay(cleaner, 0, FORM_STORE_COLLECTION_PERIOD, TimeUnit.MILLISECONDS);
    }

    public final boolean stepTimeHasExpired(long stepStartTimeMillis) {
        long stepRunningTimeMillis = System.currentTimeMillis() - stepStartTimeMillis;

        // Elapsed time is measured from the step start passed in, so setup work earlier in the
        // same step counts against the budget.
        if (stepRunningTimeMillis >= FORM_STORE_COLLECTION_PERIOD) {
            FormsLog.logInfo(TAG, "Step " + state + " running time " + Long.toString(stepRunningTimeMillis) + "ms has exceeded max. Interrupting.");
            return true;
        } else {
            return false;
        }
    }

    private static final String TAG = "GarbageCollector";
}
