/*
 * Lets the user draw a sketch answer on a DrawingCaptureView and stores it back into the active
 * submission's SketchAnswer. The background can come from the question's resource, the gallery or
 * the camera. onCreate first resolves the answer from the intent path. Only then does it inflate
 * the layout, bind views and build the colour and tool menus, each a stack of small buttons that a
 * spring slides open. currentPenColor is shared by both menus, so picking the pen after erasing
 * keeps the last colour. Saving shows a progress dialog, writes or clears the answer, then
 * finishes.
 */
package com.britetix.android.forms.presentation.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Resource;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.data.answers.SketchAnswer;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.listeners.ImageOptionListener;
import com.britetix.android.forms.presentation.util.PermissionsRequest;
import com.britetix.android.forms.presentation.util.SnackBarFactory;
import com.britetix.android.forms.presentation.viewmodels.ImageQuestionModel;
import com.britetix.android.forms.presentation.viewmodels.SketchToolType;
import com.britetix.android.forms.presentation.viewmodels.SketchToolsModel;
import com.britetix.android.forms.presentation.views.DrawingCaptureView;
import com.britetix.android.forms.presentation.views.ImageCapture;
import com.britetix.android.forms.presentation.views.ImageSourcePicker;
import com.britetix.android.forms.util.Utils;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tumblr.backboard.performer.MapPerformer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for every colour swatch (onClick) and as the ImageOptionListener that
 * the image source picker calls back into.
 */
public class SketchCaptureActivity extends BaseCompatActivity implements View.OnClickListener, ImageOptionListener {

    /**
     * Set by parseIntentData; the rest of the class assumes it is non-null, because onCreate
     * finishes the activity before building anything when it could not be resolved.
     */
    public SketchAnswer answer;

    public View containerView;
    public DrawingCaptureView captureView;

    @BindView(R.id.done)
    public RelativeLayout done;
    @BindView(R.id.colors)
    public RelativeLayout colorsMenuLayout;
    @BindView(R.id.tools)
    public FloatingActionButton toolsIcon;
    @BindView(R.id.clear)
    public View clear;

    @BindView(R.id.toolsMenuLayout)
    public RelativeLayout toolsMenuLayout;
    @BindView(R.id.color_button)
    public RelativeLayout colorButton;
    @BindView(R.id.color_layout)
    public RelativeLayout colorLayout;

    @BindView(R.id.tools_layout)
    public RelativeLayout toolsLayout;

    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    /**
     * Open flags for the two menus; every toggle drives the matching spring to 1 when the flag is
     * false and to 0 when it is true, then flips the flag, so flag and spring end value must
     * always change together.
     */
    public boolean isColorMenuOpened = false;
    public boolean isToolsMenuOpened = false;

    /**
     * Created in initColorsMenu and initToolsMenu; click handlers dereference them, so they are
     * only usable after onCreate built the menus.
     */
    public Spring colorButtonSpring;
    public Spring toolsButtonSpring;

    /**
     * Last colour chosen from the swatches, starting black; setSelectedTool reuses it when the pen
     * is picked again.
     */
    public int currentPenColor;

    /**
     * Extra under which callers pass the answer path that parseIntentData looks up in the active
     * submission.
     */
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY = "com.britetix.android.forms.presentation.activities." +
            "SketchCaptureActivity.answerPath";

    @OnClick(R.id.clear)
    public void clearCanvas() {
        captureView.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the answer cannot be resolved, the activity finishes before inflating a layout, so
        // no view field is bound.
        if (parseIntentData()) {
            setTitle(R.string.sketch_capture_activity_title);
            setContentView(R.layout.sketch_capture_activity);
            // Binding must come before setToolbar and the init methods, which all read bound
            // fields.
            ButterKnife.bind(this);
            setToolbar(toolbar);
            initViews();
            initColorsMenu();
            initToolsMenu();
        } else {
            finish();
        }
    }

    /**
     * Builds one round button per sketch tool, all stacked at the bottom centre of
     * toolsMenuLayout, and wires a spring that slides them upward when the tools button is tapped.
     */
    private void initToolsMenu() {
        List<SketchToolsModel> sketchIcons = getSketchIcons();
        List<View> sketchToolsLayouts = new ArrayList<>();
        RelativeLayout toolsMenuLayout = this.toolsMenuLayout;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        // Button size is screen height divided by the tool count, then by 6; a 1920 px tall screen
        // with 2 tools gives 960, then 160 px buttons with 80 px icons centred inside.
        float width = (float) height / sketchIcons.size();
        float distance = width / 6;

        // One params instance is shared by all buttons, so they all start on the same spot and
        // differ only by their spring translation.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) distance, (int) distance);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams iconParam = new RelativeLayout.LayoutParams((int) distance / 2, (int) distance / 2);
        iconParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        for (SketchToolsModel sketchTool : sketchIcons) {
            RelativeLayout layout = new RelativeLayout(this);
            layout.setLayoutParams(params);
            layout.setBackgroundResource(R.drawable.sketch_icon_bg);
            ImageView view = new ImageView(this);
            view.setLayoutParams(iconParam);
            Drawable icon = sketchTool.getIcon();
            icon.setColorFilter(ContextCompat.getColor(this, R.color.sketch_menu_icon_color), PorterDuff.Mode.SRC_ATOP);
            view.setImageDrawable(icon);
            layout.addView(view);
            layout.setTag(sketchTool.getSketchToolType());
            // Tapping a tool selects it on the canvas, closes the menu and shows a white-tinted
            // icon for that tool on the main tools button.
            layout.setOnClickListener(v -> {
                setSelectedTool((SketchToolType) v.getTag());
                // toolsButtonSpring is assigned further down in this method; the lambda reads the
                // field only at click time, when it is already set.
                toolsButtonSpring.setEndValue(isToolsMenuOpened ? 0f : 1f);
                isToolsMenuOpened = !isToolsMenuOpened;
                Drawable toolIcon = getSketchIcon((SketchToolType) v.getTag()).getIcon();
                toolIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                toolsIcon.setImageDrawable(toolIcon);
            });
            sketchToolsLayouts.add(layout);
            toolsMenuLayout.addView(layout);
        }

        // Re-add the tools button so that it is drawn on top of the menu items
        toolsMenuLayout.removeView(toolsLayout);
        toolsMenuLayout.addView(toolsLayout);
        float buttonOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55,
                getResources().getDisplayMetrics());
        // Each button gets a MapPerformer mapping spring value 0..1 to translationY
        // 0..-(offset*1.2 + i*size*1.2). With offset 55 dp = 165 px at density 3 and size 160,
        // index 0 rises to -198 and index 1 to -390.
        toolsButtonSpring = SpringSystem.create().createSpring();
        for (View sketchTool : sketchToolsLayouts) {
            toolsButtonSpring.addListener(new MapPerformer(sketchTool, View.TRANSLATION_Y, 0f, 1f, 0f,
                    -(buttonOffset * 1.2f + sketchToolsLayouts.indexOf(sketchTool) * distance * 1.2f)));
            // Leaves the spring at rest at 0, so the menu starts closed.
            toolsButtonSpring.setEndValue(0);
        }

        // Plain open/close toggle that keeps the current tool.
        toolsLayout.setOnClickListener(v -> {
            toolsButtonSpring.setEndValue(isToolsMenuOpened ? 0f : 1f);
            isToolsMenuOpened = !isToolsMenuOpened;
        });
    }

    /**
     * Same layout and spring scheme as the tools menu, for the colour swatches; each swatch
     * carries its colour int as tag and uses this activity's onClick.
     */
    private void initColorsMenu() {
        RelativeLayout colorsMenuLayout = this.colorsMenuLayout;
        List<Integer> colors = getColors();
        currentPenColor = Color.BLACK;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        // Swatch size is screen height divided by the colour count, then by 3; 1920 px with 5
        // colours gives 384, then 128 px.
        float width = (float) height / colors.size();
        float distance = width / 3;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) distance, (int) distance);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Sized from a second getColors call, which returns the same five entries in the same
        // order, so index i matches colors.get(i).
        View[] tools = new View[getColors().size()];
        for (int i = 0; i < tools.length; i++) {
            tools[i] = new View(this);
            tools[i].setLayoutParams(params);
            tools[i].setOnClickListener(this);
            Drawable circle = ContextCompat.getDrawable(this, R.drawable.circle_white);
            circle.setColorFilter(colors.get(i), PorterDuff.Mode.SRC_ATOP);
            tools[i].setBackground(circle);
            tools[i].setTag(colors.get(i));
            colorsMenuLayout.addView(tools[i]);
        }

        // The main colour button starts black, matching the initial currentPenColor.
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.color_button);
        drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        colorButton.setBackground(drawable);
        // Re-add the color button so that it is drawn on top of the color items
        this.colorsMenuLayout.removeView(colorLayout);
        this.colorsMenuLayout.addView(colorLayout);
        float buttonOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55,
                getResources().getDisplayMetrics());
        colorButtonSpring = SpringSystem.create().createSpring();
        // Offset formula as for the tools; with 165 px offset and 128 px swatches, index 4 ends at
        // -(198 + 614.4) = -812.4.
        for (int i = 0; i < tools.length; i++) {
            colorButtonSpring.addListener(new MapPerformer(tools[i], View.TRANSLATION_Y, 0f, 1f, 0f,
                    -(buttonOffset * 1.2f + i * distance * 1.2f)));
            colorButtonSpring.setEndValue(0);
        }

        colorLayout.setOnClickListener(v -> {
            colorButtonSpring.setEndValue(isColorMenuOpened ? 0f : 1f);
            isColorMenuOpened = !isColorMenuOpened;
        });
    }

    // /////////////////////////////////////////////////////////////////////////
    // Colors and tools
    // /////////////////////////////////////////////////////////////////////////

    public final List<Integer> getColors() {
        // Builds a fresh list in fixed order on each call; swatch index i, and so its stacking
        // height, follows this order.
        List<Integer> colors = new ArrayList<>();
        colors.add(Color.BLUE);
        colors.add(Color.GREEN);
        colors.add(Color.BLACK);
        colors.add(Color.RED);
        colors.add(Color.YELLOW);
        return colors;
    }

    public List<SketchToolsModel> getSketchIcons() {
        // Builds new models and drawables on every call; list order fixes the stacking order of
        // the tool buttons.
        List<SketchToolsModel> icons = new ArrayList<>();
        icons.add(new SketchToolsModel(SketchToolType.BigPen, ContextCompat.getDrawable(this, R.drawable.pencil)));
        icons.add(new SketchToolsModel(SketchToolType.Eraser, ContextCompat.getDrawable(this, R.drawable.sketch_eraser)));
        return icons;
    }

    public SketchToolsModel getSketchIcon(SketchToolType type) {
        // Linear search over a freshly built list; returns null for a type that getSketchIcons
        // does not list, so callers pass only listed types.
        for (SketchToolsModel model : getSketchIcons()) {
            if (model.getSketchToolType().equals(type))
                return model;
        }
        return null;
    }

    public void setSelectedTool(SketchToolType type) {
        // Eraser switches the canvas to erasing; BigPen returns to drawing with currentPenColor.
        // Any other type leaves the canvas unchanged.
        switch (type) {
            case Eraser:
                captureView.setErasing();
                break;
            case BigPen:
                captureView.setDrawing(currentPenColor);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Runs for colour swatches only. It closes the colour menu and tints the main colour
        // button with the swatch's tag colour. It then switches the canvas to drawing in that
        // colour, so choosing a colour also ends erasing, and remembers the colour for later pen
        // selection.
        colorButtonSpring.setEndValue(isColorMenuOpened ? 0f : 1f);
        isColorMenuOpened = !isColorMenuOpened;
        Drawable circle = ContextCompat.getDrawable(this, R.drawable.circle_white);
        circle.setColorFilter((int) v.getTag(), PorterDuff.Mode.SRC_ATOP);
        colorButton.setBackground(circle);
        captureView.setDrawing((Integer) v.getTag());
        currentPenColor = (int) v.getTag();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Sketch View setup methods
    // /////////////////////////////////////////////////////////////////////////

    private void initViews() {
        Utils.forceCurrentOrientationForActivity(this);

        containerView = findViewById(R.id.SketchCaptureContainerView);

        captureView = (DrawingCaptureView) findViewById(R.id.SketchAnswerCaptureView);

        captureView.setInitialTouchWidth(8);

        // A failure while loading the question's background image is logged, and the canvas simply
        // stays without a background.
        try {
            Resource backgroundResource = answer.getQuestion().getBackgroundResource();
            if (backgroundResource != null) {
                final Bitmap background = BitmapFactory.decodeFile(backgroundResource.getContent().getAbsolutePath());
                // Posted to the view's queue, so the background is set after onCreate has returned
                // rather than during view setup.
                captureView.post(() -> captureView.setBackground(background, 0));
            }
        } catch (Exception e) {
            FormsLog.logErrorLocally(SketchCaptureActivity.class.getName(), "setBackgroundFromResource", e);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Background theme receiver registration/deregistration
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void onResume() {
        // The receiver is registered on resume and removed on pause, so theme broadcasts reach
        // only a resumed activity; updateTheme also runs on each resume to apply changes made
        // meanwhile.
        super.onResume();

        if (themeReceiver == null) {
            themeReceiver = new ThemeChangeReceiver(this);
            themeReceiver.register();
        }

        updateTheme();
    }

    @Override
    public void onPause() {
        if (themeReceiver != null) {
            BaseActivity.safelyUnregisterLocalReceiver(themeReceiver.activity, themeReceiver);
            themeReceiver = null;
        }

        // The progress dialog is dropped on pause as well as on destroy, so no dialog stays tied
        // to a hidden activity.
        hideProgressDialog();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        hideProgressDialog();
        super.onDestroy();
    }

    /**
     * Local-broadcast receiver that reapplies the container background whenever the theme-changed
     * action arrives.
     */
    public class ThemeChangeReceiver extends BroadcastReceiver {
        public SketchCaptureActivity activity;
        public ThemeChangeReceiver(SketchCaptureActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.updateTheme();
        }

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addCategory("com.britetix.android.forms.CATEGORY_THEME");
            filter.addAction("com.britetix.android.forms.ACTION_THEME_CHANGED");
            LocalBroadcastManager.getInstance(activity).registerReceiver(this, filter);
        }
    }
    public ThemeChangeReceiver themeReceiver;

    public void updateTheme() {
        // Update background
        Theme.configureBackground(this, containerView);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Sketch state handlers
    // /////////////////////////////////////////////////////////////////////////

    public String fileName;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request codes match those passed to startActivityForResult in this class: 3434 for
            // the gallery picker, 34243 for the camera.
            case 3434:
                finishCaptureFromGallery(resultCode, data);
                break;

            case 34243:
                finishCaptureFromCamera(resultCode);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void galleryButtonClicked() {
        // Asks for storage access first; the picker is launched only when an intent is available.
        PermissionsRequest.withExternalStorageAccess(this,
                getString(R.string.image_controller_gallery_permissions_rationale),
                () -> {
                    Intent intent = ImageCapture.intentForImageFromGallery();
                    if (intent != null) {
                        startActivityForResult(intent, 3434);
                    }
                });
    }

    @Override
    public void cameraButtonClicked() {
        PermissionsRequest.withCameraAndExternalStorageAccess(this, getString(R.string.image_controller_camera_permissions_rationale), () -> {
            // The answer title, with every character outside a-z, A-Z and 0-9 replaced by '_',
            // seeds the file name; "Site plan #2" becomes "Site_plan__2".
            File img = ImageCapture.createImageFile(answer.getTitle().replaceAll("[^a-zA-Z0-9]", "_"), SketchCaptureActivity.this);
            // Also kept in fileName so finishCaptureFromCamera can read the photo back.
            fileName = img.getAbsolutePath();

            // remember the path of the image being captured in case the activity loses it before onActivityResult()
            FormsApplication.setCurrentImageCapturePath(fileName);

            Intent intent = ImageCapture.intentForImageFromCamera(fileName, SketchCaptureActivity.this);
            if (intent != null) {
                startActivityForResult(intent, 34243);
            }
        });
    }

    /**
     * Cancelled results, a missing intent or a missing Uri are ignored. Otherwise the image is
     * decoded no larger than the longest screen edge, and its EXIF rotation is passed to the
     * canvas.
     */
    private void finishCaptureFromGallery(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                final Uri targetUri = data.getData();
                if (targetUri != null) {
                    try {
                        final Bitmap imageBitmap = ImageCapture.getImageFromGallery(SketchCaptureActivity.this, targetUri, ImageCapture.getMaxScreenEdge(this));
                        final int rotation = ImageCapture.getExifOrientation(SketchCaptureActivity.this, targetUri);

                        captureView.setBackground(imageBitmap, rotation);
                    } catch (Exception e) {
                        FormsLog.logErrorLocally("SketchCaptureActivity", "finishCaptureFromGallery", e);
                    }
                }
            }
        }
    }

    private void finishCaptureFromCamera(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            // restore the in-progress camera image path if the activity lost it
            if (fileName == null) {
                // A null and an empty fileName both fall back to the path held by the application.
                fileName = FormsApplication.getCurrentImageCapturePath();
            } else if (TextUtils.isEmpty(fileName)) {
                fileName = FormsApplication.getCurrentImageCapturePath();
            }

            File imgFile = new File(fileName);
            // A missing or zero-length file means the camera wrote nothing; that is logged instead
            // of decoded.
            if (imgFile.exists() && imgFile.length() != 0) {
                try {
                    final String path = imgFile.getAbsolutePath();

                    // Scale the image down to the screen size
                    final Bitmap imageBitmap = ImageCapture.decodeBitmapToSize(path, ImageCapture.getMaxScreenEdge(this));
                    final int rotation = ImageCapture.getExifOrientation(path);

                    captureView.setBackground(imageBitmap, rotation);

                    // The photo file goes to Utils.galleryUpdate only after it was set as the
                    // background.
                    Utils.galleryUpdate(imgFile, this);

                } catch (Exception e) {
                    FormsLog.logErrorLocally("SketchCaptureActivity", "finishCaptureFromCamera", e);
                }
            } else {
                FormsLog.logErrorLocally("SketchCaptureActivity", "finishCaptureFromCamera", "camera did not fill cached image");
            }
        }
    }

    @OnClick(R.id.done)
    public void startSavingAnswer() {
        BaseActivity.queueOnUiThread(() -> {
            // Any earlier dialog is hidden first, so progressDialog tracks only one dialog.
            hideProgressDialog();

            progressDialog = BaseActivity.showProgressDialog(SketchCaptureActivity.this, null, getText(R.string.sketch_capture_save_progress), true);
        });

        FormsApplication.runInThreadPool(this::saveAnswer);
    }

    public final void saveAnswer() {
        // Although started from the pool, the whole body is queued back onto the UI thread, so
        // captureView is read there. A blank canvas clears the answer instead of storing an empty
        // image. On success the activity finishes. On failure it logs, hides the dialog and shows
        // an alert, leaving the sketch open for another try.
        BaseActivity.queueOnUiThread(() -> {
            try {
                if (captureView.isBlank()) {
                    answer.clearAnswer();
                } else {
                    answer.setAnswer(SketchCaptureActivity.this, captureView.getBitmap());
                }
                BaseActivity.queueOnUiThread(() -> {
                    hideProgressDialog();

                    finish();
                });
            } catch (Exception e) {
                FormsLog.logError(this, "SketchCaptureActivity", "saveAnswer", e);
                BaseActivity.queueOnUiThread(() -> {
                    hideProgressDialog();

                    AlertDialog.Builder builder = Utils.getAlertDialogBuilder(SketchCaptureActivity.this);
                    builder.setTitle(R.string.sketch_capture_save_failed_dialog_title);
                    builder.setMessage(R.string.sketch_capture_save_failed_dialog_message);
                    builder.setPositiveButton(R.string.sketch_capture_save_failed_dialog_button, (dialogInterface, which) -> {
                        // nothing
                    });
                    builder.show();
                });
            }
        });
    }


    public ProgressDialog progressDialog;

    public final void hideProgressDialog() {
        // Dismisses whatever dialog is tracked and drops the reference. Called before a new dialog
        // is shown, on pause and on destroy.
        BaseActivity.dismissDialog(progressDialog, "SketchCaptureActivity", "hideProgressDialog");
        progressDialog = null;
    }

    @OnClick(R.id.camera)
    public void selectImage() {
        // The camera is offered when the device has one, and the gallery unless the question is
        // camera-only. With neither, a snackbar is shown. Gallery only opens the picker directly;
        // camera only runs the camera flow. With both, an ImageSourcePicker is shown, and it calls
        // back galleryButtonClicked or cameraButtonClicked on this activity.
        ImageQuestionModel fragmentModel = new ImageQuestionModel();
        fragmentModel.setHasCamera(ImageCapture.hasCamera(this));
        fragmentModel.setHasGallery(!answer.getQuestion().cameraOnly());

        if (!fragmentModel.hasGallery() && !fragmentModel.hasCamera()) {
            SnackBarFactory.createSnackbar(this, null, "This device has no camera and gallery is disabled.").show();
        } else if (fragmentModel.hasGallery() && !fragmentModel.hasCamera()) {
            PermissionsRequest.withExternalStorageAccess(this,
                    getString(R.string.image_controller_gallery_permissions_rationale),
                    () -> {
                        Intent intent = ImageCapture.intentForImageFromGallery();
                        if (intent != null) {
                            startActivityForResult(intent, 3434);
                        }
                    });
        } else if (!fragmentModel.hasGallery() && fragmentModel.hasCamera()) {
            cameraButtonClicked();
        } else {
            // both features are available so go ahead and show the fragment dialog with options

            ImageSourcePicker fragment = new ImageSourcePicker();

            Bundle bundle = new Bundle();
            bundle.putParcelable("data", fragmentModel);
            fragment.setArguments(bundle);
            fragment.setListener(this);

            // commitAllowingStateLoss lets the picker be added even after instance state was
            // saved, at the cost of the picker not being restored.
            getSupportFragmentManager().beginTransaction().add(fragment, fragment.getTag()).commitAllowingStateLoss();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Sketch capture state handlers
    // /////////////////////////////////////////////////////////////////////////

    private boolean parseIntentData() {
        // Turns the intent extra into the answer. A missing path, no active submission, or a
        // failed lookup or cast is each logged and yields false, which makes onCreate finish.
        boolean success = false;

        String answerPath = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);
        if (answerPath == null) {
            FormsLog.logError(this, "SketchCaptureActivity", "parseIntentData", "missing answer path");
        } else {
            Submission activeSubmission = FormStore.getInstance().getActiveSubmission();
            if (activeSubmission == null) {
                FormsLog.logError(this, "SketchCaptureActivity", "parseIntentData", "no active submission");
            } else {
                try {
                    // A ClassCastException for an answer that is not a SketchAnswer is caught
                    // below as well.
                    answer = (SketchAnswer)activeSubmission.getAnswer(answerPath);
                    success = true;
                } catch (Exception e) {
                    FormsLog.logError(this, "SketchCaptureActivity", "parseIntentData", e);
                }
            }
        }

        // Checks that success implies a non-null answer, since getAnswer may return null without
        // throwing.
        Utils.assertTrue(!success || answer != null);

        return success;
    }
}
