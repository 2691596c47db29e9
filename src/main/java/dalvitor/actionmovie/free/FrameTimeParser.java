/*
 * Reads progress lines and passes each frame's timestamp, with the previous one, to a
 * PositionListener. It uses only lines that start with "frame" and contain "time=H:MM:SS.hh". For
 * example, time=00:01:05.50 gives 65.5 seconds. lastTime starts at 0, so the first callback gets 0
 * as its previous time.
 */
package dalvitor.actionmovie.free;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FrameTimeParser implements Marker {
  final private PositionListener listener;
  private float lastTime = 0;
  FrameTimeParser(PositionListener listener) {
    this.listener = listener;
  }
  public void parseLine(String line) {
    if (line.startsWith("frame")) /* new frame processed */ {
      Matcher matcher = Pattern.compile("\\stime\\s*\\=\\s*(\\d+):(\\d\\d):(\\d\\d)\\.(\\d\\d)\\s").matcher(line);
      if (matcher.find()) /* time info found */ {
        int h = Integer.parseInt(matcher.group(1));
        int m = Integer.parseInt(matcher.group(2));
        int s = Integer.parseInt(matcher.group(3));
        int hundredths = Integer.parseInt(matcher.group(4));
        float time = h * 3600 + m * 60 + s + ((float) hundredths) / 100;

        listener.onPositionChanged(time, lastTime);
        lastTime = time;
      }
    }
  }

}
