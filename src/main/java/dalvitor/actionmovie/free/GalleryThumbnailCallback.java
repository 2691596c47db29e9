/*
 * Ties one background thumbnail load to the grid cell that asked for it, so a load for a cell
 * since rebound can be dropped.
 */
package dalvitor.actionmovie.free;

class GalleryThumbnailCallback implements BitmapLoader.LoadCallback {
	final GalleryActivity.GalleryAdapter adapter;
	final GalleryActivity.GalleryAdapter.GalleryRowHolder holder;
	final int position;
	
	GalleryThumbnailCallback(GalleryActivity.GalleryAdapter adapter, GalleryActivity.GalleryAdapter.GalleryRowHolder holder, int position) {
		this.adapter = adapter;
		this.holder = holder;
		this.position = position;
	}
	
    public boolean isStillNeeded(Object source) {
        // Check if this task is still required
        if (holder.getPosition() != position) {
            return false;
        } else {
            return true;
        }
    }

    public void onError(Object source, Exception e) { }
}
