/*
 * Keeps a day-limited history of saved submissions as a JSON list of SubmissionsModel in private
 * SharedPreferences, under the key "submissions_list", with the day limit stored under
 * "submissions_limit". Every read through getSubmissionList drops entries older than the limit and
 * writes the shorter list back, so expired entries are removed for good as a side effect of
 * reading. saveSubmissionHistory goes through that same pruned read before appending and
 * committing. The by-id lookups and getSubmissionAllList also read through getSubmissionList, so
 * each of them rewrites the stored list too.
 */
package com.britetix.android.forms.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.presentation.viewmodels.AllListModel;
import com.britetix.android.forms.presentation.viewmodels.FormType;
import com.britetix.android.forms.presentation.viewmodels.SubmissionsModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Hold the history of any given submission
 */
public class SubmissionHistoryCache {
    /**
     * setSubmissionHistoryDaysLimit turns this sentinel into the default of 7 days instead of
     * storing -1.
     */
    public static final int SUBMISSION_HISTORY_LIMIT_UNSPECIFIED = -1;

    /**
     * Both fields point at the same private preferences file, "submissions_preferences".
     */
    public SharedPreferences preferences;
    /**
     * Created once and reused for every putString/putInt plus commit in this class; clear() makes
     * its own editor instead.
     */
    public SharedPreferences.Editor editor;

    public SubmissionHistoryCache(@NonNull Context context) {
        preferences = context.getSharedPreferences("submissions_preferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * @param submissionsModelList list passed in to edit to include only desired dates
     * @return a list of submissions that comply with the stated limit in days of submissionHistory
     */
    @VisibleForTesting
    @NonNull
    public List<SubmissionsModel> checkSubmissionHistoryDate(@NonNull final List<SubmissionsModel> submissionsModelList) {
        // A submission is kept only while dateSubmitted plus the limit in days is still later than
        // now. Example: with a limit of 7, a submission from day 1 has target day 8, so it is kept
        // on day 5 and dropped on day 9. With a limit of 0 the target equals the submission time,
        // so any entry dated in the past is dropped.
        final List<SubmissionsModel> submissionsToKeepModelList = new ArrayList<>();
        for (SubmissionsModel submission : submissionsModelList) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(submission.getDateSubmitted());
            cal.add(Calendar.DATE, getSubmissionHistoryDaysLimit());
            Date targetDate = cal.getTime();
            Date currentDate = new Date();
            if (targetDate.after(currentDate)) {
                submissionsToKeepModelList.add(submission);
            }
        }
        return submissionsToKeepModelList;
    }

    /**
     * Clear all stored submission preferences
     */
    public void clear() {
        // This removes the day limit as well as the list, so the limit falls back to 7. apply()
        // writes asynchronously, unlike the commit() calls elsewhere.
        preferences.edit().clear().apply();
    }

    /**
     * Generate the upload list from the submissions model list
     */
    @NonNull
    public List<AllListModel> getSubmissionAllList() {
        // Calling getSubmissionList also prunes expired entries and rewrites storage.
        List<SubmissionsModel> submissionList = getSubmissionList();
        List<AllListModel> uploadingModelList = new ArrayList<>();
        for (SubmissionsModel submissionsModel : submissionList) {
            AllListModel allModel = new AllListModel();
            allModel.setDescription(submissionsModel.getDescription());
            allModel.setUploadState(submissionsModel.getUploadState());
            allModel.setIdentifier(submissionsModel.getIdentifier());
            allModel.setIdToServer(submissionsModel.getIdToServer());
            allModel.setTitle(submissionsModel.getTitle());
            allModel.setSqlKey(submissionsModel.getSqlKey());
            allModel.setLastUpdated(submissionsModel.getLastUpdated());
            // Every entry is tagged as an upload, whatever state it has stored.
            allModel.setFormType(FormType.Upload);
            uploadingModelList.add(allModel);
        }
        return uploadingModelList;
    }

    /**
     * Iterate over all AllListModel objects returned and test for 'uuid'
     */
    @Nullable
    public AllListModel getSubmissionAllModelById(@NonNull String uuid) {
        List<AllListModel> allListModels = getSubmissionAllList();
        for (AllListModel listModel : allListModels) {
            // This is a linear scan, and the first match wins if several entries share an
            // idToServer.
            if (listModel.getIdToServer().equals(uuid)) {
                return listModel;
            }
        }
        return null;
    }

    public int getSubmissionHistoryDaysLimit() {
        // 7 days applies until a limit has ever been stored.
        return preferences.getInt("submissions_limit", 7);
    }

    /**
     * Set a limit in days on the submissionHistory
     */
    public void setSubmissionHistoryDaysLimit(int submissionHistoryDaysLimit) {
        // Only -1 is remapped; 0 and negative values are stored as given.
        if (submissionHistoryDaysLimit == SUBMISSION_HISTORY_LIMIT_UNSPECIFIED) {
            submissionHistoryDaysLimit = 7;
        }
        editor.putInt("submissions_limit", submissionHistoryDaysLimit);
        editor.commit();
    }

    /**
     * @return a list of SubmissionModel objects after checking the date of submission
     */
    @NonNull
    public List<SubmissionsModel> getSubmissionList() {
        // Read, filter, then write back, so the stored JSON never keeps entries older than the
        // limit after any read.
        final List<SubmissionsModel> submissionsModelList = getSubmissionListFromPrefs();
        final List<SubmissionsModel> submissionsModelListCopy = checkSubmissionHistoryDate(submissionsModelList);
        final Type listType = new TypeToken<List<SubmissionsModel>>() {
        }.getType();
        final String json = new Gson().toJson(submissionsModelListCopy, listType);
        editor.putString("submissions_list", json);
        editor.commit();
        return submissionsModelListCopy;
    }

    /**
     * @return a list of SubmissionModel objects from Prefs using a Gson configuration
     */
    @NonNull
    public List<SubmissionsModel> getSubmissionListFromPrefs() {
        final Type listType = new TypeToken<List<SubmissionsModel>>() {
        }.getType();
        // An empty default stands for "nothing stored yet" and yields an empty list.
        final String json = preferences.getString("submissions_list", "");
        List<SubmissionsModel> submissionsModelList = new ArrayList<>();

        if(!TextUtils.isEmpty(json)) {

            try {
                // On any parse failure the error is logged and an empty list is returned.
                // getSubmissionList then writes that empty list back, which replaces the
                // unreadable JSON.
                submissionsModelList = new Gson().fromJson(json, listType);
            } catch (Exception e) {
                submissionsModelList = new ArrayList<>();
                FormsLog.logErrorLocally(SubmissionHistoryCache.class.getSimpleName(), "getSubmissionListFromPrefs", e);
            }
        }

        return submissionsModelList;
    }

    /**
     * Iterate over all SubmissionModel objects and test for 'uuid'
     */
    @Nullable
    public SubmissionsModel getSubmissionModelById(@NonNull String uuid) {
        List<SubmissionsModel> submissionsModelList = getSubmissionList();
        for (SubmissionsModel submission : submissionsModelList) {
            if (submission.getIdToServer().equals(uuid)) {
                return submission;
            }

        }
        return null;
    }

    /**
     * Save the submission history of the specific submission
     */
    public void saveSubmissionHistory(@NonNull Submission submission) {
        // Each new entry starts in the SAVED state, at 100 percent progress, with its last-updated
        // time set to now.
        final SubmissionsModel submissionsModel = new SubmissionsModel();
        submissionsModel.setUploadState(Submission.State.SAVED);
        submissionsModel.setIdToServer(submission.getIdToServer());
        submissionsModel.setSqlKey(submission.getSqlKey());
        submissionsModel.setTitle(submission.getForm().getTitle());
        submissionsModel.setDescription(submission.getForm().getDescription());
        submissionsModel.setProgressPercentage(100);
        submissionsModel.setLastUpdated(Calendar.getInstance().getTime());
        final Type listType = new TypeToken<List<SubmissionsModel>>() {
        }.getType();
        // Nothing checks for an existing entry with the same idToServer, so saving twice stores
        // two entries.
        final List<SubmissionsModel> submissionList = getSubmissionList();
        // Stamping the date now gives the entry the full limit in days before pruning removes it.
        submissionsModel.setDateSubmitted(new Date());
        submissionList.add(submissionsModel);
        final String json = new Gson().toJson(submissionList, listType);
        editor.putString("submissions_list", json);
        editor.commit();
    }
}
