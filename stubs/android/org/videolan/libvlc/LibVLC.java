// Stand-in for LibVLC (a native video renderer that can't load here). See README, "Stand-ins".
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    public LibVLC(Context context) {
    }

    public void release() {
    }
}
