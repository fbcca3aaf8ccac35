/*
 * Builds the 4x2 card for the note stored in "HomeWidgetPreferences". Here the date is split into
 * separate day, month and year views, and the week label goes through a RandomReviewHelper parser.
 * Each field is read under the "flutter."-prefixed key before the bare one. onUpdate stops unless
 * WidgetPrivacyHelper reports agreement, then rebuilds each given widget id, and tapping the card
 * opens MainActivity with action=random_review.
 */
package com.kproduce.everything.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.JsonReader;
import android.view.View;
import android.widget.RemoteViews;

import com.kproduce.everything.MainActivity;
import com.kproduce.everything.R;

import java.io.StringReader;

public final class RandomReview4x2Widget extends AppWidgetProvider {
    private void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int widgetId) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_random_review_4x2);

        final SharedPreferences prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);

        // The prefixed key wins whenever present, even if it holds an empty string. Only a missing
        // key falls through to the bare key, and then to an empty string.
        String date = prefs.getString("flutter.random_note_date", null);
        if (date == null) {
            date = prefs.getString("random_note_date", "");
            if (date == null) {
                date = "";
            }
        }
        // The week string is read with the same fallback and feeds only parseWeek below.
        String week = prefs.getString("flutter.random_note_week", null);
        if (week == null) {
            week = prefs.getString("random_note_week", "");
            if (week == null) {
                week = "";
            }
        }
        // Numeric and boolean fields cannot come back null, so contains() chooses the key. Missing
        // under both keys yields 0, or true for the show-name flag.
        final long createTime = prefs.contains("flutter.random_note_create_time") ?
                prefs.getLong("flutter.random_note_create_time", 0) :
                prefs.getLong("random_note_create_time", 0);
        String imagesJson = prefs.getString("flutter.random_note_images", null);
        if (imagesJson == null) {
            imagesJson = prefs.getString("random_note_images", "[]");
            if (imagesJson == null) {
                imagesJson = "[]";
            }
        }
        final int classifyColorId = prefs.contains("flutter.random_note_classify_color") ?
                prefs.getInt("flutter.random_note_classify_color", 0) :
                prefs.getInt("random_note_classify_color", 0);
        // The category name stays null when neither key exists, and the label check below handles
        // that.
        String classifyName = prefs.getString("flutter.random_note_classify_name", null);
        if (classifyName == null) {
            classifyName = prefs.getString("random_note_classify_name", null);
        }
        final int weather = prefs.contains("flutter.random_note_weather") ?
                prefs.getInt("flutter.random_note_weather", 0) :
                prefs.getInt("random_note_weather", 0);
        final int mood = prefs.contains("flutter.random_note_mood") ?
                prefs.getInt("flutter.random_note_mood", 0) :
                prefs.getInt("random_note_mood", 0);
        final boolean showClassifyName = prefs.contains("flutter.random_note_show_classify_name") ?
                prefs.getBoolean("flutter.random_note_show_classify_name", true) :
                prefs.getBoolean("random_note_show_classify_name", true);

        // 解析图片JSON数组
        boolean hasImages = false;
        // hasImages needs at least one non-empty string element: ["x.png"] gives true, while [] or
        // [""] give false. Bad JSON, or a null, boolean, object or array element, throws, and the
        // catch resets the flag to false even after a match.
        try {
            final JsonReader reader = new JsonReader(new StringReader(imagesJson));
            reader.beginArray();
            while (reader.hasNext()) {
                final String imagePath = reader.nextString();
                if (imagePath != null && imagePath.length() > 0) {
                    hasImages = true;
                }
            }
            reader.endArray();
        } catch (final Exception ignored) {
            hasImages = false;
        }

        // 设置日期
        views.setTextViewText(R.id.widget_day, RandomReviewHelper.INSTANCE.parseDay(date));
        // The one date string feeds the day, month and year helpers separately, so an empty date
        // from missing keys reaches all three unchanged.
        views.setTextViewText(R.id.widget_month, RandomReviewHelper.INSTANCE.parseMonth(date));
        views.setTextViewText(R.id.widget_week, RandomReviewHelper.INSTANCE.parseWeek(week));
        views.setTextViewText(R.id.widget_year, RandomReviewHelper.INSTANCE.parseYear(date));

        // 设置内容预览
        views.setTextViewText(R.id.widget_content, RandomReviewHelper.INSTANCE.previewText(prefs));

        // Only a positive creation time is formatted; the 0 default hides the time row.
        if (createTime > 0) {
            final String timeStr = RandomReviewHelper.INSTANCE.formatTime(createTime);
            views.setTextViewText(R.id.widget_time, timeStr);
            views.setViewVisibility(R.id.widget_time, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_time, View.GONE);
        }

        // 分类颜色和名称显示
        if (classifyColorId > 0) {
            // A positive color id is needed to get here; 0 hides both views in the else branch.
            // The colored label is used when the flag is on and the name is non-empty, and
            // otherwise the colored dot, so exactly one of them shows.
            final int color = RandomReviewHelper.INSTANCE.getClassifyColor(classifyColorId);
            if (showClassifyName && classifyName != null && classifyName.length() != 0) {
                // 显示分类名称
                views.setTextViewText(R.id.widget_classify, classifyName);
                views.setInt(R.id.widget_classify, "setBackgroundColor", color);
                views.setViewVisibility(R.id.widget_classify, View.VISIBLE);
                views.setViewVisibility(R.id.widget_classify_dot, View.GONE);
            } else {
                // 隐藏分类名称，显示颜色圆点
                views.setViewVisibility(R.id.widget_classify, View.GONE);
                views.setInt(R.id.widget_classify_dot, "setBackgroundColor", color);
                views.setViewVisibility(R.id.widget_classify_dot, View.VISIBLE);
            }
        } else {
            views.setViewVisibility(R.id.widget_classify, View.GONE);
            views.setViewVisibility(R.id.widget_classify_dot, View.GONE);
        }

        // 控制图标显示
        views.setViewVisibility(R.id.widget_image_icon, hasImages ? View.VISIBLE : View.GONE);

        // 天气和心情图标
        if (weather > 0) {
            final String weatherImageName = RandomReviewHelper.INSTANCE.getWeatherImageName(weather);
            // getIdentifier resolves the helper's drawable name at run time and returns 0 when
            // none matches, so an unknown weather id leaves the icon hidden.
            final int resId = context.getResources().getIdentifier(weatherImageName, "drawable", context.getPackageName());
            if (resId > 0) {
                views.setImageViewResource(R.id.widget_weather, resId);
                views.setViewVisibility(R.id.widget_weather, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_weather, View.GONE);
            }
        } else {
            views.setViewVisibility(R.id.widget_weather, View.GONE);
        }

        if (mood > 0) {
            final String moodImageName = RandomReviewHelper.INSTANCE.getMoodImageName(mood);
            // Mood uses the same name lookup, and an unmatched name or a non-positive id hides its
            // icon.
            final int resId = context.getResources().getIdentifier(moodImageName, "drawable", context.getPackageName());
            if (resId > 0) {
                views.setImageViewResource(R.id.widget_mood, resId);
                views.setViewVisibility(R.id.widget_mood, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_mood, View.GONE);
            }
        } else {
            views.setViewVisibility(R.id.widget_mood, View.GONE);
        }

        final Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("action", "random_review");
        // Uses the same request code 1002 and intent as the other review widgets, so all of them
        // share one PendingIntent.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 1002, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);
        // The pushed RemoteViews replace the previous ones, so every optional view's visibility is
        // set on each path above.
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // No preference is read and nothing is pushed until privacy agreement is recorded.
        if (!WidgetPrivacyHelper.INSTANCE.hasAgreedPrivacyPolicy(context)) {
            return;
        }

        for (final int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
