/*
 * Stand-in for the servers the app downloads from and uploads to (they can't be had here): one
 * small server on this machine's ports 80 (http) and 443 (https). It serves the files of a data
 * folder ("/" is receivers.csv), answers 404 for a file the folder lacks, stores uploads to
 * /addsound.php under uploads/ and answers each with the URL it can be fetched back from. It
 * writes the hosts file that points the app's host names at it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Writes the hosts file before binding any port, its names drawn by scanning every .csv and .txt
 * under the data folder for a leading numeric field; the plain and TLS servers then share the one
 * handler. handle passes a POST to /addsound.php on to storeUpload, which walks the multipart body
 * by its boundary bytes with indexOf; any other path is looked up inside the data folder, and a
 * path that normalizes outside it gets 404.
 */
public class StubServer {
    static final List<String> HOSTS = Arrays.asList("localhost", "eibispace.de", "schedule-mirror.example",
            "assets-mirror.example", "receiver-list.example");
    static final List<String> UPLOAD_DOMAINS = Arrays.asList("radio-uploads.example", "audio-logs.example", "audiolog.example");

    private final Path data;
    private final List<HttpServer> servers = new ArrayList<>();

    private StubServer(Path data) {
        this.data = data.toAbsolutePath().normalize();
    }

    /**
     * Serves dataDir on 127.0.0.1:80 and, with the key store, on 127.0.0.1:443, after writing the
     * hosts file for the JVM's jdk.net.hosts.file.
     */
    public static StubServer start(File dataDir, File hostsFile, File keyStore, String password) throws Exception {
        StubServer stub = new StubServer(dataDir.toPath());
        Files.write(hostsFile.toPath(), stub.hostsLines());
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : Arrays.asList(http, https)) {
            server.createContext("/", stub::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            stub.servers.add(server);
        }
        return stub;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** localhost, the download hosts, and the upload hosts of every frequency in the data folder. */
    List<String> hostsLines() throws IOException {
        Set<String> names = new TreeSet<>(HOSTS);
        for (String frequency : frequencies()) {
            for (String domain : UPLOAD_DOMAINS) {
                // A frequency 9420.5 yields 9420-5.radio-uploads.example,
                // 9420-5.audio-logs.example and 9420-5.audiolog.example.
                names.add(frequency.replace(".", "-") + "." + domain);
            }
        }
        List<String> lines = new ArrayList<>();
        for (String name : names) {
            lines.add("127.0.0.1 " + name);
        }
        return lines;
    }

    /** The first field of each schedule line: the kHz of EiBi CSV rows and of Aoki lines. */
    private Set<String> frequencies() throws IOException {
        Set<String> frequencies = new TreeSet<>();
        List<Path> files;
        try (java.util.stream.Stream<Path> walk = Files.walk(data)) {
            files = walk.filter(p -> p.toString().endsWith(".csv") || p.toString().endsWith(".txt")).collect(java.util.stream.Collectors.toList());
        }
        for (Path file : files) {
            for (String line : Files.readAllLines(file, StandardCharsets.ISO_8859_1)) {
                String first = line.split("[; ]", 2)[0].trim();
                if (first.matches("\\d+(\\.\\d+)?")) {
                    frequencies.add(first);
                }
            }
        }
        return frequencies;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals("/addsound.php")) {
                String stored = storeUpload(exchange);
                String host = exchange.getRequestHeaders().getFirst("Host");
                reply(exchange, 200, ("http://" + host + "/uploads/" + stored).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Path file = data.resolve(path.equals("/") ? "receivers.csv" : path.substring(1)).normalize();
            if (!file.startsWith(data) || !Files.isRegularFile(file)) {
                reply(exchange, 404, "The requested document was not found on this server.".getBytes(StandardCharsets.UTF_8));
                return;
            }
            reply(exchange, 200, Files.readAllBytes(file));
        } finally {
            exchange.close();
        }
    }

    /** Keeps the multipart part named "file" under uploads/ and returns its stored name. */
    private String storeUpload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        int start = 0;
        while ((start = indexOf(body, boundary, start)) >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, boundary, start + boundary.length);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"file\"")) {
                String fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                String stored = System.currentTimeMillis() + "-" + new File(fileName).getName();
                Path target = data.resolve("uploads").resolve(stored);
                Files.createDirectories(target.getParent());
                // The part's bytes run from just after the blank line that ends its headers to two
                // bytes before the next boundary, which drops the CRLF in front of that boundary.
                Files.write(target, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
                return stored;
            }
            start = next;
        }
        throw new IOException("No file in the upload");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
