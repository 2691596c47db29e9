/*
 * Does its work once per execution on a background thread. If the static running flag is already
 * set, doInBackground returns at once. The activity sends media-scan broadcasts and locates the
 * thumbs directory, and it is notified and released once the task is done.
 */
package dalvitor.actionmovie.free;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Moves videos out of the legacy BizoMovieMaker/Gallery folder into the booth directory, carries
 * their thumbnails along, deletes the legacy tree once every video moved, then makes a JPEG
 * thumbnail for any booth video that lacks one.
 */
public class GalleryMoveTask extends AsyncTask<Void, Void, Void> {
  protected BaseActivity activity;
  /**
   * Static, so every instance shares it; it is set while a move runs, and a task started meanwhile
   * does nothing.
   */
  protected static boolean running = false;
  
  public GalleryMoveTask(BaseActivity activity) {
    super();
    
    this.activity = activity;
  }
  
  /**
   * Deletes children first because File.delete removes only empty directories; the result says
   * only whether the top entry itself was deleted.
   */
  private boolean deleteRecursive(File fileOrDirectory) { 
    if (fileOrDirectory.isDirectory()) {
        for (File child : fileOrDirectory.listFiles()) {
            deleteRecursive(child); 
        } 
    } 
    return fileOrDirectory.delete();
  } 

  @Override
  protected Void doInBackground(Void... params) {
    if (!running) {
      running = true;
      File oldDir = new File(new File(Environment.getExternalStorageDirectory(), "BizoMovieMaker"), "Gallery");
      File oldThumb = new File(new File(Environment.getExternalStorageDirectory(), "BizoMovieMaker"), "Thumb");
      boolean allMoved = true;
      if (oldDir.exists()) {
        File files[] = oldDir.listFiles();
        if (files != null)
        for (File file : files) {
          File newPath = new File(MovieFiles.getBoothDir(), file.getName());
          // renameTo returns false when the move fails; any such failure clears allMoved, which
          // keeps the legacy tree for a later retry.
          boolean success = file.renameTo(newPath);
          if (success) {
            // Asks the media scanner to index the file at its new path so it shows up in media
            // listings.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(newPath));
            activity.sendBroadcast(intent);

            // Drops the last four characters and adds .jpg, so clip.mp4 gives clip.jpg. The result
            // of the thumbnail move is ignored and does not affect allMoved.
            String thumbName = file.getName().substring(0, file.getName().length() - 4) + ".jpg";
            File oldThumbFile = new File(oldThumb, thumbName);
            oldThumbFile.renameTo(new File(MovieFiles.getThumbsDir(activity), thumbName));
          } else {
            allMoved = false;
          }
        }
      }

      // The whole legacy tree is removed after the loop only when every video moved; a video left
      // there is tried again on the next run.
      if (allMoved) {
        deleteRecursive(new File(Environment.getExternalStorageDirectory(), "BizoMovieMaker"));
      }

      // This second phase runs even when no legacy folder existed. Each booth file whose name is
      // longer than four characters gets a thumbnail when none with the matching name is listed.
      File boothFiles[] = MovieFiles.getBoothDir().listFiles();
      String thumbs[] = MovieFiles.getThumbsDir(activity).list();
      // list returns null when the directory is missing or cannot be read; treating that as empty
      // means every video gets a thumbnail attempt.
      if (thumbs == null) thumbs = new String[0];
      List<String> thumbNames = Arrays.asList(thumbs); 

      if (boothFiles != null)
      for (File file : boothFiles) {

        if (file.getName().length() > 4) {
          String thumbName = file.getName().substring(0, file.getName().length() - 4) + ".jpg";
          if (!thumbNames.contains(thumbName)) {
            File thumb = new File(MovieFiles.getThumbsDir(activity), thumbName);
            FileOutputStream fos = null;
            MediaMetadataRetriever retriever = null;
            try {
              fos = new FileOutputStream(thumb);

              retriever = new MediaMetadataRetriever();
              retriever.setDataSource(file.getAbsolutePath());
              Bitmap bitmap = retriever.getFrameAtTime();

              if (!thumb.exists()) thumb.createNewFile();
              // Writes a JPEG at quality 90 of 100 into the already opened stream, then recycles
              // the bitmap to free its pixels right away.
              bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
              bitmap.recycle();
            } catch (Throwable t) {
              Log.d("EditorTask", "cannot create thumb for video: " + t);
              // No empty thumbnail is left, so a later run makes it again.
              thumb.delete();
            } finally {
              // Closing happens in finally, so a failed frame grab still releases both the stream
              // and the retriever; close errors are dropped.
              if (fos != null) {
                try {fos.close();} catch (IOException e1) {} 
              }
              if (retriever != null) {
                try {retriever.release();} catch (IOException e1) {}
              }
            }
          }
        }
      }
      // Cleared here so that a later execution can do the move again.
      running = false;
    }
    return null;
  }
  
  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);
    
    // Tells the activity, then drops the reference so the finished task no longer holds it.
    if (activity != null) {
      activity.onAdsStateChanged();
    }
    activity = null;
  }

}
