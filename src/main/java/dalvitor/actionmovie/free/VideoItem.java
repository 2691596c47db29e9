/*
 * Describes one selectable effect video: image resources, frame count, title, genre, level, lock
 * flag, numeric code and frame SpanRange, all set by the constructor and read through getters.
 * Whether the video is available or unlocked by a like is worked out on demand from a Context and
 * is not stored.
 */
package dalvitor.actionmovie.free;

import android.content.Context;

public class VideoItem {
	private int imageResId;
	private int lockedImageResId;
	private int frameCount;
	
	private String packageName;
	private String title;
	private String genre;
	private boolean locked;
	
	private int level;
	
	private SpanRange range = new SpanRange(0, 0, 0);

    private int code;

    public VideoItem(int code, String title, int imageResId, int lockedImageResId, int frameCount, String packageName, int level,
                     boolean locked, String genre, SpanRange range) {
        this.imageResId = imageResId;
        this.lockedImageResId = lockedImageResId;
        this.frameCount = frameCount;

        this.packageName = packageName;
        this.title = title;

        this.code = code;

        this.level = level;
        this.locked = locked;

        this.genre = genre;

        this.range = range;
    }

    public int getImageResId() {
        return imageResId;
    }

    /**
     * Built from the code, so code 12 gives expl12.
     */
    public String getResourceName() {
        return "expl"+code;
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public SpanRange getRange() {
        return range;
    }

    public int getLevel() {
        return level;
    }

	public int getFrameCount() {
		return frameCount;
	}

	public String getGenre() {
		return genre;
	}

    public int getLockedImageResId() {
        return lockedImageResId;
    }

    public boolean isLocked() {
		return locked;
	}

	/**
	 * getSpan is end minus start and ignores step, so SpanRange(10, 40, 2) spans 30.
	 */
	public static class SpanRange {
		int start;
		int end;
		int step;

        public SpanRange(int start, int end, int step) {
            this.start = start;
            this.end = end;
            this.step = step;
        }
		
		public int getSpan() {
			return end - start;
		}
	}
	
	/**
	 * Available when the package name is null or empty, or when FFmpegManager reports the full
	 * version; the null check runs first, so equals is never called on null.
	 */
	public boolean isAvailable(Context context) {
		return packageName == null || 
				   			  packageName.equals("") || FFmpegManager.isFullVersion(context);
	}

	/**
	 * Unlocked by a like only when the code is in MovieFiles.freeEffectIds and the private
	 * "preferences" file holds user_liked_app as true; a missing key counts as false.
	 */
	public boolean isLikeUnlocked(Context context) {
		return MovieFiles.freeEffectIds.contains(code) && context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("user_liked_app", false);
	}
}
