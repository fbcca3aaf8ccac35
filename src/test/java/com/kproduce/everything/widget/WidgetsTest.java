package com.kproduce.everything.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;

import com.kproduce.everything.WidgetHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Each widget as the home screen places it, fed by what the Flutter side stores. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void noWidgetIsDrawnUntilThePrivacyPolicyIsAgreed() throws Exception {
        List<Class<? extends AppWidgetProvider>> widgets = WidgetHost.widgets();
        assertEquals(7, widgets.size());
        for (Class<? extends AppWidgetProvider> widget : widgets) {
            assertNull(widget.getSimpleName(), WidgetHost.place(widget));
        }
        flutterPrefs().putBoolean("is_show_private_dialog", true).commit();
        assertNotNull(WidgetHost.place(QuickRecordWidget.class));
        flutterPrefs().clear().putBoolean("flutter.is_show_private_dialog", true).commit();
        assertNotNull(WidgetHost.place(CalendarWidget.class));
    }

    private SharedPreferences.Editor flutterPrefs() {
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();
    }
}
