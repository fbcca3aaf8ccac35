/*
 * Copies each .xml preferences file from the -Dprefs directory into the app's shared_prefs
 * directory, replacing THIS_MONTH with the current year and month. It then places a widget for
 * every receiver the manifest registers. For each one it prints the tree of views that have ids,
 * and the activity intent a tap on the root starts. The copy comes first because the providers
 * read HomeWidgetPreferences when they are updated.
 */
package com.kproduce.everything;

import android.app.Application;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The start: puts the widgets on a home screen that Robolectric plays, fed by the
 * SharedPreferences files of -Dprefs (stubs/shared_prefs by default), and prints what each one
 * shows and what tapping it opens. Run it with {@code mvn -q test -Dtest=HomeScreen}.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void show() throws Exception {
        // Android keeps a context's SharedPreferences as XML files under its data directory's
        // shared_prefs folder, so files written here become the stored data the widgets read.
        File prefs = new File(app.getDataDir(), "shared_prefs");
        // The result is ignored; the directory may already exist.
        prefs.mkdirs();
        // Locale.ROOT keeps ASCII digits. For example, May 2026 gives "2026/05", which matches the
        // zero-padded year/month/day keys the calendar widget formats.
        String thisMonth = new SimpleDateFormat("yyyy/MM", Locale.ROOT).format(new Date());
        // Only .xml files are copied, each under its own name, which is the preferences name, such
        // as HomeWidgetPreferences.xml. A relative -Dprefs path resolves against the working
        // directory.
        for (File file : new File(System.getProperty("prefs", "stubs/shared_prefs")).listFiles((dir, name) -> name.endsWith(".xml"))) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // Every THIS_MONTH is replaced, so stub date keys fall in the month on screen whenever
            // the run happens.
            Files.write(new File(prefs, file.getName()).toPath(), text.replace("THIS_MONTH", thisMonth).getBytes(StandardCharsets.UTF_8));
        }

        for (Class<? extends AppWidgetProvider> widget : WidgetHost.widgets()) {
            System.out.println("== " + widget.getSimpleName());
            View view = WidgetHost.place(widget);
            // For example, SimpleCalendarWidget pushes no views before the privacy policy is
            // agreed, so nothing is drawn.
            if (view == null) {
                System.out.println("  not drawn");
                continue;
            }
            print(view, "  ");
            // Only the root view is clicked, so the printed intent is the root's click target, if
            // it has one.
            Intent opened = WidgetHost.tap(view);
            System.out.println("  tap opens " + (opened == null ? "nothing"
                    : opened.getComponent().getShortClassName() + " action=" + opened.getStringExtra("action")));
        }
    }

    /**
     * Views without an id are not printed, but their children are still walked.
     */
    private void print(View view, String indent) {
        if (view.getId() != View.NO_ID) {
            StringBuilder line = new StringBuilder(indent).append(app.getResources().getResourceEntryName(view.getId()));
            line.append(view.getVisibility() == View.VISIBLE ? " visible" : view.getVisibility() == View.INVISIBLE ? " invisible" : " gone");
            if (view.getContentDescription() != null) {
                line.append(" [").append(view.getContentDescription()).append(']');
            }
            if (view instanceof TextView) {
                line.append(" \"").append(((TextView) view).getText()).append('"');
            }
            if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                line.append(" image ").append(describe(((ImageView) view).getDrawable()));
            }
            if (view.getBackground() != null) {
                line.append(" background ").append(describe(view.getBackground()));
            }
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent grows only under a printed view, so unnamed layout wrappers add no
                // depth.
                print(((ViewGroup) view).getChildAt(i), view.getId() != View.NO_ID ? indent + "  " : indent);
            }
        }
    }

    /**
     * A drawable inflated from a resource is named by its resource entry first. Otherwise a color
     * prints as eight-digit ARGB hex, for example opaque white as #FFFFFFFF, and a bitmap prints
     * its intrinsic size.
     */
    private String describe(Drawable drawable) {
        int resId = Shadows.shadowOf(drawable).getCreatedFromResId();
        if (resId > 0) {
            return app.getResources().getResourceEntryName(resId);
        }
        if (drawable instanceof ColorDrawable) {
            return String.format("#%08X", ((ColorDrawable) drawable).getColor());
        }
        if (drawable instanceof BitmapDrawable) {
            return "bitmap " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight();
        }
        return drawable.getClass().getSimpleName();
    }
}
