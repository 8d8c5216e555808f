/*
 * Overrides only createCaptureSession: when the handler is null, it substitutes one on the calling
 * thread's looper before delegating to the stock shadow, so session callbacks are posted to that
 * looper.
 */
package orchestra.com.selphysofinco;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

/**
 * A mend of Robolectric's own camera stand-in, which posts to the handler it is given: like the
 * real camera device, a null handler means the calling thread's looper.
 */
@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowNullHandlerCameraDevice extends ShadowCameraDeviceImpl {

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
            throws CameraAccessException {
        // Looper.myLooper() is the calling thread's looper, or null on a thread without one.
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }
}
