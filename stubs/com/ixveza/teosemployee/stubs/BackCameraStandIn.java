/*
 * Stand-in for the phone's back camera, which Robolectric lacks: a camera added to Robolectric's camera
 * service with just the characteristics that CameraX needs to bind Preview and ImageAnalysis to it.
 * No frames flow from it by themselves.
 */
package com.ixveza.teosemployee.stubs;

import static android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING;
import static android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP;
import static android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public class BackCameraStandIn {
    public static void install(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        // These three values are fixed here, whereas a real device reports its own lens facing,
        // sensor orientation and hardware level for each camera it has.
        shadow.set(LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(SENSOR_ORIENTATION, 90);
        shadow.set(INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        Size size = new Size(320, 240); // Robolectric's display takes nothing larger for the preview
        shadow.set(SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(ImageFormat.PRIVATE, size).build());
        Shadows.shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }
}
