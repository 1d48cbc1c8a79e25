/*
 * Tests the camera video screen. open logs in and launches VideoPreviewActivity with a stream URL,
 * a camera name and two outputs, Gate and Heating. A local ServerSocket supplies the stream
 * address: while it is open, loading finishes, and once closed, its port refuses connections and
 * the screen must report the error.
 */
package lt.lanlelin.protegus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import org.junit.Test;

import java.net.ServerSocket;

import lt.lanlelin.protegus2.rtsp.VideoPreviewActivity;
import portal.Portal;

/** Job 16: camera video with output buttons. */
public class VideoTest extends AppTestBase {

    private VideoPreviewActivity open(String url) {
        logIn();
        useLanguage("en");
        // pgmIds and pgmNames are parallel arrays; two entries show two output buttons and hide
        // the third.
        Intent intent = new Intent(app, VideoPreviewActivity.class).putExtra("rtspUrl", url).putExtra("cameraName", "Yard")
                .putExtra("pgmIds", new int[] { 5, 6 }).putExtra("pgmNames", new String[] { "Gate", "Heating" }).putExtra("systemId", 1);
        return launch(VideoPreviewActivity.class, intent).get();
    }

    @Test
    public void theStreamPlaysAndItsButtonsSwitchOutputs() throws Exception {
        // Port 0 takes any free port, and the socket stays open for the whole try block.
        try (ServerSocket camera = new ServerSocket(0)) {
            VideoPreviewActivity video = open("rtsp://127.0.0.1:" + camera.getLocalPort() + "/live");
            assertTrue(AndroidHost.runUntil(() -> video.findViewById(R.id.videoLoadingPb).getVisibility() == View.GONE));
            assertEquals(View.VISIBLE, video.findViewById(R.id.portraitPgm2).getVisibility());
            assertEquals(View.GONE, video.findViewById(R.id.portraitPgm3).getVisibility());

            View gate = video.findViewById(R.id.portraitPgm1);
            gate.performClick();
            // The button is disabled while its request runs and enabled again once the request
            // finishes.
            assertFalse(gate.isEnabled());
            AndroidHost.run();
            assertTrue(gate.isEnabled());
            assertTrue(Portal.state().getAsJsonArray("outputs").get(0).getAsJsonObject().get("on").getAsBoolean());

            video.findViewById(R.id.portraitPgm2).performClick();
            AndroidHost.run();
            // Heating is a disabled output, so its button only brings a toast.
            assertEquals("Output disabled", toast());

            // fullscreenBtn toggles between forced landscape and sensor-driven orientation.
            video.findViewById(R.id.fullscreenBtn).performClick();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
            video.findViewById(R.id.fullscreenBtn).performClick();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, video.getRequestedOrientation());
        }
    }

    @Test
    public void anUnreachableStreamIsReported() throws Exception {
        int closed;
        // Opening and at once closing a socket gives a port that was free a moment ago and now has
        // no listener.
        try (ServerSocket camera = new ServerSocket(0)) {
            closed = camera.getLocalPort();
        }
        VideoPreviewActivity video = open("rtsp://127.0.0.1:" + closed + "/live");
        assertTrue(AndroidHost.runUntil(() -> "The video could not be loaded".equals(toast())));
        assertEquals(View.GONE, video.findViewById(R.id.videoLoadingPb).getVisibility());
    }
}
