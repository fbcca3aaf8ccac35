/*
 * Reports consent as true when either the flutter.-prefixed or the unprefixed
 * is_show_private_dialog key in FlutterSharedPreferences holds true. If both keys are absent, the
 * result is false.
 */
package com.kproduce.everything.widget;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetPrivacyHelper {
    public static final WidgetPrivacyHelper INSTANCE = new WidgetPrivacyHelper();

    private WidgetPrivacyHelper() {
    }

    public final boolean hasAgreedPrivacyPolicy(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        return flutterPrefs.getBoolean("flutter.is_show_private_dialog", false)
                || flutterPrefs.getBoolean("is_show_private_dialog", false);
    }
}
