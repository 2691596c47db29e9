/*
 * Shows the saved movies as a grid of thumbnails and plays the one tapped. Thumbnail files come
 * from MovieFiles.getThumbsDir. GalleryAdapter draws each cell from a shared static BitmapLoader,
 * or shows black and asks the loader to fetch the image, passing a GalleryThumbnailCallback tied
 * to the row holder. A tap maps the thumbnail name to an .mp4 or .3gp file in the booth directory
 * and opens VideoPlayer; if neither file exists, a dialog offers to delete the thumbnail. The grid
 * is rebuilt after the player returns or a thumbnail is deleted.
 */
package dalvitor.actionmovie.free;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

public class GalleryActivity extends BaseMusicActivity {

	/**
	 * Dialog for a thumbnail whose video is gone; its Bundle carries the thumbnail path under the
	 * key thumb.
	 */
	private static final int ID_MISSING_ORIGINAL_VIDEO = 11;

	/**
	 * Static so the cache outlives the activity; it is built only once, with the first instance's
	 * size and sampling rule.
	 */
	private static BitmapLoader thumbnailCache;

	private GridView gridView;
	private int scrollPosition;
	/**
	 * The same array the adapter shows, so a click position indexes straight into it.
	 */
	protected File[] videoFiles;
	private ViewGroup mainLayout;
	private GalleryAdapter adapter;
	static class GalleryAdapter extends ArrayAdapter<File> {
		private LayoutInflater inflater = null;
		private int thumbSize;
		Activity activity;
		
		public GalleryAdapter(Activity activity, int thumbSize, File[] files) {
			super(activity, R.layout.gallery_row_layout, files);
			
			this.activity = activity;
			this.thumbSize = thumbSize;
			this.inflater = LayoutInflater.from(activity);
		}
		
		/**
		 * Reused with a recycled cell; position is updated on every bind, so a pending load can
		 * tell its cell now shows another file.
		 */
		static class GalleryRowHolder {
			public final ImageView thumbView;
			private int position;
			public GalleryRowHolder(ImageView thumbView, int position) {
				this.thumbView = thumbView;
				this.position = position;
			}
			public int getPosition() {
				return position;
			}
			public void setPosition(int position) {
				this.position = position;
			}
		}

		@Override
		public View getView(int position, View previous, ViewGroup parent) {
			final File thumbFile = getItem(position);
			View view = previous;
			ImageView imageView = null;
			GalleryRowHolder holder = null;

			if (view == null) {
				view = this.inflater.inflate(R.layout.gallery_row_layout, null);
				imageView = (ImageView) view.findViewById(R.id.imageView1);
				holder = new GalleryRowHolder(imageView, position);
				view.setTag(holder);
			} else {
				holder = (GalleryRowHolder)view.getTag();
				imageView = holder.thumbView;
			}

			// Every cell is square, thumbSize on each side.
			view.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
			holder.setPosition(position);

			final Bitmap bitmap = thumbnailCache.getCached(thumbFile);
			if(bitmap != null) {
				imageView.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bitmap));
			} else {
				// Black placeholder until the background load finishes; the callback carries the
				// holder and the position that was requested.
				imageView.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
				thumbnailCache.loadInBackground(thumbFile, new GalleryThumbnailCallback(this, holder, position));
			}

			return view;
		}
	}
	
	private int getThumbnailSize() {
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		int height = display.getHeight();
		// Sized so that four columns and three rows fit; 1080x1920 gives min(270, 640) = 270.
		return Math.min(width / 4, height / 3);
	}

	private void loadVideoFiles() {
		// Thumbnails of the saved videos
		videoFiles = MovieFiles.getThumbsDir(this).listFiles();
		// listFiles returns null when the directory is missing or unreadable; an empty array keeps
		// the adapter and the click code working.
		if (videoFiles == null) {
			videoFiles = new File[0];
		}
		if (videoFiles.length <= 0) {
			Toast.makeText(getApplicationContext(), R.string.gallery_no_videos,
					Toast.LENGTH_LONG).show();
		}
		
		gridView = (GridView) this.findViewById(R.id.galleryView);
		// A new adapter is built on every call, so a reload picks up added or deleted thumbnails.
		adapter = new GalleryAdapter(this, getThumbnailSize(), videoFiles);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final File thumbFile = videoFiles[position];

				// Names of four characters or fewer are ignored.
				if(thumbFile != null && thumbFile.getName().length() > 4) {
					// Dropping the last four characters gives the base name, so clip.jpg gives
					// clip; .mp4 is tried before .3gp.
					final String fname = thumbFile.getName().substring(0, thumbFile.getName().length() - 4);
					final File mp4File = new File(MovieFiles.getBoothDir(), fname + ".mp4");
					final File _3gpFile = new File(MovieFiles.getBoothDir(), fname + ".3gp");
					final String videoPath;
					if (mp4File.exists()) {
						videoPath = mp4File.getAbsolutePath();
					} else if (_3gpFile.exists()) {
						videoPath = _3gpFile.getAbsolutePath();
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("thumb", thumbFile.getAbsolutePath());
						
						showDialog(ID_MISSING_ORIGINAL_VIDEO, bundle);
						return;
					}

					// Remembered so loadVideoFiles, run again when the player returns, can scroll
					// back.
					scrollPosition = gridView != null ? gridView.getFirstVisiblePosition() : 0;
					Runnable startPlayer = new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(getApplicationContext(), VideoPlayer.class);
							intent.putExtra("videopath", videoPath);
							// Request code 1 is the one onActivityResult reloads on.
							startActivityForResultWithMusic(intent, 1, false);
						}
					};
					requestWriteExternalPermissionOrRun(startPlayer, startPlayer);

				}
			}
		});

		// Skips a position beyond a list that has since become shorter.
		if (scrollPosition < videoFiles.length) {
			gridView.setSelection(scrollPosition);
		}
	}

	@Override
	protected void applyBackground() {
		getMovieBoothApp().setRecycledBackground(mainLayout, R.drawable.gallery_background);
	}

	@SuppressWarnings("deprecation")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			loadVideoFiles();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.gallery_layout);
		mainLayout = (ViewGroup) this.findViewById(R.id.gallery_mainLayout);

		super.onCreate(savedInstanceState);

		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		final int memoryClass = activityManager.getMemoryClass();
		// Example: memory class 64 gives 8 MB, while 32 gives 4, which is raised to 5 MB.
		final int cacheSize = 1048576 * Math.max(5, memoryClass / 8); // 5MB min

		if(thumbnailCache == null) {
			thumbnailCache = new BitmapLoader(this, cacheSize);
			final int maxSize = Math.min(320, getThumbnailSize());
			// Each decoded thumbnail aims at no more than 320 px wide and cacheSize/13 bytes, so
			// about 13 fit in the cache.
			final float maxCacheArea = cacheSize / 13.0f;
			thumbnailCache.setSampleSizeProvider(new BitmapLoader.SampleSizeProvider() {
				@Override
				public int getSampleSize(int width, int height) {
					// Power-of-two factors: sample1 brings the width down to maxSize (integer
					// division first), and sample2 keeps width*height*4 bytes under maxCacheArea;
					// 1280x720 with maxSize 320 and a 5 MB cache gives 4 for both.
					int sample1 = Math.max(1, (int)Math.pow(2, Math.ceil(Math.log(width / maxSize) / Math.log(2))));
					int sample2 = Math.max(1, (int)Math.pow(2, Math.ceil(Math.log(Math.sqrt(width * 4 * height / maxCacheArea)) / Math.log(2))));
					return Math.max(sample1, sample2);
				}
			});
		}

		if (savedInstanceState != null) {
			// Read before loadVideoFiles, so its setSelection can use it.
			scrollPosition = savedInstanceState.getInt("listScrollPosition", 0);
		}

		loadVideoFiles();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
		case ID_MISSING_ORIGINAL_VIDEO:
			return new AlertDialog.Builder(GalleryActivity.this)
				.setTitle(R.string.gallery_missing_video_title)
				.setMessage(R.string.gallery_missing_video_message)
				.setPositiveButton(android.R.string.yes, null)
				.setNegativeButton(android.R.string.no, null).create();
		default:
			return super.onCreateDialog(id, args);
		}
	}
	
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case ID_MISSING_ORIGINAL_VIDEO:
			final String thumbPath = args.getString("thumb");
			AlertDialog alertDialog = (AlertDialog) dialog;
			// A managed dialog is created once and reused, so the positive button is replaced on
			// each show to act on the current thumb path; deleting it and reloading drops the
			// cell.
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getResources().getString(android.R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new File(thumbPath).delete();
							loadVideoFiles();
						}
					});
			break;
		default:
			super.onPrepareDialog(id, dialog, args);
			break;
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gridView != null) {
			outState.putInt("listScrollPosition",
					gridView != null ? gridView.getFirstVisiblePosition() : 0);
		}
	}
}
