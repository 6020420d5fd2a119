package com.britetix.android.forms.presentation.util

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import com.britetix.android.forms.FormsLog
import com.britetix.android.forms.presentation.util.CustomTabActivityHandler.MaybeSession.NoSession
import com.britetix.android.forms.presentation.util.CustomTabActivityHandler.MaybeSession.SomeSession
import com.britetix.android.forms.util.isNone
import com.britetix.android.forms.util.isSome
import java.util.concurrent.atomic.AtomicBoolean

class CustomTabActivityHandler(private var context: Context?, lifecycle: Lifecycle, private var connectionCallback: ConnectionCallback?, private var customTabsCallback: CustomTabsCallback?)
    : CustomTabsServiceConnection(), DefaultLifecycleObserver {

    private val customTabsClientLiveData = MutableLiveData<CustomTabsClient>()
    /**
     * distinctUntilChanged keeps the same client from opening a second session. A null client maps
     * to NoSession.
     */
    private val customTabsSession : LiveData<MaybeSession> by lazy {
        customTabsClientLiveData.distinctUntilChanged()
                .map {
                    val client = it
                    if (client != null) SomeSession(
                        client.newSession(
                            customTabsCallback
                        )!!
                    ) else NoSession
                }
    }
    /**
     * Keeps onStart and onStop paired: only one bind per start and one unbind per stop.
     */
    private val isServiceConnected = AtomicBoolean(false)

    init {
        lifecycle.addObserver(this)
    }

    val sessionLiveData : LiveData<MaybeSession>
        get() = customTabsSession

    fun mayLaunchUrl(uri: Uri, extras: Bundle, otherLikelyBundles: List<Bundle>): Boolean {
        // Without a connected client there is no session to pre-load through, so the hint is
        // declined.
        if (customTabsClientLiveData.value.isNone()) return false
        with(sessionLiveData.value!!) {
            return when (this) {
                is SomeSession -> session.mayLaunchUrl(uri, extras, otherLikelyBundles)
                NoSession -> false
            }
        }
    }

    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
        // Setting the client produces a new SomeSession for observers of sessionLiveData.
        customTabsClientLiveData.value = client

        client.warmup(0)
        connectionCallback?.onCustomTabsConnected()
    }

    /**
     * Drops the context and callbacks so they are not held after the owner is destroyed.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        connectionCallback = null
        customTabsCallback = null
        context = null
        owner.lifecycle.removeObserver(this)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        // Clearing the client maps the session to NoSession.
        customTabsClientLiveData.value = null
        connectionCallback?.onCustomTabsDisconnected()
    }

    override fun onStart(owner: LifecycleOwner) {
        val context = context ?: return
        // Binds only when no client is connected and the flag was false, so repeated starts do not
        // bind twice.
        if (customTabsClientLiveData.value.isNone() && !isServiceConnected.get()) {
            val packageNameToUse = getPackageNameToUse(context)
            // No bind happens when no installed app supports Custom Tabs.
            if (packageNameToUse != null && isServiceConnected.compareAndSet(false, true)) {
                CustomTabsClient.bindCustomTabsService(context, packageNameToUse, this)
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        // Unbinds only if this handler bound, whether or not a client is connected.
        if (isServiceConnected.compareAndSet(true, false)) {
            try {
                context?.unbindService(this)
            }
            catch (e: IllegalArgumentException) {
                FormsLog.logErrorLocally("CustomTabActivityHandler", "unbindCustomTabsService", e)
            }
            customTabsClientLiveData.value = null
        }
    }

    interface CustomTabFallback {
        fun openUri(activity: Activity, uri: Uri)
    }

    interface ConnectionCallback {
        fun onCustomTabsConnected()
        fun onCustomTabsDisconnected()
    }

    sealed class MaybeSession {
        data class SomeSession(val session: CustomTabsSession) : MaybeSession()
        object NoSession : MaybeSession()
    }

    companion object {
        /**
         * Goes through all apps that handle VIEW intents and lets [CustomTabsClient] pick
         * the one that supports Custom Tabs.
         *
         * @param context [Context] to use for accessing [PackageManager].
         * @return The package name recommended to use for connecting to custom tabs related components.
         */
        internal fun getPackageNameToUse(context: Context): String? {

            // Any http URL works here. It only serves to list the apps that handle web links.
            val activityIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"))

            val packagesSupportingCustomTabs = context.packageManager.queryIntentActivities(activityIntent, 0)
                    .map { it.activityInfo.packageName }

            return CustomTabsClient.getPackageName(context, packagesSupportingCustomTabs)

        }

        /**
         * Opens the URL on a Custom Tab if possible. Otherwise uses the given fallback.
         *
         * @param activity The host activity.
         * @param customTabsIntent a CustomTabsIntent to be used if Custom Tabs is available.
         * @param uri the Uri to be opened.
         * @param fallback a CustomTabFallback to be used if Custom Tabs is not available.
         */
        @JvmStatic
        fun openCustomTab(activity: Activity,
                                  customTabsIntent: CustomTabsIntent, uri: Uri,
                                  fallback: CustomTabFallback?) {
            val packageName = getPackageNameToUse(activity)

            // No browser supporting Custom Tabs was found, so the fallback is used
            if (packageName != null) {
                // Pins the intent to the chosen provider so another browser does not open the
                // link.
                customTabsIntent.intent.setPackage(packageName)
                // If fallback is null and no provider exists, nothing is opened.
                customTabsIntent.launchUrl(activity, uri)
            } else fallback?.openUri(activity, uri)
        }
    }
}
