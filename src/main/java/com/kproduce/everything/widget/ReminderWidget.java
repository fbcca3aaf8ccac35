/*
 * Redraws every requested home-screen widget instance, but only after WidgetPrivacyHelper reports
 * consent. Each redraw reads a recorded flag from HomeWidgetPreferences, preferring the
 * flutter.-prefixed key. That flag picks the title, subtitle, bear image and circle background.
 * Tapping the widget opens MainActivity with a quick_record action.
 */
package com.kproduce.everything.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.kproduce.everything.MainActivity;
import com.kproduce.everything.R;

import kotlin.jvm.internal.Intrinsics;

public final class ReminderWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        // Without consent no RemoteViews are sent, so this pass does not change the widgets.
        if (WidgetPrivacyHelper.INSTANCE.hasAgreedPrivacyPolicy(context)) {
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }

    private final void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_reminder);

        // This is a different preferences file from the FlutterSharedPreferences that
        // WidgetPrivacyHelper reads.
        SharedPreferences widgetData = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);

        boolean hasRecorded;
        // contains() is used because a stored false under the prefixed key must still win over the
        // unprefixed key.
        if (widgetData.contains("flutter.reminder_has_recorded")) {
            hasRecorded = widgetData.getBoolean("flutter.reminder_has_recorded", false);
        } else {
            hasRecorded = widgetData.getBoolean("reminder_has_recorded", false);
        }

        String rawDate = widgetData.getString("flutter.reminder_date", null);
        if (rawDate == null) {
            rawDate = widgetData.getString("reminder_date", "");
        }
        String message = hasRecorded ? "太棒了！" : "还没记录呀";
        String subMessage = hasRecorded ? "留下了珍贵的回忆✨" : "球球你，记一下下吧！";

        views.setTextViewText(R.id.widget_title, message);
        views.setTextViewText(R.id.widget_content, subMessage);

        if (hasRecorded) {
            views.setImageViewResource(R.id.widget_bear, R.drawable.ic_bear_widget_2);
            views.setInt(R.id.widget_circle, "setBackgroundResource", R.drawable.widget_reminder_circle_green);
        } else {

            views.setImageViewResource(R.id.widget_bear, R.drawable.ic_bear_widget_1);
            views.setInt(R.id.widget_circle, "setBackgroundResource", R.drawable.widget_reminder_circle_blue);
        }

        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context. SINGLE_TOP hands
        // the intent to an existing top instance instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("action", "quick_record");

        // Request code 1003 keeps this PendingIntent separate from other PendingIntents for
        // MainActivity. FLAG_UPDATE_CURRENT refreshes the extras, and FLAG_IMMUTABLE satisfies the
        // mutability flag that newer Android versions require.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                1003,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
