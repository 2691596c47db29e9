/*
 * Reads a process's standard error line by line until the stream ends. Each line, plus a newline,
 * is appended to the shared StringBuilder and passed to the callback for time parsing. Reading
 * steadily stops the process from blocking on a full pipe. A non-null callback must be a
 * FrameTimeParser.
 */
package dalvitor.actionmovie.free;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

final class ProcessOutputReader implements Runnable {
  
  final Process process;
  final Marker callback;
  final StringBuilder output;

  ProcessOutputReader(Process process, Marker callback, StringBuilder output) {
    this.process = process;
    this.callback = callback;
    this.output = output;
  }
  
  @Override
  public void run() {
    BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
    try {
      String line;

      while ((line = errorReader.readLine()) != null) {
        if (callback != null)
          ((FrameTimeParser) callback).parseLine(line);
        output.append(line).append("\n");
      }
    } catch (IOException e) {
      
      Log.e("FFmpegManager", "Exception while reading from error stream: ", e);
    } finally {
      try {errorReader.close();} catch (IOException e) {}
    }
  }
}
