/*
 * Builds the 4x4 card for the note stored in "HomeWidgetPreferences", showing the date and week
 * strings exactly as stored, beside the preview, time, category, image, weather and mood views.
 * Each value is looked up under the "flutter."-prefixed key and then under the bare key. onUpdate
 * bails out until WidgetPrivacyHelper reports agreement, then renders each widget id, and tapping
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

public final class RandomReview4x4Widget extends AppWidgetProvider {
    private void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int widgetId) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_random_review_4x4);

        final SharedPreferences prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);

        // A null from the prefixed read means the key is absent, and only then is the bare key
        // used. A stored empty string under the prefixed key is kept.
        String date = prefs.getString("flutter.random_note_date", null);
        if (date == null) {
            date = prefs.getString("random_note_date", "");
            if (date == null) {
                date = "";
            }
        }
        // The week gets the same two-key fallback and ends as an empty string when both are
        // missing.
        String week = prefs.getString("flutter.random_note_week", null);
        if (week == null) {
            week = prefs.getString("random_note_week", "");
            if (week == null) {
                week = "";
            }
        }
        // Primitive getters never return null, so contains() picks the key. The defaults are 0, or
        // true for the show-name flag.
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
        // The category name has no empty default and may remain null, which the label branch
        // treats like an empty name.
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
        // The icon shows only if some element is a non-empty string, for example ["", "b.jpg"]
        // gives true and [""] gives false. Any parse error, including a null or non-string
        // element, lands in the catch and forces false.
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
        views.setTextViewText(R.id.widget_date, date);
        views.setTextViewText(R.id.widget_week, week);

        // 设置内容预览
        views.setTextViewText(R.id.widget_content, RandomReviewHelper.INSTANCE.previewText(prefs));

        // A missing time (0) or a negative one hides the row instead of being formatted.
        if (createTime > 0) {
            final String timeStr = RandomReviewHelper.INSTANCE.formatTime(createTime);
            views.setTextViewText(R.id.widget_time, timeStr);
            views.setViewVisibility(R.id.widget_time, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_time, View.GONE);
        }

        // 分类颜色和名称显示
        if (classifyColorId > 0) {
            // Only positive color ids reach here. The label shows with the color when enabled and
            // the name is non-empty, and otherwise the dot shows, never both.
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
            // A drawable name with no matching resource yields id 0, which hides the weather icon.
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
            // Mood follows the same lookup, hiding its icon for id 0 or an unmatched name.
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
        // Request code 1002 with the identical intent means this widget shares its PendingIntent
        // with the other review widgets.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 1002, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);
        // The new RemoteViews fully replace the old ones, so each visibility is set on every path
        // above.
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // Without recorded agreement the method returns before touching preferences or any widget.
        if (!WidgetPrivacyHelper.INSTANCE.hasAgreedPrivacyPolicy(context)) {
            return;
        }

        for (final int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
