/*
 * Shows a bottom sheet with camera, gallery and cancel rows for an image question. During setup it
 * reads the model from the "data" argument, binds the three rows, disables any row the model
 * reports as unavailable, and hooks up the click handlers. Camera and gallery taps first dismiss
 * the sheet and then call the listener, if one is set. The sheet opens fully expanded, dismisses
 * itself when it is dragged hidden, and drops its listener on destroy.
 */
package com.britetix.android.forms.presentation.views;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.listeners.ImageOptionListener;
import com.britetix.android.forms.presentation.viewmodels.ImageQuestionModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ImageSourcePicker extends BottomSheetDialogFragment
{
  @BindView(R.id.camera)
  public RelativeLayout  camera;
  @BindView(R.id.gallery)
  public RelativeLayout  gallery;
  @BindView(R.id.cancel)
  public RelativeLayout  cancel;
  public ImageQuestionModel model;
  public ImageOptionListener listener;

  /**
   * Dragging the sheet to the hidden state dismisses the fragment. State loss is allowed, so this
   * still works after the host has saved its state.
   */
  public
  BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback()
  {

    @Override
    public void onStateChanged(@NonNull View bottomSheet, int newState)
    {
      if (newState == BottomSheetBehavior.STATE_HIDDEN)
      {
        dismissAllowingStateLoss();
      }
    }

    @Override
    public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
  };

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
    // The sheet is expanded once the dialog is showing, so it does not open in its partly
    // collapsed peek position.
    dialog.setOnShowListener(dialogInterface -> {
      BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
      FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
      BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
    });
    return dialog;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Clearing the listener means a late tap has nothing to call, because the click handlers check
    // for null.
    listener = null;
  }

  public void setListener(ImageOptionListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void setupDialog(Dialog dialog, int style)
  {
    super.setupDialog(dialog, style);
    // getArguments() must hold a parcelable under "data". Otherwise hasCamera() below fails on a
    // null model.
    model = getArguments().getParcelable("data");

    View contentView = View.inflate(getContext(), R.layout.image_source_selector, null);

    ButterKnife.bind(this, contentView);

    dialog.setContentView(contentView);
    // Once setContentView has run, the parent of contentView is the sheet container inside a
    // CoordinatorLayout, and its behavior drives the drag states.
    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
    CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
    if (behavior != null && behavior instanceof BottomSheetBehavior)
    {
      ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
    }

    if (!model.hasCamera())
    {
      // A disabled view does not run its click listener, so this row ignores taps.
      camera.setEnabled(false);
    }

    if (!model.hasGallery())
    {
      gallery.setEnabled(false);
    }

    cancel.setOnClickListener(v -> dismiss());
    camera.setOnClickListener(v ->
    {
      // The sheet is dismissed before the listener is called, so whatever the listener opens is
      // not covered by the sheet.
      dismissAllowingStateLoss();
      if (listener != null)
      {
        listener.cameraButtonClicked();
      }
    });
    gallery.setOnClickListener(v ->
    {
      dismissAllowingStateLoss();
      if (listener != null)
      {
        listener.galleryButtonClicked();
      }
    });
  }
}
