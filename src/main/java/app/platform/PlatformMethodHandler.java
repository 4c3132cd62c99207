/*
 * Serves platform-channel calls for the activity, and kind picks one of four groups: location
 * lookup, display refresh rate, timer notifications or APK installation. Each group compares the
 * call's method name and answers the Result exactly once, through success, error or
 * notImplemented. The location group reads and sets the activity's locationPermissionCallback to
 * hold a caller while a permission request is open. The install group checks that a file exists,
 * is non-empty and lies under the app's cache or files directory before sending it to the system
 * installer through a FileProvider URI.
 */
package app.platform;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import channel.MethodCall;
import channel.MethodCallHandler;

import com.pelvenex.crew.MainActivity;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Method channel handler backed by the activity; {@link #kind} selects which group of calls it serves.
 */
public final class PlatformMethodHandler implements MethodCallHandler {
    public final int kind; // 0 = location, 1 = refresh rate, 2 = notifications, otherwise = APK install
    public final MainActivity activity;

    public PlatformMethodHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Dispatches a call by method name; unknown methods answer notImplemented.
     */
    @Override
    public final void onMethodCall(MethodCall call, channel.Result result) {
        switch (this.kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(call, "call");
                if (Intrinsics.areEqual(call.method, "getLocation")) {
                    // A stored callback means an earlier permission request has not been answered
                    // yet, so a second caller gets "busy" instead of replacing it.
                    if (activity.locationPermissionCallback != null) {
                        result.error("busy", "正在获取定位", null);
                    } else if (activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                            || activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                        // A grant of either fine or coarse permission is
                        // enough to request a location directly.
                        activity.requestLocation(result);
                    } else {
                        // Answered once the permission request returns.
                        activity.locationPermissionCallback = result;
                        // The request code lets the activity match the permission result to this
                        // request.
                        activity.requestPermissions(new String[]{
                                "android.permission.ACCESS_FINE_LOCATION",
                                "android.permission.ACCESS_COARSE_LOCATION"
                        }, MainActivity.LOCATION_PERMISSION_REQUEST);
                    }
                } else {
                    result.notImplemented();
                }
                return;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(call, "call");
                String method = call.method;
                if (Intrinsics.areEqual(method, "setHighRefresh")) {
                    // A missing or null "on" argument counts as off.
                    Boolean on = (Boolean) call.argument("on");
                    activity.highRefreshEnabled = on != null ? on.booleanValue() : false;
                    activity.applyRefreshRate();
                    result.success(Boolean.TRUE);
                } else if (Intrinsics.areEqual(method, "maxRefreshRate")) {
                    // Whatever maxRefreshRate returns is passed to the caller as is.
                    result.success(activity.maxRefreshRate());
                } else {
                    result.notImplemented();
                }
                return;
            }
            case 2: {
                Intrinsics.checkNotNullParameter(call, "call");
                String method = call.method;
                // The guard is needed because a switch on a null String throws
                // NullPointerException.
                if (method == null) {
                    result.notImplemented();
                    return;
                }
                switch (method) {
                    case "show": {
                        Integer idInt = (Integer) call.argument("id");
                        // A missing id falls back to 0.
                        int id = idInt != null ? idInt.intValue() : 0;
                        String label = (String) call.argument("label");
                        if (label == null) label = "";
                        // The "end" argument has to arrive as a Long or be absent, which gives 0;
                        // a value of another boxed type fails the cast.
                        Long endLong = (Long) call.argument("end");
                        long endMs = endLong != null ? endLong.longValue() : 0L;
                        Boolean ok;
                        try {
                            ok = activity.scheduleTimerNotification(endMs, label, id);
                        } catch (Throwable th) {
                            // A failed attempt is reported as false.
                            ok = Boolean.FALSE;
                        }
                        // The caller always gets a success here, carrying whatever Boolean the
                        // scheduling call returned, or false.
                        result.success(ok);
                        break;
                    }
                    case "cancel": {
                        Integer idInt = (Integer) call.argument("id");
                        int id = idInt != null ? idInt.intValue() : 0;
                        // A null tag matches only a notification posted with this id and no tag.
                        NotificationManagerCompat.from(activity).cancel(null, id);
                        result.success(Boolean.TRUE);
                        break;
                    }
                    case "cancelAll": {
                        // This removes every notification this app has posted, not only timer
                        // ones.
                        NotificationManagerCompat.from(activity).cancelAll();
                        result.success(Boolean.TRUE);
                        break;
                    }
                    default: result.notImplemented();
                }
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(call, "call");
                String method = call.method;
                if (method != null) {
                    // Names are matched by hash first and then confirmed with equals, so a
                    // different name with the same hash falls through to notImplemented at the
                    // end.
                    int hashCode = method.hashCode();
                    if (hashCode != -1703055564) {
                        if (hashCode != 553440171) {
                            if (hashCode == 900412033 && method.equals("installApk")) {
                                String path = (String) call.argument("path");
                                // Null, empty and whitespace-only paths all get "invalid".
                                if (path == null || StringsKt.isBlank(path)) {
                                    result.error("invalid", "安装包路径为空", null);
                                } else {
                                    File apk = null;
                                    try {
                                        // Canonicalizing resolves ".." segments and symbolic
                                        // links, so the directory check below compares real
                                        // locations; an IOException leaves apk null and ends in
                                        // "missing".
                                        apk = new File(path).getCanonicalFile();
                                    } catch (Exception e) {
                                    }
                                    // A zero-length file is handled like a missing one.
                                    if (apk == null || !apk.isFile() || apk.length() <= 0) {
                                        result.error("missing", "安装包不存在或已损坏", null);
                                    } else {
                                        // Only packages inside the app's cache or files directory may be installed.
                                        List list = CollectionsKt.listOf(new File[]{activity.getCacheDir(), activity.getFilesDir()});
                                        boolean insideAppDir = false;
                                        Iterator iterator = list.iterator();
                                        // The loop stops at the first directory that contains the
                                        // file.
                                        while (!insideAppDir && iterator.hasNext()) {
                                            File dir = (File) iterator.next();
                                            String canonicalPath;
                                            try {
                                                canonicalPath = dir.getCanonicalPath();
                                            } catch (Exception e) {
                                                // If canonicalizing the directory fails, its plain
                                                // path is used for the comparison.
                                                canonicalPath = dir.getPath();
                                            }
                                            String apkPath = apk.getPath();
                                            Intrinsics.checkNotNullExpressionValue(apkPath, "getPath(...)");
                                            // The separator is appended so a sibling directory
                                            // with the same prefix fails. For example, with dir
                                            // /d/cache, /d/cache/a.apk passes but /d/cache2/a.apk
                                            // does not. The comparison is case-sensitive.
                                            insideAppDir = StringsKt.startsWith(apkPath, canonicalPath + File.separator, false);
                                        }
                                        if (!insideAppDir) {
                                            result.error("forbidden", "安装包路径无效", null);
                                        } else if (!activity.canInstallPackages()) {
                                            // Without install permission the settings screen is
                                            // opened and "permission" is returned, so the caller
                                            // has to call again after the user grants it.
                                            activity.openUnknownSourceSettings();
                                            result.success("permission");
                                        } else {
                                            try {
                                                // The authority has to match a FileProvider declared
                                                // by the app. getUriForFile throws for a file
                                                // outside that provider's configured paths, and the
                                                // catch below reports this as an "install" error.
                                                String authority = activity.getPackageName() + ".fileprovider";
                                                Uri uri = FileProvider.getUriForFile(activity, authority, apk);
                                                Intent intent = new Intent("android.intent.action.VIEW");
                                                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                                // The read grant lets the installer read the
                                                // content URI.
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                // The flag starts the installer in its own task.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                // Putting the URI in ClipData as well as in the data
                                                // field lets the read grant reach it through both.
                                                intent.setClipData(ClipData.newRawUri("apk", uri));
                                                activity.startActivity(intent);
                                                // "started" only means the installer screen was
                                                // launched, not that installation finished.
                                                result.success("started");
                                            } catch (Exception e) {
                                                String message = e.getMessage();
                                                // A fallback message is used when the exception has
                                                // none.
                                                if (message == null) message = "无法打开系统安装程序";
                                                result.error("install", message, null);
                                            }
                                        }
                                    }
                                }
                                return;
                            }
                        } else if (method.equals("canInstall")) {
                            // Reports the current install-permission state without prompting the
                            // user.
                            result.success(Boolean.valueOf(activity.canInstallPackages()));
                            return;
                        }
                    } else if (method.equals("openInstallSettings")) {
                        // Returns whatever Boolean openUnknownSourceSettings reports about opening
                        // the settings.
                        result.success(Boolean.valueOf(activity.openUnknownSourceSettings()));
                        return;
                    }
                }
                // This is reached for a null method, an unknown name, or a hash match whose equals
                // check fails.
                result.notImplemented();
                return;
            }
        }
    }
}
