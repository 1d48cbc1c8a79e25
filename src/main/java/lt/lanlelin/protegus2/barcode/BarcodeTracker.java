/*
 * Gets new barcodes from the vision pipeline and passes those with a display value to a callback
 * that the creating context implements.
 */
package lt.lanlelin.protegus2.barcode;

import android.content.Context;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

@SuppressWarnings("WeakerAccess")
class BarcodeTracker extends Tracker<Barcode> {
    private final BarcodeGraphicTrackerCallback mListener;
    BarcodeTracker(Context context) {
        // The context must implement BarcodeGraphicTrackerCallback, or this cast throws
        // ClassCastException when the tracker is built.
        mListener = (BarcodeGraphicTrackerCallback) context;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        // A barcode whose displayValue is null is silently dropped.
        if (item.displayValue != null) {
            mListener.onDetectedQrCode(item);
        }
    }

    public interface BarcodeGraphicTrackerCallback {
        void onDetectedQrCode(Barcode qrCode);
    }
}
