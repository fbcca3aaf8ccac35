/*
 * Robolectric tests that place every home-screen widget through WidgetHost and check the rendered
 * views against values written to shared preferences beforehand. Each test except the privacy one
 * calls agreePrivacyPolicy first, then commits keys through the shared prefs editor, places a
 * widget and inspects the returned view. The helpers at the end read text, drawable resource ids
 * and background colours from that view. assertOpens taps a container and checks the Intent it
 * produces.
 */
package com.kproduce.everything.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kproduce.everything.MainActivity;
import com.kproduce.everything.R;
import com.kproduce.everything.WidgetHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;
import java.util.List;

/** Each widget as the home screen places it, fed by what the Flutter side stores. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Editor that tests write widget data through; each batch is committed before place so the
     * widget reads the new values.
     */
    private final SharedPreferences.Editor prefs = WidgetHost.homeWidgetPrefs();

    @Test
    public void noWidgetIsDrawnUntilThePrivacyPolicyIsAgreed() throws Exception {
        List<Class<? extends AppWidgetProvider>> widgets = WidgetHost.widgets();
        // The host knows exactly seven providers, so adding or removing a widget changes this
        // count.
        assertEquals(7, widgets.size());
        for (Class<? extends AppWidgetProvider> widget : widgets) {
            // The simple class name is the assertion message, so a failure names the widget that
            // drew before agreement.
            assertNull(widget.getSimpleName(), WidgetHost.place(widget));
        }
        // Either the bare key or the "flutter."-prefixed key in FlutterSharedPreferences counts as
        // agreement; clear() below drops the bare key so the prefixed one is tested alone.
        flutterPrefs().putBoolean("is_show_private_dialog", true).commit();
        assertNotNull(WidgetHost.place(QuickRecordWidget.class));
        flutterPrefs().clear().putBoolean("flutter.is_show_private_dialog", true).commit();
        assertNotNull(WidgetHost.place(CalendarWidget.class));
    }

    @Test
    public void quickRecordOpensTheQuickRecordAction() throws Exception {
        WidgetHost.agreePrivacyPolicy();
        assertOpens("quick_record", WidgetHost.place(QuickRecordWidget.class), R.id.widget_container);
    }

    @Test
    public void reminderShowsWhetherARecordExists() throws Exception {
        WidgetHost.agreePrivacyPolicy();
        View notYet = WidgetHost.place(ReminderWidget.class);
        assertEquals("还没记录呀", text(notYet, R.id.widget_title));
        assertEquals("球球你，记一下下吧！", text(notYet, R.id.widget_content));
        assertEquals(R.drawable.ic_bear_widget_1, image(notYet, R.id.widget_bear));
        assertEquals(R.drawable.widget_reminder_circle_blue, background(notYet, R.id.widget_circle));

        // Flipping this one flag switches title, text, bear image and circle colour together.
        prefs.putBoolean("reminder_has_recorded", true).commit();
        View recorded = WidgetHost.place(ReminderWidget.class);
        assertEquals("太棒了！", text(recorded, R.id.widget_title));
        assertEquals("留下了珍贵的回忆✨", text(recorded, R.id.widget_content));
        assertEquals(R.drawable.ic_bear_widget_2, image(recorded, R.id.widget_bear));
        assertEquals(R.drawable.widget_reminder_circle_green, background(recorded, R.id.widget_circle));
        assertOpens("quick_record", recorded, R.id.widget_container);
    }

    @Test
    public void randomReview2x2ShowsTheStoredNote() throws Exception {
        WidgetHost.agreePrivacyPolicy();
        // GregorianCalendar months are zero-based, so 4 is May and the time renders as "09:05".
        // The image list holds an empty entry and "a.jpg"; the image icon still shows.
        prefs.putString("random_note_date", "2026年5月3日")
                .putString("random_note_content", "标题\n正文")
                .putBoolean("random_note_has_title", true)
                .putLong("random_note_create_time", new GregorianCalendar(2026, 4, 3, 9, 5).getTimeInMillis())
                .putInt("random_note_classify_color", 2)
                .putString("random_note_classify_name", "旅行")
                .putString("random_note_images", "[\"\", \"a.jpg\"]")
                .putInt("random_note_weather", 4)
                .putInt("random_note_mood", 2)
                .commit();
        View view = WidgetHost.place(RandomReview2x2Widget.class);
        assertEquals("2026年5月3日", text(view, R.id.widget_date));
        Spanned content = (Spanned) ((TextView) view.findViewById(R.id.widget_content)).getText();
        assertEquals("标题\n正文", content.toString());
        // With random_note_has_title set, the first line gets a bold span ending at 2, the length
        // of "标题", so the newline and body stay plain.
        StyleSpan title = content.getSpans(0, content.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, title.getStyle());
        assertEquals(2, content.getSpanEnd(title));
        assertEquals("09:05", text(view, R.id.widget_time));
        assertEquals("旅行", text(view, R.id.widget_classify));
        // Classify colour index 2 is drawn as rgb(76, 175, 80).
        assertEquals(Color.rgb(76, 175, 80), color(view, R.id.widget_classify));
        // By default the name label is shown and the coloured dot is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.widget_classify_dot).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_image_icon).getVisibility());
        assertEquals(R.drawable.ic_weather_rain, image(view, R.id.widget_weather));
        assertEquals(R.drawable.ic_mood_happy_plus, image(view, R.id.widget_mood));
        assertOpens("random_review", view, R.id.widget_container);

        // Turning the name off swaps the label for the dot, which keeps the same colour.
        prefs.putBoolean("random_note_show_classify_name", false).commit();
        View dot = WidgetHost.place(RandomReview2x2Widget.class);
        assertEquals(View.GONE, dot.findViewById(R.id.widget_classify).getVisibility());
        assertEquals(View.VISIBLE, dot.findViewById(R.id.widget_classify_dot).getVisibility());
        assertEquals(Color.rgb(76, 175, 80), color(dot, R.id.widget_classify_dot));
    }

    @Test
    public void randomReview4x2SplitsTheStoredDate() throws Exception {
        WidgetHost.agreePrivacyPolicy();
        // "2026年5月3日" is split into zero-padded day "03", month "05月" and year "2026"; "周日" is cut
        // to its last character "日".
        prefs.putString("random_note_date", "2026年5月3日").putString("random_note_week", "周日").commit();
        View view = WidgetHost.place(RandomReview4x2Widget.class);
        assertEquals("03", text(view, R.id.widget_day));
        assertEquals("05月", text(view, R.id.widget_month));
        assertEquals("日", text(view, R.id.widget_week));
        assertEquals("2026", text(view, R.id.widget_year));
    }

    @Test
    public void randomReview4x4ShowsTheDateAndWeekAsStored() throws Exception {
        WidgetHost.agreePrivacyPolicy();
        // The date is stored here under the "flutter."-prefixed key and is still shown as is.
        prefs.putString("flutter.random_note_date", "2026年5月3日").putString("random_note_week", "周日").commit();
        View view = WidgetHost.place(RandomReview4x4Widget.class);
        assertEquals("2026年5月3日", text(view, R.id.widget_date));
        assertEquals("周日", text(view, R.id.widget_week));
    }

    @Test
    public void simpleCalendarLaysOutTheStoredMonth() throws Exception {
        WidgetHost.agreePrivacyPolicy();
        // Year, month and count are stored as strings; calendar_dates maps "yyyy/MM/dd" to hasNote
        // and cover.
        prefs.putString("calendar_year", "2026").putString("calendar_month", "2")
                .putString("calendar_month_note_count", "5")
                .putString("calendar_dates", "{\"2026/02/03\":{\"hasNote\":true,\"cover\":\"asset://a.jpg\"},"
                        + "\"2026/02/04\":{\"hasNote\":false,\"cover\":\"\"}}")
                .commit();
        View view = WidgetHost.place(SimpleCalendarWidget.class);
        assertEquals("2月", text(view, R.id.widget_calendar_month));
        assertEquals("5篇日记", text(view, R.id.widget_calendar_note_count));
        // 1 February 2026 is a Sunday: the last column of a Monday-first week. 28 days fill five rows.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.widget_day_cell_5).getVisibility());
        // Cells count from 0, so day 1 at index 6 puts day 28 at 6 + 27 = 33. Five rows cover
        // indices 0 to 34, leaving 34 as trailing padding and 35 starting an unused sixth row.
        assertEquals("1", text(view, R.id.widget_day_6));
        assertEquals("28", text(view, R.id.widget_day_33));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.widget_day_cell_34).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.widget_day_cell_35).getVisibility());
        // Cell 8 is 3 February (8 - 5), which has a note, so it gets the note background and icon;
        // cell 9 is 4 February, stored with hasNote false.
        assertEquals(R.drawable.widget_calendar_cell_has_note, background(view, R.id.widget_day_cell_8));
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_day_icon_8).getVisibility());
        assertEquals(R.drawable.widget_calendar_cell_no_note, background(view, R.id.widget_day_cell_9));
        assertEquals(View.GONE, view.findViewById(R.id.widget_day_icon_9).getVisibility());
        assertOpens("calendar", view, R.id.widget_calendar_container);
    }

    /**
     * Taps the given container and expects an Intent for MainActivity whose "action" extra names
     * the screen to open.
     */
    static void assertOpens(String action, View widget, int containerId) {
        Intent opened = WidgetHost.tap(widget.findViewById(containerId));
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(action, opened.getStringExtra("action"));
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric's drawable shadow reports the resource id the drawable was loaded from, so
     * results compare directly with R.drawable ids.
     */
    static int image(View widget, int id) {
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int background(View widget, int id) {
        // Same lookup as image, but on the view's background instead of an ImageView's drawable.
        return shadowOf(widget.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static int color(View widget, int id) {
        // The classify label and dot backgrounds are plain ColorDrawables, so the cast reads their
        // colour straight out.
        return ((ColorDrawable) widget.findViewById(id).getBackground()).getColor();
    }

    /**
     * Opens the "FlutterSharedPreferences" file directly. Only the privacy test uses it, to check
     * which agreement keys unlock drawing.
     */
    private SharedPreferences.Editor flutterPrefs() {
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();
    }
}
