// Stand-in for the config and APK update server: on https://127.0.0.1 it serves the bundle JSON
// file at every path and the APK file at every path that ends in ".apk", both read from the files
// given at its start on each request (a missing file answers 404). Its certificate is self-signed
// for 127.0.0.1 and made by keytool at its start; clients trust it through the trust store that it
// prints (password "stubserver"). Start it by hand with
//   java stubs/host/com/example/knopka/stubs/StubServer.java PORT BUNDLE.json [APP.apk]
// and point Settings' update URL at https://127.0.0.1:PORT/update. The tests start it in-process.
package com.example.knopka.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements AutoCloseable {
    private static final char[] PASSWORD = "stubserver".toCharArray();
    private static Path trustStore;

    private final HttpsServer server;
    private final Path bundle;
    private final Path apk;
    private volatile Headers lastHeaders = new Headers();

    public StubServer(int port, Path bundle, Path apk) throws IOException {
        this.bundle = bundle;
        this.apk = apk;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** https://127.0.0.1:PORT + path. */
    public String url(String path) {
        return "https://127.0.0.1:" + port() + path;
    }

    /** The PKCS12 trust store (password "stubserver") that holds the certificate of every StubServer in this process. */
    public static synchronized Path trustStore() throws IOException {
        if (trustStore != null) return trustStore;
        Path dir = Files.createTempDirectory("stubserver");
        Path keys = dir.resolve("key.p12");
        try {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keys.toString(), "-storepass", new String(PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("stub", load(keys).getCertificate("stub"));
            try (OutputStream out = Files.newOutputStream(dir.resolve("trust.p12"))) {
                trust.store(out, PASSWORD);
            }
        } catch (InterruptedException | GeneralSecurityException e) {
            throw new IOException(e);
        }
        trustStore = dir.resolve("trust.p12");
        return trustStore;
    }

    private static KeyStore load(Path file) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    private static SSLContext sslContext() throws IOException {
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(load(trustStore().resolveSibling("key.p12")), PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** A request header of the last bundle request, or null. */
    public String lastHeader(String name) {
        return lastHeaders.getFirst(name);
    }

    private void handle(HttpExchange exchange) throws IOException {
        boolean wantsApk = exchange.getRequestURI().getPath().endsWith(".apk");
        if (!wantsApk) lastHeaders = exchange.getRequestHeaders();
        Path file = wantsApk ? apk : bundle;
        System.out.println("StubServer: GET " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().entrySet());
        try (OutputStream body = exchange.getResponseBody()) {
            if (file == null || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", wantsApk ? "application/vnd.android.package-archive" : "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            body.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: StubServer PORT BUNDLE.json [APP.apk]");
            System.exit(2);
        }
        StubServer stub = new StubServer(Integer.parseInt(args[0]), Path.of(args[1]), args.length > 2 ? Path.of(args[2]) : null);
        System.out.println("StubServer: update URL " + stub.url("/update") + ", APK URL " + stub.url("/app.apk")
                + ", trust store " + trustStore() + " (password stubserver)");
    }
}
