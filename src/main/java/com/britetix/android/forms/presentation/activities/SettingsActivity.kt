/*
 * Shows the operator's settings screen: toggles for diagnostics logging, saving images to the
 * gallery and stacked layout, a private server URL, a submission history limit, account details,
 * the app version, a data export, and help and sales links. Nothing is written while the user
 * edits. Each switch listener records a pending value, and the two text fields are compared
 * against their stored values on demand. saveAndFinish applies only what differs, and
 * onBackPressed asks before discarding. The export runs on a background thread and reports back to
 * the UI thread through DataExporter.Listener.
 */
package com.britetix.android.forms.presentation.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.britetix.android.forms.ApplicationState
import com.britetix.android.forms.FormsApplication
import com.britetix.android.forms.FormsLog
import com.britetix.android.forms.R
import com.britetix.android.forms.data.DataExporter
import com.britetix.android.forms.presentation.util.PermissionsRequest
import com.britetix.android.forms.presentation.util.SnackBarFactory
import com.britetix.android.forms.util.isSome
import com.britetix.android.forms.util.isTablet
import com.britetix.android.forms.util.SubmissionHistoryCache

import java.io.File

/**
 * Acts as its own click listener for the authenticate button and the export row, and onClick
 * dispatches on the view id.
 */
class SettingsActivity : BaseCompatActivity(R.layout.settings), View.OnClickListener {

    /**
     * Pending switch change. It is null while the switch matches the stored setting, and holds the
     * new checked state otherwise. The listeners in onCreate maintain it, and onBackPressed and
     * saveAndFinish read it.
     */
    var isDiagnosticsLoggingSettingChangedToOn: Boolean? = null
    var isSaveImageInGallerySettingChangedToOn: Boolean? = null
    var isEnableStackedLayoutSettingChangedToOn: Boolean? = null
    /**
     * Created in onCreate. The two submission-limit methods below dereference it with !!, so they
     * must not run before onCreate.
     */
    private var submissionHistoryCache: SubmissionHistoryCache? = null

    /**
     * Leaves the organisation. It wipes submission history through a fresh cache instance, sets
     * the CANCEL_ASSIGNMENT state, then resets the activity stack, in that order.
     */
    fun cancelAssignment() {
        SubmissionHistoryCache(this).clear()

        FormsApplication.updateState(ApplicationState.CANCEL_ASSIGNMENT)
        FormsApplication.resetActivityStack()
    }

    /**
     * Returns the trimmed field text, or an empty string if the EditText has no text. It feeds
     * both the dirty check and the saved URL, so both see the same value.
     */
    fun getUiPrivateUrl(): String {
        return (findViewById<EditText>(R.id.privateUrlEditText)
            .text?.toString()?.trim() ?: "")
    }

    /**
     * Parses the field as a whole number. For example, "30" gives 30, while empty or non-numeric
     * text gives -1.
     */
    fun getUiSubmissionHistoryLimit(): Int {
        return (findViewById<EditText>(R.id.submissionLimitEditText)
            .text?.toString()?.toIntOrNull() ?: -1)
    }

    fun isPrivateServerUrlDirty(): Boolean {
        return !FormsApplication.getPrivateServerUrl().orEmpty().equals(getUiPrivateUrl(), ignoreCase = true)
    }

    fun isSubmissionHistoryLimitDirty(): Boolean {
        // Dirty whenever the parsed field differs from the stored limit. For example, an empty
        // field (-1) against a stored 30 counts as changed.
        return (submissionHistoryCache!!.submissionHistoryDaysLimit
                != getUiSubmissionHistoryLimit())
    }

    override fun onBackPressed() {
        // Any pending switch value or edited text field counts as unsaved work. Only when there is
        // none does the default back behaviour run.
        if (isDiagnosticsLoggingSettingChangedToOn.isSome() || isPrivateServerUrlDirty()
            || isSubmissionHistoryLimitDirty() || isSaveImageInGallerySettingChangedToOn.isSome() || (
                isEnableStackedLayoutSettingChangedToOn
            ).isSome()
        ) {
            // Offers three choices. Discard finishes without saving, Save goes through
            // saveAndFinish, and Cancel just closes the dialog and stays on the screen.
            AlertDialog.Builder(this, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                .setTitle(R.string.settings_discard_confirm_title)
                .setMessage(R.string.settings_discard_confirm_message)
                .setPositiveButton(R.string.settings_discard) { _, _ ->
                    finish()
                }
                .setNeutralButton(R.string.settings_save) { _, _ ->
                    saveAndFinish()
                }
                .setNegativeButton(R.string.settings_cancel) { _, _ -> }
                .show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.authenticateWebClientButton -> {
                // re-enabled in onResume
                findViewById<AppCompatButton>(R.id.authenticateWebClientButton).isEnabled = false
                // Opening the auth screen requires camera permission first; see startAuthActivity.
                startAuthActivity()
            }
            R.id.helpCenterFrame -> onHelpCenterClick()
            R.id.contactSalesFrame -> onContactSalesClick()
            R.id.howToVideosFrame -> onHowToVideosClick()
            // The export needs external storage access. The runnable runs only once the request
            // succeeds, using the rationale text for the prompt.
            R.id.formsDataExplorerLayout -> PermissionsRequest.withExternalStorageAccess(
                this, getString(R.string.settings_export_data_file_permissions_rationale),
                Runnable {
                    // Disabling the row blocks a second export while one is running.
                    // exportSuccessful and exportFailed re-enable it, but exportProgressed does
                    // not.
                    findViewById<LinearLayout>(R.id.formsDataExplorerLayout).isEnabled = false
                    Toast.makeText(
                        this,
                        R.string.settings_export_data_started_description, Toast.LENGTH_SHORT
                    ).show()
                    // The export itself runs off the main thread. Every listener callback below
                    // posts through queueOnUiThread because each one touches views or shows
                    // toasts.
                    Thread(Runnable {
                        DataExporter.start(
                            application,
                            object : DataExporter.Listener {
                                override fun exportProgressed(message: String) {
                                    BaseActivity.queueOnUiThread(Runnable {
                                        Toast.makeText(
                                            this@SettingsActivity,
                                            message,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    })
                                }

                                override fun exportSuccessful(zipFile: File) {
                                    BaseActivity.queueOnUiThread(Runnable {
                                        findViewById<LinearLayout>(R.id.formsDataExplorerLayout).isEnabled =
                                            true
                                        // Keeps only the last folder and the file name for
                                        // display. For example, /sdcard/exports/data.zip becomes
                                        // "exports/data.zip", and a file with no parent shows just
                                        // "data.zip".
                                        val displayPath = zipFile.name.let { zipFileName ->
                                            zipFile.parentFile?.let { zipFileParent ->
                                                "${zipFileParent.name}${File.separator}$zipFileName"
                                            } ?: zipFileName
                                        }
                                        val descriptionRes =
                                            resources.getText(R.string.settings_export_data_succeeded_description)
                                        val descriptionString = descriptionRes.toString()
                                        // The succeeded string is used as a format pattern, with
                                        // the display path as its single argument.
                                        val formattedDescription =
                                            String.format(descriptionString, displayPath)
                                        Toast.makeText(
                                            this@SettingsActivity,
                                            formattedDescription,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    })
                                }

                                override fun exportFailed(error: String) {
                                    BaseActivity.queueOnUiThread(Runnable {
                                        findViewById<LinearLayout>(R.id.formsDataExplorerLayout)!!.isEnabled =
                                            true
                                        // Failures appear as a snackbar anchored to the root
                                        // coordinator layout, unlike progress and success, which
                                        // use toasts.
                                        SnackBarFactory.createSnackbar(
                                            this@SettingsActivity,
                                            findViewById<CoordinatorLayout>(R.id.rootView),
                                            error
                                        ).show()
                                    })
                                }
                            }
                        )
                    }).start()
                }
            )

        }
    }

    fun onContactSalesClick() {
        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps. The sales
        // address goes in as the recipient list.
        val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
            putExtra(
                Intent.EXTRA_EMAIL,
                arrayOf(getString(R.string.devicemagic_support_sales_mail))
            )
        }
        if (emailIntent.resolveActivity(packageManager).isSome()) {
            startActivity(emailIntent)
        } else {
            // Falls back to the contact web page in a Custom Tab, using the primary colour for the
            // toolbar. If nothing can open that either, an error dialog is shown.
            val uri = Uri.parse(getString(R.string.devicemagic_contact_us_url))
            val intent = CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .build()
                .intent
                .setData(uri)
            if (intent.resolveActivity(packageManager).isSome()) {
                ContextCompat.startActivity(this, intent, null)
            } else {
                AlertDialog.Builder(this, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                    .setTitle(R.string.settings_resources_open_contact_sales_failure_title)
                    .setMessage(R.string.settings_resources_open_contact_sales_failure_description)
                    .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                    .show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.settings_activity_title)
        setToolbar(findViewById<Toolbar>(R.id.toolbar))

        // Must be set before the submission limit field is filled below, and before any dirty
        // check runs.
        submissionHistoryCache = SubmissionHistoryCache(this)

        // The pending field takes priority over the stored setting when seeding the switch.
        val diagnosticsLoggingSetting =
            isDiagnosticsLoggingSettingChangedToOn ?: FormsApplication.isDiagnosticsLoggingOn()
        // The checked state is set before the listeners are attached at the end of onCreate, so
        // this initial value is not recorded as a pending change.
        findViewById<SwitchCompat>(R.id.detailedLoggingSwitch).isChecked =
            diagnosticsLoggingSetting

        val isSaveImageInGalleryChecked = isSaveImageInGallerySettingChangedToOn
            ?: FormsApplication.isSaveImageInGalleryOn()

        findViewById<SwitchCompat>(R.id.saveImageToGallerySwitch).isChecked =
            isSaveImageInGalleryChecked

        // Stacked layout is offered only on tablets. On other devices the row is hidden, but its
        // switch listener is still attached below.
        if (!isTablet) {
            findViewById<LinearLayout>(R.id.stackedModeLayout).visibility = View.GONE
        } else {
            val isStackedLayoutEnabled = isEnableStackedLayoutSettingChangedToOn
                ?: FormsApplication.isStackedLayoutEnabled()
            findViewById<SwitchCompat>(R.id.enableStackedLayoutSwitch).isChecked =
                isStackedLayoutEnabled
        }

        // Operator and organisation details are display-only and are not tracked for changes.
        findViewById<TextView>(R.id.nameTextView).text = FormsApplication.getOperatorName()
        findViewById<TextView>(R.id.organizationTextView).text = FormsApplication.getOrgName()
        findViewById<TextView>(R.id.organizationIdTextView).text = FormsApplication.getOrgKey()

        findViewById<EditText>(R.id.privateUrlEditText).hint =
            getString(R.string.settings_private_server_url)
        findViewById<EditText>(R.id.privateUrlEditText).setText(
            FormsApplication.getPrivateServerUrl().orEmpty())

        // Number-only input keeps typed values parseable by getUiSubmissionHistoryLimit. The field
        // starts with the stored day limit.
        submissionHistoryCache?.let {
            val submissionLimitEdit = findViewById<EditText>(R.id.submissionLimitEditText)
            submissionLimitEdit.inputType = InputType.TYPE_CLASS_NUMBER
            submissionLimitEdit.hint = getString(R.string.settings_submission_history)
            submissionLimitEdit.setText(it.submissionHistoryDaysLimit.toString())
        }

        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName
            findViewById<TextView>(R.id.appVersionTextView).text = versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package lookup fails, the error is logged locally and the version text is
            // left as it is.
            FormsLog.logErrorLocally(SettingsActivity::class.java.name, "setupAppVersion", e)
        }

        // the resources section is hidden
        findViewById<TextView>(R.id.settingsResourcesTitle).visibility = View.GONE
        findViewById<LinearLayout>(R.id.settingsResourcesWrapperLayout).visibility = View.GONE

        findViewById<AppCompatButton>(R.id.authenticateWebClientButton).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.formsDataExplorerLayout).setOnClickListener(this)


        // Switching back to the stored value clears the pending field rather than storing an equal
        // value. For example, with logging stored off, on then off leaves null, so back navigation
        // does not prompt.
        findViewById<SwitchCompat>(R.id.detailedLoggingSwitch).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked == FormsApplication.isDiagnosticsLoggingOn()) {
                isDiagnosticsLoggingSettingChangedToOn = null
            } else {
                isDiagnosticsLoggingSettingChangedToOn = isChecked
            }

        }
        findViewById<SwitchCompat>(R.id.saveImageToGallerySwitch).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked == FormsApplication.isSaveImageInGalleryOn()) {
                isSaveImageInGallerySettingChangedToOn = null
            } else {
                isSaveImageInGallerySettingChangedToOn = isChecked
            }

        }
        findViewById<SwitchCompat>(R.id.enableStackedLayoutSwitch).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked == FormsApplication.isStackedLayoutEnabled()) {
                isEnableStackedLayoutSettingChangedToOn = null
            } else {
                isEnableStackedLayoutSettingChangedToOn = isChecked
            }

        }
    }

    /**
     * Inflates the settings menu, which supplies the log_out and save items handled in
     * onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.settings, menu)

        return true
    }

    fun onHelpCenterClick() {
        // Opens the support page in a Custom Tab. If no activity resolves the intent, an error
        // dialog is shown instead.
        val uri = Uri.parse(getString(R.string.devicemagic_support_url))
        val intent = CustomTabsIntent.Builder()
            .setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .build()
            .intent
            .setData(uri)
        if (intent.resolveActivity(packageManager).isSome()) {
            ContextCompat.startActivity(this, intent, null)
        } else {
            AlertDialog.Builder(this, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                .setTitle(R.string.settings_resources_open_support_web_failure_title)
                .setMessage(R.string.settings_resources_open_support_web_failure_description)
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                .show()
        }
    }

    fun onHowToVideosClick() {
        ContextCompat.startActivity(this, Intent(this, HowToVideosActivity::class.java), null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Leaving the organisation needs confirmation. The item is reported as handled whether
            // or not the user confirms.
            R.id.log_out -> {
                AlertDialog.Builder(this, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                        .setTitle(R.string.form_list_leave_org_confirm_title)
                        .setMessage(R.string.form_list_leave_org_confirm_message)
                        .setPositiveButton(
                                R.string.form_list_leave_org_confirm_button,
                                { _, _ -> this.cancelAssignment() }
                        )
                        .setNegativeButton(
                                R.string.form_list_leave_org_cancel_button,
                                { _, _ -> /*Nothing */ }
                        ).show()
                true
            }
            R.id.save -> {
                // The toolbar save applies changes without asking, unlike back navigation.
                saveAndFinish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // Pairs with the disable in onClick. Returning from the auth screen, or from a denied or
        // abandoned launch that resumes this activity, makes the button usable again.
        findViewById<AppCompatButton>(R.id.authenticateWebClientButton).isEnabled = true
    }

    /**
     * Applies only settings whose pending field or dirty check indicates a change, then closes the
     * screen. Unchanged settings are never rewritten.
     */
    fun saveAndFinish() {
        if (isDiagnosticsLoggingSettingChangedToOn.isSome()) {
            if (isDiagnosticsLoggingSettingChangedToOn!!)
                FormsApplication.enableDiagnosticsLogging()
            else
                FormsApplication.disableDiagnosticsLogging()
        }

        if (isSaveImageInGallerySettingChangedToOn.isSome()) {
            FormsApplication.saveImageImagesInGallery(isSaveImageInGallerySettingChangedToOn!!)
        }

        if (isEnableStackedLayoutSettingChangedToOn.isSome()) {
            // Unlike the other switches, the nullable field is passed straight through after the
            // isSome() check.
            FormsApplication.setStackLayoutEnabled(isEnableStackedLayoutSettingChangedToOn)
        }

        if (isPrivateServerUrlDirty()) {
            // Stores the trimmed field text. An empty field is stored as an empty string.
            FormsApplication.setServerUrl(getUiPrivateUrl())
        }

        if (isSubmissionHistoryLimitDirty()) {
            // Stores the parsed value, which is -1 if the field is empty or not a number.
            submissionHistoryCache!!.submissionHistoryDaysLimit = getUiSubmissionHistoryLimit()
        }

        // Finishes with any shared-element exit transition rather than a plain finish.
        supportFinishAfterTransition()
    }

    fun startAuthActivity() {
        // The WebAuthActivity launch is wrapped in a camera permission request, using the barcode
        // scanner's rationale text, and starts only from the granted callback.
        PermissionsRequest.withCameraAccess(
            this,
            getString(R.string.barcode_controller_camera_permissions_rationale),
            Runnable {
                val intent = Intent(this, WebAuthActivity::class.java)
                this.startActivity(intent)
            }

        )
    }
}
