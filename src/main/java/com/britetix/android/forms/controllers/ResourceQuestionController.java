/*
 * Shows a form question whose answer points at a stored resource file as a tappable row with a
 * file name and a paper-clip icon, and opens that file in another app when the row is tapped.
 * onCreateQuestionView inflates the layout, binds fileName and paperClip through ButterKnife,
 * wires the tap handler and wraps the row with createQuestionContainerView. answerChanged
 * refreshes the label on the UI thread, and updateReadonly recolours the text and the icon. The
 * tap handler finds the resource through the ResourceStore singleton, shares it through a
 * FileProvider content URI, and shows a toast when the file or a viewer app is missing.
 */
package com.britetix.android.forms.controllers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.Resource;
import com.britetix.android.forms.data.ResourceStore;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.ResourceAnswer;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.presentation.activities.FormTrackingActivity;

import java.io.File;

public class ResourceQuestionController extends QuestionController {

    @BindView(R.id.file_name)
    public TextView fileName;
    @BindView(R.id.paper_clip)
    public ImageView paperClip;

    /**
     * The answer this controller shows and clears; it is set once in the constructor and returned
     * by getAnswer.
     */
    public ResourceAnswer answer;

    public ResourceQuestionController(@NonNull ResourceAnswer answer) {
        this.answer = answer;
    }

    @Override
    public void answerChanged(@NonNull Answer answer) {
        super.answerChanged(answer);

        // The label change is posted to the UI thread whatever thread reports the change; the
        // getView check skips it when no view exists, because fileName is then not bound.
        BaseActivity.queueOnUiThread(() -> {
            if (getView() != null) {
                // A null or empty description falls back to the generic view-attachment text, so a
                // cleared answer does not leave the old name showing.
                if (!TextUtils.isEmpty(answer.getDescription())) {
                    fileName.setText(answer.getDescription());
                }
                else {
                    fileName.setText(requireActivity().getString(R.string.resource_view_attachment));
                }
            }
        });
    }

    @Override
    public void onClearClicked() {
        answer.clearAnswer();
    }

    @NonNull
    @Override
    public View onCreateQuestionView(@NonNull FormTrackingActivity activity, @NonNull ViewGroup container) {
        View rootView = View.inflate(activity, R.layout.resource_answer_view, null);
        // Binding has to happen before fileName or paperClip are used further down.
        onViewsBound(ButterKnife.bind(this, rootView));

        rootView.setOnClickListener(v -> {
            // A tap that arrives after the controller has lost its activity is ignored, so the
            // requireActivity calls below never run without one.
            if (getActivity() == null) {
                return;
            }

            String identifier = answer.getQuestion().getResourceIdentifier();
            Resource resource = ResourceStore.getInstance().getResource(identifier);
            // A resource that is not in the store and a resource with no public content both give
            // null here, so both reach the same not-available toast as a file that is missing on
            // disk.
            File content = resource == null ? null : resource.getPubliclyAccessibleContent();

            if (content == null || !content.exists()) {
                Toast.makeText(requireActivity(), R.string.resource_question_not_available_toast, Toast.LENGTH_SHORT).show();
            }
            else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The authority is the app's package name followed by ".provider", so it has to
                // match the FileProvider that the app declares.
                Uri contentUri = FileProvider.getUriForFile(requireActivity(), requireActivity().getApplicationContext().getPackageName() + ".provider", content);
                intent.setDataAndType(contentUri, resource.getMimeType());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // setFlags above replaces all flags, so the read grant has to be added after it;
                // without the grant the viewer app cannot read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    requireActivity().startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    // No installed app handles this content: the failure is logged locally and the
                    // user is told by a toast.
                    FormsLog.logErrorLocally("ResourceQuestionController", "showResource", e);
                    Toast.makeText(requireActivity(), R.string.resource_question_no_viewer_toast, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Only a non-empty description replaces the layout's text here; unlike answerChanged, no
        // fallback string is set when the view is created.
        if (!TextUtils.isEmpty(answer.getDescription())) {
            fileName.setText(answer.getDescription());
        }

        return createQuestionContainerView(activity, rootView);
    }

    @Override
    public void updateReadonly(boolean readOnly) {
        super.updateReadonly(readOnly);
        // Both branches set the text colour and tint the icon with MULTIPLY against the same
        // colour, read_only_primary when read-only and colorPrimary otherwise, then put the tinted
        // drawable back on the ImageView.
        if (readOnly) {
            fileName.setTextColor(ContextCompat.getColor(requireActivity(), R.color.read_only_primary));
            Drawable drawable = paperClip.getDrawable();
            drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(requireActivity(), R.color.read_only_primary), PorterDuff.Mode.MULTIPLY));
            paperClip.setImageDrawable(drawable);

        }
        else {
            fileName.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorPrimary));
            Drawable drawable = paperClip.getDrawable();
            drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY));
            paperClip.setImageDrawable(drawable);
        }
    }

    @Override
    public ResourceAnswer getAnswer() {
        return answer;
    }

}
