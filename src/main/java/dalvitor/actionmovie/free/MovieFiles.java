/*
 * Builds the paths of the app's files and holds its static effect catalogue. The source video,
 * looped audio, effect folders and effect zips sit in internal storage. Recorded and extra movies,
 * thumbnails and the movie folder sit in the app's external folder, and getBoothDir uses the
 * shared external storage root. Only getThumbsDir and getBoothDir create directories. getEffects
 * builds one insertion-ordered map of all effects on its first call and returns that same map
 * afterwards.
 */
package dalvitor.actionmovie.free;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class MovieFiles {
	
	/**
	 * Stays null until the first getEffects call, then holds the map shared by all callers.
	 */
	private static LinkedHashMap<Integer, VideoItem> effects;
	/**
	 * Arrays.asList gives a fixed-size list, so add and remove throw
	 * UnsupportedOperationException. Id 15 is also one of the entries built below with false as
	 * the eighth argument.
	 */
	public static final List<Integer> freeEffectIds = Arrays.asList(new Integer[] {
		 15
	});
	
	static {
		Arrays.asList(new StringPair[] {
			new StringPair("Ala ma kota, a kot ma problem ze skalowaniem SeekBarow...", "Jan K.")
			, new StringPair("Raz dwa trzy, dzisiaj flasha nie masz Ty!", "Angry Developer")
			, new StringPair("Komu flash komu, bo idz do domu!", "Sony Xperia")
		});
	}
	
	public static File getFilesDir(Context context) {
		return context.getFilesDir();
	}
	
	/**
	 * Each helper returns a new File object and does not touch the disk.
	 */
	public static File getVideoFile(Context context) { return new File(context.getFilesDir(), "video.mp4"); }
	public static File getLoopedAudioFile(Context context) { return new File(context.getFilesDir(), "loopedEffectAudio.m4a"); }
	/**
	 * For example, effect 7 maps to <filesDir>/expl7. The sound and thumbnail helpers place files
	 * inside it, while getEffectZipFile names expl7.zip beside it.
	 */
	public static File getEffectFile(Context context, int effectId) { return new File(context.getFilesDir(), "expl" + effectId); }
	public static File getEffectSoundFile(Context context, int effectId) { return new File(getEffectFile(context, effectId)	, "sound.m4a");
	}
	
	/**
	 * Lives under getExternalFilesDir(null), the app-specific external folder, unlike the internal
	 * files above.
	 */
	public static File getRecordedMovieFile(Context context) { return new File(context.getExternalFilesDir(null), "recordedMovie.mp4"); }
	public static File getThumbsDir(Context context) {
		File result = new File(context.getExternalFilesDir(null), "Thumbs");
		// The return value of mkdirs is not checked. An existing folder is the usual case.
		result.mkdirs();
		return result;
	}

	public static File getThumbFile(Context context, int effectId, int index) {
		// Single digits get a leading zero: 7 gives "07", 12 stays "12" and 100 stays "100".
		// Negative indexes are also below 10, so -3 gives "0-3".
		String indexString = index < 10 ? ("0" + index) : String.valueOf(index);
		// For example, effect 3 with index 5 resolves to <filesDir>/expl3/expl_05.webp.
		return new File(getEffectFile(context, effectId), "expl_" + indexString + ".webp");
	}
	
	public static File getExtraMovieFile(Context context) { return new File(context.getExternalFilesDir(null), "extraMovie.mp4"); }
	
	public static File getEffectZipFile(Context context, int effectId) { return new File(context.getFilesDir(), "expl" + effectId + ".zip"); }
	
	/**
	 * Unlike getThumbsDir, this does not create the folder.
	 */
	public static File getMovieDir(Context context) { return new File(context.getExternalFilesDir(null), "movie"); }
	
	public static File getBoothDir()
	{
		// Resolves against the shared external storage root, not an app-specific folder, and calls
		// mkdirs on every request.
		File result = new File(Environment.getExternalStorageDirectory(), "MovieBoothFXFREE");
		result.mkdirs();
		return result;
	}
	
	/**
	 * The method is synchronized, so concurrent first calls build the map only once. The context
	 * is used only on that first call, so effect names keep the strings resolved then, and later
	 * calls ignore their argument.
	 */
	public static synchronized LinkedHashMap<Integer, VideoItem> getEffects(Context context) {
        if(effects == null) {        
            // LinkedHashMap keeps the put order, so iteration follows this listing rather than
            // numeric id order: 21 comes after 9, and 31 after 16.
            effects = new LinkedHashMap<Integer, VideoItem>();
            // ALL EFFECTS
    		effects.put(0, new VideoItem(0, context.getString(R.string.effect_name_expl0), R.drawable.e0, R.drawable.e0b, 161, "", 3790948, true, "action", new VideoItem.SpanRange(1, 161, 0)));
    		// Every entry uses its id both as the map key and as the first argument. Every entry
    		// passes "" as the sixth argument. Except for id 18, each SpanRange is (1, n, 0),
    		// where n equals the fifth argument, as with 493 here.
    		effects.put(1, new VideoItem(1, context.getString(R.string.effect_name_expl1), R.drawable.e1, R.drawable.e1, 493, "", 8432466, true, "action", new VideoItem.SpanRange(1, 493, 0)));
    		// Ids 1, 2 and 21 pass the same drawable twice. Every other entry pairs eN with eNb.
    		effects.put(2, new VideoItem(2, context.getString(R.string.effect_name_expl2), R.drawable.e2, R.drawable.e2, 305, "", 9256858, true, "action", new VideoItem.SpanRange(1, 305, 0)));
    		effects.put(3, new VideoItem(3, context.getString(R.string.effect_name_expl3), R.drawable.e3, R.drawable.e3b, 242, "", 4965188, true, "action", new VideoItem.SpanRange(1, 242, 0)));
    		effects.put(4, new VideoItem(4, context.getString(R.string.effect_name_expl4), R.drawable.e4, R.drawable.e4b, 164, "", 2428189, true, "action", new VideoItem.SpanRange(1, 164, 0)));
    		effects.put(5, new VideoItem(5, context.getString(R.string.effect_name_expl5), R.drawable.e5, R.drawable.e5b, 180, "", 3774957, true, "horror", new VideoItem.SpanRange(1, 180, 0)));
    		effects.put(6, new VideoItem(6, context.getString(R.string.effect_name_expl6), R.drawable.e6, R.drawable.e6b, 75, "", 358871, true, "scifi", new VideoItem.SpanRange(1, 75, 0)));
    		effects.put(7, new VideoItem(7, context.getString(R.string.effect_name_expl7), R.drawable.e7, R.drawable.e7b, 142, "", 2301362, true, "action", new VideoItem.SpanRange(1, 142, 0)));
    		effects.put(8, new VideoItem(8, context.getString(R.string.effect_name_expl8), R.drawable.e8, R.drawable.e8b, 129, "", 1309928, true, "action", new VideoItem.SpanRange(1, 129, 0)));
    		// The eighth argument is false for ids 9, 21, 12, 15, 31, 17 and 23 to 27. All other
    		// entries pass true.
    		effects.put(9, new VideoItem(9, context.getString(R.string.effect_name_expl9), R.drawable.e9, R.drawable.e9b, 172, "", 1035368, false, "action", new VideoItem.SpanRange(1, 172, 0)));
    		effects.put(21, new VideoItem(21, context.getString(R.string.effect_name_expl21), R.drawable.e21, R.drawable.e21, 304, "", 2608943, false, "action", new VideoItem.SpanRange(1, 304, 0)));
    		effects.put(10, new VideoItem(10, context.getString(R.string.effect_name_expl10), R.drawable.e10, R.drawable.e10b, 240, "", 327393, true, "action", new VideoItem.SpanRange(1, 240, 0)));
    		effects.put(11, new VideoItem(11, context.getString(R.string.effect_name_expl11), R.drawable.e11, R.drawable.e11b, 285, "", 4491962, true, "action", new VideoItem.SpanRange(1, 285, 0)));
    		effects.put(12, new VideoItem(12, context.getString(R.string.effect_name_expl12), R.drawable.e12, R.drawable.e12b, 145, "", 4951514, false, "action", new VideoItem.SpanRange(1, 145, 0)));
    		effects.put(13, new VideoItem(13, context.getString(R.string.effect_name_expl13), R.drawable.e13, R.drawable.e13b, 100, "", 3401539, true, "action", new VideoItem.SpanRange(1, 100, 0)));
    		// The ninth argument takes only the values "action", "horror" and "scifi" across the
    		// whole catalogue.
    		effects.put(14, new VideoItem(14, context.getString(R.string.effect_name_expl14), R.drawable.e14, R.drawable.e14b, 211, "", 3912868, true, "action", new VideoItem.SpanRange(1, 211, 0)));
    		effects.put(15, new VideoItem(15, context.getString(R.string.effect_name_expl15), R.drawable.e15, R.drawable.e15b, 66, "", 414772, false, "action", new VideoItem.SpanRange(1, 66, 0)));
    		effects.put(16, new VideoItem(16, context.getString(R.string.effect_name_expl16), R.drawable.e16, R.drawable.e16b, 176, "", 4024393, true, "action", new VideoItem.SpanRange(1, 176, 0)));
    		effects.put(31, new VideoItem(31, context.getString(R.string.effect_name_expl31), R.drawable.e31, R.drawable.e31b, 274, "", 2390819, false, "scifi", new VideoItem.SpanRange(1, 274, 0)));
    		effects.put(17, new VideoItem(17, context.getString(R.string.effect_name_expl17), R.drawable.e17, R.drawable.e17b, 119, "", 866992, false, "scifi", new VideoItem.SpanRange(1, 119, 0)));
    		// This is the one entry whose SpanRange breaks the (1, n, 0) pattern. It uses (40, 41,
    		// 60) while its fifth argument is 40.
    		effects.put(18, new VideoItem(18, context.getString(R.string.effect_name_expl18), R.drawable.e18, R.drawable.e18b, 40, "", 525694, true, "horror", new VideoItem.SpanRange(40, 41, 60)));
    		effects.put(19, new VideoItem(19, context.getString(R.string.effect_name_expl19), R.drawable.e19, R.drawable.e19b, 145, "", 4315990, true, "action", new VideoItem.SpanRange(1, 145, 0)));
    		effects.put(20, new VideoItem(20, context.getString(R.string.effect_name_expl20), R.drawable.e20, R.drawable.e20b, 286, "", 4694413, true, "horror", new VideoItem.SpanRange(1, 286, 0)));
    		effects.put(22, new VideoItem(22, context.getString(R.string.effect_name_expl22), R.drawable.e22, R.drawable.e22b, 242, "", 6504253, true, "horror", new VideoItem.SpanRange(1, 242, 0)));
    		effects.put(23, new VideoItem(23, context.getString(R.string.effect_name_expl23), R.drawable.e23, R.drawable.e23b, 221, "", 1759638, false, "action", new VideoItem.SpanRange(1, 221, 0)));
    		effects.put(24, new VideoItem(24, context.getString(R.string.effect_name_expl24), R.drawable.e24, R.drawable.e24b, 371, "", 3234067, false, "scifi", new VideoItem.SpanRange(1, 371, 0)));
    		effects.put(25, new VideoItem(25, context.getString(R.string.effect_name_expl25), R.drawable.e25, R.drawable.e25b, 225, "", 1629911, false, "action", new VideoItem.SpanRange(1, 225, 0)));
    		effects.put(26, new VideoItem(26, context.getString(R.string.effect_name_expl26), R.drawable.e26, R.drawable.e26b, 215, "", 1255629, false, "action", new VideoItem.SpanRange(1, 215, 0)));
    		effects.put(27, new VideoItem(27, context.getString(R.string.effect_name_expl27), R.drawable.e27, R.drawable.e27b, 159, "", 1714580, false, "action", new VideoItem.SpanRange(1, 159, 0)));
    		effects.put(28, new VideoItem(28, context.getString(R.string.effect_name_expl28), R.drawable.e28, R.drawable.e28b, 129, "", 2655236, true, "horror", new VideoItem.SpanRange(1, 129, 0)));
    		effects.put(29, new VideoItem(29, context.getString(R.string.effect_name_expl29), R.drawable.e29, R.drawable.e29b, 311, "", 4921049, true, "scifi", new VideoItem.SpanRange(1, 311, 0)));
    		effects.put(30, new VideoItem(30, context.getString(R.string.effect_name_expl30), R.drawable.e30, R.drawable.e30b, 440, "", 5611494, true, "horror", new VideoItem.SpanRange(1, 440, 0)));
        }
        // Returns the shared mutable map itself, so a change made by one caller is seen by every
        // later caller.
        return effects;
	}
}
