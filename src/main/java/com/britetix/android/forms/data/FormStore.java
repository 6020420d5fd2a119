package com.britetix.android.forms.data;

import android.content.Context;

import com.britetix.android.forms.ApplicationState;
import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.Locator;
import com.britetix.android.forms.data.answers.ExternalFileAnswer;
import com.britetix.android.forms.data.answers.InitialAnswers;
import com.britetix.android.forms.data.questions.Question;
import com.britetix.android.forms.data.sql.FormsSqlGarbageCollector;
import com.britetix.android.forms.data.sql.FormsSqlHelper;
import com.britetix.android.forms.net.PullFormTask;
import com.britetix.android.forms.net.PullFormsListTask;
import com.britetix.android.forms.net.PullResourcesListTask;
import com.britetix.android.forms.net.SubmissionUploader;
import com.britetix.android.forms.util.SubmissionHistoryCache;
import com.britetix.android.forms.util.Utils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Semaphore;

/**
 * The glue.  Interacts with all of the forms that exist, all the locally-saved submissions that
 * exist, the ones that are in the process of being uploaded, and any active, in-progress
 * submission.  Additionally, delegates into the associated Locator singleton if the active form
 * requires geostamping.
 * Coordinates with the FormsSqlHelper to persist form and submission contents.  Most mutative
 * operations perform write-throughs to SQL.
 * <p>TODO: Make all operations that we can asynchronous, esp. SQL writes.  No one
 * should be on the MainActivity thread while touching this object.</p>
 */
public class FormStore {
    /**
     * Volatile because the pool thread clears it and other threads read it through isLoading.
     */
    public volatile Loader loader;

    public Context context;
    public Vector<Form> liveForms;
    public Vector<Form> deletedForms;
    public Submission activeSubmission;
    public Vector<Submission> savedSubmissions;
    public Vector<Submission> uploadQueue;

    /** A non-reference-counted collection of listeners. */
    public List<WeakReference<FormStoreListener>> listeners;

    public FormsSqlHelper sqlHelper;

    // Static reference to keep this around between ::reset() calls.  A bit unclean, but whatever
    public static FormStore instance;


    /** Initializes the singleton instance.  This is a blocking method. */
    public static void createInstance(Context appContext) {
        // Only one instance may exist. After reset the same instance stays in use.
        Utils.assertTrue(instance == null);
        instance = new FormStore(appContext);
    }

    /** Accessor for the singleton instance of this class. */
    public static FormStore getInstance() {
        Utils.assertTrue(instance != null);
        return instance;
    }


    // Use the singleton API.
    public FormStore(Context appContext) {
        Utils.assertTrue(appContext != null);
        context = appContext;

        liveForms = new Vector<Form>();
        deletedForms = new Vector<Form>();
        savedSubmissions = new Vector<Submission>();
        uploadQueue = new Vector<Submission>();
        listeners = new ArrayList<WeakReference<FormStoreListener>>();
        sqlHelper = new FormsSqlHelper(appContext);

        // First run always has to load.
        loader = new Loader();
        // Blocks until the loader thread has entered loadCriticalMembers, which holds this
        // object's monitor while it reads the form declarations. Any synchronized call made after
        // the constructor returns therefore waits until the declarations are in liveForms and
        // deletedForms.
        loadingSemaphore.acquireUninterruptibly();
    }


    /**
     * Adds the form to the live set.
     * Dispatches the form listener, ensures the definition is downloaded.
     */
    public final void addForm(Form form) {
        // The form must not be persisted yet. sqlHelper.addForm gives it the key that the download
        // task and later updates rely on.
        Utils.assertTrue(!form.hasSqlKey());

        // Notify the database.  This has to happen first so we have a key to update with
        // downloadingDefinition() below.
        try {
            // On a database failure the form is not added, no listener hears of it and no download
            // is queued.
            sqlHelper.addForm(form);
        } catch (FormException e) {
            FormsLog.logError(context, TAG, "addForm", e);
            return;
        }

        // Add to the live array.
        liveForms.add(form);

        // Send the listeners.
        if (!form.isHidden()) {
            // Oneshot forms go to the dispatch callbacks and all others to the form callbacks.
            // Hidden forms produce no added message at all.
            for (FormStoreListener listener : notificationSafeListeners()) {
                if (form.isOneshot()) {
                    listener.dispatchAdded(form);
                } else {
                    listener.formAdded(form);
                }
            }
        }

        // Trigger the definition download.
        form.downloadingDefinition();
        // downloadingDefinition is called first so the state change sent below already reflects
        // the pending download.
        FormsApplication.queueServerTask(new PullFormTask(form));
        notifyListenersOfStateChange(form);
    }


    /**
     * Creates a weak reference to the listener and adds it to our collection.
     * Avoids double-add.
     */
    public synchronized void addListener(FormStoreListener listener) {
        if (listener == null) {
            return;
        }

        // Duplicate check by identity. Cleared references are not removed here.
        for (WeakReference<FormStoreListener> ref : listeners) {
            if (listener == ref.get()) {
                return;
            }
        }
        listeners.add(new WeakReference<FormStoreListener>(listener));
    }


    /**
     * Returns if there is an active, in-progress submission.  Cheaper than retrieving it (a bit),
     * but not much.
     */
    public boolean hasActiveSubmission() {
        boolean ret = (activeSubmission != null);
        if (!ret) {
            // Either the auto-saver holds a submission in memory or its store references a form.
            SubmissionAutoSaver autoSaver = SubmissionAutoSaver.instance;
            // Cheap checks first. Either the auto-saver already holds a submission in memory, or
            // its store names a form; -1 there means no form.
            ret = (autoSaver != null && autoSaver.submission != null)
                    || SubmissionAutoSaver.getStore(context).getFormSqlKey() != -1L;
            if (ret) {
                // The cheap checks only suggest a submission exists. The result is true only if
                // one can actually be restored. As a side effect the restored copy is cached in
                // activeSubmission and, for geostamped forms, the Locator is started.
                ret = (getActiveSubmission() != null);
            }
        }
        return ret;
    }


    /** Returns the active submission, or null if there is none. */
    public Submission getActiveSubmission() {
        // Avoid a file system shake if we have a local, live copy.
        if (activeSubmission == null) {
            activeSubmission = SubmissionAutoSaver.restore(context);
        }

        // The Locator is started on every call while the active form needs geostamping, not just
        // on restore.
        if (activeSubmission != null && activeSubmission.getForm().needsGeostamping()) {
            Locator.start(context);
        }

        return activeSubmission;
    }


    /**
     * Sets the given submission as the active submission and begins auto-saving it.
     * Passing null clears the active submission.
     */
    public void setActiveSubmission(Submission submission) {
        if (submission == null) {
            clearActiveSubmission();
            return;
        }

        if (submission.getForm().needsGeostamping()) {
            Locator.start(context);
        }

        activeSubmission = submission;
        SubmissionAutoSaver.autoSave(submission, context);
    }


    /**
     * Clears out any active submission, if it exists and stops auto-saving it.
     */
    public void clearActiveSubmission() {
        // Must run before clearInMemoryCache below. Otherwise hasActiveSubmission there would
        // still find the auto-saved store, restore the submission and skip the cache clear.
        SubmissionAutoSaver.abandon(context);
        activeSubmission = null;
        Locator.stop();

        // Blow away the in-mem resource store if we can.
        clearInMemoryCache();
    }


    /**
     * Clears out in-memory data (like resources) that isn't being actively used.
     */
    public synchronized void clearInMemoryCache() {
        // Don't need to clear anything if there's an active submission.
        if (hasActiveSubmission()) {
            return;
        }

        ResourceStore.getInstance().clearInMemoryResourceData();

        if (liveForms != null) {
            for (Form form : liveForms) {
                form.clearInMemoryCache();
            }
        }

        if (deletedForms != null) {
            for (Form form : deletedForms) {
                form.clearInMemoryCache();
            }
        }
    }


    /**
     * Returns a new garbage collector instance that can be used to remove old files that aren't
     * referenced by anybody anymore.
     */
    public FormsSqlGarbageCollector createSqlGarbageCollector() {
        return sqlHelper.createGarbageCollector();
    }


    /**
     * Transforms the given live form into a deleted form.
     * This implicitly invokes the garbage collector.  Dispatches the appropriate listener
     * message.
     */
    public final void deleteForm(Form form) {
        Utils.assertTrue(form.hasSqlKey());

        // Notify the database.
        try {
            sqlHelper.markFormForDeletion(form);
        } catch (FormException e) {
            FormsLog.logError(context, TAG, "deleteForm", e);
            return;
        }

        // Remove from the live list and add to the deleted list.
        liveForms.remove(form);
        deletedForms.add(form);

        // Send the notifications.
        if (!form.isHidden()) {
            for (FormStoreListener listener : notificationSafeListeners()) {
                if (form.isOneshot()) {
                    listener.dispatchRemoved(form);
                } else {
                    listener.formRemoved(form);
                }
            }
        }

        // Clean up answer files.
        GarbageCollector.collect(context);
    }


    /**
     * Removes the saved submission from the store and deletes it from the database.
     * Does NOT modify the return value of hasActiveSubmission().  Dispatches the appropriate
     * listener messages.
     * <p>The submission MUST be a member of the saved submission array.</p>
     */
    public synchronized void deleteSavedSubmission(Submission submission) throws FormException {
        // Membership is asserted, so this only works on an object held in savedSubmissions.
        Utils.assertTrue(submission != null && savedSubmissions.contains(submission));
        // Answer files are discarded after the database delete. A FormException from the delete
        // leaves the submission, with its answer files, in savedSubmissions.

        // Update the database.
        sqlHelper.deleteSubmission(submission);
        submission.discardAnswerFiles();

        // Remove from our collection.
        savedSubmissions.remove(submission);

        // Reconcile the interaction with the form.
        Form form = submission.getForm();
        // Undoes hideIfOneshot, so the form is offered for dispatch again. Other submissions of
        // the same form are not checked.
        if (form.isOneshot() && form.isHidden()) {
            form.setHidden(false);
            for (FormStoreListener listener : notificationSafeListeners()) {
                listener.dispatchAdded(form);
            }
        }

        // Notify the listeners.
        for (FormStoreListener listener : notificationSafeListeners()) {
            listener.savedSubmissionRemoved(submission);
        }

        GarbageCollector.collect(context);
    }


    /**
     * Returns the live form to which the given id refers, or null if one doesn't exist.
     */
    public synchronized Form findFormById(long formIdentifier) {
        for (Form form : liveForms) {
            if (form.getIdentifier() == formIdentifier) {
                return form;
            }
        }

        FormsLog.logWarning(TAG, "findFormById", "could not find form with id '" +
                Long.toString(formIdentifier) + "'");
        return null;
    }


    /**
     * Returns the live form to which the given namespace refers, or null if one doesn't exist.
     */
    public synchronized Form findFormByNamespace(String namespaceVal) {
        for (Form form : liveForms) {
            // Every live form needs a non-null namespace. A null argument matches nothing.
            if (form.getModelNamespace().equals(namespaceVal)) {
                return form;
            }
        }

        FormsLog.logWarning(TAG, "findFormByNamespace", "could not find form with namespace '" +
                namespaceVal + "'");
        return null;
    }


    /**
     * Helper method to find the index of the saved submission that matches the given SQL key.
     * @return -1 if there is no match, otherwise the index into the saved submissions array.
     */
    public final int findSavedSubmission(long key) {
        // Not synchronized itself; every caller here already holds the monitor.
        for (int i = 0; i < savedSubmissions.size(); i++) {
            Submission submission = savedSubmissions.get(i);
            if (submission.getSqlKey() == key) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Bridge to the asynchronous loading thread.
     */
    public Semaphore loadingSemaphore;


    /**
     * Called by the loading thread upon completion of loading a form definition.
     */
    public final synchronized void formDefinitionLoadingComplete(Form form) {
        notifyListenersOfStateChange(form);
    }


    /**
     * Puts the form into the error state with the given message and dispatches the appropriate
     * listeners.
     */
    public synchronized void formDefinitionUpdateFailed(Form form, String errorMessage) throws FormException {
        form.setError(errorMessage);
        notifyListenersOfStateChange(form);
    }


    /**
     * Returns the currently-dispatched forms.  May be empty but not null.
     * Synchronizes against notifications.  Will register the listener even if zero dispatched
     * forms are returned.
     */
    public synchronized List<Form> getDispatchedForms(FormStoreListener listener) {
        List<Form> ret = new ArrayList<Form>();
        for (Form form : liveForms) {
            if (form.isHidden()) {
                continue;
            }
            if (form.isOneshot()) {
                ret.add(form);
            }
        }
        // Building the list and registering the listener under one monitor means no synchronized
        // notifier can fire between the two. The same holds for the other getters and mirror
        // methods.
        addListener(listener);
        return ret;
    }


    /**
     * Returns the form that references the given sql key, throwing an exception if one doesn't
     * exist.
     * Synchronizes against conflicting live operations on the array.
     */
    public synchronized Form getForm(long sqlKey) throws FormException {
        for (Form form : liveForms) {
            // Forms without a SQL key are skipped.
            if (form.hasSqlKey() && sqlKey == form.getSqlKey()) {
                return form;
            }
        }

        // Deleted forms are searched too, so a submission whose form was replaced or removed still
        // resolves.
        for (Form form : deletedForms) {
            if (form.hasSqlKey() && sqlKey == form.getSqlKey()) {
                return form;
            }
        }

        throw new FormException(TAG + ".getFormBySqlKey no form matches SQL key: " +
                Long.toString(sqlKey));
    }


    /**
     * Returns the set of live, non-dispatched forms in the form store.  May be empty but not null.
     * Synchronizes against notifications to avoid conflicting state.  This method will register
     * the listener even if zero forms are returned.
     */
    public synchronized List<Form> getForms(FormStoreListener listener) {
        List<Form> ret = new ArrayList<Form>();
        for (Form form : liveForms) {
            if (form.isHidden()) {
                continue;
            }

            if (!form.isOneshot()) {
                ret.add(form);
            }
        }
        // Returns visible non-oneshot forms, the complement of getDispatchedForms.
        addListener(listener);
        return ret;
    }


    /**
     * Returns the saved submission referenced by the given SQL key, or throws an exception if it
     * doesn't exist.
     * Synchronizes against notifications.
     */
    public synchronized Submission getSavedSubmission(long sqlKey) throws FormException {
        int idx = findSavedSubmission(sqlKey);
        if (idx < 0) {
            throw new FormException(TAG + ".getSavedSubmission can't find submission with SQL key " +
                    Long.toString(sqlKey));
        }
        return savedSubmissions.get(idx);
    }


    /**
     * Returns the set of saved submissions, or an empty list if none exist in the data store.
     * Synchronizes against notifications.  Will register the listener even if no saved submissions
     * are returned.
     */
    public synchronized List<Submission> getSavedSubmissions(FormStoreListener listener) {
        List<Submission> ret = new ArrayList<Submission>();
        for (Submission submission : savedSubmissions) {
            ret.add(submission);
        }
        addListener(listener);

        return ret;
    }


    /**
     * Returns the set of submissions in the upload queue.  Note that this will be empty if there
     * are no submissions that are being uploaded OR waiting for upload.
     * Synchronizes against notifications.  Will register the listener even if no submissions
     * are returned.
     */
    public synchronized List<Submission> getUploadQueue(FormStoreListener listener) {
        List<Submission> ret = new ArrayList<Submission>();
        for (Submission submission : uploadQueue) {
            ret.add(submission);
        }
        addListener(listener);
        return ret;
    }


    /**
     * Returns the upload submission matching the given key, or throws an exception if we can't find
     * one.
     * Synchronizes against conflicting state modifications.
     */
    public synchronized Submission getUploadQueueSubmission(long sqlKey) throws FormException {
        for (Submission submission : uploadQueue) {
            if (submission.getSqlKey() == sqlKey) {
                return submission;
            }
        }

        throw new FormException(TAG + ".getUploadQueueSubmission no submission found in the " +
                "upload queue matching SQL key: " + Long.toString(sqlKey));
    }


    /**
     * Returns if we're still loading.
     */
    public boolean isLoading() {
        return (loader != null);
    }


    /**
     * Starts loading the store's contents inside the background thread pool.  The creator
     * blocks on the loadingSemaphore until the loading thread has *initiated* the
     * asynchronous loading process.
     */
    public class Loader {
        public Loader() {
            // Starts with zero permits, so the acquire in the FormStore constructor cannot return
            // before loadCriticalMembers releases it.
            loadingSemaphore = new Semaphore(0);

            FormsApplication.runInThreadPool(new Runnable() {
                @Override
                public void run() {
                    // Form declarations must be in memory before resources, definitions and
                    // submissions are loaded. A false return means the application is already
                    // shutting down.
                    if (!loadCriticalMembers(Loader.this)) {
                        return;
                    }

                    // Load resources off disk.
                    ResourceStore.singleton.loadFromSql(context);

                    // Populate the in-memory problem sets first.  We dispatch a notification as
                    // we go IFF this is a currently-live form.
                    loadFormDefinitions(liveForms, true);

                    // Load deleted forms, but don't emit any notification messages.
                    loadFormDefinitions(deletedForms, false);

                    // Load saved and upload submissions.
                    long[] submissionKeys = sqlHelper.getSubmissionKeys();
                    // A null key array means there are no stored submissions.
                    if (submissionKeys != null) {
                        for (long key : submissionKeys) {
                            try {
                                // Each key is loaded on its own, so one bad submission is logged
                                // and the rest still load.
                                loadSubmission(key);
                            } catch (Exception e) {
                                FormsLog.logError(context, TAG + ".loader", "loadSubmissions", e);
                            }
                        }
                    }

                    // Run any background tasks that didn't get taken care of last time.
                    FormStore.this.runPendingServerTasks();

                    // Check for new forms and resources.
                    if (FormsApplication.getState() == ApplicationState.ASSIGNED) {
                        // Pulling the form and resource lists only makes sense once the
                        // application is ASSIGNED. Otherwise only the pending tasks above run.
                        FormsApplication.queueServerTask(new PullFormsListTask());
                        FormsApplication.queueServerTask(new PullResourcesListTask());
                    }
                    // Clearing this marks the end of loading for isLoading and syncWithServer. It
                    // is the last step, so a sync request can only pass once pending tasks have
                    // been queued above.
                    loader = null;
                }
            });
        }

        /**
         * Blocking operation that populates the form store with the declarations of all forms
         * but does not load the definitions of the forms (the actual questions).
         */
        public void loadFormDeclarations() throws FormException {
            long[] formKeys = sqlHelper.getFormKeys();
            if (formKeys != null) {
                for (long key : formKeys) {
                    Form form = sqlHelper.getForm(key, false);
                    if (form.isDeleted()) {
                        deletedForms.add(form);
                    } else {
                        liveForms.add(form);
                    }
                }
            }
        }


        /**
         * Loads every form in the set that is in the LOADING state and needs a definition
         * loaded from SQL.  If fireNotification is marked true, a state change notification
         * is fired for every loaded form.
         * <p>A failure to load puts the form into the error state.</p>
         */
        public void loadFormDefinitions(Vector<Form> forms, boolean fireNotification) {
            for (Form form : forms) {
                if (form.getState() != Form.State.LOADING) {
                    continue;
                }

                try {
                    sqlHelper.loadFormDefinition(form);
                } catch (Exception e) {
                    // A definition that fails to load leaves the form in the error state with the
                    // exception message. The notification below still fires for it.
                    form.setError(e.getMessage());
                }

                if (fireNotification) {
                    // Goes through the synchronized method, so each notification waits for any
                    // other synchronized operation on the store.
                    formDefinitionLoadingComplete(form);
                }
            }
        }


        /**
         * Loads off the disk a submission that is presumably associated with a form this FormStore
         * knows about.
         */
        public void loadSubmission(long sqlKey) throws FormException {
            // this requires that the form be loaded, resources be loaded.
            Submission submission = sqlHelper.getSubmission(sqlKey, context);
            switch (submission.getState()) {
                case UNSAVED:
                    // Promote to SAVED.
                    submission.updateState(Submission.State.SAVED, new Date(), null);
                    savedSubmissionLoaded(submission);
                    break;
                case SAVED:
                    savedSubmissionLoaded(submission);
                    break;
                case QUEUED_FOR_UPLOAD:
                    uploadQueueSubmissionLoaded(submission);
                    break;
                case UPLOADING:
                case UPLOAD_FAILED:
                    // Move these to upload queued in case the app is killed.
                    submission.updateState(Submission.State.QUEUED_FOR_UPLOAD, submission.getLastUpdate(), null);

                    uploadQueueSubmissionLoaded(submission);
                    break;
                default:
                    Utils.assertError();
            }
            // A oneshot form with a loaded submission of any state is hidden from the dispatched
            // list.
            hideIfOneshot(submission.getForm());
        }
    }


    /**
     * If the given form is dispatched, hides it and sends out the appropriate state change
     * notification messages.  This is idempotent.
     */
    public final synchronized void hideIfOneshot(Form form) {
        // The flag is set before dispatchRemoved goes out, so a listener counting the dispatched
        // forms no longer counts this one. A repeat call finds the form hidden and does nothing.
        if (form.isOneshot() && !form.isHidden()) {
            form.setHidden(true);
            for (FormStoreListener listener : notificationSafeListeners()) {
                listener.dispatchRemoved(form);
            }
        }
    }
    
    
    /** 
     * Loads the form declarations.
     * Returns false on failure and shuts the entire application down.
     */
    public final synchronized boolean loadCriticalMembers(Loader loader) {
        // Released while this method already holds the monitor. The creating thread can go on, but
        // its first synchronized call on this store waits until loadFormDeclarations below has
        // finished.
        loadingSemaphore.release();

        try {
            loader.loadFormDeclarations();
            return true;
        } catch (Exception e) {
            FormsLog.logError(context, TAG + ".Loader", "load", e);
            // On failure the loader never reaches its last step, so loader stays non-null,
            // isLoading stays true and syncWithServer keeps returning early.
            FormsApplication.shutdown();
            return false;
        }
    }


    /**
     * Adds the current visible live forms to the given vector.
     */
    public synchronized void mirrorForms(Vector<Form> forms, FormStoreListener listener) {
        for (Form form : liveForms) {
            if (form.isHidden()) {
                continue;
            }

            forms.add(form);
        }
        addListener(listener);
    }


    /**
     * Appends the current saved submissions to the given vector.
     * Does not include the active submission.
     */
    public synchronized void mirrorSavedSubmissions(Vector<Submission> submissions, FormStoreListener listener) {
        for (Submission submission : savedSubmissions) {
            submissions.add(submission);
        }
        addListener(listener);
    }


    /**
     * Appends the current upload queue submissions.  Notably, this does not
     * include the active submission.
     */
    public synchronized void mirrorUploadQueue(Vector<Submission> submissions, FormStoreListener listener) {
        for (Submission submission : uploadQueue) {
            submissions.add(submission);
        }
        addListener(listener);
    }


    /**
     * Translates the list of weak references to hard references and returns the list.
     * Should be called from inside a synchronized block.
     */
    public final List<FormStoreListener> notificationSafeListeners() {
        // Copies the live listeners into strong references. None can be collected mid-dispatch,
        // and a callback that adds or removes listeners does not change the list being iterated.
        // Cleared references are skipped but stay in listeners.
        List<FormStoreListener> ret = new ArrayList<FormStoreListener>(listeners.size());
        for (WeakReference<FormStoreListener> reference : listeners) {
            FormStoreListener listener = reference.get();
            if (listener != null) {
                ret.add(listener);
            }
        }
        return ret;
    }


    /**
     * Dispatches invocations of formUpdated (or dispatchUpdated, if the corresponding form is
     * oneshot) for the given form.  Used to notify state change on the form.  Also asks for
     * location permission when the form needs geostamping.
     */
    public final void notifyListenersOfStateChange(Form form) {
        // Hidden forms get no update messages, including the location permission request.
        if (form.isHidden()) {
            return;
        }

        for (FormStoreListener listener : notificationSafeListeners()) {
            if (form.isOneshot()) {
                listener.dispatchUpdated(form, form);
            } else {
                listener.formUpdated(form, form);
            }
            // Asked once per listener on every state change of a geostamped form.
            if (form.needsGeostamping()) {
                listener.requiresLocationPermission();
            }
        }
    }


    /**
     * Called when we're ready to start trying to upload the given submission.
     * Updates its state to UPLOADING, hands it to the SubmissionUploader and notifies the
     * listeners of this change.
     */
    public final void pushSubmission(Submission submission) {
        // The submission must already be persisted. queueForUpload adds it to the database before
        // pushing.
        Utils.assertTrue(submission.hasSqlKey());

        // Set the state, request an upload attempt.  Deliberately not notifying the DB.  If this
        // doesn't go through and we die, we want to start retrying on the next round.
        submission.updateState(Submission.State.UPLOADING, null, null);
        SubmissionUploader.upload(submission, context);

        for (FormStoreListener listener : notificationSafeListeners()) {
            listener.uploadQueueSubmissionChanged(submission);
        }
    }


    private final static String TAG = "FormStore";


    /**
     * Move this submission to the upload queue and start uploading it.  A submission with a
     * SQL key must be among the saved submissions.
     * Does NOT clear the active submission.
     */
    public synchronized void queueForUpload(Submission submission) throws FormException {
        Utils.assertTrue(submission != null);

        // Set the upload time and update state.
        submission.setSubmittedAt(new Date());
        submission.setClean();
        submission.updateState(Submission.State.QUEUED_FOR_UPLOAD, new Date(), null);

        // Hiding and the state change happen before the saved-set lookup below, and they are not
        // undone if that lookup throws.
        hideIfOneshot(submission.getForm());

        // Shift it to the upload queue.
        if (submission.hasSqlKey()) {
            // Notify the database and remove the saved submission from the collection.
            long query = submission.getSqlKey();
            // Matched by SQL key, so the saved copy may be a different object from the one being
            // queued.
            int idx = findSavedSubmission(query);
            if (idx < 0) {
                throw new FormException(TAG + ".queueForUpload submission has SQL key " +
                        Long.toString(query) +
                        ", but no matching saved submission found.");
            }
            // The description comes from the stored copy, which replaces whatever the caller's
            // object held.
            Submission existing = savedSubmissions.remove(idx);

            // Inherit the description.
            submission.setDescription(existing.getDescription());

            // Persist changes.
            sqlHelper.updateSubmission(existing, submission);

            for (FormStoreListener listener : notificationSafeListeners()) {
                listener.savedSubmissionUpdated(existing, submission);
            }
        } else {
            // Add a new submission in the SQL database.
            sqlHelper.addSubmission(submission);
        }

        // Added only after persistence, so every queued submission has the SQL key that
        // pushSubmission asserts.
        uploadQueue.add(submission);

        for (FormStoreListener listener : notificationSafeListeners()) {
            listener.uploadQueueSubmissionAdded(submission);
        }
        pushSubmission(submission);
    }


    /**
     * Moves the given submission from the upload queue back to the saved submission set.
     * Can't remove items from the upload queue if they are in the "uploading" state; this
     * method returns false in that case.
     */
    public synchronized boolean removeFromUploadQueue(Submission submission) throws FormException {
        // Sanity check, can't manipulate if you're uploading!
        if (submission.getState() == Submission.State.UPLOADING) {
            // Rejected before any state change, so an in-flight upload is left untouched.
            return false;
        }

        // Get the state into order.
        submission.setClean();
        // The state is changed before the queue lookup, and stays changed if the lookup below
        // throws.
        submission.updateState(Submission.State.SAVED, new Date(), null);

        // Find the upload submission and remove it.
        int idx = -1;
        long searchKey = submission.getSqlKey();
        for (int i = 0; i < uploadQueue.size(); i++) {
            Submission s = uploadQueue.get(i);
            // Matched by SQL key, not by identity.
            if (s.getSqlKey() == searchKey) {
                idx = i;
                break;
            }
        }
        if (idx < 0) {
            throw new FormException(TAG + ".removeFromUploadQueue submission has SQL key " +
                    Long.toString(searchKey) +
                    ", but no matching submission in upload queue found.");
        }
        Submission uploadSubmission = uploadQueue.remove(idx);

        // Update the submission to inherit the user-set description.
        submission.setDescription(uploadSubmission.getDescription());

        // Persist changes.
        sqlHelper.updateSubmission(uploadSubmission, submission);

        // Notify the listeners, then add to the saved submission array.
        for (FormStoreListener listener : notificationSafeListeners()) {
            listener.uploadQueueSubmissionRemoved(uploadSubmission);
        }

        // Removal listeners run before the submission appears in the saved set, so no listener
        // sees it in both collections.
        savedSubmissions.add(submission);
        for (FormStoreListener listener : notificationSafeListeners()) {
            listener.savedSubmissionAdded(submission);
        }

        // By not purging answer files here, we retain the ability to roll back.
        return true;
    }


    /**
     * Removes any extant reference for the given listener from our collection.
     */
    public synchronized void removeListener(FormStoreListener listener) {
        // Rebuilding the list drops the given listener and every cleared reference. Passing null
        // only drops cleared references.
        List<WeakReference<FormStoreListener>> newCollection =
                new ArrayList<WeakReference<FormStoreListener>>(listeners.size());
        for (WeakReference<FormStoreListener> reference : listeners) {
            FormStoreListener existing = reference.get();
            if (existing != null && existing != listener) {
                newCollection.add(reference);
            }
        }
        listeners = newCollection;
    }


    /**
     * Resets the Forms application data in its entirety; the forms, the upload queue, the
     * database, EVERYTHING.
     * <p>Use with caution.</p>
     */
    public synchronized void reset() {
        ResourceStore.getInstance().reset();

        sqlHelper.reset();
        // Listeners are dropped too, so every view must register again through one of the getters.
        listeners.clear();
        activeSubmission = null;

        savedSubmissions.removeAllElements();
        uploadQueue.removeAllElements();
        liveForms.removeAllElements();
        deletedForms.removeAllElements();

        ExternalFileAnswer.deleteAllAnswerFiles(context);
    }


    /**
     * Re-enqueues the given submission with the uploader.  No effect if the submission is not
     * in the upload queue or is already being uploaded.
     */
    public synchronized void retryUpload(Submission submission) throws FormException {
        // contains relies on Submission equality. A failed upload counts as not uploading and is
        // retried.
        if (!uploadQueue.contains(submission) || submission.getState() == Submission.State.UPLOADING) {
            return;
        }
        pushSubmission(submission);
    }


    /**
     * Performs the logic of checking the state of a form or a submission and queueing up server
     * tasks to deal with their state.
     */
    public final synchronized void runPendingServerTasks() {
        for (Form form : liveForms) {
            switch (form.getState()) {
                case NOT_DOWNLOADED:
                    // Doesn't have a definition, let's trigger this.
                    form.downloadingDefinition();
                    FormsApplication.queueServerTask(new PullFormTask(form));
                    notifyListenersOfStateChange(form);
                    break;

                // No action for the remaining states.
                case DOWNLOADING:
                case HAS_ERROR:

                case LOADING:
                case READY:
                default:
                    break;
            }
        }

        for (Submission submission : uploadQueue) {
            switch (submission.getState()) {
                case QUEUED_FOR_UPLOAD:
                    pushSubmission(submission);
                    break;

                // Failed uploads are retried just like queued ones whenever pending tasks run.
                case UPLOAD_FAILED:
                    pushSubmission(submission);
                    break;

                // These are deliberate no-ops.
                case UPLOADING:
                default:
                    break;
            }
        }
    }


    /**
     * Marks the given submission as saved, persists it to the database and stores the pointer
     * in the in-memory collection.
     * <p>Postcondition is that the submission has a SQL key and that it appears in the
     * saved submission array.</p>
     */
    public synchronized void saveSubmission(Submission submission) throws FormException {
        Utils.assertTrue(submission != null);
        submission.setClean();
        submission.updateState(Submission.State.SAVED, new Date(), null);

        hideIfOneshot(submission.getForm());

        // New submissions get their SQL key from addSubmission, so they must be persisted before
        // joining the saved array.
        if (!submission.hasSqlKey()) {
            // Add it to the DB.  This will associate a SQL key with the submission, which is
            // why we bothered to persist before adding to the saved array.
            sqlHelper.addSubmission(submission);

            // Append the new submission to the array of saved submissions.
            savedSubmissions.add(submission);

            // Tell the world!
            for (FormStoreListener listener : notificationSafeListeners()) {
                listener.savedSubmissionAdded(submission);
            }
            return;
        }

        long key = submission.getSqlKey();
        int idx = findSavedSubmission(key);
        if (idx < 0) {
            throw new FormException(TAG + ".saveSubmission submission has SQL key " +
                Long.toString(key) +
                ", but no matching saved submission found.");
        }

        // The incoming object replaces the stored one at the same index, and listeners receive
        // both.
        Submission existingSubmission = savedSubmissions.get(idx);
        sqlHelper.updateSubmission(existingSubmission, submission);

        // Swap out the submission in the collection
        savedSubmissions.set(idx, submission);

        // Notify the world.
        for (FormStoreListener listener : notificationSafeListeners()) {
            listener.savedSubmissionUpdated(existingSubmission, submission);
        }
    }


    /**
     * Add a loaded submission into the saved set for the store AND dispatches the notification
     * that we've added the saved submission.
     */
    public final synchronized void savedSubmissionLoaded(Submission submission) {
        savedSubmissions.add(submission);
        for (FormStoreListener listener : notificationSafeListeners()) {
            listener.savedSubmissionAdded(submission);
        }
    }


    /**
     * Copies the current forms (live and deleted) and submissions (saved, queued and active)
     * into the given sets.
     */
    public synchronized void snapshotFormsAndSubmissions(Set<Form> forms, Set<Submission> submissions) {
        for (Form form : liveForms) {
            forms.add(form);
        }
        for (Form form : deletedForms) {
            forms.add(form);
        }
        for (Submission submission : savedSubmissions) {
            submissions.add(submission);
        }
        for (Submission submission : uploadQueue) {
            submissions.add(submission);
        }

        // The active submission may also sit in the saved set; the sets remove the duplicate.
        if (activeSubmission != null) {
            submissions.add(activeSubmission);
        }
    }


    /**
     * Called by the upload service when an attempt to upload a submission fails.
     * <p>Updates the corresponding state to UPLOAD_FAILED and dispatches listener messages.
     * Not necessary to modify the database in this case.</p>
     */
    public synchronized void submissionUploadFailed(Submission submission, String errorMessage) {
        Utils.assertTrue(uploadQueue.contains(submission));

        // Only the in-memory state changes, so after a restart the stored state decides how the
        // loader files the submission.
        submission.updateState(Submission.State.UPLOAD_FAILED, null, errorMessage);

        for (FormStoreListener listener : notificationSafeListeners()) {
            listener.uploadQueueSubmissionChanged(submission);
        }
    }


    /**
     * Update the DB for an attempt to upload the form, whether successful or not.
     */
    public synchronized void submissionUploadStatusChanged(Submission submission)
            throws FormException {
        sqlHelper.updateSubmissionUploadStatus(submission, context);
    }


    /**
     * Records the submission in the history, removes it from the DB and the upload queue,
     * discards its answer files and triggers the garbage collector.
     */
    public synchronized void submissionUploadSucceeded(Submission submission) {
        // Add the history immediately.
        new SubmissionHistoryCache(context).saveSubmissionHistory(submission);

        // Inform the DB.  A failure here is only logged.
        try {
            // History is written first and a delete failure is only logged, so the submission
            // still leaves the queue and the UI.
            sqlHelper.deleteSubmission(submission);
        } catch (FormException e) {
            FormsLog.logError(context, TAG, "submissionUploadSucceeded", e);
        }

        // Marks answer files no longer referenced as unneeded.
        submission.discardAnswerFiles();

        // Removes the submission from the upload queue.
        uploadQueue.remove(submission);

        // Tell the world!
        for (FormStoreListener listener : notificationSafeListeners()) {
            listener.uploadQueueSubmissionRemoved(submission);
        }

        // Garbage collect anything marked as removed
        GarbageCollector.collect(context);
    }


    /**
     * Runs pending server tasks and requests the lists of forms and resources from the server.
     */
    public synchronized void syncWithServer() {
        // If we're loading, we delay this until the next round.
        if (isLoading()) {
            // The loader runs the same tasks and list pulls as its last steps.
            return;
        }

        runPendingServerTasks();
        FormsApplication.queueServerTask(new PullFormsListTask());
        FormsApplication.queueServerTask(new PullResourcesListTask());
    }


    /**
     * Replaces the given form in the live set with a duplicate carrying the given new definition.
     * No-op if the form has been deleted.
     * Fires listener messages for the change unless the existing form is hidden.
     * @param existingForm The form to be updated.
     * @param idString The ID of the form in the definition.
     * @param versionString The version number of the form.
     * @param namespaces The collection of namespaces that splay out into the body of the model.
     * @param questionsInOrder The set of questions in the form.
     * @param initialAnswers Answers to set to prepopulate inputs.
     */
    public synchronized void updateFormDefinition(Form existingForm, String idString,
                                                  String versionString, String[] namespaces,
                                                  Vector<Question> questionsInOrder,
                                                  InitialAnswers initialAnswers)
            throws FormException, ParseException {
        // If the form has been deleted, don't touch it.
        if (existingForm.isDeleted()) {
            // A deleted form is never given a new definition.
            return;
        }

        if (initialAnswers != null) {
            // The initial answers are converted before setQuestions receives them.
            initialAnswers.convertFromBase64();
        }

        // Create a duplicate of the form and update the definition.
        Form duplicatedForm = existingForm.duplicate();

        // Set the new definition in.
        duplicatedForm.setModel(idString, versionString, namespaces);
        duplicatedForm.setQuestions(questionsInOrder, initialAnswers);

        // Build a throwaway submission against the new definition.
        new Submission(duplicatedForm, context, true, null);

        // Assuming we're good, clear out the in-mem caches to avoid a buildup.
        duplicatedForm.clearInMemoryCache();
        // Reaching this point means the throwaway Submission built above did not throw. Any
        // exception from building it propagates before the database or the form lists are touched,
        // leaving the existing form live.
        ResourceStore.getInstance().clearInMemoryResourceData();

        // Tell the database to delete the existing form and add the new form.
        sqlHelper.markFormForDeletion(existingForm);
        // The old form is marked deleted first. If addForm then fails, the old form is already
        // marked deleted in the database but both lists are unchanged.
        sqlHelper.addForm(duplicatedForm);

        // Move the existing form into the deleted slot and add the duplicate.
        liveForms.remove(existingForm);
        deletedForms.add(existingForm);
        liveForms.add(duplicatedForm);

        if (!existingForm.isHidden()) {
            for (FormStoreListener listener : notificationSafeListeners()) {
                // Tell the listeners.
                if (existingForm.isOneshot() && duplicatedForm.isOneshot()) {
                    // dispatchUpdated is used only when both the old and new form are oneshot. A
                    // change in either direction goes out as formUpdated.
                    listener.dispatchUpdated(existingForm, duplicatedForm);
                } else {
                    listener.formUpdated(existingForm, duplicatedForm);
                }
            }
        }
    }


    /**
     * Updates the set of live forms such that it matches the given set: we delete any forms
     * that are live but not in the parameter, we add any forms that are in the parameter but
     * not live, and we replace any live forms whose versions do not match.
     * Forms are matched by identifier.
     */
    public synchronized void updateForms(Vector<Form> allForms) {
        // A null list is treated as empty, which deletes every live form.
        if (allForms == null) {
            allForms = new Vector<Form>();
        }

        // Calculate the forms we're adding and the ones we're replacing.
        Vector<Form> addMe = new Vector<Form>();
        // Maps each live form to the incoming form that replaces it.
        HashMap<Form, Form> replace = new HashMap<Form, Form>();

        for (Form form : allForms) {
            // Scan our set and see if we can find the thing we're looking for.
            boolean found = false;
            for (Form localForm : liveForms) {
                // Match in this context means same identifier.
                long localIdentifier = localForm.getIdentifier();
                long remoteIdentifier = form.getIdentifier();

                if (localIdentifier == remoteIdentifier) {
                    found = true;

                    // Queue up a replacement if the version changed.
                    String localVersion = localForm.getVersion();
                    String remoteVersion = form.getVersion();
                    // Versions are compared as strings, so any difference, not just a higher one,
                    // triggers a replacement. Example: live {1 "a", 2 "b"} against incoming {2
                    // "c", 3}: form 1 is deleted, 2 is replaced and 3 is added. Every live form
                    // needs a non-null version.
                    if (!localVersion.equals(remoteVersion)) {
                        replace.put(localForm, form);
                    }
                    break;
                }
            }
            if (!found) {
                // Two incoming forms sharing an identifier that is not live are both added.
                addMe.add(form);
            }
        }


        // Calculate the forms we're deleting: live forms with no match in the given set.
        Vector<Form> deleteMe = new Vector<Form>();
        for (Form existinForm : liveForms) {
            boolean found = false;

            for (Form remoteForm : allForms) {
                // Match in this context means same identifier.
                long localIdentifier = existinForm.getIdentifier();
                long remoteIdentifier = remoteForm.getIdentifier();

                if (localIdentifier == remoteIdentifier) {
                    found = true;
                    break;
                }
            }
            // We terminated the loop without finding ourselves?  Delete.
            if (!found) {
                deleteMe.add(existinForm);
            }
        }


        // Delete dat.
        for (Form form : deleteMe) {
            // Deletions run before replacements and additions. Each deleteForm runs the garbage
            // collector.
            deleteForm(form);
        }

        // Update the forms by deleting and re-adding them.
        for (Form existingForm : replace.keySet()) {
            // The incoming form must not carry a SQL key, because addForm asserts that.
            Form newForm = replace.get(existingForm);

            // Preserve any hidden status on the forms.
            newForm.setHidden(existingForm.isHidden());

            // The hidden flag is copied before addForm, so its listener check sees the old form's
            // visibility.
            deleteForm(existingForm);
            addForm(newForm);
        }

        // Now add forms that are in the definition and not in our set.
        for (Form form : addMe) {
            addForm(form);
        }
    }


    /**
     * Adds the given upload queue submission into the queue AND dispatches the
     * notification that it is being added to the queue.
     */
    public final synchronized void uploadQueueSubmissionLoaded(Submission submission) {
        uploadQueue.add(submission);
        for (FormStoreListener listener : notificationSafeListeners()) {
            listener.uploadQueueSubmissionAdded(submission);
        }
    }
}
