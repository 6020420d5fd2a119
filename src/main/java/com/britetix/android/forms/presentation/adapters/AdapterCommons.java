/*
 * Maps submission and form states to display values, and starts or stops the spinning status icon.
 * The two lookups build a SubmissionViewType or FormDownloadState from an icon, a colour resource
 * and a localised description. The two rotate methods share one rule: spin an ImageView while its
 * state is in progress, and cancel and clear the animation otherwise. Neither rotate method does
 * anything in test mode.
 */
package com.britetix.android.forms.presentation.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.Form;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.presentation.viewmodels.FormDownloadState;
import com.britetix.android.forms.presentation.viewmodels.SubmissionViewType;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

public class AdapterCommons {

	/**
	 * Retrieves the current UI style for the given submission state. 
	 * @param submissionState
	 *  the submission state
	 * @return
	 *  the {@link SubmissionViewType} describing how to present a {@link Submission} 
	 *  for the given state
	 */
	public static SubmissionViewType getSubmissionStateStyle(Context context, Submission.State submissionState) {
		// Switching on a null state throws NullPointerException. Any state not listed here falls
		// to default and returns null, so callers must handle null.
		switch (submissionState) {
			// UNSAVED and QUEUED_FOR_UPLOAD share the upload icon and pending colour and differ
			// only in their description.
			case UNSAVED : {
				String description = context.getString(R.string.adapter_commons_submission_unsaved);
				return new SubmissionViewType(Submission.State.UNSAVED,
											  CommunityMaterial.Icon.cmd_cloud_upload,
											  R.color.submission_item_upload_pending, 
											  description );
			}
			case QUEUED_FOR_UPLOAD : {
				String description = context.getString(R.string.adapter_commons_submission_queued_upload);
				return new SubmissionViewType(Submission.State.QUEUED_FOR_UPLOAD,
											  CommunityMaterial.Icon.cmd_cloud_upload, 
											  R.color.submission_item_upload_pending,
											  description);
			}

			// UPLOADING uses the sync icon, the icon rotateSubmissionStateIcon spins.
			case UPLOADING : {
				String description = context.getString(R.string.adapter_commons_submission_upload_pending);
				return new SubmissionViewType(Submission.State.UPLOADING,
											  CommunityMaterial.Icon.cmd_sync, 
											  R.color.submission_item_upload_pending,
											  description);
			}
			case SAVED : {

				String description = context.getString(R.string.adapter_commons_submission_saved);
				return new SubmissionViewType(Submission.State.SAVED,
											  CommunityMaterial.Icon.cmd_check, 
											  R.color.submission_item_upload_saved,
											  description);
			}
			case UPLOAD_FAILED: {
				String description = context.getString(R.string.adapter_commons_submission_upload_failed);
				return new SubmissionViewType(Submission.State.UPLOAD_FAILED, 
											  CommunityMaterial.Icon.cmd_alert, 
											  R.color.submission_item_upload_error, 
											  description);
			}
			default :
				return null;
		}
	}

	/**
	 * Retrieves the current download state status for the given Form
	 * @param formState
	 *  the current state
	 * @param activity
	 *  the containing activity
	 * @param defaultErrorDescription
	 *  the error description to use when an invalid form state is encountered (i.e something that isn't a download nor downloaded)
	 * @return
	 *  the {@link FormDownloadState} for the given form state and defaultErrorDescription
	 */
	public static FormDownloadState getFormDownloadState(Form.State formState, Activity activity, String defaultErrorDescription) {
		// Only NOT_DOWNLOADED, DOWNLOADING, LOADING and READY have their own cases. Every other
		// state falls to default and is reported as HAS_ERROR.
		switch (formState) {
			case NOT_DOWNLOADED: {
				String description = activity.getString(R.string.adapter_commons_not_downloading);
				return new FormDownloadState(Form.State.NOT_DOWNLOADED,
						CommunityMaterial.Icon.cmd_alert, 
						R.color.submission_item_upload_error, 
						description);
			}
			case DOWNLOADING: {
				String description = activity.getString(R.string.adapter_commons_downloading);
				return new FormDownloadState(Form.State.DOWNLOADING,
						CommunityMaterial.Icon.cmd_sync, 
						R.color.submission_item_upload_pending,
						description);
			}
			case LOADING : {
				String description = activity.getString(R.string.adapter_commons_loading);
				return new FormDownloadState(Form.State.LOADING,
						CommunityMaterial.Icon.cmd_sync, 
						R.color.submission_item_upload_pending,
						description);
			}
			// READY has no icon (null). Callers that build an icon from it must handle this case
			// themselves.
			case READY: {
				String description = activity.getString(R.string.adapter_commons_ready);
				return new FormDownloadState(Form.State.READY,
						null, 
						R.color.list_item_indicator_default, 
						description);
			}
			default: {
				// TextUtils.isEmpty is true for both null and "", so either one falls back to the
				// form_default_error_description resource.
				String description = !TextUtils.isEmpty(defaultErrorDescription) ? 
						defaultErrorDescription : activity.getString(R.string.form_default_error_description);
				return new FormDownloadState(Form.State.HAS_ERROR, 
						CommunityMaterial.Icon.cmd_alert, 
						R.color.submission_item_upload_error, 
						description);
			}
		}
	}

    /**
     * Calling equals on a null state throws NullPointerException. The state passed in must not be
     * null.
     */
    public static void rotateSubmissionStateIcon(ImageView imageView, Submission.State submissionState) {
        if (FormsApplication.isTestMode()) {
            return;
        }

        if (submissionState.equals(Submission.State.UPLOADING)) {
            Animation rotate = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.circle_rotate);
            // The one-second duration from setDuration replaces whatever duration the
            // circle_rotate resource defines.
            rotate.setDuration(1000);
            // Starts the spin only when the view has no animation or its animation has not started
            // yet. Rebinding a view that is already spinning leaves the running rotation alone.
            if (imageView.getAnimation() == null) {
                imageView.startAnimation(rotate);
            }
            else {
                if (!imageView.getAnimation().hasStarted()) {
                    imageView.startAnimation(rotate);
                }
            }
        }
        else {
            // For any other state, a leftover animation is cancelled and detached, so a recycled
            // view stops spinning.
            if (imageView.getAnimation() != null) {
                imageView.getAnimation().cancel();
                imageView.setAnimation(null);
            }
        }
    }

    public static void rotateFormStateIcon(ImageView imageView, Form.State formState) {
        if (FormsApplication.isTestMode()) {
            return;
        }

        // Both LOADING and DOWNLOADING spin the icon, matching the sync icon that
        // getFormDownloadState gives them.
        if (formState.equals(Form.State.LOADING) || formState.equals(Form.State.DOWNLOADING)) {
            Animation rotate = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.circle_rotate);
            rotate.setDuration(1000);
            if (imageView.getAnimation() == null) {
                imageView.startAnimation(rotate);
            }
            else {
                if (!imageView.getAnimation().hasStarted()) {
                    imageView.startAnimation(rotate);
                }
            }
        }
        else {
            if (imageView.getAnimation() != null) {
                imageView.getAnimation().cancel();
                imageView.setAnimation(null);
            }
        }
    }
}
