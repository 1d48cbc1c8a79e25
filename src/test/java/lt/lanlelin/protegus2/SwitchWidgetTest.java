/*
 * Tests the output switch widget. setUpWidgets logs in and makes widget views rebuild on every
 * update. widgetFor creates and configures a widget for a named output, and the tests then tap it,
 * call onUpdate, or delete it. Results are judged by the output state the portal records, the
 * widget's stored preferences, and the colour at the centre of the drawn icon compared with ON and
 * OFF.
 */
package lt.lanlelin.protegus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import lt.lanlelin.protegus2.requests.RequestFactory;
import portal.Portal;

/** Job 20: the output switch widget. */
public class SwitchWidgetTest extends AppTestBase {

    private AppWidgetManager widgets;

    @Before
    public void setUpWidgets() {
        logIn();
        widgetProviderUnderTest(SwitchWidget.class);
        widgets = AppWidgetManager.getInstance(app);
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
    }

    /**
     * Creates a widget, opens its configure screen by id and picks the output by its row label;
     * the returned id keys both the widget's views and its widget_PREFIX preference file.
     */
    private int widgetFor(String output) {
        int id = shadowOf(widgets).createWidget(SwitchWidget.class, R.layout.switch_widget);
        SwitchWidgetConfigureActivity screen = launch(SwitchWidgetConfigureActivity.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).get();
        AreaWidgetTest.row(screen, output).performClick();
        screen.findViewById(R.id.add_button).performClick();
        return id;
    }

    /** The colour in the middle of the widget's icon, as a person sees it. */
    private int icon(int widgetId) {
        // The icon must be a BitmapDrawable; its centre pixel is sampled, away from the edges of
        // the image.
        Bitmap shown = ((BitmapDrawable) ((ImageView) shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget_icon)).getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    /**
     * The expected centre colours of the drawn on and off icons, as packed ARGB ints.
     */
    private static final int ON = 0xffffd000;
    private static final int OFF = 0xff606060;

    /**
     * Reads whether the portal's output at a list index is on; in these tests index 0 is Gate and
     * index 1 is Heating.
     */
    private boolean portalOutputOn(int index) {
        return Portal.state().getAsJsonArray("outputs").get(index).getAsJsonObject().get("on").getAsBoolean();
    }

    @Test
    public void tappingTheWidgetSwitchesTheOutputAndRedrawsIt() {
        int id = widgetFor("Gate");
        assertEquals("Gate", ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.appwidget_text)).getText().toString());
        assertEquals(OFF, icon(id));

        // The tap reaches the portal in the background, and after AndroidHost.run the output is on
        // and the widget is redrawn in the ON colour.
        shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_icon).performClick();
        AndroidHost.run();
        assertTrue(portalOutputOn(0));
        assertEquals(ON, icon(id));
    }

    @Test
    public void aDisabledOutputStaysAsItWas() {
        // Heating starts on and is disabled, so a tap on its label must change neither the portal
        // nor the icon.
        int id = widgetFor("Heating");
        assertEquals(ON, icon(id));
        shadowOf(widgets).getViewFor(id).findViewById(R.id.appwidget_text).performClick();
        AndroidHost.run();
        assertTrue(portalOutputOn(1));
        assertEquals(ON, icon(id));
    }

    @Test
    public void anUpdateRefreshesTheStatusAndUsesTheDownloadedIcon() throws Exception {
        int id = widgetFor("Gate");
        // A one-pixel image is saved where the widget reads the on icon for icon number 3; its
        // colour shows at the centre only if the widget draws this file.
        File on = new File(app.getFilesDir(), "pgm/3/on/icon.png");
        on.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(on)) {
            Bitmap.createBitmap(new int[] { 0xff00ff00 }, 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Switched elsewhere, e.g. in the web app.
        RequestFactory.get().setPgmStatus(5).execute();

        // onUpdate is called directly, as the system does on an update; it must fetch the new
        // state, store pgmState true and redraw with the downloaded icon.
        new SwitchWidget().onUpdate(app, widgets, new int[] { id });
        AndroidHost.run();
        assertTrue(app.getSharedPreferences(Constants.widget_PREFIX + id, Context.MODE_PRIVATE).getBoolean(Constants.Extras.pgmState, false));
        assertEquals("the downloaded icon", 0xff00ff00, icon(id));
    }

    @Test
    public void aDeletedWidgetForgetsItsOutput() {
        int id = widgetFor("Gate");
        // onDeleted must empty the widget's preference file.
        new SwitchWidget().onDeleted(app, new int[] { id });
        assertTrue(app.getSharedPreferences(Constants.widget_PREFIX + id, Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
