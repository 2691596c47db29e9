/*
 * Holds the outcome of one FFmpeg run. The command list, captured log, running time and exit code
 * are fixed at construction, while the result and an untyped data payload can be set later.
 * toString writes every field on one line inside braces, separated by " ; ".
 */
package dalvitor.actionmovie.free;

import dalvitor.actionmovie.free.FFmpegManager.FFmpegResult;

import java.util.Arrays;
import java.util.List;

public class FFmpegOutput {
  public FFmpegOutput(List<String> command, String log, float runningTime, int exitCode, FFmpegResult result) {
    this.command = command;
    this.log = log;
    this.runningTime = runningTime;
    this.exitCode = exitCode;
    this.result = result;
  }
  
  public final List<String> command;
  public final String log;
  public final float runningTime;
  public final int exitCode;
  FFmpegResult result;
  
  public FFmpegResult getResult() {
    return result;
  }
  
  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("{");
      	// command must be non-null here, or toString throws a NullPointerException.
      	b.append("command=").append(Arrays.toString(command.toArray())).append(" ; ");
    	b.append("log=").append(log).append(" ; ");
    	b.append("runningTime=").append(runningTime).append(" ; ");
    	b.append("exitCode=").append(exitCode).append(" ; ");
    	b.append("result=").append(result).append(" ; ");
    	b.append("data=").append(data).append("}");
    return b.toString();
  }
  public void setResult(FFmpegResult result) {
    this.result = result;
  }
  public Object getData() {
    return data;
  }
  public void setData(Object data) {
    this.data = data;
  }
  Object data;
}
