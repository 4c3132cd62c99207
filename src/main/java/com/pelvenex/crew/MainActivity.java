/*
 * Bridges the platform to channel-based callers for location fixes, shared images, display refresh
 * rate, countdown notifications and vibration. Location requests come through the permission
 * callback or directly, reuse a recent last-known fix when one exists, and otherwise start
 * single-update listeners that race a main-looper timeout sharing one answered flag. Shared images
 * arriving with the launch intent or through onNewIntent are read, shrunk and re-encoded as JPEG, then sent on the ledger
 * sink or held in pendingIntakeResult until ledgerReady is set. Lifecycle callbacks reapply the
 * preferred display mode whenever highRefreshEnabled is set, and onDestroy cancels pending
 * timeouts and drops every callback and sink.
 */
package com.pelvenex.crew;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import app.platform.CityLookupTask;
import app.platform.LocationTimeoutTask;
import app.platform.OneShotLocationListener;
import app.platform.PlatformMethodHandler;
import channel.Messenger;
import channel.Result;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.text.StringsKt;
import unnamed.EventSink;
import unnamed.BaseActivity;

public final class MainActivity extends BaseActivity {
  /**
   * Zero, used by applyRefreshRate as the display mode id meaning no mode preference.
   */
  public static final int NO_PREFERRED_DISPLAY_MODE = 0;

  /**
   * Request code matched in onRequestPermissionsResult to route the outcome to
   * audioPermissionCallback.
   */
  private static final int AUDIO_PERMISSION_REQUEST = 4302;

  /**
   * Request code that routes the outcome to locationPermissionCallback and, on grant, into
   * requestLocation.
   */
  public static final int LOCATION_PERMISSION_REQUEST = 4301;
  /**
   * A last-known fix younger than this (300000 ms, five minutes) is returned at once without new
   * updates.
   */
  private static final long LOCATION_CACHE_MAX_AGE_MS = 5 * 60 * 1000L;
  /**
   * Delay after which the LocationTimeout runnable is posted if no listener has answered first.
   */
  private static final long LOCATION_REQUEST_TIMEOUT_MS = 8_000L;
  /**
   * Upper bound on the rate chosen by maxRefreshRate when no higher-than-60 Hz mode of the same
   * resolution exists.
   */
  private static final float MAX_PREFERRED_REFRESH_RATE_HZ = 165f;
  private static final String TIMER_CHANNEL_ID = "citro_reminders";

  /**
   * Sink for memory trim events; null after onDestroy, so sends are skipped.
   */
  public EventSink eventChannel;

  /**
   * Sink for shared-image results, used only while ledgerReady is true.
   */
  public EventSink ledgerEventChannel;

  /**
   * Gate for every lifecycle hook that calls applyRefreshRate.
   */
  public boolean highRefreshEnabled = false;
  public Result locationPermissionCallback;
  public Result audioPermissionCallback;
  /**
   * Holds the handler of the latest location request so onDestroy can cancel its pending timeout.
   */
  public Handler timeoutHandler;
  /**
   * While false, share results are parked in pendingIntakeResult rather than sent; onDestroy
   * resets it.
   */
  public boolean ledgerReady = false;
  /**
   * Only the most recent share result is kept; each new one overwrites the previous.
   */
  public Map pendingIntakeResult;

  /**
   * Reports a fix as a map with latitude, longitude and accuracy, the last being the platform
   * radius in meters.
   */
  public static void replyWithLocation(Result callback, Location location) {
    Pair[] entries = new Pair[3];
    entries[0] = new Pair("latitude", location.getLatitude());
    entries[1] = new Pair("longitude", location.getLongitude());
    entries[2] = new Pair("accuracy", location.getAccuracy());
    callback.success(MapsKt.mapOf(entries));
  }

  /**
   * Each removeUpdates failure is swallowed so one bad listener does not stop removal of the rest;
   * the list is then emptied so it cannot be removed twice.
   */
  public static final void removeLocationListeners(ArrayList listeners, LocationManager locationManager) {
    int size = listeners.size();
    for (int i = 0; i < size; i++) {
      LocationListener listener = (LocationListener) listeners.get(i);
      try {
        locationManager.removeUpdates(listener);
      } catch (Throwable _ignored) {
      }
    }
    listeners.clear();
  }

  /**
   * Registers the channels the Dart side calls; the host calls it on create. Missing arguments
   * fall back to an empty string.
   */
  @Override
  public final void configureChannels(Messenger messenger) {
    new EventSink(messenger, "citro/location").setMethodCallHandler(new PlatformMethodHandler(this, 0));
    new EventSink(messenger, "citro/display").setMethodCallHandler(new PlatformMethodHandler(this, 1));
    new EventSink(messenger, "citro/notifications").setMethodCallHandler(new PlatformMethodHandler(this, 2));
    new EventSink(messenger, "citro/install").setMethodCallHandler(new PlatformMethodHandler(this, 3));
    eventChannel = new EventSink(messenger, "citro/memory");
    ledgerEventChannel = new EventSink(messenger, "citro/ledger");
    // Once the Dart side is ready it gets the share result held so far, and later ones are sent.
    ledgerEventChannel.setMethodCallHandler((call, result) -> {
      if (Intrinsics.areEqual(call.method, "ledgerReady")) {
        ledgerReady = true;
        result.success(pendingIntakeResult);
        pendingIntakeResult = null;
      } else {
        result.notImplemented();
      }
    });
    new EventSink(messenger, "citro/feedback").setMethodCallHandler((call, result) -> {
      if (Intrinsics.areEqual(call.method, "vibrate")) {
        String kind = (String) call.argument("kind");
        result.success(vibrateFeedback(kind != null ? kind : ""));
      } else if (Intrinsics.areEqual(call.method, "requestAudioPermission")) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
          result.success(true);
        } else {
          // Answered in onRequestPermissionsResult.
          audioPermissionCallback = result;
          requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION_REQUEST);
        }
      } else {
        result.notImplemented();
      }
    });
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A share that starts the app arrives as the launch intent; the channels are registered by now.
    handleShareIntent(getIntent());
  }

  @Override
  public final void onDestroy() {
    // Dropping all queued callbacks stops a pending location timeout from replying after the
    // activity is gone.
    Handler handler = timeoutHandler;
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    timeoutHandler = null;
    locationPermissionCallback = null;
    audioPermissionCallback = null;
    eventChannel = null;
    ledgerEventChannel = null;
    ledgerReady = false;
    super.onDestroy();
  }

  @Override
  public final void onLowMemory() {
    super.onLowMemory();
    EventSink sink = eventChannel;
    if (sink != null) {
      // Low memory reuses the trim event with a fixed level of 80, so callers see one event shape
      // for both paths.
      sink.send("trim", TRIM_MEMORY_COMPLETE, null);
    }
  }

  @Override
  public final void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
    super.onMultiWindowModeChanged(isInMultiWindowMode);
    if (highRefreshEnabled) {
      applyRefreshRate();
    }
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so later getIntent calls see the share rather than the launch
    // intent.
    setIntent(intent);
    handleShareIntent(intent);
  }

  @Override
  public final void onPictureInPictureModeChanged(
    boolean isInPictureInPictureMode
  ) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode);
    if (highRefreshEnabled) {
      applyRefreshRate();
    }
  }

  @Override
  public final void onPostResume() {
    super.onPostResume();
    if (highRefreshEnabled) {
      applyRefreshRate();
    }
  }

  @Override
  public final void onRequestPermissionsResult(
    int requestCode,
    String[] permissions,
    int[] grantResults
  ) {
    super.onRequestPermissionsResult(
      requestCode,
      permissions,
      grantResults
    );
    if (requestCode == AUDIO_PERMISSION_REQUEST) {
      // The callback is cleared before replying so a repeated result for this code cannot answer
      // twice.
      Result callback = audioPermissionCallback;
      audioPermissionCallback = null;
      if (callback != null) {
        // The reply re-reads the current permission state instead of trusting grantResults.
        callback.success(
          checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        );
      }

      return;
    }
    if (requestCode == LOCATION_PERMISSION_REQUEST) {
      Result callback = locationPermissionCallback;
      if (callback == null) {
        return;
      } else {
        locationPermissionCallback = null;
        // Either fine or coarse access is enough to go on and request a fix.
        boolean granted = checkSelfPermission(
          Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
          checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
          PackageManager.PERMISSION_GRANTED;
        if (!granted) {
          callback.error("denied", "定位权限未开启", null);
        } else {
          requestLocation(callback);
        }
      }
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    if (highRefreshEnabled) {
      applyRefreshRate();
    }
  }

  @Override
  public final void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Levels below 10 are dropped; anything at or above is forwarded with its raw level.
    if (level >= TRIM_MEMORY_RUNNING_LOW) {
      EventSink sink = eventChannel;
      if (sink != null) {
        sink.send("trim", level, null);
      }
    }
  }

  @Override
  public final void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Only regaining focus reapplies the mode; losing focus leaves the window attributes as they
    // are.
    if (hasFocus && highRefreshEnabled) {
      applyRefreshRate();
    }
  }

  /**
   * Picks a same-resolution mode above 60 Hz if one exists, else asks for the highest supported
   * rate; in power-save mode, or with the flag off, both preferences are reset to zero, which
   * leaves the choice to the system.
   */
  public final void applyRefreshRate() {
    Window window = getWindow();
    if (window == null) return;
    WindowManager.LayoutParams attrs = window.getAttributes();
    PowerManager pm = getSystemService(PowerManager.class);
    boolean powerSave = pm != null ? pm.isPowerSaveMode() : false;
    if (highRefreshEnabled && !powerSave) {
      Display.Mode best = findBestDisplayMode();
      if (best != null) {
        attrs.preferredRefreshRate = best.getRefreshRate();
        attrs.preferredDisplayModeId = best.getModeId();
      } else {
        attrs.preferredRefreshRate = maxRefreshRate();
        attrs.preferredDisplayModeId = NO_PREFERRED_DISPLAY_MODE;
      }
    } else {
      attrs.preferredRefreshRate = 0f;
      attrs.preferredDisplayModeId = NO_PREFERRED_DISPLAY_MODE;
    }
    window.setAttributes(attrs);
  }

  public final Display resolveDisplay() {
    try {
      // API 30 and later take the activity's own display; older levels fall back to the window
      // manager's default display.
      Display display = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? this.getDisplay() : this.getWindowManager().getDefaultDisplay());
      if (display != null) return display;
    } catch (Throwable _ignored) {
    }
    return null;
  }

  /**
   * Starts from the current rate, floored at 60, raises it to the fastest supported mode and caps
   * it at 165; for example modes of 60, 90 and 120 Hz give 120, while a 240 Hz mode gives 165. Any
   * failure yields 0, meaning no preference.
   */
  public final float maxRefreshRate() {
    try {
      Display display = resolveDisplay();
      if (display == null) return 0f;
      float currentRate = display.getMode().getRefreshRate();
      float maxRate = currentRate >= 60.0f ? currentRate : 60.0f;
      Display.Mode[] supportedModes = display.getSupportedModes();
      for (Display.Mode mode : supportedModes) {
        if (mode.getRefreshRate() > maxRate) {
          maxRate = mode.getRefreshRate();
        }
      }
      if (maxRate > MAX_PREFERRED_REFRESH_RATE_HZ) {
        maxRate = MAX_PREFERRED_REFRESH_RATE_HZ;
      }
      return maxRate;
    } catch (Throwable _ignored) {
      return 0f;
    }
  }

  /**
   * Keeps only modes with the current physical width and height and a rate above 60.5 Hz, then the
   * fastest of them; with a 1080x2400 panel offering 60, 90 and 120 Hz it returns the 120 Hz mode,
   * and with only 60 Hz modes it returns null.
   */
  public final Display.Mode findBestDisplayMode() {
    try {
      Display display = resolveDisplay();
      if (display == null) return null;
      Display.Mode current = display.getMode();
      Display.Mode bestMode = null;
      Display.Mode[] supportedModes = display.getSupportedModes();
      for (Display.Mode mode : supportedModes) {
        boolean isCandidate =
          mode.getPhysicalWidth() == current.getPhysicalWidth()
          && mode.getPhysicalHeight() == current.getPhysicalHeight()
          && !(mode.getRefreshRate() <= 60.5f);
        if (isCandidate && (bestMode == null || mode.getRefreshRate() > bestMode.getRefreshRate())) {
          bestMode = mode;
        }
      }
      return bestMode;
    } catch (Throwable _ignored) {
      return null;
    }
  }

  public final void handleShareIntent(Intent intent) {
        if (intent == null) return;
        // Only single and multiple share actions are handled; anything else, including a launch
        // intent, returns untouched.
        if (!Intrinsics.areEqual(intent.getAction(), "android.intent.action.SEND")
            && !Intrinsics.areEqual(intent.getAction(), "android.intent.action.SEND_MULTIPLE")) return;

        String mime = intent.getType();
        if (mime == null) {
          ClipData clip = intent.getClipData();
          // When the intent carries no type, the first MIME type of the clip description is used
          // instead.
          mime = (clip != null && clip.getDescription() != null) ? clip.getDescription().getMimeType(0) : null;
        }
        if (mime == null) return;
        if (!StringsKt.startsWith(mime, "image/", false)) return;

        Uri uri = null;
        ClipData clipData = intent.getClipData();
        // The first clip item with a URI wins, even for a multiple share; the stream extra is only
        // a fallback.
        if (clipData != null) {
          int count = clipData.getItemCount();
          for (int i = 0; i < count; i++) {
            Uri candidate = clipData.getItemAt(i).getUri();
            if (candidate != null) { uri = candidate; break; }
          }
        }
        if (uri == null) {
          Parcelable extra = intent.getParcelableExtra("android.intent.extra.STREAM");
          if (extra instanceof Uri) uri = (Uri) extra;
        }

        // Clear the share action and stream extra once they have been read.
        intent.setAction(null);
        // With the action cleared, a later pass over this same intent stops at the action check.
        intent.removeExtra("android.intent.extra.STREAM");

        if (uri == null) {
          // No URI was found, so the caller gets a request to share again or pick from the
          // gallery.
          Map errorMap = Collections.singletonMap("error", "没有读取到分享的图片，请重新分享或从相册选择");
          if (ledgerReady) {
            EventSink sink = ledgerEventChannel;
            if (sink != null) sink.send("ledgerIntakeError", "没有读取到分享的图片，请重新分享或从相册选择", null);
          } else {
            pendingIntakeResult = errorMap;
          }
          return;
        }

        byte[] imageBytes;
        try {
          InputStream input = getContentResolver().openInputStream(uri);
          if (input != null) {
            try {
              // The initial capacity is only a hint; the buffer grows as the copy proceeds in
              // 8192-byte chunks.
              ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(8192, input.available()));
              ByteStreamsKt.copyTo(input, buffer, 8192);
              imageBytes = buffer.toByteArray();
            } finally {
              input.close();
            }
          } else imageBytes = null;

          // An empty read is treated like a failed one and ends in the read error below.
          if (imageBytes != null && imageBytes.length != 0) {
            // Downsample by powers of two until the longer side is at most 1800 px.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bounds);
            int sampleSize = 1;
            // Integer division decides the factor: a 4000x3000 image gives 4000, 2000, then 1000,
            // so sampleSize ends at 4.
            int maxDimension = Math.max(bounds.outWidth, bounds.outHeight);
            while (maxDimension / sampleSize > 1800) sampleSize *= 2;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap decoded = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
            // If decoding fails the original bytes are passed on unchanged.
            if (decoded != null) {
              ByteArrayOutputStream output = new ByteArrayOutputStream();
              try {
                // Quality 88 JPEG; the bitmap is recycled in finally so its pixel memory is
                // released even if compress throws.
                decoded.compress(Bitmap.CompressFormat.JPEG, 88, output);
              } finally {
                decoded.recycle();
              }
              imageBytes = output.toByteArray();
            }
          } else {
            imageBytes = null;
          }
        } catch (Throwable error) {
          // Any failure in opening, copying or decoding becomes the read error rather than
          // propagating to onNewIntent.
          imageBytes = null;
        }

        if (imageBytes == null) {
          Map errorMap = Collections.singletonMap("error", "无法读取分享的图片，请重新分享或从相册选择");
          if (ledgerReady) {
            EventSink sink = ledgerEventChannel;
            if (sink != null) sink.send("ledgerIntakeError", "无法读取分享的图片，请重新分享或从相册选择", null);
          } else {
            pendingIntakeResult = errorMap;
          }
        } else {
          // Success payload pairs the final bytes with an origin tag marking the Android share
          // path.
          Map resultMap = MapsKt.mapOf(
            new Pair("bytes", imageBytes),
            new Pair("origin", "androidShare")
          );

          if (ledgerReady) {
            EventSink sink = ledgerEventChannel;
            if (sink != null) sink.send("ledgerImage", resultMap, null);
          } else {
            pendingIntakeResult = resultMap;
          }
        }
      }

  public final boolean canInstallPackages() {
    // Below API 26 this is always true without asking the package manager.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
  }

  /**
   * Tries the per-app unknown-sources screen first and falls back to the app details screen; false
   * only when neither activity can be started.
   */
  public final boolean openUnknownSourceSettings() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    Intent[] intents = new Intent[]{
      new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())),
      new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))
    };
    for (Intent intent : intents) {
      try {
        startActivity(intent);
        return true;
      } catch (Exception _ignored) {}
    }
    return false;
  }

  public final void requestLocation(final Result result) {
    try {
      final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
      // Network is listed before gps, which fixes the order of listener registration below.
      final java.util.List<String> providers = java.util.Arrays.asList("network", "gps");
      List<String> enabledProviders = new ArrayList();
      for (
        Iterator<String> iterator = providers.iterator();
        iterator.hasNext();

      ) {
        final String provider = iterator.next();
        boolean enabled = false;
        try {
          // A provider that throws here is treated as disabled.
          enabled = locationManager.isProviderEnabled(provider);
        } catch (Throwable _ignored) {
        }
        if (enabled) enabledProviders.add(provider);
      }
      // With no enabled provider the caller gets a disabled error and no listener is ever
      // registered.
      if (enabledProviders.isEmpty()) {
        result.error("disabled", "系统定位服务未开启", null);
        return;
      }
      final ObjectRef bestLocation = new ObjectRef();
        for (
          Iterator<String> iterator = enabledProviders.iterator();
          iterator.hasNext();

        ) {
          final String provider = iterator.next();
          Location candidate = null;
          try {
            candidate = locationManager.getLastKnownLocation(provider);
          } catch (Throwable _ignored) {
          }
          if (candidate != null) {
            Location current = (Location) bestLocation.element;
            // Among last-known fixes the newest by timestamp is kept, whichever provider produced
            // it.
            if (current == null || candidate.getTime() > current.getTime()) {
              bestLocation.element = candidate;
            }
          }
        }
        Location cached = (Location) bestLocation.element;
        // A fix taken four minutes ago is returned directly; one taken six minutes ago falls
        // through to fresh updates.
        if (
          cached != null &&
          System.currentTimeMillis() - cached.getTime() < LOCATION_CACHE_MAX_AGE_MS
        ) {
          reverseGeocode(result, cached);
        } else {
          // Shared by every listener and the timeout so that only one of them answers the caller.
          final AtomicBoolean answered = new AtomicBoolean(false);
          final Handler handler = new Handler(Looper.getMainLooper());
          // Stored so onDestroy can cancel the timeout; each request replaces the handler kept
          // here.
          timeoutHandler = handler;
          int started = 0;
          final ArrayList<LocationListener> pendingListeners = new ArrayList<>();
          OneShotLocationListener lastListener = null;
          for (
            Iterator<String> iterator = enabledProviders.iterator();
            iterator.hasNext();

          ) {
            final String provider = iterator.next();
            OneShotLocationListener listener = new OneShotLocationListener(
              answered,
              handler,
              this,
              result,
              locationManager
            );
            // Added before registering, so a listener whose registration fails is still removed
            // later.
            pendingListeners.add(listener);
            boolean used = false;
            try {
              locationManager.requestSingleUpdate(
                provider,
                listener,
                Looper.getMainLooper()
              );
              used = true;
            } catch (Throwable t) {
            }
            if (used) {
              started += 1;
              lastListener = listener;
            }
          }
          // When no provider accepted a request, the listeners are removed at once and the caller
          // gets an unavailable error.
          if (started == 0) {
            removeLocationListeners(pendingListeners, locationManager);
            result.error("unavailable", "无法请求定位", null);
          } else {
      final Runnable timeout = new LocationTimeoutTask(
              answered,
              this,
              bestLocation,
              result,
              locationManager,
              lastListener
            );
            // The timeout receives the cached fix holder, so it has the last-known location to
            // work with when it runs.
            handler.postDelayed(timeout, LOCATION_REQUEST_TIMEOUT_MS);
          }
        }
    } catch (SecurityException _ignored) {
      // SecurityException is mapped to the same denied error the permission path uses; other
      // exceptions report their message or a generic failure text.
      result.error("denied", "定位权限未开启", null);
    } catch (Exception throwable) {
      String message = throwable.getMessage();
      result.error("unavailable", message == null ? "定位失败" : message, null);
    }
  }

  /**
   * Looks up the city for the fix on a new thread through CityLookupTask, which answers with the
   * coordinates, accuracy and city.
   */
  public final void reverseGeocode(Result result, Location loc) {
    double lat = loc.getLatitude();
    double lon = loc.getLongitude();
    new Thread(new CityLookupTask(this, lat, lon, loc, result)).start();
  }

  /**
   * Posts a countdown notification with a chronometer counting down to {@code endAtMillis}.
   * Returns false when notification permission is missing on Android 13+.
   */
  public final boolean scheduleTimerNotification(long endAtMillis, String label, int id) {
        // Below API 33 no runtime notification permission is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          android.app.NotificationManager mgr = getSystemService(NotificationManager.class);
          // The channel is created only once; later calls find it and skip creation, so its
          // settings here cannot be changed by editing this code afterwards.
          if (mgr.getNotificationChannel(TIMER_CHANNEL_ID) == null) {
            android.app.NotificationChannel ch =
                new android.app.NotificationChannel(TIMER_CHANNEL_ID, "Citro 提醒", android.app.NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("烹饪计时与社区消息");
            // Sound and vibration are turned off on the channel so each update stays silent.
            ch.setSound(null, null);
            ch.enableVibration(false);
            mgr.createNotificationChannel(ch);
          }
        }

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.citro_timer_notification);
        views.setTextViewText(R.id.citro_timer_label, label);
        // Remaining time is clamped at zero, so a past deadline shows a chronometer already at
        // zero.
        long remaining = endAtMillis - System.currentTimeMillis();
        if (remaining < 0L) remaining = 0L;
        // The chronometer counts on the elapsed-realtime clock, so the wall-clock gap is moved
        // onto it: 90 s left gives a base 90000 ms ahead of now.
        long chronometerBase = android.os.SystemClock.elapsedRealtime() + remaining;
        views.setChronometer(R.id.citro_timer_chronometer, chronometerBase, null, true);
        views.setChronometerCountDown(R.id.citro_timer_chronometer, true);

        android.content.Intent localIntent = new android.content.Intent(this, MainActivity.class);
        localIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int pendingFlags = android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE;
        // The notification id doubles as the request code, keeping pending intents for different
        // timers apart.
        android.app.PendingIntent contentIntent =
            android.app.PendingIntent.getActivity(this, id, localIntent, pendingFlags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, TIMER_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_stat_pelvenex);
        builder.setCustomContentView(views);
        builder.setCustomBigContentView(views);
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        builder.setOngoing(true);
        builder.setAutoCancel(false);
        // Alert-once keeps reposts under the same id from alerting again.
        builder.setOnlyAlertOnce(true);
        builder.setSilent(true);
        builder.setShowWhen(false);
        // The notification removes itself a minute after the countdown ends, e.g. 150000 ms for 90
        // s left.
        builder.setTimeoutAfter(remaining + 60_000L);
        builder.setCategory("stopwatch");
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        // Posting with the same id replaces an existing timer notification rather than adding
        // another.
        NotificationManagerCompat.from(this).notify(null, id, notification);
        return true;
  }

  /**
   * Plays a vibration waveform: a long pattern for "done", a short pulse for "tick",
   * a slightly longer pulse otherwise. Returns false when the device has no vibrator.
   */
  public final boolean vibrateFeedback(String kind) {
    // Patterns alternate off and on durations starting with a zero delay; "done" vibrates three
    // times for 940 ms in a 1220 ms sequence.
    long[] pattern = switch (kind) {
        case "done" -> new long[] { 0, 260, 140, 260, 140, 420 };
        case "tick" -> new long[] { 0, 25 };
        default -> new long[] { 0, 55 };
      };
    Vibrator vibrator;
    // API 31 and later go through the vibrator manager's default vibrator; older levels use the
    // vibrator service directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      vibrator = getSystemService(VibratorManager.class).getDefaultVibrator();
    } else {
      vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }
    if (!vibrator.hasVibrator()) return false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // A repeat index of -1 plays the pattern once on both code paths.
      vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
    } else {
      vibrator.vibrate(pattern, -1);
    }
    return true;
  }

}
