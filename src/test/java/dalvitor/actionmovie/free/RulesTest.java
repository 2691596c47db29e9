/*
 * Checks four behaviours under Robolectric: DownloadFileTask unpacking a zip into the folder of
 * effect 9, BitmapCache evicting by byte size, GalleryActivity routing a storage permission answer
 * to one of two actions, and AdHelper.showFirstAvailableAd trying managers in order. The extract
 * helper writes the zip at the path MovieFiles gives for pack 9, hands the task that same absolute
 * path and waits until the listener has stored a result. Each test otherwise builds its own
 * objects and shares no state.
 */
package dalvitor.actionmovie.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.ads.AdHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Rules the jobs rest on: pack extraction, the thumbnail cache, the storage answer and the ad order. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Each entry's name is also its content. Every call reuses effect code 9, so the second call
     * in a test writes the same zip path and unpacks into the same effect folder as the first.
     */
    private DownloadResult extract(String... entries) throws Exception {
        File zip = MovieFiles.getEffectZipFile(app, 9);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes());
            }
        }
        // A one-element array because the anonymous listener can only capture effectively final
        // locals. It stays null until onResult fires.
        final DownloadResult[] result = new DownloadResult[1];
        DownloadFileTask task = new DownloadFileTask("expl9.zip", zip.getAbsolutePath(), app, true);
        task.setListener(new TaskCallback() {
            public void onProgress(String message, Integer progress) {
            }

            public void onResult(DownloadResult downloadResult) {
                result[0] = downloadResult;
            }
        });
        task.execute();
        // The result comes only through the listener, not from execute(), so the helper polls
        // until result[0] is set before returning it.
        GalleryTest.waitFor("extracted", () -> result[0] != null);
        return result[0];
    }

    @Test
    public void packExtractionMakesSubfoldersAndRefusesEntriesOutsideItsFolder() throws Exception {
        // expl_01.webp is expected to become thumbnail 1 of effect 9. The nested path checks that
        // missing parent folders are created during extraction.
        DownloadResult good = extract("expl_01.webp", "sound.m4a", "extra/more/frame.webp");
        assertTrue(good.isSuccess());
        assertTrue(MovieFiles.getThumbFile(app, 9, 1).exists());
        assertTrue(new File(MovieFiles.getEffectFile(app, 9), "extra/more/frame.webp").exists());
        assertFalse("the zip is removed", MovieFiles.getEffectZipFile(app, 9).exists());

        // ../evil.txt would resolve outside the effect folder. The whole result must fail with
        // UNZIPPING_FAILURE, and filesDir is checked for the escaped file.
        DownloadResult evil = extract("expl_02.webp", "../evil.txt");
        assertFalse(evil.isSuccess());
        assertEquals("UNZIPPING_FAILURE", evil.getError());
        assertFalse(new File(app.getFilesDir(), "evil.txt").exists());
    }

    @Test
    public void thumbnailCacheCountsBytesAndRecyclesWhatItDrops() {
        Bitmap first = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap third = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // The limit is exactly two 10x10 ARGB_8888 bitmaps: 10*10*4 = 400 bytes each, 800 in all.
        // That is why size() reports 800 rather than an entry count of 2.
        BitmapCache cache = new BitmapCache(2 * first.getAllocationByteCount());
        cache.put("a", first);
        cache.put("b", second);
        assertEquals(800, cache.size());
        // A third 400-byte put would reach 1200 bytes, over the 800 limit, so "a", the oldest
        // entry, must be dropped and recycled while "b" stays untouched and the size returns to
        // 800.
        cache.put("c", third);
        assertNull(cache.get("a"));
        assertTrue(first.isRecycled());
        assertFalse(second.isRecycled());
        assertEquals(800, cache.size());
    }

    @Test
    public void storageAnswerRunsTheMatchingAction() {
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        final List<String> ran = new ArrayList<>();
        // The permission is not yet granted, so the call is expected to request it. The shadow
        // records that request so its code and permissions can be echoed back in the answer.
        activity.requestWriteExternalPermissionOrRun(() -> ran.add("granted"), () -> ran.add("denied"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("denied"), ran);

        // Once the permission is granted, the method is expected to run the granted action at
        // once, with no request and no call to onRequestPermissionsResult.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.requestWriteExternalPermissionOrRun(() -> ran.add("granted"), () -> ran.add("denied"));
        assertEquals(List.of("denied", "granted"), ran);
    }

    @Test
    public void theFirstManagerThatShowsAnAdWins() {
        final List<String> events = new ArrayList<>();
        // Every call to showFullscreenAd is logged, and a call succeeds only when the manager is
        // both enabled and ready, so the events list shows exactly which managers the helper
        // reached.
        class Manager extends AbstractAdManager {
            final String name;
            final boolean enabled;
            final boolean ready;

            Manager(String name, boolean enabled, boolean ready) {
                this.name = name;
                this.enabled = enabled;
                this.ready = ready;
            }

            protected boolean isAdsEnabled() {
                return enabled;
            }

            public boolean loadAd() {
                return false;
            }

            public boolean isAdReady() {
                return ready;
            }

            public boolean showFullscreenAd() {
                return showFullscreenAd(null);
            }

            public boolean showFullscreenAd(AdCallback callback) {
                events.add(name);
                return enabled && ready;
            }
        }
        AdCallback callback = new AdCallback();
        // The arguments mix a disabled manager, a null, an enabled but empty one and two ready
        // ones. The helper must skip the null, try the others in order and stop at "shown", so
        // "later" is never logged.
        assertTrue(AdHelper.showFirstAvailableAd(callback, new Manager("off", false, true), null,
                new Manager("empty", true, false), new Manager("shown", true, true), new Manager("later", true, true)));
        assertEquals(List.of("off", "empty", "shown"), events);
        // When no manager can show an ad, the helper returns false.
        assertFalse(AdHelper.showFirstAvailableAd(callback, new Manager("none", true, false)));
    }
}
