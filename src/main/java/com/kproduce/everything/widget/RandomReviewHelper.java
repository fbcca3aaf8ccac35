/*
 * Stateless helpers that turn stored note data into display values. previewText reads a note's
 * content and title flag from the given SharedPreferences, checking a flutter.-prefixed key before
 * its unprefixed twin, and bolds the first line when the flag is set. It relies on isContentEmpty
 * to choose between two placeholder texts. The lookup methods map integer codes to colors and
 * drawable-style names, each with a default for unknown codes. The parse methods pull the parts
 * out of Chinese date strings built from 年, 月, 日 and 周. No state is shared, so calls may come in
 * any order.
 */
package com.kproduce.everything.widget;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class RandomReviewHelper {
    /**
     * Sole instance; the constructor is private, so callers go through INSTANCE.
     */
    public static final RandomReviewHelper INSTANCE = new RandomReviewHelper();

    private RandomReviewHelper() {
    }

    public final String formatTime(long date) {
        // A new SimpleDateFormat is built on every call, so no formatter instance is shared
        // between threads. Millis are read in the default time zone and shown on a 24-hour clock,
        // for example a quarter past two in the afternoon gives "14:15".
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(date));
    }

    public final CharSequence previewText(SharedPreferences sharedPreferences) {
        Intrinsics.checkNotNullParameter(sharedPreferences, "prefs");
        // Falls back to the unprefixed key only when the prefixed key is absent, not when it holds
        // an empty string. An empty string goes on to the emptiness check below.
        String contentText = sharedPreferences.getString("flutter.random_note_content", null);
        if (contentText == null) {
            contentText = sharedPreferences.getString("random_note_content", null);
            if (contentText == null) {
                // Reached only when neither content key exists.
                return "暂无日记";
            }
        }
        // Content made only of whitespace or invisible characters gets its own placeholder,
        // distinct from the "no content stored" case above.
        if (isContentEmpty(contentText)) {
            return "无文字内容";
        }
        // contains() decides which key wins, because getBoolean alone cannot tell an absent key
        // from a stored false. A present prefixed key wins even when it holds false.
        if (!(sharedPreferences.contains("flutter.random_note_has_title") ?
                sharedPreferences.getBoolean("flutter.random_note_has_title", false) :
                sharedPreferences.getBoolean("random_note_has_title", false))) {
            return contentText;
        }
        // The first line is the title and is shown in bold
        int titleEnd = contentText.indexOf('\n');
        // With no newline, the whole content is the title. For "Trip\nWe left early", titleEnd is
        // 4, so only "Trip" becomes bold.
        if (titleEnd < 0) {
            titleEnd = contentText.length();
        }
        SpannableString spannableString = new SpannableString(contentText);
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        // Exclusive at both ends, so text inserted at either edge of the title stays unbolded.
        spannableString.setSpan(styleSpan, 0, titleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public final boolean isContentEmpty(String content) {
        Intrinsics.checkNotNullParameter(content, "content");
        return StringsKt.trim(StringsKt.replace(
                StringsKt.replace(
                        StringsKt.replace(
                                StringsKt.replace(
                                        StringsKt.replace(new Regex("\\s").replace(content, ""), "\u200B", "", false),
                                        "\u200C", "", false),
                                "\u200D", "", false),
                        "\uFEFF", "", false),
                "\uFFFC", "", false)).toString().length() == 0;
    }

    public final int getClassifyColor(int classify) {
        // Codes 2 to 20 each map to a fixed color, and several share one (8 and 9, 12 and 13, 5,
        // 11 and 17). Any other code, including 0 and 1, falls to the dark default.
        switch (classify) {
            case 2:
                return Color.rgb(76, 175, 80);
            case 3:
                return Color.rgb(244, 67, 54);
            case 4:
                return Color.rgb(255, 152, 0);
            case 5:
                return Color.rgb(233, 30, 99);
            case 6:
                return Color.rgb(33, 150, 243);
            case 7:
                return Color.rgb(158, 158, 158);
            case 8:
                return Color.rgb(0, 150, 136);
            case 9:
                return Color.rgb(0, 150, 136);
            case 10:
                return Color.rgb(255, 152, 0);
            case 11:
                return Color.rgb(233, 30, 99);
            case 12:
                return Color.rgb(255, 235, 59);
            case 13:
                return Color.rgb(255, 235, 59);
            case 14:
                return Color.rgb(156, 39, 176);
            case 15:
                return Color.rgb(33, 150, 243);
            case 16:
                return Color.rgb(158, 158, 158);
            case 17:
                return Color.rgb(233, 30, 99);
            case 18:
                return Color.rgb(33, 150, 243);
            case 19:
                return Color.rgb(76, 175, 80);
            case 20:
                return Color.rgb(244, 67, 54);
            default:
                return Color.rgb(34, 34, 38);
        }
    }

    public final String getWeatherImageName(int index) {
        // Codes 1 to 28 each return a distinct name. Unknown codes, including 0 and negatives,
        // return the same name as code 1, so the result cannot tell them apart.
        switch (index) {
            case 1:
                return "ic_weather_sunny";
            case 2:
                return "ic_weather_cloudy";
            case 3:
                return "ic_weather_overcast";
            case 4:
                return "ic_weather_rain";
            case 5:
                return "ic_weather_thunderstorm";
            case 6:
                return "ic_weather_hail";
            case 7:
                return "ic_weather_wind";
            case 8:
                return "ic_weather_fog";
            case 9:
                return "ic_weather_snow";
            case 10:
                return "ic_weather_rain_little";
            case 11:
                return "ic_weather_rain_snow";
            case 12:
                return "ic_weather_blizzard";
            case 13:
                return "ic_weather_typhoon";
            case 14:
                return "ic_weather_sandstorm";
            case 15:
                return "ic_weather_few_clouds";
            case 16:
                return "ic_weather_cloudy_sky";
            case 17:
                return "ic_weather_clear_night";
            case 18:
                return "ic_weather_rainbow";
            case 19:
                return "ic_weather_drizzle";
            case 20:
                return "ic_weather_moderate_rain";
            case 21:
                return "ic_weather_downpour";
            case 22:
                return "ic_weather_shower";
            case 23:
                return "ic_weather_freezing_rain";
            case 24:
                return "ic_weather_snow_cover";
            case 25:
                return "ic_weather_frost";
            case 26:
                return "ic_weather_breeze";
            case 27:
                return "ic_weather_haze";
            case 28:
                return "ic_weather_blowing_sand";
            default:
                return "ic_weather_sunny";
        }
    }

    public final String getMoodImageName(int index) {
        // Codes 1 to 35 each return a distinct name. Any other code returns the same name as code
        // 1.
        switch (index) {
            case 1:
                return "ic_mood_happy";
            case 2:
                return "ic_mood_happy_plus";
            case 3:
                return "ic_mood_common";
            case 4:
                return "ic_mood_sad";
            case 5:
                return "ic_mood_sad_plus";
            case 6:
                return "ic_mood_cry";
            case 7:
                return "ic_mood_obedient";
            case 8:
                return "ic_mood_shutup";
            case 9:
                return "ic_mood_speechless";
            case 10:
                return "ic_mood_happy_cry";
            case 11:
                return "ic_mood_angry";
            case 12:
                return "ic_mood_amazed";
            case 13:
                return "ic_mood_fear";
            case 14:
                return "ic_mood_cool";
            case 15:
                return "ic_mood_cute";
            case 16:
                return "ic_mood_depressed";
            case 17:
                return "ic_mood_exhausted";
            case 18:
                return "ic_mood_delicious";
            case 19:
                return "ic_mood_dismissive";
            case 20:
                return "ic_mood_tongue";
            case 21:
                return "ic_mood_bad_luck";
            case 22:
                return "ic_mood_hopeful";
            case 23:
                return "ic_mood_content";
            case 24:
                return "ic_mood_relaxed";
            case 25:
                return "ic_mood_calm";
            case 26:
                return "ic_mood_hurt";
            case 27:
                return "ic_mood_lonely";
            case 28:
                return "ic_mood_irritable";
            case 29:
                return "ic_mood_anxious";
            case 30:
                return "ic_mood_nervous";
            case 31:
                return "ic_mood_conflicted";
            case 32:
                return "ic_mood_puzzled";
            case 33:
                return "ic_mood_awkward";
            case 34:
                return "ic_mood_shy";
            case 35:
                return "ic_mood_giggle";
            default:
                return "ic_mood_happy";
        }
    }

    public final String parseYear(String dateStr) {
        Intrinsics.checkNotNullParameter(dateStr, "dateStr");
        int yearEnd = dateStr.indexOf("年");
        // The check is > 0, not >= 0, so a string that starts with 年 comes back whole, as does one
        // with no 年. For "2024年3月" the result is "2024".
        if (yearEnd > 0) {
            return dateStr.substring(0, yearEnd);
        }
        return dateStr;
    }

    public final String parseMonth(String dateStr) {
        Intrinsics.checkNotNullParameter(dateStr, "dateStr");
        int monthStart = dateStr.indexOf("年");
        // 年 missing, or 年 as the final character, leaves no month text, so the default "01月" is
        // used.
        if (monthStart < 0 || monthStart >= dateStr.length() - 1) {
            return "01月";
        }
        String month = dateStr.substring(monthStart + 1);
        int monthEnd = month.indexOf("月");
        // Requires at least one character between 年 and the next 月. "年月" and "年3" both end at the
        // default.
        if (monthEnd > 0) {
            String monthVal = month.substring(0, monthEnd);
            Integer monthInt = StringsKt.toIntOrNull(monthVal);
            // Values below 10 get a leading zero. A null result, or a value of 10 or
            // more, keeps the text as written. The 月 suffix is appended in both cases.
            return monthInt != null && monthInt.intValue() < 10 ? "0" + monthInt + "月" : monthVal + "月";
        }
        return "01月";
    }

    /**
     * Reads the day between the last 月 and the next 日. It gives "01" when 月 is absent
     * or last, or when 日 is absent or directly follows 月. Unlike parseMonth, the result carries no
     * suffix.
     */
    public final String parseDay(String dateStr) {
        Intrinsics.checkNotNullParameter(dateStr, "dateStr");
        // Unlike parseMonth, this searches for the last 月 rather than the first 年, so no year part
        // is needed. "3月5日" gives "05".
        int monthStart = dateStr.lastIndexOf("月");
        if (monthStart < 0 || monthStart >= dateStr.length() - 1) {
            return "01";
        }
        String dayStr = dateStr.substring(monthStart + 1);
        int dayEnd = dayStr.indexOf("日");
        if (dayEnd <= 0) {
            return "01";
        }
        String dayVal = dayStr.substring(0, dayEnd);
        Integer dayInt = StringsKt.toIntOrNull(dayVal);
        // A numeric day below 10 is zero-padded from its parsed value, so "5" and "05" both give
        // "05". Larger or non-numeric text is returned as written, for example "12" gives "12".
        return dayInt != null && dayInt.intValue() < 10 ? "0" + dayInt : dayVal;
    }

    /**
     * Returns what follows the first 周, passed through Kotlin's trim. Without 周, or with 周 as the last
     * character, the input comes back unchanged rather than a default.
     */
    public final String parseWeek(String weekStr) {
        Intrinsics.checkNotNullParameter(weekStr, "weekStr");
        int weekIndex = weekStr.indexOf("周");
        if (weekIndex < 0 || weekIndex >= weekStr.length() - 1) {
            return weekStr;
        }
        // Only the first 周 counts. "本周 三" gives "三" once the space is trimmed.
        return StringsKt.trim(weekStr.substring(weekIndex + 1)).toString();
    }
}
