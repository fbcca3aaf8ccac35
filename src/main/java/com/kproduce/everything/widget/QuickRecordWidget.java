/*
 * Home-screen widget whose whole container, when tapped, opens MainActivity with the extra
 * action=quick_record. onUpdate checks WidgetPrivacyHelper first, then builds the same layout and
 * PendingIntent for each widget id it is given.
 */
package com.kproduce.everything.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.kproduce.everything.MainActivity;
import com.kproduce.everything.R;

public final class QuickRecordWidget extends AppWidgetProvider {
    private void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int widgetId) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_quick_record);
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("action", "quick_record");
        // Request code 1001 keeps this PendingIntent separate from the review widgets' 1002.
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing match, and FLAG_IMMUTABLE stops
        // the host from altering the intent.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 1001, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // Without agreement nothing is pushed, so each widget keeps whatever it showed before.
        if (!WidgetPrivacyHelper.INSTANCE.hasAgreedPrivacyPolicy(context)) {
            return;
        }

        for (final int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
