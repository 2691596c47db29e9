package dalvitor.actionmovie.free;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Suppresses the warning for the deprecated setBackgroundDrawable call below.
 */
@SuppressWarnings("deprecation")
class SetBackgroundRunnable implements Runnable { 
	
	final GalleryThumbnailCallback owner;
	final Bitmap bitmap;
	
	SetBackgroundRunnable(GalleryThumbnailCallback owner, Bitmap bitmap) {
		this.owner = owner;
		this.bitmap = bitmap;
	}
	
	@Override
	public void run() {
		// The runnable is queued from the loader thread and may run after the row was reused for
		// another position, so skip it then.
		if (owner.isStillNeeded(bitmap)) {
			owner.holder.thumbView.setBackgroundDrawable(new BitmapDrawable(owner.adapter.activity.getResources(), bitmap));
		}
	}
}
