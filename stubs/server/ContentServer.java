// Stand-in for the app's content server (AppLibraryApp.HOMECLOUD_IP): HTTPS on 127.0.0.1 with a
// self-signed certificate. GET serves <dataDir>/files/<path>; POST/PUT store the body as
// <dataDir>/reports/report-<n>.json (the crash reports). Run: java ContentServer.java <port> <dataDir>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * main sets the static fields files and reports once, before the server starts, so handler threads
 * only read them.
 */
public class ContentServer {
    /**
     * One password protects the key store, the key entry and the truststore, and it matches the
     * password given to keytool below.
     */
    static final char[] PASS = "changeit".toCharArray();
    static Path files, reports;

    public static void main(String[] args) throws Exception {
        // args[0] is the port and args[1] is the data directory; if either is absent the array
        // access throws before anything is created.
        int port = Integer.parseInt(args[0]);
        Path data = Path.of(args[1]).toAbsolutePath();
        files = data.resolve("files");
        reports = data.resolve("reports");
        Files.createDirectories(files);
        Files.createDirectories(reports);
        Path keyFile = data.resolve("server.p12"), trustFile = data.resolve("truststore.p12");
        // The truststore is deleted whenever a new key is generated, because the later block
        // writes the truststore only when it is missing and would otherwise keep the old
        // certificate.
        if (!Files.exists(keyFile)) {
            Files.deleteIfExists(trustFile);
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-alias", "server",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keyFile.toString(), "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // keytool's output is discarded, so its exit code is the only sign of failure.
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile.toFile())) {
            keys.load(in, PASS);
        }
        if (!Files.exists(trustFile)) { // only the server's certificate; written before listening
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, PASS);
            trust.setCertificateEntry("server", keys.getCertificate("server"));
            // The truststore is written to a temp file in the same directory and then moved
            // atomically, so a reader never sees a half-written store.
            Path tmp = Files.createTempFile(data, "truststore", ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                trust.store(out, PASS);
            }
            // Temp files start owner-only on POSIX, so the permissions are widened to let other
            // users read the certificate; on a non-POSIX file system this call throws.
            Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-r--r--"));
            Files.move(tmp, trustFile, StandardCopyOption.ATOMIC_MOVE);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No trust managers are given, so client certificates are not requested.
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ContentServer::handle);
        // One thread per request: the app opens a second connection while the first is unread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // READY is printed only after start(), so a launcher reading stdout knows the port already
        // accepts connections.
        System.out.println("READY " + port);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        // try-with-resources closes the exchange on every return and on every exception.
        try (ex) {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            System.err.println(method + " " + path);
            if (method.equals("POST") || method.equals("PUT")) {
                byte[] body = ex.getRequestBody().readAllBytes();
                // createFile fails if the name exists, so concurrent uploads never share a file:
                // with report-1 and report-2 present, the body goes to report-3.
                for (int n = 1; ; n++) {
                    try {
                        Files.write(Files.createFile(reports.resolve("report-" + n + ".json")), body);
                        break;
                    } catch (FileAlreadyExistsException ignored) {
                    }
                }
                // A length of -1 sends the 201 with no body.
                ex.sendResponseHeaders(201, -1);
                return;
            }
            // Leading slashes are stripped so that resolve stays under files: "/a/b.txt" becomes
            // files/a/b.txt.
            Path file = files.resolve(path.replaceFirst("^/+", "")).normalize();
            if (path.contains("..") || !file.startsWith(files) || !Files.isRegularFile(file)) {
                // Any path containing ".." gets 403; a missing file, a directory or a path outside
                // files gets 404.
                ex.sendResponseHeaders(path.contains("..") ? 403 : 404, -1);
                return;
            }
            long size = Files.size(file);
            // sendResponseHeaders treats 0 as chunked, so an empty file is sent as -1, which means
            // no body.
            ex.sendResponseHeaders(200, size == 0 ? -1 : size);
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(file, out);
            }
        }
    }
}
