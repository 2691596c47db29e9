/*
 * Runs outside helpers for tests: a content server that a shell script starts once per JVM, kill
 * to pause or resume that server, unzipping of a served pack, and ffmpeg. start() must run before
 * signal(), which needs the pid the script printed. pack() and unpack() read the server's data
 * under target/server. started and pid are static and shared by all test classes in the JVM, and
 * start is synchronized so that concurrent callers launch only one server.
 */
package dalvitor.actionmovie.free;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Starts the stand-in content server (stubs/server/start.sh) once for the test JVM, on the port of
 * homecloud.ip; its trust store is the one pom.xml hands to the test JVM.
 */
final class TestServer {
    /**
     * A relative path, resolved against the JVM's working directory.
     */
    static final File DATA = new File("target/server");
    private static boolean started;
    private static String pid;

    private TestServer() {
    }

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // The greedy pattern keeps only what follows the last colon, so "host:8080" gives "8080".
        // A value with no colon is passed on whole.
        String port = com.mobile.bizo.common.AppLibraryApp.HOMECLOUD_IP.replaceAll(".*:", "");
        Process process = new ProcessBuilder("bash", "stubs/server/start.sh", DATA.getPath(), port)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The script is expected to print the server's pid on stdout and exit. Reading to the end
        // of the stream waits for that output.
        pid = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (process.waitFor() != 0) {
            throw new IOException("content server did not start");
        }
        // The server is destroyed when the JVM exits. If the process is already gone,
        // ProcessHandle.of is empty and nothing happens.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroy)));
        // This is set only after the script succeeded, so a failed start is tried again by the
        // next call.
        started = true;
    }

    /** Stops (SIGSTOP) or continues (SIGCONT) the server process, to hold a download mid-way. */
    static void signal(String name) throws Exception {
        // Until start() has set pid, it is null, and ProcessBuilder throws NullPointerException
        // for it.
        new ProcessBuilder("kill", "-" + name, pid).inheritIO().start().waitFor();
    }

    static File pack(int code) {
        // The same relative path under DATA that the server serves the pack from.
        return new File(DATA, "files/moviebooth/v128/expl" + code + ".zip");
    }

    /** Unpacks an effect pack where a finished download leaves it. */
    static void unpack(int code, File dir) throws IOException {
        dir.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(pack(code)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                try (FileOutputStream out = new FileOutputStream(new File(dir, entry.getName()))) {
                    zip.transferTo(out);
                }
            }
        }
    }

    /** Runs Debian's ffmpeg (quietly) and fails on a non-zero exit. */
    static void ffmpeg(String... args) throws Exception {
        // Five fixed options come before the caller's arguments: ffmpeg reads no stdin, logs
        // errors only and overwrites outputs without asking.
        String[] command = new String[args.length + 5];
        command[0] = "ffmpeg";
        command[1] = "-nostdin";
        command[2] = "-loglevel";
        command[3] = "error";
        command[4] = "-y";
        System.arraycopy(args, 0, command, 5, args.length);
        // stderr is merged into stdout and read to the end before waitFor, so ffmpeg cannot stall
        // on a full pipe and its log is available for the exception message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("ffmpeg failed: " + log);
        }
    }
}
