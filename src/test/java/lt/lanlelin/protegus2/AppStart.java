/*
 * Acts as a manual launch of the app rather than a check: no assertions are made. It starts the
 * launcher activity, lets AndroidHost run all the work that follows, then prints the loaded page,
 * any language chooser, the first activity started after that with its visible texts, and the
 * toasts shown. Finally it draws the screen into target/screen.png.
 */
package lt.lanlelin.protegus2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would (README, "Start"): the manifest's launcher activity with the
 * launcher's intent, or with -Dapp.path as a notification's "path" extra (or a link's data URI
 * when it holds "://"). Prints what a person would see and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        AndroidHost.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String path = System.getProperty("app.path", "");
        // A value containing "://" is treated as a link and opened with ACTION_VIEW; any other
        // non-empty value is passed as the path extra.
        if (path.contains("://")) {
            launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(path));
        } else if (!path.isEmpty()) {
            launch.putExtra(Constants.PATH_KEY, path);
        }
        System.out.println("== Starting " + launch.getComponent().getClassName() + (path.isEmpty() ? "" : " at " + path));
        // setup() takes the activity through create, start and resume, as a real launch does.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        // Services, queued jobs and main-thread messages are run until none are left, so the page
        // load and its broadcasts have already happened before anything is read.
        AndroidHost.run();

        WebView webView = activity.findViewById(R.id.web_view);
        System.out.println("== Page loaded: " + RecordingWebView.page(webView));
        // The language chooser's entries are printed only when it is visible.
        if (activity.findViewById(R.id.lang_container).getVisibility() == View.VISIBLE) {
            System.out.println("== Language chooser: " + ((TextView) activity.findViewById(R.id.language_list_text)).getText());
            ViewGroup languages = activity.findViewById(R.id.language_list_container);
            for (int i = 0; i < languages.getChildCount(); i++)
                System.out.println("   - " + ((TextView) languages.getChildAt(i).findViewById(R.id.lang_text)).getText());
        }
        // getNextStartedActivity hands over the first activity started and removes it, so only
        // that one is followed. An intent without a component, such as an implicit one, can't be
        // built and is skipped.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("== Next activity: " + next.getComponent().getClassName() + " " + next.getExtras());
            activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
            AndroidHost.run();
            print(activity.getWindow().getDecorView());
        }
        // A toast with the app's own layout is read from its R.id.text view; otherwise the text of
        // the latest toast is printed.
        for (Toast toast : shadowOf(app).getShownToasts()) {
            TextView text = toast.getView() == null ? null : toast.getView().findViewById(R.id.text);
            System.out.println("== Toast: " + (text != null ? text.getText() : ShadowToast.getTextOfLatestToast()));
        }

        View screen = activity.getWindow().getDecorView();
        // GraphicsMode NATIVE makes the Canvas draw real pixels, so the PNG shows the screen as
        // laid out. The "target" folder must exist, or FileOutputStream throws.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screen saved: target/screen.png");
    }

    /**
     * Walks the tree depth-first in child order. An invisible or gone view hides its whole
     * subtree, and any TextView subclass with text, such as a Button, is printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
