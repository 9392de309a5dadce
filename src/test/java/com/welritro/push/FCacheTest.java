/*
 * Robolectric tests of FCache's path and intent helpers. The first test switches the shadow
 * external-storage state and checks three things: getSavePath returns a directory path ending in a
 * slash and creates that directory; a plain file standing where the directory belongs is turned
 * into a directory; and getCachePath gives an empty string when a parent can't be made. The second
 * test checks the mapping from download type to MIME type.
 */
package com.welritro.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FCacheTest {

    @Test
    public void savePathIsOnExternalStorageWhileMountedElseInCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // While storage is mounted, the save path lies under external storage, and the call itself
        // creates it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File external = new File(Environment.getExternalStorageDirectory(), "MISC/downloads");
        assertEquals(external.getAbsolutePath() + "/", FCache.getSavePath(context));
        assertTrue(external.isDirectory());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        File cached = new File(context.getCacheDir(), "MISC/downloads");
        // A plain file is put where the cache directory belongs, so the isDirectory check below
        // shows that getSavePath turns it into a directory.
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        assertEquals(cached.getAbsolutePath() + "/", FCache.getSavePath(context));
        assertTrue(cached.isDirectory());

        // A file named blocked means blocked/sub can't be created, and getCachePath reports this
        // with an empty string instead of an exception.
        assertTrue(new File(context.getCacheDir(), "MISC/blocked").createNewFile());
        assertEquals("", FCache.getCachePath(context, "blocked/sub"));
    }

    @Test
    public void downloadIntentOpensTheFileByItsType() {
        // Keys are checked with the exact spellings shown, mixed case included; App and game both
        // map to the package-archive type.
        Map<String, String> types = Map.of("MUSIC", "audio/*", "video", "video/*", "Wallpaper", "image/*",
                "animation", "image/*", "App", "application/vnd.android.package-archive",
                "game", "application/vnd.android.package-archive");
        for (Map.Entry<String, String> type : types.entrySet()) {
            Intent intent = FCache.getDownloadActionIntent("/sdcard/a.bin", type.getKey());
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(type.getValue(), intent.getType());
            assertEquals(Uri.fromFile(new File("/sdcard/a.bin")), intent.getData());
        }
        // A type outside the map gives an intent with no action and an empty type, not a null one.
        Intent other = FCache.getDownloadActionIntent("/sdcard/a.bin", "ebook");
        assertNull(other.getAction());
        assertEquals("", other.getType());
    }
}
