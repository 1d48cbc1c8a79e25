/*
 * Runs a QR scan. onCreate starts the camera at once when permission is held, or asks for it and
 * picks up again in onRequestPermissionsResult. startCameraSource builds a detector limited to QR
 * codes; its MultiProcessor makes a tracker for each code found through BarcodeTrackerFactory, and
 * the tracker calls back onDetectedQrCode. The first code found becomes the result and ends the
 * activity, and onDestroy frees the camera.
 */
package lt.lanlelin.protegus2.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import lt.lanlelin.protegus2.Constants;
import lt.lanlelin.protegus2.R;

/**
 * QR scanner. Shows the camera preview and returns the first QR code found under extra "Barcode"
 * with CommonStatusCodes.SUCCESS. A refused camera returns CommonStatusCodes.ERROR.
 */
public class BarcodeCaptureActivity extends Activity implements BarcodeTracker.BarcodeGraphicTrackerCallback {
    private CameraSource mCameraSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_capture);

        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCameraSource();
        } else {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, Constants.RequestCodes.PERMISSION_CHECK_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are not this activity's.
        if (requestCode != Constants.RequestCodes.PERMISSION_CHECK_CAMERA)
            return;
        // grantResults is empty when the request was interrupted; that case counts as a refusal,
        // like an outright denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCameraSource();
        } else {
            setResult(CommonStatusCodes.ERROR);
            finish();
        }
    }

    private void startCameraSource() {
        BarcodeDetector detector = new BarcodeDetector.Builder(getApplicationContext()).setBarcodeFormats(Barcode.QR_CODE).build();
        detector.setProcessor(new MultiProcessor.Builder<>(new BarcodeTrackerFactory(this)).build());
        mCameraSource = new CameraSource.Builder(getApplicationContext(), detector).build();
        try {
            // Any failure to open the camera or the preview surface ends the scan with ERROR, just
            // as a refusal does.
            mCameraSource.start(((SurfaceView) findViewById(R.id.preview)).getHolder());
        } catch (Exception e) {
            Log.d("BarcodeCapture", "Camera failed: " + e.getMessage());
            setResult(CommonStatusCodes.ERROR);
            finish();
        }
    }

    @Override
    public void onDetectedQrCode(Barcode qrCode) {
        // The detector can report more codes before the activity is gone; this check lets only the
        // first one set the result.
        if (isFinishing())
            return;
        Intent data = new Intent();
        data.putExtra("Barcode", qrCode);
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This stays null when the permission was refused, so there is nothing to release then.
        if (mCameraSource != null)
            mCameraSource.release();
    }
}
