/*
 * Tests the gallery screen and provides helpers that the other test classes call. writeJpeg makes
 * a small real JPEG, and waitFor polls a condition while running the main looper. The
 * ManagedDialogs shadow is installed so the gallery's managed dialogs are created and shown.
 * Thumbnails in the thumbs folder are the grid's items. Clicking one asks for storage permission
 * and then plays the matching mp4 from the booth folder; when no video matches, it offers to
 * delete the thumbnail. Granting storage also starts a background move of the legacy folder and
 * the creation of missing thumbnails, tracked through GalleryMoveTask.running.
 */
package dalvitor.actionmovie.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** My videos shows the thumbnails, plays a video, deletes a lone thumbnail and moves legacy videos. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class GalleryTest {
    private final Context app = RuntimeEnvironment.getApplication();

    static File writeJpeg(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 64x36 bitmap compressed as JPEG at quality 90, so the file decodes as a real
            // image.
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static void waitFor(String what, java.util.function.BooleanSupplier done) throws Exception {
        // At most 200 rounds of 50 ms, about 10 s; each round sleeps so background threads can
        // progress, then idles the main looper so the results they posted are delivered. On
        // timeout the final assertTrue fails with the name of what was awaited.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Returns the position whose File item has the given name, or -1; looking it up keeps the test
     * independent of the adapter's order.
     */
    private static int position(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((File) grid.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static void grantStorage(GalleryActivity gallery) {
        // Grants the most recent request: the permission is granted on the application shadow
        // first so later checks see it, then the result is delivered with the request's own code.
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void showsThumbnailsPlaysVideosAndOffersToDeleteALoneThumbnail() throws Exception {
        // Two thumbnails, but only video_a has an mp4, so video_b is the thumbnail without a
        // video.
        writeJpeg(new File(MovieFiles.getThumbsDir(app), "video_a.jpg"));
        writeJpeg(new File(MovieFiles.getThumbsDir(app), "video_b.jpg"));
        File video = new File(MovieFiles.getBoothDir(), "video_a.mp4");
        video.createNewFile();

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        GridView grid = gallery.findViewById(R.id.galleryView);
        assertEquals(2, grid.getAdapter().getCount());
        // Thumbnails load in the background; the wait ends only when both cells are laid out and
        // each shows a BitmapDrawable background.
        waitFor("thumbnails loaded in the background", () -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (!(((ImageView) grid.getChildAt(i).findViewById(R.id.imageView1)).getBackground() instanceof BitmapDrawable)) {
                    return false;
                }
            }
            return grid.getChildCount() == 2;
        });

        // The click leads to a storage permission request; only once grantStorage answers it does
        // the player start with the video's path.
        grid.performItemClick(null, position(grid, "video_a.jpg"), 0);
        grantStorage(gallery);
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), play.getStringExtra("videopath"));

        grid.performItemClick(null, position(grid, "video_b.jpg"), 0);
        // For video_b the missing-video dialog appears; its positive button deletes the jpg,
        // idle() runs what the click posted, and the grid reloads with one item.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.gallery_missing_video_message), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(MovieFiles.getThumbsDir(app), "video_b.jpg").exists());
        assertEquals(1, ((GridView) gallery.findViewById(R.id.galleryView)).getAdapter().getCount());
    }

    @Test
    public void withNoVideosItSaysSo() {
        Robolectric.buildActivity(GalleryActivity.class).setup();
        // With no thumbnails set up, building the screen shows the no-videos toast.
        assertEquals(app.getString(R.string.gallery_no_videos), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedStorageMovesLegacyVideosAndMakesMissingThumbnails() throws Exception {
        // The legacy layout under external storage: a Gallery folder of videos and a Thumb folder
        // of JPEGs.
        File legacy = new File(Environment.getExternalStorageDirectory(), "BizoMovieMaker");
        new File(legacy, "Gallery").mkdirs();
        new File(legacy, "Thumb").mkdirs();
        new File(legacy, "Gallery/old.mp4").createNewFile();
        writeJpeg(new File(legacy, "Thumb/old.jpg"));
        File stuck = new File(legacy, "Gallery/stuck.mp4");
        stuck.createNewFile();
        // Its place in the booth folder is taken, so it cannot be moved on the first run.
        File blocker = new File(MovieFiles.getBoothDir(), "stuck.mp4");
        // A non-empty directory is placed at stuck.mp4's target path, so the move of that video
        // fails on the first pass.
        new File(blocker, "x").mkdirs();
        File lone = new File(MovieFiles.getBoothDir(), "lone.mp4");
        lone.createNewFile();
        // The frame the media framework gives for the video (getFrameAtTime() asks for time 1 here).
        ShadowMediaMetadataRetriever.addFrame(lone.getAbsolutePath(), 1, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // Requests the permission directly with empty callbacks; granting it then starts the move
        // and the thumbnail pass.
        gallery.requestWriteExternalPermissionOrRun(() -> { }, () -> { });
        grantStorage(gallery);

        File loneThumb = new File(MovieFiles.getThumbsDir(app), "lone.jpg");
        // Waits for both a non-empty lone.jpg and GalleryMoveTask.running being false, so the move
        // has ended before its results are checked.
        waitFor("thumbnail made", () -> loneThumb.length() > 0 && !GalleryMoveTask.running);
        assertTrue(new File(MovieFiles.getBoothDir(), "old.mp4").exists());
        assertTrue(new File(MovieFiles.getThumbsDir(app), "old.jpg").exists());
        // A video that could not be moved stays put, so the legacy folder still exists after the
        // first pass.
        assertTrue("a video that did not move is kept", stuck.exists());

        // Removing the blocker and granting again reruns the move; stuck.mp4 now arrives as a file
        // in the booth folder, and the emptied legacy folder is deleted.
        new File(blocker, "x").delete();
        blocker.delete();
        grantStorage(gallery);
        waitFor("legacy folder moved", () -> !legacy.exists());
        assertTrue(blocker.isFile());
    }
}
