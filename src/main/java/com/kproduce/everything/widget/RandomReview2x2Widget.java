/*
 * Renders a 2x2 card for a note stored in the "HomeWidgetPreferences" file: date, preview text,
 * creation time, category label or dot, image icon, weather and mood icons. Each field is read
 * first under a "flutter."-prefixed key and otherwise under the bare key, so values written either
 * way are found. onUpdate returns early until WidgetPrivacyHelper reports agreement, then runs
 * updateAppWidget for each id. Tapping the card opens MainActivity with action=random_review.
 */
package com.kproduce.everything.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.JsonReader;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.kproduce.everything.MainActivity;
import com.kproduce.everything.R;

import java.io.StringReader;

public final class RandomReview2x2Widget extends AppWidgetProvider {
    private void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int widgetId) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_random_review_2x2);

        final SharedPreferences prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);

        // Each string field tries the prefixed key first, where a null result means that key is
        // absent. Only then is the bare key read with its own default, so an empty string stored
        // under the prefixed key still wins.
        String date = prefs.getString("flutter.random_note_date", null);
        if (date == null) {
            date = prefs.getString("random_note_date", "");
            if (date == null) {
                date = "";
            }
        }
        // getLong, getInt and getBoolean never return null, so numeric and boolean fields choose
        // their key with contains() instead. When neither key exists the value is 0, or true for
        // the show-name flag.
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
        // Unlike the other strings, the category name keeps null as its final default; the label
        // branch below treats null and empty alike.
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
        // hasImages becomes true once the array holds at least one non-empty string: ["", "a.jpg"]
        // gives true, while [] and [""] give false. Malformed JSON, or a null, boolean, object or
        // array element, makes the reader throw, and the catch forces false even if an earlier
        // element had set it.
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
        } catch (final Exception e) {
            Log.e("RandomReview2x2Widget", "Error parsing images JSON", e);
            hasImages = false;
        }

        Log.d("RandomReview2x2Widget", "Image state parsed");

        // 设置日期
        views.setTextViewText(R.id.widget_date, date);

        // 设置内容预览
        views.setTextViewText(R.id.widget_content, RandomReviewHelper.INSTANCE.previewText(prefs));

        // The 0 default for a missing time, and any negative value, hide the time row instead of
        // passing it to formatTime.
        if (createTime > 0) {
            final String timeStr = RandomReviewHelper.INSTANCE.formatTime(createTime);
            views.setTextViewText(R.id.widget_time, timeStr);
            views.setViewVisibility(R.id.widget_time, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_time, View.GONE);
        }

        // 分类颜色和名称显示
        if (classifyColorId > 0) {
            // Reached only for a positive color id; a 0 from missing keys hides both label and dot
            // in the outer else. With the flag on and a non-empty name, the colored label shows
            // and the dot is hidden. Otherwise the dot carries the color alone, so exactly one of
            // the two is visible here.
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
        if (hasImages) {
            views.setViewVisibility(R.id.widget_image_icon, View.VISIBLE);
            Log.d("RandomReview2x2Widget", "Setting image icon visible");
        } else {
            views.setViewVisibility(R.id.widget_image_icon, View.GONE);
            Log.d("RandomReview2x2Widget", "Setting image icon gone");
        }

        // 天气和心情图标
        if (weather > 0) {
            // The id maps to a drawable name through RandomReviewHelper, and the drawable is
            // looked up by name at run time. getIdentifier returns 0 when no drawable of that name
            // exists, which hides the icon instead of failing.
            final String weatherImageName = RandomReviewHelper.INSTANCE.getWeatherImageName(weather);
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
        // Request code 1002, the component and the action are identical across the review widgets,
        // so they resolve to one shared PendingIntent whose extras FLAG_UPDATE_CURRENT rewrites
        // with the same values.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 1002, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);
        // updateAppWidget replaces this instance's previous RemoteViews, which is why every
        // optional view has its visibility set on each branch above.
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        if (!WidgetPrivacyHelper.INSTANCE.hasAgreedPrivacyPolicy(context)) {
            return;
        }

        for (final int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
