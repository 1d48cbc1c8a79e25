// Stand-in for LibVLC (a native video renderer that can't load here). play() renders nothing: it
// reports Opening, then Buffering 100 and Playing when the stream's host accepts a connection on
// its port (RTSP's 554 when the URL names none), or EncounteredError when it doesn't. Events
// arrive on the main thread. See README, "Stand-ins".
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.util.VLCVideoLayout;

import java.net.InetSocketAddress;
import java.net.Socket;

public class MediaPlayer {
    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int EncounteredError = 0x10a;

        public final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private volatile boolean playing;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void attachViews(VLCVideoLayout surfaceFrame, Object displayManager, boolean enableSubtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void play() {
        playing = true;
        final String host = media.uri.getHost();
        final int port = media.uri.getPort() == -1 ? 554 : media.uri.getPort();
        post(new Event(Event.Opening, 0));
        new Thread(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), 5000);
                post(new Event(Event.Buffering, 100));
                post(new Event(Event.Playing, 0));
            } catch (Exception e) {
                post(new Event(Event.EncounteredError, 0));
            }
        }).start();
    }

    private void post(Event event) {
        mainThread.post(() -> {
            if (playing && listener != null)
                listener.onEvent(event);
        });
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        playing = false;
        listener = null;
    }
}
