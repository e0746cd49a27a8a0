// Stand-in for libv2ray.CoreCallbackHandler of the Xray core AAR, which no registry serves.
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String message);
}
