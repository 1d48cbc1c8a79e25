package lt.lanlelin.protegus2;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps every URL the app loads, the JavaScript calls to the web app among them. As on a device,
 * a javascript: URL runs in the page and does not change the page's URL.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> loaded = Collections.synchronizedList(new ArrayList<>());
    private String page;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        if (!url.startsWith("javascript:"))
            page = url;
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected String getUrl() {
        return page;
    }

    static String page(WebView webView) {
        return ((RecordingWebView) Shadow.extract(webView)).page;
    }

    /** The JavaScript calls made to one function of the web app, e.g. "statusJsi.onArea(". */
    static List<String> calls(String function) {
        List<String> found = new ArrayList<>();
        synchronized (loaded) {
            for (String url : loaded)
                if (url.startsWith("javascript:") && url.contains("window." + function))
                    found.add(url);
        }
        return found;
    }
}
