// Stand-in for Google Play services' vision module (not to be had here): a detector finds items
// in camera frames and hands them, keyed by id, to its processor. See README, "Stand-ins".
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private MultiProcessor<T> processor;

    public void setProcessor(MultiProcessor<T> processor) {
        this.processor = processor;
    }

    /**
     * One preview frame in NV21, as android.hardware.Camera delivers it.
     */
    public void receiveFrame(byte[] nv21, int width, int height) {
        SparseArray<T> items = detect(nv21, width, height);
        if (processor != null && items.size() > 0)
            processor.receiveDetections(items);
    }

    protected abstract SparseArray<T> detect(byte[] nv21, int width, int height);

    public void release() {
        processor = null;
    }
}
