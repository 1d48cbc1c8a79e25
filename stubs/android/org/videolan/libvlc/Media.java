// Stand-in for LibVLC (a native video renderer that can't load here): the stream to play.
// See README, "Stand-ins".
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void release() {
    }
}
