// Stand-in for the host's missing part: Robolectric can't run android.net.Network.openConnection
// (NoSuchMethodError InetAddress.getAllByNameOnNet), so a Network opens its URL the plain way.
package com.zalvabex.controller.stubs

import android.net.Network
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowNetworkOpenConnection : ShadowNetwork() {
    /**
     * Android binds a connection opened through a Network to that network; here the Network is
     * ignored and the URL opens over the default route.
     */
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}
