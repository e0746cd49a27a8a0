// Stand-in for the gomobile runtime class go.Seq of the Xray core AAR (libv2ray), which no
// registry serves: only the member XrayCore.kt calls.
package go;

public abstract class Seq {
    private static Object context;

    private Seq() {}

    /** Hands the application context to the core; the stand-in only keeps it. */
    public static void setContext(Object ctx) {
        context = ctx;
    }
}
