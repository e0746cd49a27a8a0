// Stand-in for the config and APK update server: on 127.0.0.1 it serves the bundle JSON file at
// every path and the APK file at every path that ends in ".apk", both read from the files given at
// its start on each request (a missing file answers 404). Start it by hand with
//   java stubs/host/com/example/knopka/stubs/StubServer.java PORT BUNDLE.json [APP.apk]
// and point Settings' update URL at http://127.0.0.1:PORT/update. The tests start it in-process.
package com.example.knopka.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class StubServer implements AutoCloseable {
    private final HttpServer server;
    private final Path bundle;
    private final Path apk;
    private volatile Headers lastHeaders = new Headers();

    public StubServer(int port, Path bundle, Path apk) throws IOException {
        this.bundle = bundle;
        this.apk = apk;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT + path. */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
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
        System.out.println("StubServer: update URL " + stub.url("/update") + ", APK URL " + stub.url("/app.apk"));
    }
}
