package com.kproduce.everything;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Plays the home screen's part for the widgets under Robolectric: binds a widget id to a
 * manifest receiver, sends it the update broadcast, and taps what it drew.
 */
public final class WidgetHost {
    private static int nextId = 1;

    private WidgetHost() {
    }

    /** The widget providers that the manifest registers as receivers. */
    public static List<Class<? extends AppWidgetProvider>> widgets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Class<? extends AppWidgetProvider>> widgets = new ArrayList<>();
        for (ActivityInfo receiver : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
            widgets.add(Class.forName(receiver.name).asSubclass(AppWidgetProvider.class));
        }
        return widgets;
    }

    /** Binds a new widget of the provider, updates it, and returns what it drew (null if nothing). */
    public static View place(Class<? extends AppWidgetProvider> provider) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager shadowManager = shadowOf(manager);
        ComponentName component = new ComponentName(app, provider);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = component;
        info.providerInfo = app.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA);
        shadowManager.addInstalledProvider(info);
        shadowManager.setAllowedToBindAppWidgets(true);
        int id = nextId++;
        manager.bindAppWidgetIdIfAllowed(id, component);

        // Robolectric hands a broadcast to every receiver whose filter matches, whatever its
        // component; a data URI, which no widget's filter takes, leaves only the named one.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("widget://" + id))
                .setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
        app.sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
        // A receiver that went async (CalendarWidget) finishes on its own thread.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(update)) {
            BroadcastReceiver.PendingResult result = shadowOf(receiver).getOriginalPendingResult();
            if (result != null) {
                shadowOf(result).getFuture().get(30, TimeUnit.SECONDS);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowManager.getViewFor(id);
    }

    /** The widgets' data file, written as the Flutter side writes it. */
    public static SharedPreferences.Editor homeWidgetPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit();
    }

    public static void agreePrivacyPolicy() {
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("flutter.is_show_private_dialog", true).commit();
    }

    /** Taps the view and returns the activity intent that it started, or null. */
    public static Intent tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
