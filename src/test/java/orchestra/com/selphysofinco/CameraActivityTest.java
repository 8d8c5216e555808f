/*
 * Drives CameraActivity under Robolectric through its buttons and touches, then checks the views,
 * the camera objects, written files, preferences, toasts and started intents. setUp clears the
 * recorder shadows, makes async tasks run inline and launches through PhoneStart, so each test
 * begins with the back camera previewing. click and drag idle the main looper after dispatching,
 * so posted work has run before the assertions. pixel reads colours from the activity's
 * getScreenShot of the sticker container.
 */
package orchestra.com.selphysofinco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import orchestra.com.selphysofinco.utils.PhotoSortrView;

/** One test a job, through the screen as the launcher starts it, then the rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

    /**
     * Colours the pixel checks compare against: the cacf_button sticker, the orchestra_button
     * sticker, and a bin button pixel that must not reach a saved picture.
     */
    private static final int STICKER_CACF = 0xFFE53935;
    private static final int STICKER_CARTE = 0xFF1E88E5;
    private static final int BIN = 0xFFB71C1C;

    /**
     * Kept so tests can drive the lifecycle, for example pause and resume.
     */
    private ActivityController<? extends Activity> screen;
    private CameraActivity activity;
    private RelativeLayout container;

    @Before
    public void setUp() throws Exception {
        // The recorders keep results in static fields, so these are cleared to stop an earlier
        // test's values from satisfying an assertion here.
        PrintRecorder.jobName = null;
        RepeatingRequestRecorder.handler = null;
        // Any AsyncTask then runs at once on the calling thread, so work started by a click is
        // finished before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen = PhoneStart.launch();
        activity = (CameraActivity) screen.get();
        container = (RelativeLayout) view(R.id.relativelayout_container);
    }

    @Test
    @Config(shadows = RepeatingRequestRecorder.class)
    public void startShowsTheBackCameraPreview() {
        // Camera "0" is the back camera that PhoneStart.launch registers.
        assertEquals("0", activity.cameraDevice.getId());
        assertNotNull(activity.cameraCaptureSessions);
        // The recorder caught the handler passed to setRepeatingRequest; its looper's thread name
        // shows the preview runs off the main thread.
        assertEquals("Camera Background", RepeatingRequestRecorder.handler.getLooper().getThread().getName());
    }

    @Test
    public void switchOpensTheFrontCameraThenTheBackAgain() {
        click(R.id.change_camera_button);
        assertEquals("1", activity.cameraDevice.getId());
        assertNotNull(activity.cameraCaptureSessions);
        click(R.id.change_camera_button);
        assertEquals("0", activity.cameraDevice.getId());
    }

    @Test
    public void switchFindsTheFrontCameraByItsIdAndStaysOnTheBackOneWithoutIt() {
        CameraManager cameras = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).removeCamera("1");
        click(R.id.change_camera_button);
        assertEquals("0", activity.cameraDevice.getId());
        // The new front camera has an id other than "1", so a switch can only find it by its
        // LENS_FACING_FRONT characteristic.
        shadowOf(cameras).addCamera("front", PhoneStart.camera(CameraCharacteristics.LENS_FACING_FRONT));
        click(R.id.change_camera_button);
        click(R.id.change_camera_button);
        assertEquals("front", activity.cameraDevice.getId());
    }

    @Test
    public void cameraThatFailsToOpenIsClosedWithoutACrash() {
        // No idle here, so the camera open is still pending when the callbacks below are fired by
        // hand.
        view(R.id.change_camera_button).performClick();
        // The device ShadowCameraManager is opening, read through reflection from its static
        // field.
        CameraDevice opening = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        CameraDevice.StateCallback callback = ReflectionHelpers.getField(activity, "stateCallback");
        // An error and then a disconnect arrive for the same device; the test fails if either
        // throws or if cameraDevice is left set.
        callback.onError(opening, CameraDevice.StateCallback.ERROR_CAMERA_IN_USE);
        callback.onDisconnected(opening);
        assertNull(activity.cameraDevice);
    }

    @Test
    public void pauseClosesTheCameraAndResumeOpensTheSameOneAgain() {
        click(R.id.change_camera_button);
        screen.pause();
        assertNull(activity.cameraDevice);
        screen.resume();
        // Resume reopens the camera through posted callbacks, which run only when the main looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", activity.cameraDevice.getId());
    }

    @Test
    public void shutterFreezesTheShownFrame() {
        click(R.id.btn_takepicture);
        Bitmap photo = ((BitmapDrawable) ((ImageView) view(R.id.affichage_photo)).getDrawable()).getBitmap();
        // A width equal to the preview TextureView's shows that the frozen photo is the frame on
        // screen.
        assertEquals(view(R.id.texture).getWidth(), photo.getWidth());
        assertEquals(View.VISIBLE, view(R.id.affichage_photo).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_takepicture).getVisibility());
        assertEquals(View.GONE, view(R.id.change_camera_button).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.scrollWatermarks).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.menu_misc_button).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.back_button).getVisibility());
    }

    @Test
    public void stickerButtonLaysItsStickerThatATouchDrags() {
        click(R.id.btn_takepicture);
        click(R.id.cacf_button);
        assertEquals(R.drawable.bt_cacf_1, icon(R.id.cacf_button));
        // Probe point 40 px above the container's centre, where a new sticker, laid at the view
        // centre, is expected to show its colour.
        int x = container.getWidth() / 2, y = container.getHeight() / 2 - 40;
        assertEquals(STICKER_CACF, pixel(x, y));

        // This drag starts at y = 20, outside the sticker, so the sticker must stay where it was.
        drag(container, x, 20, x + 120, 20);
        assertEquals(STICKER_CACF, pixel(x, y));
        drag(container, x, y, x + 120, y);
        assertEquals(STICKER_CACF, pixel(x + 120, y));
        // The old position 50 px to the left no longer shows the sticker, so it moved rather than
        // being copied.
        assertNotEquals(STICKER_CACF, pixel(x - 50, y));
    }

    @Test
    public void twoFingersPinchTheStickerLarger() {
        click(R.id.btn_takepicture);
        click(R.id.cacf_button);
        View sorter = view(R.id.photosortr);
        int x = sorter.getWidth() / 2, y = sorter.getHeight() / 2;
        // 70 px below centre lies outside the sticker at scale 1.
        assertNotEquals(STICKER_CACF, pixel(x, y + 70));

        // The first finger lands on the sticker, so it becomes the touched one.
        sorter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y - 40, 0));
        // The second finger goes down 180 px below the first and then moves away in 40 px steps up
        // to 380 px, widening the pinch. The span doubles as the event time, so times increase.
        for (int span = 180; span <= 380; span += 40) {
            // The first event is POINTER_DOWN for pointer index 1, encoded by shifting the index
            // into the action.
            int action = span == 180 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            sorter.dispatchTouchEvent(twoFingers(action, span, x, y - 40, x, y - 40 + span));
        }
        // The enlarged sticker now covers the point that was outside it.
        assertEquals(STICKER_CACF, pixel(x, y + 70));
    }

    @Test
    public void disabledStickerIsNoLongerDrawn() {
        click(R.id.btn_takepicture);
        click(R.id.cacf_button);
        click(R.id.orchestra_button);
        int x = container.getWidth() / 2, y = container.getHeight() / 2 - 40;
        // The orchestra sticker, added second, lies on top at the probe point.
        assertEquals(STICKER_CARTE, pixel(x, y));
        ((PhotoSortrView) view(R.id.photosortr)).disableImage(7);
        // There are only two stickers, so number 7 is ignored.
        assertEquals(STICKER_CARTE, pixel(x, y));
        ((PhotoSortrView) view(R.id.photosortr)).disableImage(2);
        // Number 2 is the orchestra sticker; with it disabled, the cacf sticker beneath shows
        // again.
        assertEquals(STICKER_CACF, pixel(x, y));
    }

    @Test
    public void textTagTakesTheTypedTextInTheSliderColourAndFollowsTheFinger() {
        click(R.id.btn_takepicture);
        click(R.id.add_text_button);
        assertEquals(R.drawable.bt_texte_1, icon(R.id.add_text_button));
        assertEquals(View.VISIBLE, view(R.id.editTextTag).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.color_picker).getVisibility());
        click(R.id.validate_text_button);
        TextView tag = (TextView) view(R.id.text_final_tag);
        assertEquals(View.VISIBLE, tag.getVisibility());
        // Validating an empty field still shows the tag, with empty text.
        assertEquals("", tag.getText().toString());

        click(R.id.add_text_button);
        ((EditText) view(R.id.editTextTag)).setText("Bonjour");
        View slider = view(R.id.color_picker);
        // A touch at height/7 falls on position 1 of the seven segments with f = 0, which is
        // exactly the red stop.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, slider.getHeight() / 7.0F, 0));
        click(R.id.validate_text_button);
        assertEquals("Bonjour", tag.getText().toString());
        assertEquals(Color.RED, tag.getCurrentTextColor());
        assertEquals(View.GONE, view(R.id.editTextTag).getVisibility());

        // The tag's centre in container coordinates, where the drag starts.
        float x = tag.getX() + tag.getWidth() / 2.0F, y = tag.getY() + tag.getHeight() / 2.0F;
        drag(container, x, y, 100, 300);
        // The tag's centre ends under the finger at (100, 300), within half a pixel.
        assertEquals(100 - tag.getWidth() / 2.0F, tag.getX(), 0.5F);
        assertEquals(300 - tag.getHeight() / 2.0F, tag.getY(), 0.5F);
    }

    @Test
    public void sliderEndsAreWhiteAndBlack() {
        click(R.id.btn_takepicture);
        click(R.id.add_text_button);
        View slider = view(R.id.color_picker);
        // A touch 50 px below the strip clamps to the black end, and the edit field's text colour
        // follows immediately.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, slider.getHeight() + 50, 0));
        assertEquals(Color.BLACK, ((TextView) view(R.id.editTextTag)).getCurrentTextColor());
        // A MOVE to y = -50 clamps to white; no new DOWN is needed because the picker accepted the
        // gesture.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, -50, 0));
        assertEquals(Color.WHITE, ((TextView) view(R.id.editTextTag)).getCurrentTextColor());
    }

    @Test
    public void binRemovesStickersAndTagAndResetsEveryButton() {
        click(R.id.btn_takepicture);
        // Every sticker button is pressed once, and the text tag is opened and then validated
        // below.
        int[] buttons = {R.id.cacf_button, R.id.orchestra_button, R.id.cvco_button, R.id.sofinco_button,
                R.id.love_button, R.id.lm_button, R.id.add_text_button};
        // Matches buttons by index: the icon each button must show after the bin.
        int[] offIcons = {R.drawable.bt_cacf_0, R.drawable.bt_carte_0, R.drawable.bt_cvco_0, R.drawable.bt_sofinco_0,
                R.drawable.bt_love_0, R.drawable.bt_lm_0, R.drawable.bt_texte_0};
        for (int button : buttons) {
            click(button);
        }
        ((EditText) view(R.id.editTextTag)).setText("Bonjour");
        click(R.id.validate_text_button);

        click(R.id.poubelle_button);
        assertEquals("", ((TextView) view(R.id.text_final_tag)).getText().toString());
        // After the bin, the probe point shows neither sticker colour.
        assertFalse(isSticker(pixel(container.getWidth() / 2, container.getHeight() / 2 - 40)));
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(offIcons[i], icon(buttons[i]));
        }
    }

    @Test
    public void saveWritesTheNumberedPictureSkipsATakenNameAndAddsAGalleryRow() throws Exception {
        click(R.id.btn_takepicture);
        click(R.id.cacf_button);
        click(R.id.menu_item_save);
        // The first save of a fresh run is expected as sofincophoto1.png in DCIM/Camera.
        File first = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/sofincophoto1.png");
        byte[] png = Files.readAllBytes(first.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        // A width equal to the container's shows that the saved picture is the container, not the
        // whole screen.
        assertEquals(container.getWidth(), saved.getWidth());
        assertEquals(STICKER_CACF, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2 - 40));
        View bin = view(R.id.poubelle_button);
        // The bin button's colour must not be at its position in the file, so the controls stay
        // out of the picture.
        assertNotEquals(BIN, saved.getPixel(bin.getLeft() + 24, bin.getTop() + 24));
        // count_key holds the last number used in a file name.
        assertEquals(1, activity.getPreferences(Activity.MODE_PRIVATE).getInt("count_key", 0));
        ContentValues row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(first.getAbsolutePath(), row.getAsString(MediaStore.Images.Media.DATA));
        assertEquals("La photo a bien été enregistrée.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.menu_misc_button).getVisibility());
        assertEquals(View.VISIBLE, bin.getVisibility());

        // Taking sofincophoto2.png in advance makes the next save skip to 3, which count_key then
        // records.
        assertTrue(new File(first.getParentFile(), "sofincophoto2.png").createNewFile());
        click(R.id.menu_item_save);
        assertTrue(new File(first.getParentFile(), "sofincophoto3.png").length() > 0);
        assertEquals(3, activity.getPreferences(Activity.MODE_PRIVATE).getInt("count_key", 0));
    }

    @Test
    public void emailSavesThenSharesTheFileAndToastsWhenSent() {
        click(R.id.btn_takepicture);
        click(R.id.menu_item_email);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(59835, chooser.requestCode);
        // The chooser carries the actual share intent in EXTRA_INTENT.
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/sofincophoto1.png");
        assertEquals(Uri.fromFile(saved), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The file is written before it is shared, not just named.
        assertTrue(saved.length() > 0);

        // Delivers RESULT_OK for the chooser request, which should produce the sent toast.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("L'email a bien été envoyé.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureThatCannotBeWrittenIsNeitherToldSavedNorShared() {
        click(R.id.btn_takepicture);
        // delete succeeds only on the empty folder setUp made, so removing it makes the next write
        // fail.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").delete());
        click(R.id.menu_item_email);
        // No chooser is started when saving fails.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("La photo n'a pas pu être enregistrée.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = PrintRecorder.class)
    public void printHandsThePictureToThePrintFrameworkAndBringsTheControlsBack() {
        click(R.id.btn_takepicture);
        click(R.id.menu_item_print);
        // The recorder caught the job name passed to PrintManager.print.
        assertEquals("Imprimer cette photo", PrintRecorder.jobName);
        assertNotNull(PrintRecorder.adapter);
        assertEquals(View.VISIBLE, view(R.id.back_button).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.menu_misc_button).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.scrollWatermarks).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.poubelle_button).getVisibility());
    }

    @Test
    public void backClosesTheCameraAndStartsAFreshScreen() {
        click(R.id.btn_takepicture);
        click(R.id.back_button);
        assertNull(activity.cameraDevice);
        // Back restarts the screen by launching a new CameraActivity and finishing this one.
        assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Records the print job that Robolectric's missing PrintManager shadow would drop. */
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        /**
         * Static so the tests can read what the shadow saw through the class, without holding the
         * shadow instance.
         */
        static String jobName;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = printJobName;
            adapter = documentAdapter;
            // No PrintJob exists here, so null is returned.
            return null;
        }
    }

    /** Records the handler of the repeating request, which Robolectric's session stand-in drops. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class RepeatingRequestRecorder extends ShadowCameraCaptureSessionImpl {
        static Handler handler;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            RepeatingRequestRecorder.handler = handler;
            // Delegating keeps the stock shadow's session behaviour while recording the handler.
            return super.setRepeatingRequest(request, callback, handler);
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Runs whatever the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int icon(int id) {
        // The resource id the icon's drawable was loaded from, so it can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private int pixel(int x, int y) {
        // A fresh screenshot on every call, so it reflects the latest state; x and y are container
        // coordinates.
        return activity.getScreenShot(container).getPixel(x, y);
    }

    private static boolean isSticker(int color) {
        return color == STICKER_CACF || color == STICKER_CARTE;
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // DOWN at time 0, one MOVE at 10 and UP at 20: the finger jumps straight to the target in
        // a single move.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent twoFingers(int action, long time, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The two pointers need distinct ids, 0 and 1; pointer 0 keeps the default id.
        properties[1].id = 1;
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        // Two pointers with metaState, buttonState, deviceId, edgeFlags, source and flags all 0,
        // and an x and y precision of 1.
        return MotionEvent.obtain(0, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
