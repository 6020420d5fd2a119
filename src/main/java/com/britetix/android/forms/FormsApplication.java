package com.britetix.android.forms;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.net.RequestAssignmentTask;
import com.britetix.android.forms.net.ServerConnector;
import com.britetix.android.forms.net.ServerTask;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.activities.BaseActivity;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jonathanfinerty.once.Once;

/**
 * The application. Holds the assignment state and its details, the device identity and the user
 * settings in the "FormsApplication" preferences, so they survive restarts. The remaining flags
 * only live as long as the process.
 */
public class FormsApplication extends Application {

    public static FormsApplication instance;

    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    private static boolean testMode;
    private static boolean orientationChanged;
    private static boolean activeSubmissionMissing;
    private static String currentImageCapturePath;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: the form store's loader already reads the state and logs.
        instance = this;
        Once.initialise(this);
        FormStore.createInstance(this);
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    private static SharedPreferences preferences() {
        return instance.getSharedPreferences("FormsApplication", Context.MODE_PRIVATE);
    }

    // STATE AND ASSIGNMENT DETAILS

    /**
     * NO_STATE until the first assignment check stores another state.
     */
    public static ApplicationState getState() {
        return ApplicationState.valueOf(preferences().getString("State", ApplicationState.NO_STATE.name()));
    }

    /**
     * Changes the state only, keeping the assignment details.
     */
    public static synchronized void updateState(ApplicationState state) {
        updateState(state, getOperatorName(), getEmailAddress(), getOrgKey(), getOrgName(), getPhoneNumber());
    }

    /**
     * Stores the state and all the details as given (null clears a detail). Moving into
     * NOT_ASSIGNED wipes the forms, submissions, resources, pending server work and theme.
     *
     * @return true when the state or any detail differs from what was stored
     */
    public static synchronized boolean updateState(ApplicationState state, @Nullable String operator, @Nullable String email,
                                                   @Nullable String orgKey, @Nullable String orgName, @Nullable String phone) {
        ApplicationState oldState = getState();
        boolean changed = state != oldState
                || !TextUtils.equals(getOperatorName(), nonNull(operator))
                || !TextUtils.equals(getEmailAddress(), nonNull(email))
                || !TextUtils.equals(getOrgKey(), nonNull(orgKey))
                || !TextUtils.equals(getOrgName(), nonNull(orgName))
                || !TextUtils.equals(getPhoneNumber(), nonNull(phone));

        if (state == ApplicationState.NOT_ASSIGNED && oldState != ApplicationState.NOT_ASSIGNED) {
            FormStore.getInstance().reset();
            ServerConnector.reset(instance);
            Theme.reset(instance, true);
        }

        preferences().edit()
                .putString("State", state.name())
                .putString("OperatorName", operator)
                .putString("EmailAddress", email)
                .putString("OrgKey", orgKey)
                .putString("OrgName", orgName)
                .putString("PhoneNumber", phone)
                .commit();
        FormsLog.logInfo("FormsApplication", "state " + oldState + " -> " + state);
        return changed;
    }

    private static String nonNull(@Nullable String value) {
        return value != null ? value : "";
    }

    // The details go into request bodies and headers, so a missing one reads as "".

    public static String getOperatorName() {
        return preferences().getString("OperatorName", "");
    }

    public static String getEmailAddress() {
        return preferences().getString("EmailAddress", "");
    }

    public static String getOrgKey() {
        return preferences().getString("OrgKey", "");
    }

    public static String getOrgName() {
        return preferences().getString("OrgName", "");
    }

    public static String getPhoneNumber() {
        return preferences().getString("PhoneNumber", "");
    }

    @Nullable
    public static Date getCommsConsentTimestamp() {
        long time = preferences().getLong("CommsConsentTimestamp", -1);
        return time == -1 ? null : new Date(time);
    }

    public static void setCommsConsentTimestamp(@Nullable Date timestamp) {
        if (timestamp == null) {
            preferences().edit().remove("CommsConsentTimestamp").commit();
        } else {
            preferences().edit().putLong("CommsConsentTimestamp", timestamp.getTime()).commit();
        }
    }

    public static void setSignUpJustCompleted() {
        preferences().edit().putBoolean("SignUpJustCompleted", true).commit();
    }

    public static boolean didSignUpJustOccur() {
        return preferences().getBoolean("SignUpJustCompleted", false);
    }

    public static void clearSignUpCompletion() {
        preferences().edit().remove("SignUpJustCompleted").commit();
    }

    /**
     * Moves to CONFLICT, where BaseActivity asks the server for the assignment again.
     */
    public static void stateInConflictWithServer(@Nullable String errorHeader) {
        FormsLog.logWarning("FormsApplication", "stateInConflictWithServer", "server error header: " + errorHeader);
        updateState(ApplicationState.CONFLICT);
        resetActivityStack();
    }

    /**
     * Falls back to NO_STATE, where BaseActivity asks the server for the assignment again.
     */
    public static void stateIsUnrecognized() {
        updateState(ApplicationState.NO_STATE);
        resetActivityStack();
    }

    // DEVICE IDENTITY AND SERVER

    /**
     * A random UUID made on first use and kept, so it is stable and safe in a URL path.
     */
    public static String deviceId() {
        return storedUuid("DeviceId");
    }

    public static String identityToken() {
        return storedUuid("IdentityToken");
    }

    private static synchronized String storedUuid(String key) {
        String value = preferences().getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            preferences().edit().putString(key, value).commit();
        }
        return value;
    }

    /**
     * @return null when the default server is used
     */
    @Nullable
    public static String getPrivateServerUrl() {
        return preferences().getString("PrivateServerUrl", null);
    }

    /**
     * An empty or null URL goes back to the default server.
     */
    public static void setServerUrl(@Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            preferences().edit().remove("PrivateServerUrl").commit();
        } else {
            preferences().edit().putString("PrivateServerUrl", url).commit();
        }
    }

    /**
     * The server answered the join request with another server: switch to it and send the join
     * request there.
     *
     * @return false when the new request could not be queued
     */
    public static boolean redirectedToAlternateServerAtAssignmentRequest(String url) {
        setServerUrl(url);
        return queueServerTask(new RequestAssignmentTask());
    }

    public static boolean queueServerTask(ServerTask task) {
        return ServerConnector.queueTask(getAppContext(), task);
    }

    public static void runInThreadPool(Runnable runnable) {
        threadPool.execute(runnable);
    }

    // ACTIVITIES

    /**
     * Clears the task and starts BaseActivity, which routes on the current state.
     */
    public static void resetActivityStack() {
        startBaseActivity(false);
    }

    /**
     * Clears the task and has BaseActivity finish at once.
     */
    public static void shutdown() {
        startBaseActivity(true);
    }

    private static void startBaseActivity(boolean exitApp) {
        Intent intent = new Intent(instance, BaseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (exitApp) {
            intent.putExtra(BaseActivity.INTENT_EXTRA_EXIT_APP, true);
        }
        instance.startActivity(intent);
    }

    /**
     * @param report true also writes an event file for the server
     */
    public static void logUncaughtException(String className, String method, @NonNull Throwable tr, boolean report) {
        if (report) {
            FormsLog.logError(instance, className, method, tr);
        } else {
            FormsLog.logErrorLocally(className, method, tr);
        }
    }

    /**
     * No crash reporter is built in, so there is no user information to pass on.
     */
    public static void setUserInformationInFabric() {
    }

    /**
     * Analytics and similar outside services stay off in tests.
     */
    public static boolean canInteractWithExternalServices() {
        return !testMode;
    }

    /**
     * Only a test sets this (through reflection); it skips tours and animations.
     */
    public static boolean isTestMode() {
        return testMode;
    }

    // SETTINGS

    public static boolean isDiagnosticsLoggingOn() {
        return preferences().getBoolean("DiagnosticsLogging", false);
    }

    public static void enableDiagnosticsLogging() {
        preferences().edit().putBoolean("DiagnosticsLogging", true).commit();
    }

    public static void disableDiagnosticsLogging() {
        preferences().edit().putBoolean("DiagnosticsLogging", false).commit();
    }

    public static boolean isSaveImageInGalleryOn() {
        return preferences().getBoolean("SaveImageInGallery", false);
    }

    public static void saveImageImagesInGallery(boolean on) {
        preferences().edit().putBoolean("SaveImageInGallery", on).commit();
    }

    public static boolean isStackedLayoutEnabled() {
        return preferences().getBoolean("StackedLayout", false);
    }

    public static void setStackLayoutEnabled(Boolean enabled) {
        preferences().edit().putBoolean("StackedLayout", enabled).commit();
    }

    // PROCESS FLAGS

    public static boolean hasOrientationChanged() {
        return orientationChanged;
    }

    public static void setOrientationChanged(boolean changed) {
        orientationChanged = changed;
    }

    public static boolean isActiveSubmissionMissing() {
        return activeSubmissionMissing;
    }

    public static void setActiveSubmissionMissingStatus(boolean missing) {
        activeSubmissionMissing = missing;
    }

    public static String getCurrentImageCapturePath() {
        return currentImageCapturePath;
    }

    public static void setCurrentImageCapturePath(String path) {
        currentImageCapturePath = path;
    }
}
