/*
 * Replaces Activity.showDialog(int, Bundle) for the tests that install this shadow: it keeps one
 * dialog per id and runs the activity's two-argument create and three-argument prepare callbacks
 * before showing it.
 */
package dalvitor.actionmovie.free;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Managed dialogs as the framework runs them: Robolectric's ShadowActivity.showDialog only calls the
 * one-argument onCreateDialog, while these screens override onCreateDialog(int, Bundle) and
 * onPrepareDialog(int, Dialog, Bundle).
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    /**
     * The activity being shadowed; the reflective calls go to it so that its own overrides run.
     */
    @RealObject
    private Activity activity;
    /**
     * Dialogs cached by id, so onCreateDialog runs once per id and later calls reuse that dialog.
     */
    private final SparseArray<Dialog> dialogs = new SparseArray<>();

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            // When onCreateDialog returns null, nothing is cached and false is returned, so the
            // next call with that id tries to create the dialog again.
            if (dialog == null) {
                return false;
            }
            dialogs.put(id, dialog);
        }
        // Prepare runs on every show, cached dialogs included, so each call's args reach the
        // dialog.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
                ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        dialog.show();
        return true;
    }
}
