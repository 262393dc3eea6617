/*
 * Stand-in for the device's VPN TUN interface, which Robolectric cannot make. The shadowed
 * VpnService.Builder accepts the address, DNS server and route calls and establishes a "TUN" that is
 * one end of a UNIX-domain stream socket pair; peer() hands the other end to the test, which plays
 * the device's network stack. A stream keeps no packet bounds: write one packet, then read its reply.
 * protect() answers true, as no traffic here is routed through the VPN.
 */
package com.fenrora.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Builder calls leave no trace, so nothing records which address, DNS server or route a service
 * asked for.
 */
public final class TunDevice {
    private static SocketChannel tun;
    private static SocketChannel peer;

    private TunDevice() {
    }

    /** The test's end of the TUN established last. */
    public static SocketChannel peer() {
        return peer;
    }

    /**
     * Closes both ends; a VPN loop still reading then sees the end of its stream. The service's own
     * ParcelFileDescriptor.close() fails under Robolectric (and is caught there), so this is the
     * only close of the descriptor.
     */
    public static void close() throws IOException {
        if (peer != null) peer.close();
        if (tun != null) tun.close();
        peer = null;
        tun = null;
    }

    private static ParcelFileDescriptor establish() throws Exception {
        Path path = Files.createTempDirectory("tun").resolve("tun.sock");
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            peer = SocketChannel.open(UnixDomainSocketAddress.of(path));
            tun = server.accept();
        } finally {
            Files.deleteIfExists(path);
        }
        // Needs --add-opens java.base/sun.nio.ch=ALL-UNNAMED.
        java.lang.reflect.Method getFd = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD");
        getFd.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) getFd.invoke(tun));
    }

    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        private VpnService.Builder realBuilder;

        /**
         * Ignores both arguments, while the real Builder throws IllegalArgumentException for an
         * invalid address or prefix length, as its addDnsServer and addRoute do for bad input.
         */
        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return realBuilder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return realBuilder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return realBuilder;
        }

        /**
         * Never returns null, while the real establish() gives null when the app is not prepared
         * or its VPN permission was revoked.
         */
        @Implementation
        protected ParcelFileDescriptor establish() {
            try {
                return TunDevice.establish();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Implements(VpnService.class)
    public static class ShadowProtectedVpnService extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }
}
