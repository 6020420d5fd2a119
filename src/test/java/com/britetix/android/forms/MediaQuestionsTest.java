/*
 * Robolectric tests that fill forms 102 and 101 through their question controllers, with barcode
 * frames, camera and gallery results, touch strokes, location readings and shared-storage files
 * supplied by the test. Each test gets a fresh server and synced forms from setUp. It then calls
 * open(), which waits for the form to be READY and launches FormCompletionActivity from the same
 * intent the forms list builds. Controllers are found by class or by answer path, and the test
 * drives their views or answers directly. Any work that finishes on another thread or a later
 * looper pass is awaited with waitFor, which keeps draining the main looper through
 * Harness.runServerWork while it polls.
 */
package com.britetix.android.forms;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.britetix.android.forms.controllers.BarcodeQuestionController;
import com.britetix.android.forms.controllers.ImageQuestionController;
import com.britetix.android.forms.controllers.LocationQuestionController;
import com.britetix.android.forms.controllers.QuestionController;
import com.britetix.android.forms.controllers.RepeatQuestionController;
import com.britetix.android.forms.controllers.ResourceQuestionController;
import com.britetix.android.forms.controllers.SignatureQuestionController;
import com.britetix.android.forms.controllers.SketchQuestionController;
import com.britetix.android.forms.controllers.SubformQuestionController;
import com.britetix.android.forms.controllers.TextQuestionControllerBase;
import com.britetix.android.forms.data.Form;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.RepeatAnswer;
import com.britetix.android.forms.data.answers.StringAnswer;
import com.britetix.android.forms.presentation.activities.BarcodeCaptureActivity;
import com.britetix.android.forms.presentation.activities.FormCompletionActivity;
import com.britetix.android.forms.presentation.activities.ImageViewActivity;
import com.britetix.android.forms.presentation.activities.LocationViewActivity;
import com.britetix.android.forms.presentation.activities.RepeatQuestionActivity;
import com.britetix.android.forms.presentation.activities.SignatureCaptureActivity;
import com.britetix.android.forms.presentation.activities.SketchCaptureActivity;
import com.britetix.android.forms.presentation.fragments.BarcodeInputFragment;
import com.britetix.android.forms.presentation.fragments.SubFormsFragment;
import com.britetix.android.forms.presentation.views.ToggleView;
import com.britetix.android.forms.util.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The question types that reach the device (camera, gallery, touch, location, storage) and
 * the nested ones: forms 102 "Photo report" and 101 "Site inspection" synced from the stand-in
 * server, opened in FormCompletionActivity as a tap on the forms list opens them. Robolectric is
 * the device: its camera, location manager and storage; Google Maps has no Play services there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaQuestionsTest {

    /**
     * Gives each test an empty folder for the server's data, deleted after the test, so no synced
     * state carries over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Started in setUp and stopped in tearDown, so each test has its own server instance.
     */
    private StandInServer server;
    /**
     * Kept so tests can switch providers on and off and push location readings through its shadow.
     */
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Mounted shared storage with its public folders under its root, as on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Granting these up front means no runtime permission request sits between a click and the
        // camera intent or location request that the tests check for.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Declares a camera on the device. In the read-only test, hasCamera() being false
        // therefore comes from the lock and not from missing hardware.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Forms are assigned and then synced before any test runs. open() still waits for each
        // form to reach READY before launching it.
        server = Harness.startServer(folder.newFolder("server"));
        Harness.assign(server);
        Harness.sync();
    }

    @After
    public void tearDown() {
        // Stops this test's server so the next test can start its own.
        server.stop();
    }

    @Test
    public void photoReportTakesScanPhotoSignatureAndSketch() throws Exception {
        FormCompletionActivity form = open(102);

        // Barcode: the camera preview delivers a frame holding a Code 128 (the question is 1D).
        BarcodeQuestionController barcode = controller(form, BarcodeQuestionController.class);
        // The barcode field's icon starts the scan screen. Harness.startNextActivity returns the
        // activity built from the intent that click started.
        barcode.superEditText.getIcon().performClick();
        BarcodeCaptureActivity scan = (BarcodeCaptureActivity) Harness.startNextActivity();
        // These surface callbacks are called by hand to set up the camera preview at 640x480. The
        // decoder's buffer, filter area and preview width are read only after this point.
        scan.cameraView.surfaceCreated(scan.cameraView.getHolder());
        scan.cameraView.surfaceChanged(scan.cameraView.getHolder(), 0, 640, 480);
        // The code is drawn at exactly the filter area's width and height, so every dark module
        // falls inside the region the decoder scans.
        BitMatrix code = new Code128Writer().encode("ASSET-42", BarcodeFormat.CODE_128,
                scan.decoder.filterArea.width(), scan.decoder.filterArea.height());
        // The frame is the decoder's own buffer, filled in place and indexed as rows of
        // previewWidth bytes. For example, with top 100, left 50 and width 640, module (3, 2) is
        // written at (100 + 2) * 640 + 50 + 3 = 65333.
        byte[] frame = scan.decoder.buffer;
        // 255 is full brightness, so every pixel outside the code reads as white.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(scan.decoder.filterArea.top + y) * scan.decoder.previewWidth + scan.decoder.filterArea.left + x] = 0;
                }
            }
        }
        // Decoding finishes off the main thread, so the test polls until the scan screen is
        // finishing instead of asserting straight away.
        shadowOf(scan.cameraView.getCamera()).invokePreviewCallback(frame);
        waitFor(scan::isFinishing);
        assertEquals("ASSET-42", barcode.answer.getAnswer());

        // Typed instead, in the scan screen's manual-entry fragment.
        barcode.superEditText.getIcon().performClick();
        scan = (BarcodeCaptureActivity) Harness.startNextActivity();
        // Draining work here lets the manual-entry fragment transaction commit before the fragment
        // is looked up by its tag.
        scan.manualBarcodeInput.performClick();
        Harness.runServerWork();
        BarcodeInputFragment typed = (BarcodeInputFragment) scan.getSupportFragmentManager()
                .findFragmentByTag(BarcodeCaptureActivity.TAG_MANUAL_BARCODE_FRAGMENT);
        typed.barcodeEditText.setText("TYPED-7");
        // Save sets the answer and finishes the screen at once; both are asserted without waiting.
        typed.save.performClick();
        assertTrue(scan.isFinishing());
        assertEquals("TYPED-7", barcode.answer.getAnswer());

        // Photo: the camera app writes the file behind the FileProvider Uri it was handed.
        ImageQuestionController photo = controller(form, ImageQuestionController.class);
        // The camera option starts an activity for a result. The test inspects that request rather
        // than launching a camera.
        photo.cameraIconLayout.performClick();
        ShadowActivity.IntentForResult shot = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(form.getPackageName() + ".provider", output.getAuthority());
        // Writes the image to photo.fileName, the file behind the handed Uri. Its 80-pixel width
        // lets the next assertion confirm that the stored answer is this image.
        writeJpeg(new File(photo.fileName), 80, 60);
        // Data is null, as when a camera app writes only to EXTRA_OUTPUT.
        shadowOf(form).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // The answer is set asynchronously after the result is received.
        waitFor(() -> photo.answer.hasAnswer());
        assertEquals(80, BitmapFactory.decodeFile(photo.answer.answer.getPath()).getWidth());

        // Then from the gallery: the picker hands back a content Uri.
        photo.galleryIconLayout.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // Its width of 30 differs from the camera image's 80, so the wait below ends only after
        // the answer holds the picked image.
        File picked = new File(form.getCacheDir(), "picked.jpg");
        writeJpeg(picked, 30, 90);
        // Uses the same provider authority that was checked above, so the picker result is a
        // content Uri rather than a file path.
        Uri pickedUri = FileProvider.getUriForFile(form, form.getPackageName() + ".provider", picked);
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(pickedUri));
        // Each poll decodes the answer file again; until it is replaced, the width is still 80.
        waitFor(() -> BitmapFactory.decodeFile(photo.answer.answer.getPath()).getWidth() == 30);
        // Tapping the preview opens the viewer, which loads its drawable asynchronously.
        photo.imageAnswerPreview.performClick();
        ImageViewActivity viewer = (ImageViewActivity) Harness.startNextActivity();
        waitFor(() -> viewer.imageView.getDrawable() != null);

        // Signature (shown once there is a photo): a stroke, then the save button.
        SignatureQuestionController signature = controller(form, SignatureQuestionController.class);
        signature.imageOption.performClick();
        SignatureCaptureActivity signing = (SignatureCaptureActivity) Harness.startNextActivity();
        // A single line drawn across the capture view, so the signature is not blank when saved.
        stroke(signing.captureView);
        signing.submit.performClick();
        waitFor(signing::isFinishing);
        assertTrue(signature.answer.hasAnswer());

        // Sketch over the synced floor-plan resource.
        SketchQuestionController sketch = controller(form, SketchQuestionController.class);
        sketch.imageOption.performClick();
        SketchCaptureActivity sketching = (SketchCaptureActivity) Harness.startNextActivity();
        // Lets the synced floor-plan resource load; isBlank() being false shows the canvas already
        // has the plan behind it before any stroke.
        Harness.runServerWork();
        assertFalse(sketching.captureView.isBlank());
        stroke(sketching.captureView);
        sketching.done.performClick();
        waitFor(sketching::isFinishing);
        assertTrue(sketch.answer.hasAnswer());
    }

    @Test
    public void locationIsFixedFromTheDeviceAndOpensOnTheMap() throws Exception {
        // GPS is enabled before the form opens, so the location request has a provider to use.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FormCompletionActivity form = open(102);
        LocationQuestionController location = controller(form, LocationQuestionController.class);
        location.location.performClick();
        Harness.runServerWork();
        // The fetching indicator stays visible while no reading has arrived.
        assertEquals(View.VISIBLE, location.fetchingLocation.getVisibility());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5074);
        fix.setLongitude(-0.1278);
        fix.setAccuracy(5);
        // A current timestamp and 5-metre accuracy make this a fresh GPS reading.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        Harness.runServerWork();
        // Compared with a 1e-9 tolerance because the latitude is a double.
        assertEquals(51.5074, location.answer.getAnswer().getLatitude(), 1e-9);
        assertEquals("51.5074", location.latitude.getText().toString());

        // The map's click and arrow are wired in onMapReady, which needs Play services; they call this.
        location.showAnswerOnMap();
        LocationViewActivity map = (LocationViewActivity) Harness.startNextActivity();
        assertFalse(map.isFinishing());
        // Looked up by id on the map screen, which opens normally without Play services.
        ToggleView toggle = map.findViewById(R.id.toggleView);
        toggle.performClick();
        assertTrue(toggle.satelliteMode);
    }

    @Test
    public void deviceThatGivesNothingLeavesPhotoAndLocationUnanswered() throws Exception {
        FormCompletionActivity form = open(102);
        ImageQuestionController photo = controller(form, ImageQuestionController.class);
        photo.cameraIconLayout.performClick();
        // A cancelled camera result, which must leave the answer empty.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // OK from a camera that wrote nothing into the file.
        photo.cameraIconLayout.performClick();
        // Unlike the first test, no file is written before this OK result.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Harness.runServerWork();
        assertFalse(photo.answer.hasAnswer());
        // The signature question is not relevant without a photo, which ties it to the empty image
        // answer above.
        assertFalse(controller(form, SignatureQuestionController.class).getAnswer().isRelevant());

        // No location provider on: an error, and the prompt to try again.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both providers are off, so no source of location is available at all.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationQuestionController location = controller(form, LocationQuestionController.class);
        location.location.performClick();
        Harness.runServerWork();
        // Reads the dialog title through the appcompat alertTitle id to compare it with the
        // location error title string.
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(form.getString(R.string.location_error_title), title.getText().toString());
        assertEquals(form.getString(R.string.location_question_recapture), location.description.getText().toString());
        // After the error, the controller holds no location manager and no answer.
        assertNull(location.locationManager);
        assertFalse(location.answer.hasAnswer());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void siteInspectionFillsRepeatRowsSubformAndOpensItsManual() throws Exception {
        FormCompletionActivity form = open(101);

        // Items: an added row opens its editor by itself.
        RepeatQuestionController items = (RepeatQuestionController) controllerAt(form, "/inspection/items");
        items.addButton.performClick();
        // The editor for the added row is started from a delayed post; idling the looper 600 ms
        // lets it run.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        RepeatQuestionActivity row = (RepeatQuestionActivity) Harness.startNextActivity();
        ((TextQuestionControllerBase) row.controllers.get(0)).editText.setText("Bolt");
        row.doneButton.performClick();
        assertTrue(row.isFinishing());
        Harness.runServerWork();
        // The row's preview is read from the repeat's table after the row editor closes.
        assertEquals("Bolt x 1", preview(items, 0));

        // Site is a subform: with the stacked layout on, it opens beside the form on this tablet.
        FormsApplication.setStackLayoutEnabled(true);
        SubformQuestionController site = (SubformQuestionController) controllerAt(form, "/inspection/site");
        site.layout.performClick();
        Harness.runServerWork();
        // The count of 2 is the main form plus the opened subform, which sits at index 1.
        assertEquals(2, form.stackedLayout.getFormCount());
        SubFormsFragment sub = (SubFormsFragment) form.stackedLayout.forms.get(1);
        ((TextQuestionControllerBase) sub.controllers.get(0)).editText.setText("North yard");
        Harness.runServerWork();
        assertEquals("North yard", site.preview.getText().toString());
        // The answer is kept so the test can check after closing that the fragment no longer
        // listens to it.
        Answer place = sub.controllers.get(0).getAnswer();
        sub.closeForm();
        Harness.runServerWork();
        assertEquals(1, form.stackedLayout.getFormCount());
        // Closing the subform must unregister the fragment from the answer it edited; otherwise
        // the answer would keep a reference to the closed fragment.
        assertFalse(place.listeners.contains(sub));

        // The manual opens in another app through the FileProvider, from its copy in shared storage;
        // until that copy is made (off the UI thread) a tap only says it is not available yet.
        ResourceQuestionController manual = (ResourceQuestionController) controllerAt(form, "/inspection/manual");
        // A one-element array carries the started intent out of the lambda.
        Intent[] started = new Intent[1];
        // The tap is repeated on every poll because taps made before the shared-storage copy
        // exists only report that the manual is unavailable and start nothing.
        waitFor(() -> {
            ((View) manual.fileName.getParent()).performClick();
            started[0] = shadowOf(form).getNextStartedActivity();
            return started[0] != null && Intent.ACTION_VIEW.equals(started[0].getAction());
        });
        Intent view = started[0];
        assertEquals("text/plain", view.getType());
        try (InputStream in = form.getContentResolver().openInputStream(view.getData())) {
            // The manual read back through the content Uri must match the server's data file byte
            // for byte, decoded as UTF-8. The path is relative to the test's working directory.
            assertEquals(new String(Files.readAllBytes(new File("stubs/server/data/resources/43-safety-manual.txt").toPath()),
                    StandardCharsets.UTF_8), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void repeatRowsRenumberWhenOneIsRemovedAndOccursLimitsHold() throws Exception {
        FormCompletionActivity form = open(101);
        RepeatQuestionController items = (RepeatQuestionController) controllerAt(form, "/inspection/items");
        // Two rows are added on the answer directly rather than through the UI, then named through
        // their indexed paths.
        items.answer.addAnswer();
        items.answer.addAnswer();
        ((StringAnswer) form.submission.getAnswer("/inspection/items[0]/name")).setAnswer("Bolt");
        ((StringAnswer) form.submission.getAnswer("/inspection/items[1]/name")).setAnswer("Nut");
        Harness.runServerWork();

        // Removes the first row ("Bolt") and confirms the removal in the dialog that follows.
        items.tableLayout.getChildAt(0).findViewById(R.id.clear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.runServerWork();
        assertEquals(1, items.tableLayout.getChildCount());
        assertEquals("Nut x 1", preview(items, 0));
        items.tableLayout.getChildAt(0).findViewById(R.id.layout).performClick();
        RepeatQuestionActivity row = (RepeatQuestionActivity) Harness.startNextActivity();
        // Opening the remaining row shows "Nut" at index 0, so the rows were renumbered after the
        // deletion.
        assertEquals("Nut", row.answers[0].getSavableAnswer());
        items.answer.deleteAnswer(1);
        assertEquals(1, items.answer.childCount());

        // maxOccurs 20.
        for (int i = 0; i < 20; i++) {
            items.answer.addAnswer();
        }
        assertFalse(items.answer.validate());
        assertEquals(form.getString(R.string.repeat_answer_too_many_error), items.answer.getValidationError(form));
        // A subform (min = max = 1) keeps its one group.
        RepeatAnswer site = (RepeatAnswer) form.submission.getAnswer("/inspection/site");
        assertThrows(IllegalStateException.class, site::addAnswer);
        assertThrows(IllegalStateException.class, () -> site.deleteAnswer(0));
        // minOccurs 1: the dispatched delivery's parcels, all removed.
        Submission delivery = new Submission(ready(103), form, true, null);
        RepeatAnswer parcels = (RepeatAnswer) delivery.getAnswer("/delivery/parcels");
        // Clearing leaves zero parcels, below the minimum of one.
        parcels.clearAnswer();
        assertFalse(parcels.validate());
        assertEquals(form.getString(R.string.repeat_answer_too_few_error), parcels.getValidationError(form));
    }

    @Test
    public void readOnlyRepeatAndPhotoStayLockedWhenTheirAnswersChange() throws Exception {
        // Read-only comes from the form's binds; these controllers are told so directly.
        FormCompletionActivity inspection = open(101);
        RepeatQuestionController items = (RepeatQuestionController) controllerAt(inspection, "/inspection/items");
        // Read-only is set before the row is added, so the new row's view is built while the lock
        // is on.
        items.updateReadonly(true);
        items.answer.addAnswer();
        Harness.runServerWork();
        assertFalse(items.tableLayout.getChildAt(0).findViewById(R.id.clear).isEnabled());
        // The first form is closed before the next one is opened in the same test.
        inspection.clearActiveSubmissionAndFinish();

        FormCompletionActivity form = open(102);
        ImageQuestionController photo = controller(form, ImageQuestionController.class);
        photo.updateReadonly(true);
        File shot = new File(form.getCacheDir(), "shot.jpg");
        writeJpeg(shot, 40, 40);
        // The answer changes after the lock is set; the lock must survive that change.
        photo.answer.setAnswer(form, shot);
        Harness.runServerWork();
        assertFalse(photo.imageQuestionModel.hasCamera());
        assertFalse(photo.imageQuestionModel.hasGallery());
        // Drops earlier started activities so the null check below sees only what these two clicks
        // start.
        shadowOf(form).clearNextStartedActivities();
        photo.cameraIconLayout.performClick();
        photo.galleryIconLayout.performClick();
        Harness.runServerWork();
        assertNull(shadowOf(form).getNextStartedActivityForResult());
    }

    /**
     * Polls FormStore until the form exists and its state is READY, then returns it. Like every
     * waitFor, it fails after about ten seconds.
     */
    static Form ready(long formId) throws InterruptedException {
        BooleanSupplier isReady = () -> FormStore.getInstance().findFormById(formId) != null
                && FormStore.getInstance().findFormById(formId).getState() == Form.State.READY;
        waitFor(isReady);
        return FormStore.getInstance().findFormById(formId);
    }

    /**
     * A plain activity stands as the calling screen, as the forms list would be. The intent is
     * keyed by the form's SQL key. setup() takes the form activity through create, start and
     * resume, and the last call drains the work it queued.
     */
    static FormCompletionActivity open(long formId) throws Exception {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = Utils.getFormCompletionIntent(list, ready(formId).getSqlKey());
        FormCompletionActivity activity = Robolectric.buildActivity(FormCompletionActivity.class, intent).setup().get();
        Harness.runServerWork();
        return activity;
    }

    /**
     * Returns the first controller of the type in the activity's order. If a form has several, the
     * later ones cannot be reached this way; if it has none, the test fails with an
     * AssertionError.
     */
    static <T extends QuestionController> T controller(FormCompletionActivity activity, Class<T> type) {
        for (QuestionController c : activity.getControllers()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Matches the answer path exactly, so "/inspection/items" does not match the rows under
     * "/inspection/items[0]".
     */
    static QuestionController controllerAt(FormCompletionActivity activity, String path) {
        for (QuestionController c : activity.getControllers()) {
            if (c.getAnswer().getPath().equals(path)) {
                return c;
            }
        }
        throw new AssertionError("no question at " + path);
    }

    /**
     * The row index is the child index in the repeat's table layout, which stays in step with the
     * answers after a deletion.
     */
    static String preview(RepeatQuestionController repeat, int row) {
        return ((TextView) repeat.tableLayout.getChildAt(row).findViewById(R.id.preview)).getText().toString();
    }

    /** Waits for work on other threads (the app's pool, the barcode decoder), running the main looper. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Returns at once when the condition already holds. Otherwise it runs pending work and
        // sleeps 10 ms between checks, failing after 10 seconds, which is at most about a thousand
        // polls.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Harness.runServerWork();
        }
    }

    static void writeJpeg(File file, int width, int height) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            // A new bitmap with no pixels set, saved as a JPEG at quality 90; only the width and
            // height matter to the tests.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * One gesture sharing a single down time: down at (10, 10), a move to (60, 40) 10 ms later,
     * and up at (90, 70) at 20 ms.
     */
    static void stroke(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 70, 0));
    }
}
