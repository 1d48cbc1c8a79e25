// Stand-in for Google Play services' vision module (not to be had here): opens
// android.hardware.Camera for the preview and passes each preview frame to the detector.
// See README, "Stand-ins".
package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class CameraSource {
    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }

    private final Detector<?> detector;
    private Camera camera;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        camera = Camera.open();
        if (camera == null)
            throw new IOException("No camera");
        camera.setPreviewDisplay(holder);
        // Frames reach the detector straight from the camera's preview callback, whereas Play
        // services' CameraSource hands them to a separate processing thread.
        camera.setPreviewCallback((data, cam) -> {
            Camera.Size size = cam.getParameters().getPreviewSize();
            detector.receiveFrame(data, size.width, size.height);
        });
        camera.startPreview();
        return this;
    }

    public void release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        detector.release();
    }
}
