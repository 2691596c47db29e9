/*
 * Builds the menu: sets the recycled background, chooses between a placement banner and a default
 * banner, wires three buttons that open screens with the music still playing, and toggles sound
 * with an icon that mirrors the stored state. Music is released when the menu is destroyed.
 */
package dalvitor.actionmovie.free;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Main menu: effects, my videos, about and the sound switch. The menu music keeps playing on the
 * screens it opens.
 */
public class VideoEditor extends BaseMusicActivity {

	private ViewGroup mainLayout;
	private ImageView soundButton;

	@Override
	protected void applyBackground() {
		((MovieBoothApp) getApplication()).setRecycledBackground(mainLayout, R.drawable.menu_background);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// applyBackground uses mainLayout, so it is bound before super.onCreate.
		setContentView(R.layout.menu);
		mainLayout = (ViewGroup) findViewById(R.id.menu_mainLayout);

		super.onCreate(savedInstanceState);

		ViewGroup bannerLayout = (ViewGroup) findViewById(R.id.menu_bannerLayout);
		// With the ads helper the named placement is shown; otherwise a plain banner with the
		// menu's ad id goes into the same layout.
		if (getMovieBoothApp().shouldCreateAdsHelper()) {
			showPlacementAd(getMovieBoothApp().getMenuBannerPlacement(), bannerLayout, true);
		} else {
			showDefaultBannerAd(getMovieBoothApp().getMenuBannerAdId(), bannerLayout);
		}

		findViewById(R.id.menu_effects).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivityWithMusic(new Intent(VideoEditor.this, GenreActivity.class), true);
			}
		});
		findViewById(R.id.menu_gallery).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivityWithMusic(new Intent(VideoEditor.this, GalleryActivity.class), true);
			}
		});
		findViewById(R.id.menu_about).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivityWithMusic(new Intent(VideoEditor.this, AboutActivity.class), true);
			}
		});

		soundButton = (ImageView) findViewById(R.id.menu_sound);
		showSoundState();
		soundButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The icon is refreshed after each toggle so it always matches isSoundEnabled.
				setSoundEnabled(!isSoundEnabled());
				showSoundState();
			}
		});
	}

	private void showSoundState() {
		soundButton.setImageResource(isSoundEnabled() ? R.drawable.menu_sound_on : R.drawable.menu_sound_off);
	}

	@Override
	protected void onDestroy() {
		// Music is released after the activity's own teardown.
		super.onDestroy();
		FFmpegManager.releaseMusic();
	}
}
