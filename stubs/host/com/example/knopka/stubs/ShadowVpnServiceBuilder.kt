// Stand-in for the device's TUN interface: under Robolectric, VpnService.Builder.establish gives no
// descriptor, its string forms of addAddress, addRoute and addDnsServer call a libcore method the
// JVM lacks, and its package check asks a system service Robolectric lacks. This shadow parses those
// numeric addresses on the JVM, checks packages with Robolectric's package manager, keeps the
// VpnConfig the app built and returns a real file descriptor.
// It is registered in src/test/resources/robolectric.properties, for the start and the tests.
package com.example.knopka.stubs

import android.net.LinkAddress
import android.net.RouteInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import java.io.File
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    protected fun verifyApp(packageName: String) {
        ReflectionHelpers.getField<VpnService>(builder, "this$0").packageManager.getApplicationInfo(packageName, 0)
    }

    /**
     * The platform's establish gives null when the app is not prepared. This shadow always returns
     * a descriptor, backed by a temp file.
     */
    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val config = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
        config.addresses = ArrayList(ReflectionHelpers.getField<List<LinkAddress>>(builder, "mAddresses"))
        config.routes = ArrayList(ReflectionHelpers.getField<List<RouteInfo>>(builder, "mRoutes"))
        lastConfig = config
        val tun = File.createTempFile("knopka-tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The configuration of the last TUN that was established. */
        @JvmStatic
        @Volatile
        var lastConfig: VpnConfig? = null
    }
}
