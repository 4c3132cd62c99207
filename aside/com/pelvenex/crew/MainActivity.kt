/*
 * Hosts the app's platform helpers: it sets the window's preferred refresh rate, checks and opens
 * the unknown-sources install permission, finds the device location and hands it to a
 * reverse-geocoding task, and posts a silent ongoing countdown notification. A location request
 * goes from requestLocation either straight to reverseGeocode with a recent cached fix, or into a
 * single update with a timeout task posted on the main looper. The settled flag, the best-fix
 * holder, the result and the listener are all shared between those two paths. A result parked in
 * pendingResult is taken once by onRequestPermissionsResult, which either answers denied or runs
 * requestLocation again.
 */
package com.pelvenex.crew

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import channel.MethodResult
import embedding.ActivityBase
import app.platform.CityLookupTask
import app.platform.LocationTimeoutTask
import app.platform.OneShotLocationListener
import plugin.ChannelMessenger
import plugin.ResultHandler
import style.TimerNotificationStyle
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref.ObjectRef

class MainActivity : ActivityBase() {
    /**
     * Holds a result that is waiting on a permission reply; it is cleared before being answered,
     * so one reply answers it at most once.
     */
    var pendingResult: MethodResult? = null
    /** 内存回收级别经它转发出去。 */
    var trimSink: ChannelMessenger? = null
    /** 是否让窗口使用当前分辨率下屏幕支持的最高刷新率。 */
    var highRefreshEnabled = false

    companion object {
        /** 0：恢复系统默认刷新率。 */
        const val INITIAL_RATE = 0
    }

    /**
     * 按 [highRefreshEnabled] 设置窗口的 `preferredRefreshRate`：开启时取 [getMaxRefreshRate]，
     * 关闭时传 0 交由系统选择。Window 为空时 no-op；值未变则跳过。
     */
    fun applyRefreshRate() {
        val top = window ?: return
        val target = if (highRefreshEnabled) getMaxRefreshRate() else INITIAL_RATE.toFloat()
        val attrs = top.attributes
        // Comparing first avoids writing the window attributes back when the rate is already the
        // target.
        if (attrs.preferredRefreshRate == target) return
        attrs.preferredRefreshRate = target
        // Writing the params back is what makes the window apply the new rate; changing the field
        // alone does not.
        top.attributes = attrs
    }

    /**
     * 当前屏幕上分辨率不变时的最高刷新率；API 30 以下、无 display 或出错时返回 0。
     */
    fun getMaxRefreshRate(): Float {
        if (Build.VERSION.SDK_INT < 30) return 0f
        return try {
            val display = this.display ?: return 0f
            val current = display.mode
            // Starting from the current mode's rate means the result is never below it. For
            // example, modes of 1080x2400 at 60, 90 and 120 plus 720x1600 at 144 give 120, because
            // the 144 mode has a different resolution.
            var best = current.refreshRate
            for (mode in display.supportedModes) {
                if (mode.physicalWidth == current.physicalWidth && mode.physicalHeight == current.physicalHeight && mode.refreshRate > best) {
                    best = mode.refreshRate
                }
            }
            best
        } catch (e: Throwable) {
            // A failure while reading display modes yields 0, which applyRefreshRate passes on as
            // the system-default rate.
            0f
        }
    }

    /** 查询允许本 App 从未知来源安装（"安装未知应用"）当前是否已授权；低于 O 不适用视作已开。 */
    fun canInstallPackages(): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) true
        else packageManager.canRequestPackageInstalls()

    /**
     * 弹出开启"安装未知应用"授权的系统页。按 `ACTION_MANAGE_UNKNOWN_APP_SOURCES` 加 `package:` 深链优先，
     * 打不开时回退到该 App 的应用详情页。返回是否成功拉起任一页面；低于 O 直接返回 true。
     */
    fun openInstallSettings(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val pkgUri = Uri.parse("package:$packageName")
        // The intents are tried in order, and firstNotNullOfOrNull stops at the first
        // startActivity that doesn't throw. So the details page is tried only when the
        // unknown-sources page can't be started, and if both throw the null result compares
        // unequal to true and the method returns false.
        return listOf(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, pkgUri),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri),
        ).firstNotNullOfOrNull { i ->
            try { startActivity(i); true } catch (e: Exception) { null }
        } == true
    }

    override fun onResume() {
        super.onResume()
        // 每次回前台重新应用刷新率。
        if (highRefreshEnabled) applyRefreshRate()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // 10 即 TRIM_MEMORY_RUNNING_LOW，达到或更高时转发回收级别。
        if (level >= 10) {
            trimSink?.send("trim", level, null)
        }
    }

    /** 取当前位置：5 分钟内的上次已知位置直接使用，否则发起单次定位。 */
    fun requestLocation(result: MethodResult) {
        try {
            val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // GPS is listed before network, so providers.first() below prefers it. A provider
            // whose enabled check throws counts as disabled.
            val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter {
                runCatching { lm.isProviderEnabled(it) }.getOrDefault(false)
            }
            if (providers.isEmpty()) {
                result.error("disabled", "系统定位服务未开启", null)
                return
            }
            // The ObjectRef is a mutable holder that is also handed to LocationTimeoutTask, so the
            // timeout receives the newest cached fix found here.
            val best = ObjectRef<Location?>()
            for (p in providers) {
                val loc = runCatching { @Suppress("MissingPermission") lm.getLastKnownLocation(p) }.getOrNull() ?: continue
                val current = best.element
                // Keeps the newest fix across providers by its time stamp; a provider that throws
                // or has no fix is skipped.
                if (current == null || loc.time > current.time) best.element = loc
            }
            val last = best.element
            // 300_000 ms is five minutes. For example, a fix taken 4 minutes ago is geocoded
            // directly, while one taken 6 minutes ago falls through to a fresh request.
            if (last != null && System.currentTimeMillis() - last.time < 300_000L) {
                reverseGeocode(result, last)
                return
            }
            // 无可用缓存则单次定位，8 秒超时。
            val settled = AtomicBoolean(false)
            val handler = Handler(Looper.getMainLooper())
            val provider = providers.first()
            val listener = OneShotLocationListener(settled, handler, this, result, lm)
            val requested = runCatching {
                @Suppress("MissingPermission") lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            }
            // If the update cannot be requested, the result is answered here and no timeout is
            // posted; a missing permission goes on to the denied handler below.
            if (requested.isFailure) {
                (requested.exceptionOrNull() as? SecurityException)?.let { throw it }
                result.error("unavailable", "无法请求定位", null)
                return
            }
            // The timeout is posted only after the request succeeded, on the same main-looper
            // handler the listener was given; 8000 ms is the 8-second limit.
            handler.postDelayed(
                LocationTimeoutTask(settled, this, best, result, lm, listener),
                8000L,
            )
        } catch (e: SecurityException) {
            // Reached by a permission error from any step, including the one rethrown above, and
            // answered as denied.
            result.error("denied", "定位权限未开启", null)
        } catch (e: Exception) {
            result.error("unavailable", e.message ?: "定位失败", null)
        }
    }

    /** 在新线程里交给 [CityLookupTask] 处理坐标与位置。 */
    fun reverseGeocode(result: ResultHandler, loc: Location) {
        val lat = loc.latitude
        val lon = loc.longitude
        // Runs the lookup on a new thread; CityLookupTask receives the result handler along with
        // the coordinates.
        Thread(CityLookupTask(this, lat, lon, loc, result)).start()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only this request code is handled, and a reply with no parked result is ignored.
        if (requestCode == 4301) {
            val res = pendingResult ?: return
            pendingResult = null
            // Either fine or coarse location is enough to retry; the current permission state is
            // checked instead of reading grantResults.
            val granted =
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                res.error("denied", "定位权限未开启", null)
                return
            }
            requestLocation(res)
        }
    }

    /**
     * 发出倒计时通知：自定义视图里的系统 Chronometer 倒数到 [end]（墙钟毫秒）。
     * 未获通知权限时返回 false，否则返回 true。
     */
    fun showTimerNotification(end: Long, label: String, id: Int): Boolean {
        // API 33 起发通知需要 POST_NOTIFICATIONS 权限。
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        // Channels exist only from O. The channel is created once and later calls reuse it, so the
        // silent, non-vibrating settings given here stay as first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel("citro_reminders") == null) {
                nm.createNotificationChannel(
                    NotificationChannel("citro_reminders", "Citro 提醒", NotificationManager.IMPORTANCE_HIGH).apply {
                        description = "烹饪计时与社区消息"
                        setSound(null, null) // 静默可视提示
                        enableVibration(false)
                    }
                )
            }
        }
        // 自定义视图（R.layout.citro_timer_notification）：标签加倒数的 Chronometer，剩余时间不足 0 按 0 计。
        val expanded = RemoteViews(packageName, R.layout.citro_timer_notification).apply {
            setTextViewText(R.id.citro_timer_label, label)
            // Converts the wall-clock end into the elapsedRealtime base that the Chronometer
            // counts down to. For example, an end 90 s from now gives a base of now+90000, and an
            // end already past gives a base of now, so the timer shows zero.
            val base = SystemClock.elapsedRealtime() + (end - System.currentTimeMillis()).coerceAtLeast(0)
            setChronometer(R.id.citro_timer_chronometer, base, null, true)
            setChronometerCountDown(R.id.citro_timer_chronometer, true)
        }
        val open = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The id doubles as the PendingIntent request code, so timers with different ids keep
        // separate pending intents.
        val pi = PendingIntent.getActivity(
            this, id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(this, "citro_reminders").apply {
            setSmallIcon(R.drawable.ic_stat_pelvenex)
            setCustomContentView(expanded)
            setCustomBigContentView(expanded)
            setStyle(TimerNotificationStyle(1))
            setContentIntent(pi)
            // Silent and alert-once keep a repost under the same id from sounding again; ongoing
            // with no auto-cancel keeps the notification until it is removed by id.
            setSilent(true); setShowWhen(false); setOnlyAlertOnce(true); setCategory(NotificationCompat.CATEGORY_STOPWATCH)
            priority = NotificationCompat.PRIORITY_HIGH; setOngoing(true); setAutoCancel(false)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }.build()
        // Posting under an id that is already shown replaces that timer's notification instead of
        // adding a second one.
        NotificationManagerCompat.from(this).notify(null, id, n)
        return true
    }
}
