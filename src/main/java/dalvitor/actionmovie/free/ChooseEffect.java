/*
 * Shows a gallery of effect thumbnails limited to the genre named in the launching intent, with
 * each thumbnail sized from the screen size and the layout weights. Tapping a thumbnail opens
 * Dungeons for that effect's code with request code 100. When that screen returns result 1000, the
 * adapter is refreshed so that lock states are drawn again. A selection listener plays a grow
 * animation on the selected thumbnail and clears it from the thumbnail selected before.
 */
package dalvitor.actionmovie.free;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ChooseEffect extends BaseMusicActivity {

	private Gallery galleryView;
	private EffectAdapter effectAdapter;
	private String genre;
	private ViewGroup mainLayout;

	@Override
	protected void applyBackground() {
		((MovieBoothApp) getApplication()).setRecycledBackground(mainLayout, R.drawable.effect_background);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request/result pair triggers a refresh, which makes getView check again
		// whether each effect is available or unlocked.
		if (requestCode == 100 && resultCode == 1000) {
			effectAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Landscape is requested again after every configuration change.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mainLayout is assigned before super.onCreate, so it is already set if the base class
		// calls applyBackground during its own onCreate.
		setContentView(R.layout.choose_effect);
		mainLayout = (ViewGroup) findViewById(R.id.effect_mainLayout);
		super.onCreate(savedInstanceState);

		showAdsWindow();

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		// Gallery
		LinearLayout root = (LinearLayout) findViewById(R.id.effect_mainLayout);

		LinearLayout galleryLayout = (LinearLayout) findViewById(R.id.effect_galleryLayout);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) galleryLayout.getLayoutParams();
		// The gallery row's share of the screen height, e.g. a height of 480 with weight 3 out of
		// a weight sum of 4 gives 360.
		int effectHeight = Math.round(display.getHeight() * params.weight / root.getWeightSum());

		galleryView = (Gallery) findViewById(R.id.movie_gallery);
		params = (LinearLayout.LayoutParams) galleryView.getLayoutParams();

		// The gallery's share of the screen width, computed the same way from the galleryLayout
		// weights.
		int effectWidth = Math.round(display.getWidth() * params.weight / galleryLayout.getWeightSum());

		genre = getIntent().getStringExtra("genre");
		ArrayList<VideoItem> effectsList = new ArrayList<VideoItem>();

		for (VideoItem effect : MovieFiles.getEffects(this).values()) {
			// When the intent has no genre, equals(null) is false for every effect, so the gallery
			// stays empty.
			if (effect.getGenre().equals(genre)) {
				effectsList.add(effect);
			}
		}
		// Each thumbnail is a third of the gallery width and three quarters of the row height,
		// e.g. 360 becomes 270.
		effectAdapter = new EffectAdapter(this, effectWidth / 3, effectHeight * 3 / 4, effectsList);
		galleryView.setAdapter(effectAdapter);

		galleryView.setOnItemClickListener(new Gallery.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				VideoItem item = (VideoItem) parent.getItemAtPosition(position);
				Intent newIntent = new Intent(getApplication(), Dungeons.class);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				newIntent.putExtra("effectId", item.getCode());
				startActivityForResultWithMusic(newIntent, 100, true);
			}
		});

		galleryView.setOnItemSelectedListener(new EffectSelectionListener(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

	}

	public class EffectAdapter extends BaseAdapter {
		/**
		 * These defaults are always replaced by the constructor arguments.
		 */
		int itemWidth = 200;
		int itemHeight = 300;

		private Context context;
		ArrayList<VideoItem> items;

		public EffectAdapter(Context context, int width, int height, ArrayList<VideoItem> items) {
			this.context = context;
			this.itemWidth = width;
			this.itemHeight = height;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are just positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VideoItem item = items.get(position);
			// A new ImageView is built on each call, and convertView is not reused.
			ImageView imageView = new ImageView(context);
			// The full image is shown when the effect is available or like-unlocked; otherwise the
			// locked image is shown.
			imageView.setImageResource(item.isAvailable(context) || item.isLikeUnlocked(context) ? item.getImageResId() : item.getLockedImageResId());
			imageView.setPadding(16, 0, 16, 0);
			imageView.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			return imageView;
		}
	}

	/**
	 * Remembers the last selected view, so only the current selection keeps the animation.
	 */
	private class EffectSelectionListener implements AdapterView.OnItemSelectedListener {
		private Animation animation = null;
		private View selectedView = null;

		public EffectSelectionListener(Context context) {
			// The animation is loaded once and shared by every selection.
			animation = AnimationUtils.loadAnimation(context, R.anim.grow);
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View target, int position, long id) {
			try {
				if (selectedView != null)
					selectedView.clearAnimation();
			} catch (Exception e) {
			}

			try {
				target.startAnimation(animation);
			} catch (Exception e) {
			}
			// Stored even when starting the animation threw, so that the next selection clears it.
			selectedView = target;

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

}
