// Stand-in for libv2ray.Libv2ray of the Xray core AAR (an Android-only native proxy engine that no
// registry serves): only the members XrayCore.kt calls.
package libv2ray;

public abstract class Libv2ray {
    private static String assetPath = "";

    private Libv2ray() {}

    /** Where the core finds its geo files; the stand-in only keeps the path. */
    public static void initCoreEnv(String envPath, String key) {
        assetPath = envPath;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
