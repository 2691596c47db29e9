/*
 * Genre menu: each of its three buttons opens ChooseEffect with a genre extra of action, scifi or
 * horror.
 */
package dalvitor.actionmovie.free;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public class GenreActivity extends BaseMusicActivity {

	private ViewGroup mainLayout;

	private void openChooseEffect(String genre) {
		Intent intent = new Intent(this, ChooseEffect.class);
		// If ChooseEffect is already in the task, the screens above it are closed rather than a
		// second copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("genre", genre);
		startActivityWithMusic(intent, true);
	}

	@Override
	protected void applyBackground() {
		getMovieBoothApp().setRecycledBackground(mainLayout, R.drawable.genre_background);
	}

	protected void onCreate(Bundle savedInstanceState) {

		// Bound before super.onCreate, so mainLayout is set if applyBackground runs during that
		// call.
		setContentView(R.layout.genre);
		mainLayout = (ViewGroup) this.findViewById(R.id.genre_mainLayout);

		super.onCreate(savedInstanceState);

		this.findViewById(R.id.genre_action).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openChooseEffect("action");
			}
		});

		this.findViewById(R.id.genre_scifi).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openChooseEffect("scifi");
			}
		});

		this.findViewById(R.id.genre_horror).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openChooseEffect("horror");
			}
		});
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onStart() {
		super.onStart();
	}
}
