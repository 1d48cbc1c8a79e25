package lt.lanlelin.protegus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @Before
    public void setUp() throws Exception {
        AndroidHost.start();
    }

    @Test
    public void startLoadsThePortal() {
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        AndroidHost.run();
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals("https://web.alarm-portal.example", RecordingWebView.page(webView));
    }
}
