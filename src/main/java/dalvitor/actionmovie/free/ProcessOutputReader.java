package dalvitor.actionmovie.free;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a process's stderr line by line, feeding each line to the parser and to the output buffer.
 */
final class ProcessOutputReader implements Runnable {
  
  final Process process;
  final Marker callback;
  final StringBuilder output;

  ProcessOutputReader(Process p, Marker callback, StringBuilder output) {
    this.process = p;
    this.callback = callback;
    this.output = output;
  }
  
  @Override
  public void run() {
    // Reading stderr until it ends keeps the process from blocking on a full pipe.
    BufferedReader eInput = new BufferedReader(new InputStreamReader(process.getErrorStream()));
    try {
      String s;

      while ((s = eInput.readLine()) != null) {
        // A non-null callback must be a FrameTimeParser.
        if (callback != null)
          ((FrameTimeParser) callback).parseLine(s);
        output.append(s).append("\n");
      }
    } catch (IOException e) {
      
      Log.e("FFmpegManager", "Exception while reading from error stream: ", e);
    } finally {
      // The reader is closed even after a read error.
      try {eInput.close();} catch (IOException e) {}
    }
  }
}
