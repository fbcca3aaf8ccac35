/*
 * Renders a month-grid calendar home-screen widget from values kept in shared preferences.
 * onUpdate calls updateAppWidget for each widget id, but only after WidgetPrivacyHelper reports
 * that the privacy policy was accepted. updateAppWidget reads the year, month, note count and a
 * JSON map of day states, preferring the "flutter."-prefixed keys. It collects the dates that have
 * notes or covers, fills a grid of up to six rows of seven cells looked up by resource name, and
 * attaches a tap action that opens MainActivity. toIntOrNull turns stored strings into integers or
 * null.
 */
package com.kproduce.everything.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.JsonReader;
import android.util.JsonToken;
import android.widget.RemoteViews;

import com.kproduce.everything.MainActivity;
import com.kproduce.everything.R;

import java.io.StringReader;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 日历小组件：显示当月日历。
 *
 * <p>数据来源 HomeWidgetPreferences（先读带 {@code flutter.} 前缀的键，再读无前缀的键）：
 * <ul>
 *   <li>{@code calendar_year} / {@code calendar_month}——当前显示的年月（字符串）</li>
 *   <li>{@code calendar_month_note_count}——当月日记篇数</li>
 *   <li>{@code calendar_dates}——当月日期状态 JSON：
 *       {@code {"2026/05/15":{"hasNote":true,"cover":"asset://..."}}}</li>
 * </ul>
 */
public final class SimpleCalendarWidget extends AppWidgetProvider {

    /**
     * Builds a new RemoteViews on every call and pushes it only at the end, so no view state
     * carries over from earlier updates.
     */
    private void updateAppWidget(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId
    ) {
        RemoteViews views = new RemoteViews(
                context.getPackageName(), R.layout.widget_calendar_simple);

        // 年月以字符串形式保存，先解析为整数；两个键都无效时使用当前日期
        SharedPreferences pref =
                context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
        // The prefixed key defaults to null, so null means the key is absent. The unprefixed key
        // defaults to "", which toIntOrNull cannot parse, so a missing or non-numeric value in
        // both falls through to the current year.
        Integer currentYear = toIntOrNull(pref.getString("flutter.calendar_year", null));
        if (currentYear == null) {
            currentYear = toIntOrNull(pref.getString("calendar_year", ""));
            if (currentYear == null) {
                currentYear = Calendar.getInstance().get(Calendar.YEAR);
            }
        }
        Integer currentMonth = toIntOrNull(pref.getString("flutter.calendar_month", null));
        if (currentMonth == null) {
            currentMonth = toIntOrNull(pref.getString("calendar_month", ""));
            if (currentMonth == null) {
                // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12 like the stored value;
                // the grid setup subtracts it again.
                currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
            }
        }

        // 读取月记录数
        String monthNoteCount = pref.getString("flutter.calendar_month_note_count", null);
        // The count is kept as the stored string and shown as is; it is never parsed.
        if (monthNoteCount == null) {
            monthNoteCount = pref.getString("calendar_month_note_count", "0");
            if (monthNoteCount == null) {
                monthNoteCount = "0";
            }
        }

        // 读取日历数据
        String datesJson = pref.getString("flutter.calendar_dates", null);
        if (datesJson == null) {
            datesJson = pref.getString("calendar_dates", "{}");
            if (datesJson == null) {
                datesJson = "{}";
            }
        }

        // Only membership is tested later, once per rendered day.
        Set<String> hasNoteDates = new LinkedHashSet<>();
        Set<String> hasCoverDates = new LinkedHashSet<>();

        // Expects an outer object of date keys, each holding an inner object. Unknown inner keys
        // are skipped. Malformed JSON throws and is swallowed, but dates added before the failure
        // stay in the sets, so partial data still renders.
        try {
            JsonReader reader = new JsonReader(new StringReader(datesJson));
            reader.beginObject();
            while (reader.hasNext()) {
                String dateKey = reader.nextName();
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    if ("hasNote".equals(key)) {
                        // A null hasNote is skipped explicitly, because nextBoolean on null would
                        // throw and end the whole parse.
                        if (reader.peek() == JsonToken.NULL) {
                            reader.skipValue();
                        } else if (reader.nextBoolean()) {
                            hasNoteDates.add(dateKey);
                        }
                    } else if ("cover".equals(key)) {
                        if (reader.peek() != JsonToken.NULL) {
                            String coverStr = reader.nextString();
                            // An empty cover string counts as no cover.
                            if (coverStr.length() > 0) {
                                hasCoverDates.add(dateKey);
                            }
                        } else {
                            reader.skipValue();
                        }
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            }
            reader.endObject();
        } catch (Exception e) {
            // 解析失败时忽略
        }

        // Today's day and the header year come from the device clock, not from the stored year and
        // month. A stored March of another year therefore still shows the current year and today's
        // day number.
        Calendar cal = Calendar.getInstance();
        int actualYear = cal.get(Calendar.YEAR);
        int todayDate = cal.get(Calendar.DAY_OF_MONTH);

        // 填充数据
        views.setTextViewText(R.id.widget_calendar_month, currentMonth + "月");
        views.setTextViewText(R.id.widget_calendar_today, todayDate + "日");
        views.setTextViewText(R.id.widget_calendar_year, actualYear + "年");
        views.setTextViewText(R.id.widget_calendar_note_count, monthNoteCount + "篇日记");

        // 设置日历网格
        Calendar firstDayOfMonth = Calendar.getInstance();
        firstDayOfMonth.set(Calendar.YEAR, currentYear);
        firstDayOfMonth.set(Calendar.MONTH, currentMonth - 1);
        firstDayOfMonth.set(Calendar.DAY_OF_MONTH, 1);

        int firstDayOfWeek = firstDayOfMonth.get(Calendar.DAY_OF_WEEK);
        // 以周一为每周第一天
        int offset = firstDayOfWeek == Calendar.SUNDAY ? 6 : firstDayOfWeek - 2;
        int daysInMonth = firstDayOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH);

        // 隐藏本月用不到的行
        int rows = (offset + daysInMonth + 6) / 7;  // 向上取整计算行数
        // Unused rows are set to GONE so they take no space. getIdentifier returns 0 for a name
        // with no matching id, and such cells are skipped.
        for (int row = rows; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                int cellId = context.getResources().getIdentifier(
                        "widget_day_cell_" + (row * 7 + col),
                        "id",
                        context.getPackageName()
                );
                if (cellId != 0) {
                    views.setViewVisibility(cellId, android.view.View.GONE);
                }
            }
        }

        // Counts the day numbers placed so far; it is incremented before use, so the first filled
        // cell shows 1.
        int dayIndex = 0;
        // Cells are indexed 0 to 41, six rows of seven, matching the row * 7 + col names above.
        // Only the rows in use are filled, so the rows hidden above stay gone.
        for (int i = 0; i < rows * 7; i++) {
            int cellId = context.getResources().getIdentifier("widget_day_cell_" + i, "id", context.getPackageName());
            int dayId = context.getResources().getIdentifier("widget_day_" + i, "id", context.getPackageName());
            int iconId = context.getResources().getIdentifier("widget_day_icon_" + i, "id", context.getPackageName());

            // A cell is touched only when the cell, label and icon ids all resolve.
            if (cellId != 0 && dayId != 0 && iconId != 0) {
                // Leading cells before the first weekday and trailing cells after the last day are
                // INVISIBLE rather than GONE, so they keep their grid space.
                if (i < offset || dayIndex >= daysInMonth) {
                    // 空白日期，设置不可见
                    views.setViewVisibility(cellId, android.view.View.INVISIBLE);
                } else {
                    dayIndex++;
                    // Matches the JSON key format; for example, year 2026, month 5, day 3 gives
                    // "2026/05/03".
                    String dateKey = String.format("%04d/%02d/%02d", currentYear, currentMonth, dayIndex);

                    views.setTextViewText(dayId, String.valueOf(dayIndex));
                    views.setViewVisibility(cellId, android.view.View.VISIBLE);

                    boolean hasNote = hasNoteDates.contains(dateKey);
                    boolean hasCover = hasCoverDates.contains(dateKey);

                    // 有记录与无记录使用不同的背景和文字颜色
                    if (hasNote) {
                        views.setInt(cellId, "setBackgroundResource", R.drawable.widget_calendar_cell_has_note);
                        views.setTextColor(dayId, Color.WHITE);
                    } else {
                        views.setInt(cellId, "setBackgroundResource", R.drawable.widget_calendar_cell_no_note);
                        views.setTextColor(dayId, Color.parseColor("#222226"));
                    }

                    // The cover icon's tint opacity follows the cell background: stronger on the
                    // note background, fainter on the plain one.
                    if (hasCover) {
                        views.setViewVisibility(iconId, android.view.View.VISIBLE);
                        if (hasNote) {
                            // 白色，80% 不透明度
                            views.setInt(iconId, "setColorFilter", Color.parseColor("#CCFFFFFF"));
                        } else {
                            // 白色，60% 不透明度
                            views.setInt(iconId, "setColorFilter", Color.parseColor("#99FFFFFF"));
                        }
                    } else {
                        views.setViewVisibility(iconId, android.view.View.GONE);
                    }
                }
            }
        }

        // 打开 APP 到日历视图
        Intent openIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP reuses
        // the activity if it is already on top.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openIntent.setAction(Intent.ACTION_VIEW);
        openIntent.putExtra("action", "calendar");
        // The fixed request code with FLAG_UPDATE_CURRENT reuses a single PendingIntent and
        // refreshes its extras. FLAG_IMMUTABLE states mutability, which newer Android versions
        // require.
        PendingIntent openPendingIntent = PendingIntent.getActivity(
                context, 1000, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.widget_calendar_container, openPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Returns null for null or non-numeric input instead of throwing, which lets the caller chain
     * its fallbacks.
     */
    private static Integer toIntOrNull(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * When the policy has not been accepted, no views are pushed for any widget id.
     */
    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds
    ) {
        // 检查隐私协议是否已同意
        if (WidgetPrivacyHelper.INSTANCE.hasAgreedPrivacyPolicy(context)) {
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }
}
