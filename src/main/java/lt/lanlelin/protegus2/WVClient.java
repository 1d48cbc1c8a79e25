/*
 * Hooks into a WebView's loading to report load errors and page completion back to the owning
 * FullscreenActivity. A load error becomes a message of the code, the description and the request
 * path. That message is logged and, once the parent's web app is loaded, also passed into page
 * JavaScript. A finished page load is handed straight to the parent.
 */
package lt.lanlelin.protegus2;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.Socket;

public class WVClient extends WebViewClient {

    private final Context context;
    private final FullscreenActivity myParent;
    private Socket mSocket;

    public WVClient(Context context, FullscreenActivity myParent) {
        this.context = context;
        this.myParent = myParent;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String errorMessage = null;
        String suffix = "";
        int errorCode;
        CharSequence description;
        // From API 23 the error object gives a code and description; older devices only get a
        // generic message shown by the parent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            errorCode = error.getErrorCode();
            description = error.getDescription();
            // A null description falls back to a fixed text, so the message still carries the
            // code, e.g. "(-2) " plus that text.
            if (description == null) {
                errorMessage = "(" + errorCode + ") Nėra klaidos teksto.";
            } else {
                errorMessage = "(" + errorCode + ") " + description;
            }
            // Only the path of the failing URL is appended, not its host or query.
            if (request.getUrl() != null ) {
                suffix = " " + request.getUrl().getPath();
            }
            errorMessage = errorMessage + suffix;
            Log.d("[WebView]", "Klaida: " + errorMessage);
            // Until the parent's angularLoaded flag is set, the error goes to logcat only.
            if (myParent.angularLoaded) {
                myParent.callJsFunction("phoneStateJsi", "log", new String[]{"s[WebView] Klaida: " + errorMessage, "sAndroid"});
            }
        } else {
            myParent.showMessage("Klaida", 0);
        }

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The parent receives every finished URL, including ones for pages that failed to load.
        myParent.onFinished(url);
    }
}
