/*
 * Calls installApk and canInstall on the install channel and checks the code or value that comes
 * back and the intent the activity starts. setUp allows install requests, so each test starts from
 * the permitted case. A file in the cache directory reaches the installer as a content uri with
 * read permission, while bad paths answer invalid, missing or forbidden.
 */
package com.pelvenex.crew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallChannelTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private Object install(String path) {
        channel.Messenger.Answer answer = activity.messenger.call("citro/install", "installApk",
                Collections.singletonMap("path", path));
        // An error code, when there is one, is returned in place of the value.
        return answer.code != null ? answer.code : answer.value;
    }

    private static File write(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // Writes a zero-filled file of the given size; a size of 0 leaves an empty file.
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    @Test
    public void installStartsTheInstallerThroughTheProvider() throws Exception {
        File apk = write(activity.getCacheDir(), "update.apk", 64);
        assertEquals("started", install(apk.getPath()));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The cache file is exposed through the app's file provider under the cache path, not as a
        // file uri.
        assertEquals("content://com.pelvenex.crew.fileprovider/cache/update.apk", intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The view intent grants read access to its uri, which it also carries as clip data.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(intent.getData(), intent.getClipData().getItemAt(0).getUri());
        assertEquals(Boolean.TRUE, activity.messenger.call("citro/install", "canInstall", null).value);
    }

    @Test
    public void errorsAndPermission() throws Exception {
        // A blank path is invalid, and both a file that does not exist and a zero-byte file are
        // missing.
        assertEquals("invalid", install(" "));
        assertEquals("missing", install(new File(activity.getCacheDir(), "none.apk").getPath()));
        assertEquals("missing", install(write(activity.getFilesDir(), "empty.apk", 0).getPath()));
        // cache2 sits beside the cache directory and its path begins with the cache path's text,
        // yet the test expects forbidden.
        File sibling = new File(activity.getCacheDir().getParentFile(), "cache2");
        assertEquals("forbidden", install(write(sibling, "a.apk", 8).getPath()));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // A file in the files directory passes the path checks; without install permission the
        // answer is permission and the unknown-sources settings screen is opened.
        assertEquals("permission", install(write(activity.getFilesDir(), "b.apk", 8).getPath()));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(Boolean.FALSE, activity.messenger.call("citro/install", "canInstall", null).value);
    }
}
