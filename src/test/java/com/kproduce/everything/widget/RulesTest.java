/*
 * Pins the fallback and error rules that the widgets and RandomReviewHelper rest on. These cover
 * prefixed keys winning over plain ones, the splitting of date strings, preview placeholders and
 * bolding, and what survives malformed JSON. Tests write HomeWidgetPreferences through WidgetHost,
 * agree to the privacy policy before placing widgets, then read texts, visibilities and
 * backgrounds from what was drawn.
 */
package com.kproduce.everything.widget;

import static com.kproduce.everything.widget.WidgetsTest.background;
import static com.kproduce.everything.widget.WidgetsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;

import com.kproduce.everything.R;
import com.kproduce.everything.WidgetHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules and error paths that the widgets rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final SharedPreferences.Editor prefs = WidgetHost.homeWidgetPrefs();
    private final RandomReviewHelper helper = RandomReviewHelper.INSTANCE;

    @Test
    public void aStoredPrefixedKeyWinsEvenWhenFalseOrZero() throws Exception {
        WidgetHost.agreePrivacyPolicy();
        // Each prefixed value is false, zero or non-numeric, while its plain twin differs. A
        // widget that fell back to the plain key would therefore show visibly different output.
        prefs.putBoolean("flutter.reminder_has_recorded", false).putBoolean("reminder_has_recorded", true)
                .putString("flutter.random_note_date", "prefixed").putString("random_note_date", "plain")
                .putLong("flutter.random_note_create_time", 0).putLong("random_note_create_time", 1000)
                .putInt("flutter.random_note_weather", 0).putInt("random_note_weather", 4)
                .putString("flutter.calendar_month", "three").putString("calendar_month", "3")
                .commit();
        assertEquals("还没记录呀", text(WidgetHost.place(ReminderWidget.class), R.id.widget_title));
        View review = WidgetHost.place(RandomReview2x2Widget.class);
        assertEquals("prefixed", text(review, R.id.widget_date));
        // The prefixed zeros are expected to win over 1000 and 4, hiding the time and weather
        // views.
        assertEquals(View.GONE, review.findViewById(R.id.widget_time).getVisibility());
        assertEquals(View.GONE, review.findViewById(R.id.widget_weather).getVisibility());
        // A prefixed month that is no number falls through to the plain key.
        assertEquals("3月", text(WidgetHost.place(SimpleCalendarWidget.class), R.id.widget_calendar_month));
    }

    @Test
    public void dateStringsSplitAsTheHelperSpellsOut() {
        // These pin the outputs exactly as they stand. A missing or empty month gives "01月", and a
        // missing or empty day gives "01". The day is the part before the last 日, and spaces
        // around a 周 weekday are dropped.
        assertEquals("年5月", helper.parseYear("年5月"));
        assertEquals("12月", helper.parseMonth("2026年12月"));
        assertEquals("五月", helper.parseMonth("2026年五月"));
        assertEquals("01月", helper.parseMonth("2026年"));
        assertEquals("01月", helper.parseMonth("2026年月"));
        assertEquals("03", helper.parseDay("1月2月3日"));
        assertEquals("01", helper.parseDay("2026年5月"));
        assertEquals("01", helper.parseDay("5月日"));
        assertEquals("三", helper.parseWeek("周 三 "));
        assertEquals("周", helper.parseWeek("周"));
        assertEquals("星期三", helper.parseWeek("星期三"));
    }

    @Test
    public void previewFallsBackAndBoldsTheTitleLine() {
        // This reads the same file the editor writes, so each commit below changes what
        // previewText sees.
        SharedPreferences stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
        assertEquals("暂无日记", helper.previewText(stored));
        // Spaces, line breaks, zero-width characters and U+FFFC are expected to count as empty,
        // while any visible character makes the content non-empty.
        assertTrue(helper.isContentEmpty(" \n\u200B\u200C\u200D\uFEFF\uFFFC"));
        assertFalse(helper.isContentEmpty("\u200Ba"));
        // An empty prefixed value does not fall back to the plain key.
        prefs.putString("flutter.random_note_content", "").putString("random_note_content", "plain").commit();
        assertEquals("无文字内容", helper.previewText(stored));

        // With has_title set and no line break, the whole 12-character text is expected to be
        // bold.
        prefs.putString("flutter.random_note_content", "only a title").putBoolean("random_note_has_title", true).commit();
        Spanned whole = (Spanned) helper.previewText(stored);
        assertEquals(12, whole.getSpanEnd(whole.getSpans(0, 12, StyleSpan.class)[0]));
        prefs.putString("flutter.random_note_content", "\nbody").commit();
        Spanned none = (Spanned) helper.previewText(stored);
        // The first line of "\nbody" is empty, so a bold span is still expected, ending at 0.
        assertEquals(0, none.getSpanEnd(none.getSpans(0, 5, StyleSpan.class)[0]));
    }

    @Test
    public void malformedJsonKeepsWhatWasReadBeforeIt() throws Exception {
        WidgetHost.agreePrivacyPolicy();
        // The second image is an object rather than a string. The calendar JSON has a non-object
        // value for the 4th and never closes its outer object.
        prefs.putString("random_note_images", "[\"a.jpg\", {}]")
                .putString("calendar_year", "2026").putString("calendar_month", "2")
                .putString("calendar_dates", "{\"2026/02/03\":{\"hasNote\":true},\"2026/02/04\":5,\"2026/02/05\":{\"hasNote\":true}")
                .commit();
        // The catch turns an image already seen back into no image.
        View review = WidgetHost.place(RandomReview2x2Widget.class);
        assertEquals(View.GONE, review.findViewById(R.id.widget_image_icon).getVisibility());
        View calendar = WidgetHost.place(SimpleCalendarWidget.class);
        // February 2026 starts on a Sunday, giving offset 6, so day 3 sits in cell 8 and day 5 in
        // cell 10. Day 3 was read before the 4th's value threw, but day 5 never was.
        assertEquals(R.drawable.widget_calendar_cell_has_note, background(calendar, R.id.widget_day_cell_8));
        assertEquals(R.drawable.widget_calendar_cell_no_note, background(calendar, R.id.widget_day_cell_10));
        // The Kotlin calendar reads no part of an unclosed object, and draws nothing.
        assertNull(WidgetHost.place(CalendarWidget.class));
    }
}
