/*
 * Robolectric test of the path from the genre screen to the effect screen: the sci-fi button
 * starts ChooseEffect with genre "scifi", that screen's gallery lists only sci-fi items, and
 * tapping one starts Dungeons with that effect's id. Started intents are read from the shadow
 * activity instead of being launched.
 */
package dalvitor.actionmovie.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A genre opens the effects of that genre only, and a tap opens the effect screen. */
@RunWith(RobolectricTestRunner.class)
public class BrowseEffectsTest {

    @Test
    public void genreListsItsEffectsAndOpensTheEffectScreen() {
        GenreActivity genres = Robolectric.buildActivity(GenreActivity.class).setup().get();
        genres.findViewById(R.id.genre_scifi).performClick();
        Intent chooseIntent = shadowOf(genres).getNextStartedActivity();
        assertEquals(ChooseEffect.class.getName(), chooseIntent.getComponent().getClassName());
        assertEquals("scifi", chooseIntent.getStringExtra("genre"));

        // The captured intent is fed to the next activity, so its genre extra decides the list.
        ChooseEffect chooser = Robolectric.buildActivity(ChooseEffect.class, chooseIntent).setup().get();
        Gallery gallery = chooser.findViewById(R.id.movie_gallery);
        // Effects 6, 31, 17, 24 and 29 are the sci-fi ones, in the list's order.
        assertEquals(5, gallery.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            assertEquals("scifi", ((VideoItem) gallery.getAdapter().getItem(i)).getGenre());
        }

        // Position 1 is the second sci-fi effect in the list's order, so the expected id is 31.
        gallery.performItemClick(null, 1, 1);
        Intent effectIntent = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Dungeons.class.getName(), effectIntent.getComponent().getClassName());
        assertEquals(31, effectIntent.getIntExtra("effectId", -1));
    }
}
