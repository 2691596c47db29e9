package dalvitor.actionmovie.free;

import android.content.Context;

public class VideoItem {
	private int width;
	private int height;
	private int fps;
	
	private String packageName;
	private String title;
	private String description;
	private boolean locked;
	
	private int level;
	
	private SpanRange range = new SpanRange(0, 0, 0);

    private int code;

    public VideoItem(int code, String title, int width, int height, int fps, String packageName, int level,
                     boolean locked, String description, SpanRange range) {
        this.width = width;
        this.height = height;
        this.fps = fps;

        this.packageName = packageName;
        this.title = title;

        this.code = code;

        this.level = level;
        this.locked = locked;

        this.description = description;

        this.range = range;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Resource key built from the code: code 7 gives "expl7".
     */
    public String getExplanation() {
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

	public int getFps() {
		return fps;
	}

	public String getDescription() {
		return description;
	}

    public int getHeight() {
        return height;
    }

    public boolean isLocked() {
		return locked;
	}

	public static class SpanRange {
		int start;
		int end;
		int step;

        public SpanRange(int start, int end, int step) {
            this.start = start;
            this.end = end;
            this.step = step;
        }
		
		/**
		 * With start 2 and end 10 the span is 8; step plays no part.
		 */
		public int getSpan() {
			return end - start;
		}
	}
	
	public boolean isAvailable(Context p) {
		// A null or empty package name means the item is free; otherwise the full version is
		// required.
		return packageName == null || 
				   			  packageName.equals("") || FFmpegManager.isFullVersion(p);
	}

	public boolean isLikeUnlocked(Context activity) {
		// Both conditions are needed: the code is one of the free effects and the "user_liked_app"
		// preference is set, which defaults to false.
		return MovieFiles.freeEffectIds.contains(code) && activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("user_liked_app", false);
	}
}
