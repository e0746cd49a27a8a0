// Stand-in for libv2ray.CoreController of the Xray core AAR (an Android-only native proxy engine
// that no registry serves). It runs no proxy: startLoop keeps the config and reports startup,
// stopLoop reports shutdown, and measureDelay times a real TCP connect to the running config's
// first outbound server (settings.vnext[0] or settings.servers[0]). It contacts nothing else.
package libv2ray;

import java.net.InetSocketAddress;
import java.net.Socket;
import org.json.JSONArray;
import org.json.JSONObject;

public class CoreController {
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private final CoreCallbackHandler handler;
    private volatile JSONObject config;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    /** Starts with the given Xray JSON and TUN descriptor; an invalid JSON throws, as the core does. */
    public void startLoop(String configJson, int tunFd) throws Exception {
        if (tunFd < 0) throw new IllegalArgumentException("bad TUN descriptor: " + tunFd);
        JSONObject parsed = new JSONObject(configJson);
        synchronized (this) {
            if (config != null) return;
            config = parsed;
        }
        handler.onEmitStatus(0, "core started");
        handler.startup();
    }

    public void stopLoop() {
        synchronized (this) {
            if (config == null) return;
            config = null;
        }
        handler.shutdown();
    }

    public boolean isRunning() {
        return config != null;
    }

    /** Milliseconds of a TCP connect to the first outbound server; -1 when it fails or nothing runs. */
    public long measureDelay(String url) {
        JSONObject running = config;
        if (running == null) return -1;
        JSONObject server = firstServer(running);
        if (server == null) return -1;
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server.optString("address"), server.optInt("port")), CONNECT_TIMEOUT_MS);
            return (System.nanoTime() - start) / 1_000_000L;
        } catch (Exception e) {
            return -1;
        }
    }

    private static JSONObject firstServer(JSONObject root) {
        JSONArray outbounds = root.optJSONArray("outbounds");
        if (outbounds == null) return null;
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject settings = outbounds.optJSONObject(i) == null ? null : outbounds.optJSONObject(i).optJSONObject("settings");
            if (settings == null) continue;
            JSONArray servers = settings.optJSONArray("vnext");
            if (servers == null) servers = settings.optJSONArray("servers");
            if (servers != null && servers.optJSONObject(0) != null) return servers.optJSONObject(0);
        }
        return null;
    }
}
