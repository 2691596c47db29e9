/*
 * Resolves the activity that answers MAIN/LAUNCHER for the app's own package, starts it and prints
 * one line per visible view of its screen. It then asserts that the activity is VideoEditor and
 * that four menu ids appear. print walks the hierarchy depth first from android.R.id.content,
 * indenting each level by two spaces. The assertions search that printed text, so they depend on
 * print writing each view's id.
 */
package dalvitor.actionmovie.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: boots MovieBoothApp, starts the launcher activity that the manifest
 * names and prints what the start screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void startsTheLauncherActivity() throws Exception {
        // setPackage limits resolution to this app, so another launcher activity on the device
        // cannot match.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        // asSubclass throws ClassCastException if the resolved launcher class is not an Activity.
        Class<? extends Activity> start = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The launcher intent is passed on, so the activity sees the same action and category as a
        // real launch.
        Activity activity = Robolectric.buildActivity(start, launcher).setup().get();

        System.out.println("Started " + activity.getString(R.string.app_name) + ": " + start.getSimpleName()
                + " (application " + activity.getApplication().getClass().getSimpleName() + ")");
        StringBuilder screen = new StringBuilder();
        print(activity.findViewById(android.R.id.content), "  ", screen);
        System.out.print(screen);

        assertEquals(VideoEditor.class, start);
        for (String button : new String[] {"menu_effects", "menu_gallery", "menu_about", "menu_sound"}) {
            assertTrue(button, screen.toString().contains(button));
        }
    }

    private static void print(View view, String indent, StringBuilder out) {
        // INVISIBLE and GONE views are skipped together with their whole subtree, so a menu button
        // that exists but is hidden makes the id check fail.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id print no name. getResourceEntryName would throw
        // Resources.NotFoundException for NO_ID.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        CharSequence label = view instanceof android.widget.TextView ? ((android.widget.TextView) view).getText()
                : view.getContentDescription();
        // For an image view, the name of the resource the drawable was created from replaces the
        // content description. Robolectric's drawable shadow records that resource id.
        if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null) {
            int image = org.robolectric.Shadows.shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId();
            label = "image " + view.getResources().getResourceEntryName(image);
        }
        // Each line is the indent, the simple class name, then the id and the quoted label when
        // present, for example `  ImageView menu_sound "image …"`.
        out.append(indent).append(view.getClass().getSimpleName()).append(id.isEmpty() ? "" : " " + id)
                .append(label == null || label.length() == 0 ? "" : " \"" + label + "\"").append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
