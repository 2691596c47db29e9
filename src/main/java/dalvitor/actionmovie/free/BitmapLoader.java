/*
 * Decodes image files one at a time on a single background thread, keeping the results in a
 * BitmapCache capped at maxBytes. A cache hit skips decoding. Otherwise the file is decoded in two
 * passes, with a downsampling factor taken from the SampleSizeProvider. A result is posted to the
 * UI thread through SetBackgroundRunnable, and a failure goes to the callback's onError.
 */
package dalvitor.actionmovie.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapLoader {
	
	private BitmapCache cache;
	private SampleSizeProvider sampleSizeProvider;
	/**
	 * A single thread runs the tasks one by one, in the order they were submitted.
	 */
	private ExecutorService executor;
	
	public BitmapLoader(Context c, int maxBytes) {
		cache = new BitmapCache(maxBytes);
		executor = Executors.newSingleThreadExecutor();
		// A sample size of 1 decodes at full resolution until another provider is set.
		sampleSizeProvider = new FixedSampleSize(1);
	}
	
	public void setSampleSizeProvider(SampleSizeProvider sampleSizeProvider) {
		this.sampleSizeProvider = sampleSizeProvider;
	}
	
	/**
	 * The callback must be a GalleryThumbnailCallback, because the task casts it to that type.
	 */
	public void loadInBackground(final File file, final LoadCallback callback) {
		executor.submit(new Runnable() {
			
			@Override
			public void run() {
				// Requests that are no longer needed, such as for rows reused while queued, are
				// dropped before any disk or decode work.
				if (!((GalleryThumbnailCallback) callback).isStillNeeded(file)) {
					return;
				}
				
				Bitmap result = getCached(file);
				
				if (result == null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// This first pass reads only the width and height. It allocates no pixels.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.getAbsolutePath(), options);
					
					// For example, a provider that returns 4 for a 4000x3000 file gives a bitmap
					// of about 1000x750.
					options.inSampleSize = sampleSizeProvider.getSampleSize(options.outWidth, options.outHeight);
					
					options.inJustDecodeBounds = false;
					result = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
					// A file that cannot be decoded gives null, which the cache does not take.
					if (result != null) {
						cache.put(file, result);
					}
				}
				
				// A bitmap is applied on the UI thread, while onError runs here on the loader
				// thread.
				if (result != null) {
					((GalleryThumbnailCallback) callback).adapter.activity.runOnUiThread(new SetBackgroundRunnable((GalleryThumbnailCallback) callback, result));
				} else {
					((GalleryThumbnailCallback) callback).onError(file, null);
				}
			}
		});
	}
	
	public Bitmap getCached(Object key) {
		return cache.get(key);
	}
	
	public interface LoadCallback {
	}
	
	public interface SampleSizeProvider {
		public int getSampleSize(int originalWidth, int originalHeight);
	}
	
	/**
	 * Returns the same factor whatever the image size is.
	 */
	private static class FixedSampleSize implements SampleSizeProvider {
		public final int sampleSize;
		
		public FixedSampleSize(int sampleSize) {
			this.sampleSize = sampleSize;
		}

		@Override
		public int getSampleSize(int originalWidth, int originalHeight) {
			return this.sampleSize;
		}
	}
}
