/*
 * Renders a home-screen month calendar from a JSON snapshot in shared preferences. onUpdate reads
 * the snapshot on a background thread and hands it to buildWidget, which lays out whole weeks of
 * Day records. buildWidget then fetches the visible cover images through loadCoverBitmaps and
 * downloadCover, and turns each Day into a cell with dayCell. Downloaded bitmaps are kept in a
 * process-wide LRU cache keyed by URL, so later updates can reuse them without another network
 * call.
 */
package com.kproduce.everything.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.icu.util.ChineseCalendar
import android.util.LruCache
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.kproduce.everything.MainActivity
import com.kproduce.everything.R
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject
import unnamed.AppLog

class CalendarWidget : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Without privacy consent the widget is left untouched and no preferences or network are
        // read.
        if (!WidgetPrivacyHelper.INSTANCE.hasAgreedPrivacyPolicy(context)) return
        // goAsync keeps the broadcast alive while the thread works; finish in the finally block
        // releases it on success and on failure alike.
        val pendingResult = goAsync()
        Thread {
            try {
                val prefs = context.getSharedPreferences(
                    "HomeWidgetPreferences", Context.MODE_PRIVATE
                )
                val snapshot = prefs.getString("calendar_snapshot", null)
                // With no full snapshot, a minimal object holding only "dates" is built from
                // either date key, falling back to "{}". The optBoolean flags read later then all
                // default to false.
                val json = if (snapshot != null) {
                    JSONObject(snapshot)
                } else {
                    JSONObject().put("dates", JSONObject(
                        prefs.getString("calendar_dates", null)
                            ?: prefs.getString("flutter.calendar_dates", "{}").orEmpty()
                    ))
                }
                val views = buildWidget(context, json)
                // Skip the update if a newer snapshot was stored while this one was being built.
                if (snapshot == prefs.getString("calendar_snapshot", null)) {
                    appWidgetManager.updateAppWidget(appWidgetIds, views)
                }
            } catch (e: Exception) {
                AppLog.e("CalendarWidget", "Failed to update calendar", e)
            } finally {
                pendingResult.finish()
            }
        }.start()
    }

    /**
     * Builds the complete view tree for the current month: a title, a note total, seven weekday
     * labels and one row per week of cells, with the whole widget opening the app on tap.
     */
    private fun buildWidget(context: Context, json: JSONObject): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_calendar)
        val now = GregorianCalendar()
        val year = now.get(Calendar.YEAR)
        val month = now.get(Calendar.MONTH)
        val today = now.get(Calendar.DAY_OF_MONTH)
        val sundayFirst = json.optBoolean("sundayFirst")
        val showAdjacent = json.optBoolean("showAdjacent")
        val showLunar = json.optBoolean("showLunar")
        val imageHidden = json.optBoolean("hideDateOnImage")
        val dates = json.optJSONObject("dates") ?: JSONObject()
        val lunarDates = json.optJSONObject("lunarDates")
        val weekdays = context.resources.getStringArray(R.array.widget_calendar_weekdays)
        val formatter = SimpleDateFormat("yyyy/MM/dd", Locale.ROOT)

        val firstOfMonth = GregorianCalendar(year, month, 1, 12, 0)
        val firstWeekday = if (sundayFirst) Calendar.SUNDAY else Calendar.MONDAY
        // Counts the days to show from the previous month before the 1st. Example: the 1st falls
        // on a Wednesday (4) with Monday first (2), giving (4 - 2 + 7) % 7 = 2; with Sunday first
        // it is 3.
        val leading = (firstOfMonth[Calendar.DAY_OF_WEEK] - firstWeekday + 7) % 7
        // Rounds up to whole weeks. With 2 leading days and 31 days, (2 + 31 + 6) / 7 = 5 rows.
        val weekCount = (leading + firstOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7
        // Moves the cursor back to the first grid cell; the loop then advances it one day per
        // cell.
        firstOfMonth.add(Calendar.DAY_OF_MONTH, -leading)

        val days = ArrayList<Day>(weekCount * 7)
        repeat(weekCount * 7) {
            val key = formatter.format(firstOfMonth.time)
            val day = firstOfMonth[Calendar.DAY_OF_MONTH]
            val adjacent = firstOfMonth[Calendar.MONTH] != month
            // An entry with "hasNote" false counts as no entry, so the day gets a count of 0 and
            // no cover. A missing "hasNote" counts as true, and a missing "count" as 1.
            val info = dates.optJSONObject(key)?.takeIf { it.optBoolean("hasNote", true) }
            days.add(Day(
                key = key,
                number = day,
                adjacent = adjacent,
                visible = !adjacent || showAdjacent,
                today = !adjacent && day == today,
                count = info?.optInt("count", 1) ?: 0,
                cover = info?.takeIf { !it.isNull("cover") }?.optString("cover"),
                lunar = if (showLunar) {
                    // A non-empty precomputed lunar label wins. optString returns an empty string
                    // for a missing key, which falls through to lunarDay computed from the cursor
                    // date.
                    lunarDates?.optString(key)
                        ?.takeIf { it.isNotEmpty() }
                        ?: lunarDay(firstOfMonth)
                } else {
                    null
                }
            ))
            firstOfMonth.add(Calendar.DAY_OF_MONTH, 1)
        }

        // Only cells that will be shown and have a non-blank cover URL are fetched, keyed by their
        // yyyy/MM/dd key.
        val covers = loadCoverBitmaps(days.filter { it.visible && !it.cover.isNullOrBlank() }
            .associate { it.key to it.cover!! })

        views.setTextViewText(
            R.id.widget_calendar_month,
            context.getString(R.string.widget_calendar_month_title, year, month + 1)
        )
        // The total sums only days of the current month, even when adjacent days are displayed.
        views.setTextViewText(
            R.id.widget_calendar_note_count,
            context.getString(
                R.string.widget_calendar_count,
                days.filter { !it.adjacent }.sumOf { it.count }
            )
        )

        views.removeAllViews(R.id.widget_calendar_weekdays)
        // The label array is read starting at index 0 in Sunday-first mode and at index 1
        // otherwise, wrapping with % 7. Its entries must therefore run Sunday to Saturday.
        val weekStart = if (sundayFirst) 0 else 1
        repeat(7) { index ->
            RemoteViews(context.packageName, R.layout.widget_calendar_weekday).also { label ->
                label.setTextViewText(R.id.widget_weekday_label, weekdays[(index + weekStart) % 7])
                views.addView(R.id.widget_calendar_weekdays, label)
            }
        }

        views.removeAllViews(R.id.widget_calendar_grid)
        days.chunked(7).forEach { week ->
            val row = RemoteViews(context.packageName, R.layout.widget_calendar_row)
            week.forEach { day ->
                row.addView(
                    R.id.widget_calendar_row,
                    dayCell(context, day, covers[day.key], imageHidden, weekCount > 5)
                )
            }
            views.addView(R.id.widget_calendar_grid, row)
        }

        val openApp = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            action = Intent.ACTION_VIEW
            putExtra("action", "calendar")
        }
        views.setOnClickPendingIntent(
            R.id.widget_calendar_container,
            PendingIntent.getActivity(
                context, 1000, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
        return views
    }

    /**
     * Builds one cell. Hidden adjacent days stay INVISIBLE rather than GONE, so they still hold
     * their grid slot.
     */
    private fun dayCell(
        context: Context,
        day: Day,
        cover: Bitmap?,
        imageHidden: Boolean,
        sixWeeks: Boolean
    ): RemoteViews {
        val cell = RemoteViews(context.packageName, R.layout.widget_calendar_cell)
        if (!day.visible) {
            cell.setViewVisibility(R.id.widget_day_cell, View.INVISIBLE)
            return cell
        }
        val hasNote = day.count > 0
        // White text is used over a cover image; otherwise the text uses a fixed dark color.
        val foreground = if (cover != null) Color.WHITE else Color.rgb(34, 34, 38)
        cell.setInt(
            R.id.widget_day_cell,
            "setBackgroundResource",
            if (hasNote) R.drawable.widget_calendar_cell_has_note
            else R.drawable.widget_calendar_cell_no_note
        )
        if (cover != null) {
            cell.setImageViewBitmap(R.id.widget_day_cover, cover)
            // The tint over the image is lighter when the date text is hidden.
            cell.setInt(
                R.id.widget_day_cover,
                "setColorFilter",
                if (imageHidden) Color.argb(0x0D, 0x22, 0x22, 0x26)
                else Color.argb(0x21, 0x22, 0x22, 0x26)
            )
            cell.setViewVisibility(R.id.widget_day_cover, View.VISIBLE)
        }
        cell.setTextViewTextSize(
            R.id.widget_day_number,
            TypedValue.COMPLEX_UNIT_SP,
            if (sixWeeks) 12.5f else 13.5f
        )
        cell.setTextViewText(R.id.widget_day_number, day.number.toString())
        cell.setTextColor(R.id.widget_day_number, foreground)
        day.lunar?.let { lunar ->
            cell.setTextViewText(R.id.widget_day_lunar, lunar)
            cell.setTextColor(
                R.id.widget_day_lunar,
                if (cover != null) foreground
                else Color.argb(if (hasNote) 0xB3 else 0x80, 0x22, 0x22, 0x26)
            )
            cell.setTextViewTextSize(
                R.id.widget_day_lunar,
                TypedValue.COMPLEX_UNIT_SP,
                if (sixWeeks) 7f else 8f
            )
            cell.setViewVisibility(R.id.widget_day_lunar, View.VISIBLE)
        }
        // In hide-on-image mode, a day with a cover shows only the image. The lunar label is
        // hidden only if it was set above.
        if (cover != null && imageHidden) {
            cell.setViewVisibility(R.id.widget_day_number, View.INVISIBLE)
            if (day.lunar != null) cell.setViewVisibility(R.id.widget_day_lunar, View.INVISIBLE)
        }
        if (day.today) {
            cell.setInt(R.id.widget_day_today_dot, "setColorFilter", foreground)
            cell.setViewVisibility(R.id.widget_day_today_dot, View.VISIBLE)
        }
        if (day.adjacent) cell.setViewVisibility(R.id.widget_day_adjacent_tint, View.VISIBLE)
        cell.setContentDescription(R.id.widget_day_cell, day.key)
        return cell
    }

    /**
     * Returns a bitmap whose longer side is at most 112 px, or null for a non-http(s) URL, an
     * undecodable body or any failure. Failures are logged here instead of thrown; only a
     * malformed URL throws before the try.
     */
    private fun downloadCover(url: String): Bitmap? {
        if (!url.startsWith("http")) return null
        val requestUrl = if (url.contains("aliyuncs.com")) {
            // Appends the resize and quality parameters with '&' when the URL already has a query
            // and with '?' otherwise.
            val separator = if (url.contains('?')) '&' else '?'
            "$url${separator}x-oss-process=image/resize,w_160/quality,q_70"
        } else {
            url
        }
        val connection = URL(requestUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 3000
        connection.readTimeout = 4000
        connection.instanceFollowRedirects = true
        return try {
            connection.inputStream.use { stream ->
                val bytes = stream.readBytes()
                // The first decode reads only the dimensions, so the sample size can be chosen
                // before any pixels are allocated.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                var sample = 1
                // Doubles the sample until both sides are at most 240. Example: 1000x800 needs
                // sample 8, which decodes to about 125x100.
                while (bounds.outWidth / sample > 240 || bounds.outHeight / sample > 240) sample *= 2
                val bitmap = BitmapFactory.decodeByteArray(
                    bytes, 0, bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = sample }
                ) ?: return null
                // Scales down only, never up. For 125x100, scale = 112 / 125 = 0.896, giving
                // 112x89.
                val scale = min(
                    1f,
                    112f / max(bitmap.width, bitmap.height).toFloat()
                )
                // createScaledBitmap can return the same object when the size does not change, so
                // the source is recycled only when a new bitmap was made.
                Bitmap.createScaledBitmap(
                    bitmap,
                    max(1, (bitmap.width * scale).toInt()),
                    max(1, (bitmap.height * scale).toInt()),
                    true
                ).also { scaled -> if (scaled != bitmap) bitmap.recycle() }
            }
        } catch (e: Exception) {
            AppLog.w("CalendarWidget", "Unable to download calendar cover", e)
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Maps each day key to its cover bitmap, leaving out any cover that failed or timed out. It
     * uses at most four threads, and a single 7-second limit covers the whole batch.
     */
    private fun loadCoverBitmaps(urls: Map<String, String>): Map<String, Bitmap> {
        if (urls.isEmpty()) return emptyMap()
        val executor = Executors.newFixedThreadPool(min(4, urls.size))
        return try {
            executor.invokeAll(
                urls.map { (key, url) ->
                    Callable {
                        // A cache hit skips the network; only successful downloads are cached.
                        val bitmap = coverCache.get(url) ?: downloadCover(url)?.also {
                            coverCache.put(url, it)
                        }
                        bitmap?.let { key to it }
                    }
                },
                7,
                TimeUnit.SECONDS
            ).mapNotNull { future ->
                try {
                    // Tasks still running at the deadline are cancelled by invokeAll, so get
                    // throws here. The exception is logged and that cover is dropped.
                    future.get()
                } catch (e: Exception) {
                    AppLog.w("CalendarWidget", "Failed to load a calendar cover", e)
                    null
                }
            }.toMap()
        } finally {
            // Shuts the pool down so its threads do not outlive this update.
            executor.shutdownNow()
        }
    }

    /**
     * Formats a lunar day of month in Chinese numerals. Example: day 23 gives prefix index 2 "廿"
     * and digit index 2 "三", producing "廿三".
     */
    private fun lunarDay(calendar: Calendar): String {
        val lunar = ChineseCalendar()
        lunar.timeInMillis = calendar.timeInMillis
        val day = lunar[ChineseCalendar.DAY_OF_MONTH]
        // Days 10, 20 and 30 need their own strings. For them (day % 10) - 1 is -1, and 30 / 10
        // would also fall outside the prefix list.
        if (day == 10) return "初十"
        if (day == 20) return "二十"
        if (day == 30) return "三十"
        val prefix = listOf("初", "十", "廿")[day / 10]
        return prefix + "一二三四五六七八九"[(day % 10) - 1]
    }

    /**
     * A single grid cell. key is the yyyy/MM/dd date, count is 0 when the day has no note, and
     * cover and lunar are null when absent or disabled.
     */
    data class Day(
        val key: String,
        val number: Int,
        val adjacent: Boolean,
        val visible: Boolean,
        val today: Boolean,
        val count: Int,
        val cover: String?,
        val lunar: String?
    )

    companion object {
        /**
         * The limit is in bytes, because sizeOf reports each bitmap's byteCount, so about 8 MiB of
         * covers stay cached across widget updates in this process.
         */
        private val coverCache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount
        }
    }
}
