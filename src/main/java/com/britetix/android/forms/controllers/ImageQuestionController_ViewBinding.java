/*
 * Connects the controller's view fields to the views of an inflated layout and disconnects them
 * again. The constructor looks up each id in source and casts the view to the field's type;
 * ButterKnife's findRequiredViewAsType throws if a view is missing. unbind nulls every field and
 * the target, so the binding works once and a second unbind throws.
 */
package com.britetix.android.forms.controllers;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;

public class ImageQuestionController_ViewBinding implements Unbinder {
  /**
   * The controller being filled. It becomes null after unbind, which marks the binding as already
   * cleared.
   */
  public ImageQuestionController target;

  @UiThread
  public ImageQuestionController_ViewBinding(ImageQuestionController target, View source) {
    this.target = target;

    // Each quoted string names the field so that a missing or mistyped view can be reported
    // against it.
    target.imageAnswerView = Utils.findRequiredViewAsType(source, R.id.image_answer_view, "field 'imageAnswerView'", ImageView.class);
    target.loadingAnimation = Utils.findRequiredViewAsType(source, R.id.loading_animation, "field 'loadingAnimation'", ImageView.class);
    target.loadingAnimationLayout = Utils.findRequiredViewAsType(source, R.id.loading_animation_layout, "field 'loadingAnimationLayout'", RelativeLayout.class);
    target.imageLayout = Utils.findRequiredViewAsType(source, R.id.image_layout, "field 'imageLayout'", LinearLayout.class);
    target.imageName = Utils.findRequiredViewAsType(source, R.id.image_name, "field 'imageName'", TextView.class);
    target.imageInfo = Utils.findRequiredViewAsType(source, R.id.image_info, "field 'imageInfo'", TextView.class);
    target.imageAnswerPreview = Utils.findRequiredViewAsType(source, R.id.image_answer_preview, "field 'imageAnswerPreview'", RelativeLayout.class);
    target.cameraCaptureIcon = Utils.findRequiredViewAsType(source, R.id.camera_capture_icon, "field 'cameraCaptureIcon'", ImageView.class);
    target.cameraCaptureLayout = Utils.findRequiredViewAsType(source, R.id.camera_capture_layout, "field 'cameraCaptureLayout'", RelativeLayout.class);
    target.cameraIconLayout = Utils.findRequiredViewAsType(source, R.id.camera_icon_layout, "field 'cameraIconLayout'", LinearLayout.class);
    target.galleryCaptureIcon = Utils.findRequiredViewAsType(source, R.id.gallery_capture_icon, "field 'galleryCaptureIcon'", ImageView.class);
    target.galleryCaptureLayout = Utils.findRequiredViewAsType(source, R.id.gallery_capture_layout, "field 'galleryCaptureLayout'", RelativeLayout.class);
    target.galleryIconLayout = Utils.findRequiredViewAsType(source, R.id.gallery_icon_layout, "field 'galleryIconLayout'", LinearLayout.class);
    target.cameraText = Utils.findRequiredViewAsType(source, R.id.camera_text, "field 'cameraText'", TextView.class);
    target.galleryText = Utils.findRequiredViewAsType(source, R.id.gallery_text, "field 'galleryText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ImageQuestionController target = this.target;
    // A second unbind on the same binding throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping the view references keeps the controller from holding onto the layout once unbound.
    target.imageAnswerView = null;
    target.loadingAnimation = null;
    target.loadingAnimationLayout = null;
    target.imageLayout = null;
    target.imageName = null;
    target.imageInfo = null;
    target.imageAnswerPreview = null;
    target.cameraCaptureIcon = null;
    target.cameraCaptureLayout = null;
    target.cameraIconLayout = null;
    target.galleryCaptureIcon = null;
    target.galleryCaptureLayout = null;
    target.galleryIconLayout = null;
    target.cameraText = null;
    target.galleryText = null;
  }
}
