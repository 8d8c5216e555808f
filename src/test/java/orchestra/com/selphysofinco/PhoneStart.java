/*
 * launch is shared by CameraActivityTest.setUp and this class's own start test, which renders the
 * launched window's decor view into an ARGB_8888 bitmap and writes it as a PNG. The cameras and
 * the DCIM folder must exist before setup() creates the activity, so the activity finds them when
 * it starts. The SurfaceTexture is handed over only after setup, once the TextureView has been
 * laid out and has its listener.
 */
package orchestra.com.selphysofinco;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: Robolectric stands in for the phone, and this class does the phone's part. It
 * registers a back camera "0" and a front camera "1", gives external storage its DCIM/Camera
 * folder, starts the manifest's launcher activity, hands its TextureView a SurfaceTexture as the
 * renderer would, and writes what the screen shows to target/camera-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

    static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // CameraActivityTest asserts on these ids: "0" for the back camera and "1" for the front
        // one.
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));
        // mkdirs does nothing if the folder already exists.
        new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").mkdirs();

        // The activity is built with the manifest's launcher intent, so it starts as the
        // home-screen icon would start it.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views have a size.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launcher).setup();
        Activity activity = controller.get();

        TextureView textureView = (TextureView) activity.findViewById(R.id.texture);
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        textureView.setSurfaceTexture(surfaceTexture);
        // Nothing renders under Robolectric, so the listener is called directly with the view's
        // laid-out size; this is what lets the activity open its camera.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, textureView.getWidth(), textureView.getHeight());
        // Runs the camera open and session callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static CameraCharacteristics camera(int lensFacing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, lensFacing);
        // Output sizes of 1280×720 and 640×480, and 1280×720 again for format 0x21.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 720))
                .addOutputSize(new Size(640, 480))
                .addOutputSize(0x21, new Size(1280, 720))
                .build());
        return characteristics;
    }

    @Test
    public void start() throws Exception {
        View screen = launch().get().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory; try-with-resources closes the stream even
        // if compress throws.
        try (OutputStream out = new FileOutputStream("target/camera-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
