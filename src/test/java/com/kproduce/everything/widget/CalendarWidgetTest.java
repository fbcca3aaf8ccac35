/*
 * Tests CalendarWidget against a loopback HTTP server that returns a PNG cover for /cover.png and
 * 404 for any other path. Each test agrees to the privacy policy, then writes a calendar_snapshot
 * or calendar_dates into HomeWidgetPreferences. It then places the widget and finds day cells by
 * their content description, a year/month/day date key. Expected dates come from the device clock,
 * so the tests hold in any month; the server is stopped after each test.
 */
package com.kproduce.everything.widget;

import static com.kproduce.everything.widget.WidgetsTest.assertOpens;
import static com.kproduce.everything.widget.WidgetsTest.background;
import static com.kproduce.everything.widget.WidgetsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kproduce.everything.R;
import com.kproduce.everything.WidgetHost;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/** The Kotlin CalendarWidget: this month from a calendar_snapshot, with covers from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetTest {
    private final SharedPreferences.Editor prefs = WidgetHost.homeWidgetPrefs();
    private final Calendar now = Calendar.getInstance();
    /**
     * Locale.ROOT keeps the key digits ASCII, in the same zero-padded form as the widget's date
     * keys.
     */
    private final String month = new SimpleDateFormat("yyyy/MM", Locale.ROOT).format(now.getTime());
    private final String today = new SimpleDateFormat("yyyy/MM/dd", Locale.ROOT).format(now.getTime());
    private HttpServer server;

    @Before
    public void serveCovers() throws Exception {
        // The 500x300 bitmap is encoded to PNG once, and the handler writes these same bytes for
        // each request.
        Bitmap cover = Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        cover.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port; cover() reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the exact path matches, so /missing.png gets a 404.
            boolean found = exchange.getRequestURI().getPath().equals("/cover.png");
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            // Closing the response body ends the exchange.
            try (OutputStream body = exchange.getResponseBody()) {
                if (found) {
                    png.writeTo(body);
                }
            }
        });
        server.start();
        WidgetHost.agreePrivacyPolicy();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void showsThisMonthFromTheSnapshot() throws Exception {
        // Setting day 1 and then subtracting a day gives the last day of the previous month; for
        // example, March 1 becomes February 28 or 29.
        Calendar dayBefore = Calendar.getInstance();
        dayBefore.set(Calendar.DAY_OF_MONTH, 1);
        dayBefore.add(Calendar.DAY_OF_MONTH, -1);
        String first = month + "/01";
        // Today's entry has a count but no hasNote field, yet it is expected to get the has-note
        // background below.
        JSONObject dates = new JSONObject()
                .put(today, new JSONObject().put("count", 2).put("cover", cover("/cover.png")))
                .put(first, new JSONObject().put("hasNote", false).put("count", 5))
                .put(new SimpleDateFormat("yyyy/MM/dd", Locale.ROOT).format(dayBefore.getTime()),
                        new JSONObject().put("count", 7));
        // With sundayFirst, column 0 is expected to be 日. The lunarDates entry is expected to
        // replace the computed lunar label for the 1st.
        snapshot(new JSONObject().put("sundayFirst", true).put("showLunar", true).put("dates", dates)
                .put("lunarDates", new JSONObject().put(first, "腊八")));
        View view = WidgetHost.place(CalendarWidget.class);
        // This widget's month label carries the year, for example "2026年5月".
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月",
                text(view, R.id.widget_calendar_month));
        // The day before the 1st is another month's, and the 1st's entry says it has no note.
        assertEquals("2篇日记", text(view, R.id.widget_calendar_note_count));
        assertEquals("日", weekday(view, 0));
        // Every date key contains "/", so this collects all day cells. Cells whose key starts with
        // another month are expected to be invisible.
        for (View cell : cells(view, "/")) {
            boolean thisMonth = cell.getContentDescription().toString().startsWith(month);
            assertEquals(thisMonth ? View.VISIBLE : View.INVISIBLE, cell.getVisibility());
        }
        View todayCell = cells(view, today).get(0);
        assertEquals(View.VISIBLE, todayCell.findViewById(R.id.widget_day_today_dot).getVisibility());
        assertEquals(R.drawable.widget_calendar_cell_has_note, background(todayCell, R.id.widget_day_cell));
        ImageView cover = todayCell.findViewById(R.id.widget_day_cover);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // 500x300 is sampled down to 125x75, then scaled to a longest side of 112.
        assertEquals(112, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        assertEquals("腊八", text(cells(view, first).get(0), R.id.widget_day_lunar));
        // Today's lunar day changes with the run date, so only its form is checked: any day name
        // from the first to the thirtieth.
        assertTrue(text(todayCell, R.id.widget_day_lunar).matches("初[一二三四五六七八九十]|十[一二三四五六七八九]|二十|廿[一二三四五六七八九]|三十"));
        assertOpens("calendar", view, R.id.widget_calendar_container);

        // The new snapshot replaces the old one. Without sundayFirst, Monday is expected first.
        // With showAdjacent, other months' cells stay visible and only they show the tint.
        snapshot(new JSONObject().put("showAdjacent", true).put("dates", dates));
        View adjacent = WidgetHost.place(CalendarWidget.class);
        assertEquals("一", weekday(adjacent, 0));
        for (View cell : cells(adjacent, "/")) {
            boolean thisMonth = cell.getContentDescription().toString().startsWith(month);
            assertEquals(View.VISIBLE, cell.getVisibility());
            assertEquals(thisMonth ? View.GONE : View.VISIBLE, cell.findViewById(R.id.widget_day_adjacent_tint).getVisibility());
        }
    }

    @Test
    public void fallsBackToCalendarDatesWithoutASnapshot() throws Exception {
        // Robolectric gives each test fresh preferences, so no calendar_snapshot exists here; the
        // single hasNote entry is expected to count as one note.
        prefs.putString("calendar_dates", "{\"" + today + "\":{\"hasNote\":true}}").commit();
        View view = WidgetHost.place(CalendarWidget.class);
        assertEquals("1篇日记", text(view, R.id.widget_calendar_note_count));
        assertEquals("一", weekday(view, 0));
        View todayCell = cells(view, today).get(0);
        assertEquals(R.drawable.widget_calendar_cell_has_note, background(todayCell, R.id.widget_day_cell));
        assertEquals(View.GONE, todayCell.findViewById(R.id.widget_day_lunar).getVisibility());
    }

    @Test
    public void aCoverThatFailsToDownloadIsLeftOut() throws Exception {
        // The cover URL gets a 404. The cell is expected to drop the cover and still show its day
        // number.
        snapshot(new JSONObject().put("dates", new JSONObject()
                .put(today, new JSONObject().put("cover", cover("/missing.png")))));
        View todayCell = cells(WidgetHost.place(CalendarWidget.class), today).get(0);
        assertEquals(View.GONE, todayCell.findViewById(R.id.widget_day_cover).getVisibility());
        assertEquals(View.VISIBLE, todayCell.findViewById(R.id.widget_day_number).getVisibility());
    }

    private String cover(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void snapshot(JSONObject snapshot) {
        // commit writes synchronously, so the snapshot is stored before place updates the widget.
        prefs.putString("calendar_snapshot", snapshot.toString()).commit();
    }

    private static String weekday(View widget, int column) {
        // Reads the label of the child at that column in the weekday header.
        return text(((ViewGroup) widget.findViewById(R.id.widget_calendar_weekdays)).getChildAt(column), R.id.widget_weekday_label);
    }

    /** The day cells whose date key contains the text. */
    private static ArrayList<View> cells(View widget, String key) {
        ArrayList<View> cells = new ArrayList<>();
        // Matching is a case-insensitive substring test on content descriptions, so a full date
        // key finds its one cell, while "/" finds them all.
        widget.findViewsWithText(cells, key, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return cells;
    }
}
