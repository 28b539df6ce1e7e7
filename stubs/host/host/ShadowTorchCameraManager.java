/*
 * Stand-in for the device's torch reports: as on a device, a torch callback is told each torch's
 * current state as soon as it is registered (Robolectric's own shadow only stores it).
 */
package host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

@Implements(CameraManager.class)
public class ShadowTorchCameraManager extends ShadowCameraManager {
    @Implementation
    @Override
    protected void registerTorchCallback(CameraManager.TorchCallback callback, Handler handler) {
        super.registerTorchCallback(callback, handler);
        try {
            for (String id : getCameraIdList()) {
                if (Boolean.TRUE.equals(getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    callback.onTorchModeChanged(id, getTorchMode(id));
                }
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
