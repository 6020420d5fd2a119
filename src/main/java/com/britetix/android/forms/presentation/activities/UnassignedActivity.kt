/*
 * Hosts the intro slideshow shown while the app has no assignment, and sends the user on through
 * one of three paths: joining an organisation, joining through single sign-on in a custom tab, or
 * signing up. onCreate builds the slides, wires the buttons, creates the custom-tab handler and
 * queues a server check of the assignment. onResume reads the application state: it first turns
 * operator and org launch extras into a REQUEST_ASSIGNMENT state, then continues any assignment or
 * sign-up flow already under way. The SSO button registers an observer on the handler's session
 * LiveData; customTabSessionObserver holds it so that the observer can unregister itself once a
 * session arrives.
 */
package com.britetix.android.forms.presentation.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.britetix.android.forms.ApplicationState
import com.britetix.android.forms.FormsApplication
import com.britetix.android.forms.FormsLog
import com.britetix.android.forms.R
import com.britetix.android.forms.net.CheckAssignmentTask
import com.britetix.android.forms.net.ServerConnection
import com.britetix.android.forms.net.ServerConnector
import com.britetix.android.forms.presentation.fragments.IntroFragment
import com.britetix.android.forms.presentation.util.CustomTabActivityHandler
import com.britetix.android.forms.presentation.util.CustomTabActivityHandler.MaybeSession
import com.britetix.android.forms.presentation.views.CustomIndicatorController
import com.britetix.android.forms.util.Utils
import com.github.paolorotolo.appintro.AppIntroBase
import androidx.lifecycle.Observer

class UnassignedActivity : AppIntroBase() {
    /**
     * lateinit: assigned in onCreate before the SSO click listener that reads it can run.
     */
    private lateinit var customTabActivityHandler : CustomTabActivityHandler
    /**
     * The SSO observer registered by the latest tap, or null; StartJoinOrgWithSsoObserver reads
     * and clears it.
     */
    private var customTabSessionObserver: Observer<MaybeSession>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The portrait lock is chosen by a boolean resource, so some configurations can allow
        // rotation.
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setTitle(R.string.unassigned_activity)
        setSupportActionBar(findViewById(R.id.toolbar))

        // All six slides share the same background and text colours; only the title, description
        // and image differ.
        addSlide(IntroFragment.newInstance(
                getString(R.string.activity_intro_slider_welcome_title),
                getString(R.string.activity_intro_slider_welcome_description),
                R.drawable.ic_welcome,
                ContextCompat.getColor(this, android.R.color.white),
                Color.parseColor("#2d2d2d"),
                Color.parseColor("#818283")))

        addSlide(IntroFragment.newInstance(
                getString(R.string.activity_intro_slider_paperless_title),
                getString(R.string.activity_intro_slider_paperless_description),
                R.drawable.ic_paperless,
                ContextCompat.getColor(this, android.R.color.white),
                Color.parseColor("#2d2d2d"),
                Color.parseColor("#818283")))

        addSlide(IntroFragment.newInstance(
                getString(R.string.activity_intro_slider_connectivity_title),
                getString(R.string.activity_intro_slider_connectivity_description),
                R.drawable.ic_slider_2_icon,
                ContextCompat.getColor(this, android.R.color.white),
                Color.parseColor("#2d2d2d"),
                Color.parseColor("#818283")))

        addSlide(IntroFragment.newInstance(
                getString(R.string.activity_intro_slider_distribute_title),
                getString(R.string.activity_intro_slider_distribute_description),
                R.drawable.ic_slider_3_icon,
                ContextCompat.getColor(this, android.R.color.white),
                Color.parseColor("#2d2d2d"),
                Color.parseColor("#818283")))

        addSlide(IntroFragment.newInstance(
                getString(R.string.activity_intro_slider_customize_title),
                getString(R.string.activity_intro_slider_customize_description),
                R.drawable.ic_slider_4_icon,
                ContextCompat.getColor(this, android.R.color.white),
                Color.parseColor("#2d2d2d"),
                Color.parseColor("#818283")))

        addSlide(IntroFragment.newInstance(
                getString(R.string.activity_intro_slider_starting_title),
                getString(R.string.activity_intro_slider_starting_description),
                R.drawable.ic_acc_slide_4,
                ContextCompat.getColor(this, android.R.color.white),
                Color.parseColor("#2d2d2d"),
                Color.parseColor("#818283")))

        setCustomIndicator(CustomIndicatorController())


        findViewById<FrameLayout>(R.id.organization_id).setOnClickListener {
            startJoinOrgActivity()
        }

        // The handler is bound to this activity's lifecycle; its connection callbacks only log
        // under the SSO tag, and SsoLoginCallback receives the tab's navigation events.
        customTabActivityHandler = CustomTabActivityHandler(
            this,
            lifecycle,
            object : CustomTabActivityHandler.ConnectionCallback {
                override fun onCustomTabsConnected() {
                    Log.d("SSO", "onCustomTabsConnected()")
                }

                override fun onCustomTabsDisconnected() {
                    Log.d("SSO", "onCustomTabsDisconnected()")
                }
            },
            SsoLoginCallback())

        val ssoLoginButton = findViewById<FrameLayout>(R.id.sso_login_frame)
        ssoLoginButton.setOnClickListener {
            // Observing with the activity as owner ties the observer to this activity's lifecycle,
            // and the stored field lets the observer remove itself when a session arrives.
            val sessionObserver = StartJoinOrgWithSsoObserver<MaybeSession>(this)
            customTabActivityHandler.sessionLiveData.observe(this, sessionObserver)
            customTabSessionObserver = sessionObserver
        }

        findViewById<Button>(R.id.new_company).setOnClickListener {
            startSignUpActivity()
        }

        //  check if we've been assigned yet
        ServerConnector.queueTask(this, CheckAssignmentTask())
    }
    
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.unassigned_menu, menu)
        // The menu is inflated first, and the base class's result then decides whether it is
        // shown.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        // Done and Skip both end with resetActivityStack after the base handling.
        FormsApplication.resetActivityStack()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var consumed = false

        when (item.itemId) {
            R.id.SettingsMenuItem -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                consumed = true
            }
        }

        // Only the settings item is consumed here; any other item falls through to the base class.
        return consumed || super.onOptionsItemSelected(item)
    }

    /**
     * Opens the `AssignmentRequestActivity` to continue the flow of applying to join an org.
     */
    fun startJoinOrgActivity() {
        val intent = Intent(this, AssignmentRequestActivity::class.java)
        startActivity(intent)
    }

    /**
     * Opens the `AssignmentWithSsoRequestActivity` with the SSO page address.
     */
    internal fun startJoinOrgWithSsoActivity() {
        val intent = Intent(this, AssignmentWithSsoRequestActivity::class.java)
        // The SSO page address is the device URI with an "sso" segment appended, the same address
        // the custom tab opens.
        intent.putExtra("", ServerConnection.deviceUri()
            .appendPath("sso")
            .build().toString()
        )
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()

        //  Check if the launch intent asks for an assignment
        if (FormsApplication.getState() == ApplicationState.NOT_ASSIGNED) {
            intent?.let { intent ->
                val operatorName = intent.getStringExtra("com.britetix.android.forms.LaunchArguments.operatorName")
                val companyKey = intent.getStringExtra("com.britetix.android.forms.LaunchArguments.orgKey")
                if (!operatorName.isNullOrEmpty() && !companyKey.isNullOrEmpty()) {
                    FormsLog.logInfo(
                        "UnassignedActivity",
                        "requesting assignment for operator '$operatorName' to org '$companyKey' from launch arguments"
                    )
                    FormsApplication.updateState(
                        ApplicationState.REQUEST_ASSIGNMENT,
                        operatorName,
                        null,
                        companyKey,
                        null,
                        null
                    )
                    // Removing the extras keeps a later onResume from requesting assignment again
                    // with the same values.
                    intent.removeExtra("com.britetix.android.forms.LaunchArguments.operatorName")
                    intent.removeExtra("com.britetix.android.forms.LaunchArguments.orgKey")
                }
            }
        }

        // The state is read again because updateState may just have moved it from NOT_ASSIGNED to
        // REQUEST_ASSIGNMENT; in that case the join flow opens at once in this same call.
        when (FormsApplication.getState()) {
            ApplicationState.NOT_ASSIGNED ->
                // nothing to do, wait for the user to choose how to continue
                return
            ApplicationState.REQUEST_ASSIGNMENT, ApplicationState.ASSIGNMENT_PENDING -> {
                // an assignment was started but not finished; continue it
                startJoinOrgActivity()
                return
            }
            ApplicationState.SIGNING_UP -> {
                // a sign-up is in progress; continue it
                startSignUpActivity()
                return
            }
            else ->
                // unexpected state
                Utils.assertError()
        }
    }

    /**
     * Opens the `SignUpRequestActivity` to continue with the flow of signup.
     */
    fun startSignUpActivity() {
        val intent = Intent(this, SignUpRequestActivity::class.java)
        startActivity(intent)
    }

    /**
     * Supplies the slideshow's layout to the base class in place of its default.
     */
    @LayoutRes override fun getLayoutId() = R.layout.custom_intro_layout2

    override fun onSkipPressed(currentFragment: Fragment?) {
        super.onSkipPressed(currentFragment)
        FormsApplication.resetActivityStack()
    }

    //  Opens the SSO page in a custom tab once a session is available, then stops observing.
    class StartJoinOrgWithSsoObserver<T>(
        private val unassignedActivity: UnassignedActivity
    ) : Observer<T> {
        /**
         * The unchecked cast relies on the observed LiveData carrying MaybeSession values, as
         * sessionLiveData does where this observer is registered.
         */
        override fun onChanged(value: T) {
            val maybeSession = value as CustomTabActivityHandler.MaybeSession

            when (maybeSession) {
                is MaybeSession.SomeSession -> {
                    // The block runs only while customTabSessionObserver is set; clearing it
                    // together with removing the observer means a session is handled once per tap.
                    unassignedActivity.customTabSessionObserver?.also { tabSessionObserver ->
                        unassignedActivity.customTabActivityHandler.sessionLiveData
                            .removeObserver(tabSessionObserver)
                        unassignedActivity.customTabSessionObserver = null
                        // Instant apps are turned off so the address opens in the browser's custom
                        // tab.
                        val tabIntent = CustomTabsIntent.Builder(maybeSession.session)
                            .setInstantAppsEnabled(false)
                            .build()

                        //  Must be particular about adding this header. Do not use
                        //  the Intent.putExtra(key, value) shorthand for
                        //  Bundle.putString.
                        val bundle = Bundle(1)
                        // The identity token travels as an HTTP request header through
                        // Browser.EXTRA_HEADERS, which expects a Bundle that maps header names to
                        // values.
                        bundle.putString("X-DeviceMagic-MobileForms-AppIdentityToken", FormsApplication.identityToken())
                        tabIntent.intent.putExtra(Browser.EXTRA_HEADERS, bundle)

                        // When no custom-tab browser is available, the fallback ignores the given
                        // uri and opens the in-app SSO activity, which builds the same address
                        // itself.
                        CustomTabActivityHandler.openCustomTab(
                            unassignedActivity,
                            tabIntent,
                            ServerConnection.deviceUri().appendPath("sso").build(),
                            object : CustomTabActivityHandler.CustomTabFallback{
                                override fun openUri(activity: Activity, uri: Uri) {
                                    unassignedActivity.startJoinOrgWithSsoActivity()
                                }
                            })
                    }
                }
                is MaybeSession.NoSession -> {
                    // no-op
                }
            }
        }
    }

    /**
     * Passed to the handler in onCreate; navigation events from the custom tab are received but
     * not acted on.
     */
    class SsoLoginCallback : CustomTabsCallback() {
        override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
        }
    }
}
