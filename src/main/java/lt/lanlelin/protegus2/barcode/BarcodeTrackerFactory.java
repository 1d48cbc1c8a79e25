/*
 * Makes one BarcodeTracker per detected barcode for a MultiProcessor, sharing the stored context.
 */
package lt.lanlelin.protegus2.barcode;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

@SuppressWarnings("WeakerAccess")
class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private final Context mContext;

    BarcodeTrackerFactory(Context context) {
        mContext = context;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // The barcode argument is unused; every tracker gets the same context and so reports to
        // the same callback.
        return new BarcodeTracker(mContext);
    }
}
