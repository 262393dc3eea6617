package com.fenrora;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * DNS-blocking VPN service for Defenras.
 *
 * Architecture:
 * - Creates a TUN interface with fake DNS servers at 198.18.0.1 and 198.18.0.2
 * - Routes only the fake DNS addresses through the TUN interface
 * - Intercepts DNS queries, checks domain against blocklist
 * - Blocked domains → NXDOMAIN response
 * - Allowed domains → forwarded to real DNS server (8.8.8.8 via protected socket)
 */
public class DefenrasVpnService extends VpnService {

    private static final String TAG = "DefenrasVPN";

    // Fake DNS server in the private range — TUN routes queries here
    private static final String FAKE_DNS_1 = "198.18.0.1";
    private static final String FAKE_DNS_2 = "198.18.0.2";
    private static final String VPN_ADDRESS_V4 = "10.120.0.1";
    /**
     * Also the size of the read buffer in vpnLoop, so one read returns at most one MTU-sized
     * packet.
     */
    private static final int VPN_MTU = 32767;

    // Upstream DNS we actually forward to (protected socket bypasses VPN)
    private static final String UPSTREAM_DNS_1 = "8.8.8.8";
    private static final String UPSTREAM_DNS_2 = "1.1.1.1";

    private ParcelFileDescriptor vpnInterface;
    private Thread vpnThread;
    private final AtomicBoolean running = new AtomicBoolean(false);

    // Blocklist state — updated from JS
    private static volatile Set<String> blockedDomains = new HashSet<>();
    private static volatile Set<String> blockedKeywords = new HashSet<>();
    /**
     * Static, so the count survives stop and restart within the same process. Nothing shown resets
     * it.
     */
    private static final AtomicInteger blockedCount = new AtomicInteger(0);

    private final ConcurrentHashMap<Integer, byte[]> pendingQueries = new ConcurrentHashMap<>();

    private static volatile DefenrasVpnService instance;

    /** Updates the VPN domain blocklist */
    public static void setBlockedDomains(Set<String> domains) {
        // Copied before publishing, so later changes to the caller's set have no effect. A null
        // argument throws from the HashSet constructor.
        blockedDomains = new HashSet<>(domains);
        Log.i(TAG, "Blocklist updated: " + domains.size() + " domains");
    }

    /** Updates keyword blocking */
    public static void setBlockedKeywords(Set<String> keywords) {
        blockedKeywords = new HashSet<>(keywords);
        Log.i(TAG, "Keywords updated: " + keywords.size() + " keywords");
    }

    public static DefenrasVpnService getInstance() {
        return instance;
    }

    public static int getBlockedCount() {
        return blockedCount.get();
    }

    public static boolean isRunning() {
        // Both conditions are needed. The instance is set before establish(), so a start that
        // throws leaves a non-null instance with running still false.
        return instance != null && instance.running.get();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which falls through and starts the VPN again.
        if (intent != null && "STOP".equals(intent.getAction())) {
            stopVpn();
            return START_NOT_STICKY;
        }
        startVpn();
        return START_STICKY;
    }

    private void startVpn() {
        // Makes repeated start commands harmless while the loop is already up. If establish()
        // fails, running stays false, so a later start retries.
        if (running.get()) return;

        instance = this;

        // Create foreground notification
        NotificationChannel channel = new NotificationChannel(
            "defenras_vpn",
            "Defenras Protection",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Shows when Defenras is actively protecting your device");
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(channel);

        Notification notification = new Notification.Builder(this, "defenras_vpn")
            .setContentTitle("Defenras Active")
            .setContentText("Protecting your device from threats")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .build();

        // The VPN must be in the foreground before establish(). Without it the system may kill the
        // service.
        startForeground(1, notification);

        try {
            Builder builder = new Builder();
            builder
                .setSession("Defenras Protection")
                .addAddress(VPN_ADDRESS_V4, 24)
                // Route both fake DNS addresses through the TUN — the port 53 destination filter
                // in handlePacket ensures only DNS packets are processed
                .addDnsServer(FAKE_DNS_1)
                .addDnsServer(FAKE_DNS_2)
                .addRoute(FAKE_DNS_1, 32)   // Route to fake DNS
                .addRoute(FAKE_DNS_2, 32)   // Route to fake DNS
                .setMtu(VPN_MTU)
                .setBlocking(true);

            // Returns null when VPN permission has not been granted or was revoked.
            vpnInterface = builder.establish();
            if (vpnInterface == null) {
                Log.e(TAG, "Failed to establish VPN interface");
                stopVpn();
                return;
            }

            running.set(true);
            vpnThread = new Thread(this::vpnLoop, "DefenrasVpnThread");
            vpnThread.start();
            Log.i(TAG, "VPN started successfully with " + blockedDomains.size() + " blocked domains");

        } catch (Exception e) {
            Log.e(TAG, "VPN start failed", e);
        }
    }

    private void vpnLoop() {
        FileInputStream  tunIn  = new FileInputStream(vpnInterface.getFileDescriptor());
        FileOutputStream tunOut = new FileOutputStream(vpnInterface.getFileDescriptor());

        byte[] packetBuf = new byte[VPN_MTU];
        Log.i(TAG, "VPN loop started");

        while (running.get()) {
            try {
                // Blocking read (setBlocking(true)). stopVpn unblocks it by closing the
                // descriptor, which raises the IOException handled below.
                int length = tunIn.read(packetBuf);
                if (length <= 0) continue;

                // The packet is copied out because packetBuf is reused on the next read. A
                // forwarding thread may still hold the packet at that point.
                byte[] packet = new byte[length];
                System.arraycopy(packetBuf, 0, packet, 0, length);

                handlePacket(packet, length, tunOut);

            } catch (IOException e) {
                // IOException on read is expected when the TUN fd is closed during stopVpn()
                if (running.get()) {
                    Log.w(TAG, "VPN loop read error: " + e.getMessage());
                }
            } catch (Exception e) {
                Log.w(TAG, "VPN loop error: " + e.getMessage());
            }
        }

        // Clean up streams on exit
        try { tunIn.close();  } catch (Exception ignored) {}
        try { tunOut.close(); } catch (Exception ignored) {}
        Log.i(TAG, "VPN loop ended");
    }

    private void handlePacket(byte[] packet, int length, FileOutputStream tunOut) {
        // 20 bytes is the smallest IPv4 header. The IHL check below may demand up to 60.
        if (length < 20) return; // Too short for IP header

        int version = (packet[0] >> 4) & 0xF;
        if (version != 4) return; // Only handle IPv4 packets

        int protocol = packet[9] & 0xFF;
        if (protocol != 17) return; // Only handle UDP (DNS)

        // IHL counts 32-bit words. For example, 0x45 gives 5 * 4 = 20 bytes, and the largest IHL
        // gives 60.
        int ipHeaderLen = (packet[0] & 0xF) * 4;
        if (length < ipHeaderLen + 8) return; // Too short for UDP

        int destPort = ((packet[ipHeaderLen + 2] & 0xFF) << 8) |
                        (packet[ipHeaderLen + 3] & 0xFF);
        // Only the destination port is checked. Any UDP packet to port 53 that reaches the TUN is
        // treated as a DNS query.
        if (destPort != 53) return; // Only intercept DNS queries

        // Extract DNS payload
        int dnsOffset = ipHeaderLen + 8; // UDP header is 8 bytes
        int dnsLength = length - dnsOffset;
        // 12 is the fixed DNS header size. The question section starts right after it.
        if (dnsLength < 12) return; // Not enough for DNS header

        byte[] dnsPayload = new byte[dnsLength];
        System.arraycopy(packet, dnsOffset, dnsPayload, 0, dnsLength);

        // Extract domain from DNS query
        String domain = extractDomain(dnsPayload);
        if (domain == null) return;

        // Check against blocklist
        if (isDomainBlocked(domain)) {
            Log.d(TAG, "BLOCKED: " + domain);
            blockedCount.incrementAndGet();

            // Build NXDOMAIN with swapped addresses and recalculated checksum
            byte[] nxResponse = buildNxDomainResponse(packet, ipHeaderLen, dnsOffset, dnsPayload);
            if (nxResponse != null) {
                try {
                    tunOut.write(nxResponse);
                    tunOut.flush();
                } catch (IOException e) {
                    Log.w(TAG, "Failed to write NXDOMAIN response", e);
                }
            }

            // Notify React Native
            VpnModule.notifyDomainBlocked(domain);
            
            // Show Android system notification
            if (NotificationModule.areNotificationsEnabled()) {
                NotificationModule.notifyDomainBlocked(domain);
            }

        } else {
            // Forward to real DNS server via protected socket (bypasses VPN)
            forwardToUpstream(packet, ipHeaderLen, dnsOffset, dnsPayload, dnsLength, tunOut);
        }
    }

    /**
     * Extract domain from DNS query payload.
     * DNS format: [2 bytes ID][2 flags][2 qcount][6 counts] then labels...
     */
    private String extractDomain(byte[] dns) {
        try {
            // Reads only the first question name. QDCOUNT is not consulted.
            int pos = 12; // Skip DNS header
            StringBuilder domain = new StringBuilder();
            while (pos < dns.length) {
                int labelLen = dns[pos] & 0xFF;
                if (labelLen == 0) break;
                // Lengths above 63 have one of the top two bits set, i.e. a compression pointer.
                // The query is then dropped, neither blocked nor forwarded.
                if (labelLen > 63) return null; // Compression pointer — not supported
                if (domain.length() > 0) domain.append('.');
                pos++;
                for (int i = 0; i < labelLen && pos < dns.length; i++, pos++) {
                    // Each byte becomes one char. Lowercasing below then matches blocklist entries
                    // regardless of the case used in the query.
                    domain.append((char)(dns[pos] & 0xFF));
                }
            }
            String result = domain.toString().toLowerCase();
            return result.length() > 0 ? result : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Check if domain is blocked. Checks:
     * 1. Exact domain match
     * 2. Parent domain match (www.example.com → example.com)
     * 3. Keyword match (substring of the domain)
     */
    private boolean isDomainBlocked(String domain) {
        // Exact match
        if (blockedDomains.contains(domain)) return true;

        // Check parent domains
        String parent = domain;
        int dot = parent.indexOf('.');
        while (dot > 0) {
            parent = parent.substring(dot + 1);
            if (blockedDomains.contains(parent)) return true;
            dot = parent.indexOf('.');
        }

        // Keyword check — substring search on the whole domain
        for (String keyword : blockedKeywords) {
            // Plain substring match. Keyword "bet" also blocks "alphabet.com".
            if (domain.contains(keyword)) return true;
        }

        return false;
    }

    /**
     * Build NXDOMAIN response for a blocked query: swaps addresses and ports,
     * sets the response flags, and recalculates the IP header checksum.
     */
    private byte[] buildNxDomainResponse(byte[] originalPacket, int ipHeaderLen, int dnsOffset, byte[] dnsPayload) {
        try {
            // Equals the original packet length. The question is echoed back and no answer records
            // are added, so the counts copied from the query stay valid.
            int responseLength = dnsOffset + dnsPayload.length;
            byte[] response = new byte[responseLength];
            System.arraycopy(originalPacket, 0, response, 0, responseLength);

            // Swap source and destination IPs in the original packet
            System.arraycopy(originalPacket, 12, response, 16, 4); // src ← dst from original
            System.arraycopy(originalPacket, 16, response, 12, 4); // dst ← src from original

            // Swap source and destination ports in the UDP header
            System.arraycopy(originalPacket, ipHeaderLen, response, ipHeaderLen + 2, 2); // dst port ← src port
            System.arraycopy(originalPacket, ipHeaderLen + 2, response, ipHeaderLen, 2); // src port ← dst port

            // Set DNS flags to response + NXDOMAIN (0x8183)
            response[dnsOffset + 2] = (byte)0x81;
            response[dnsOffset + 3] = (byte)0x83;

            // Update IP total length
            response[2] = (byte)((responseLength >> 8) & 0xFF);
            response[3] = (byte)(responseLength & 0xFF);

            // Zero out IP header checksum before recalculating it
            response[10] = 0x00;
            response[11] = 0x00;

            // Recalculate and set IP header checksum programmatically
            int ipChecksum = calculateIPChecksum(response, ipHeaderLen);
            response[10] = (byte)(ipChecksum >> 8);
            response[11] = (byte)(ipChecksum & 0xFF);

            // Zero out UDP checksum (optional for IPv4, simplifies logic)
            response[ipHeaderLen + 6] = 0x00;
            response[ipHeaderLen + 7] = 0x00;

            return response;
        } catch (Exception e) {
            Log.w(TAG, "Failed to build NXDOMAIN response", e);
            return null;
        }
    }

    /**
     * Forward a non-blocked DNS query to the real DNS server.
     * Uses a protected socket so it bypasses the VPN (avoids loop).
     * The answer is wrapped into an IP/UDP packet and written back to the TUN.
     */
    private void forwardToUpstream(byte[] originalPacket, int ipHeaderLen, int dnsOffset, byte[] dnsPayload, int dnsLength, FileOutputStream tunOut) {
        // One thread per allowed query keeps the TUN read loop unblocked while waiting up to the 5
        // s receive timeout.
        new Thread(() -> {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                // Without protect() the upstream packet would itself be routed by the VPN. Here
                // only the /32 fake addresses are routed, but the call keeps it outside
                // regardless.
                protect(socket); // Bypass VPN — critical to avoid routing loop
                socket.setSoTimeout(5000);

                // Only the first upstream server is used. A timeout just logs, and the client sees
                // no reply.
                SharedPreferences prefs = getSharedPreferences("DefenrasPrefs", MODE_PRIVATE);
                InetAddress upstream = InetAddress.getByName(prefs.getString("upstream_dns", UPSTREAM_DNS_1));
                DatagramPacket query = new DatagramPacket(dnsPayload, dnsLength, upstream,
                    prefs.getInt("upstream_dns_port", 53));
                socket.send(query);

                // A response longer than the buffer is truncated to 4096 bytes by the socket.
                byte[] responseBuf = new byte[4096];
                DatagramPacket response = new DatagramPacket(responseBuf, responseBuf.length);
                socket.receive(response);

                // Build complete response packet
                int dnsPacketLen = response.getLength();
                // For example, a 20-byte IP header and 100-byte DNS answer give 20 + 8 + 100 =
                // 128.
                int totalLength = ipHeaderLen + 8 + dnsPacketLen; // IP header + UDP header (8) + DNS
                byte[] responseIpPacket = new byte[totalLength];

                // Copy IP header from original
                System.arraycopy(originalPacket, 0, responseIpPacket, 0, ipHeaderLen);

                // Copy UDP header from original (ports, length, checksum)
                System.arraycopy(originalPacket, ipHeaderLen, responseIpPacket, ipHeaderLen, 8);

                // Overwrite DNS payload with response data
                System.arraycopy(responseBuf, 0, responseIpPacket, ipHeaderLen + 8, dnsPacketLen);

                // Swap source and destination IPs
                System.arraycopy(originalPacket, 12, responseIpPacket, 16, 4); // src IP ← dst from query
                System.arraycopy(originalPacket, 16, responseIpPacket, 12, 4); // dst IP ← src from query

                // Swap source and destination ports
                System.arraycopy(originalPacket, ipHeaderLen, responseIpPacket, ipHeaderLen + 2, 2); // dst port ← src port
                System.arraycopy(originalPacket, ipHeaderLen + 2, responseIpPacket, ipHeaderLen, 2); // src port ← dst port

                // Update IP total length
                responseIpPacket[2] = (byte)((totalLength >> 8) & 0xFF);
                responseIpPacket[3] = (byte)(totalLength & 0xFF);

                // Update UDP length (8-byte header + DNS payload)
                int udpLength = 8 + dnsPacketLen;
                responseIpPacket[ipHeaderLen + 4] = (byte)((udpLength >> 8) & 0xFF);
                responseIpPacket[ipHeaderLen + 5] = (byte)(udpLength & 0xFF);

                // Zero out UDP checksum (optional for IPv4, simplifies logic)
                responseIpPacket[ipHeaderLen + 6] = 0x00;
                responseIpPacket[ipHeaderLen + 7] = 0x00;

                // Zero out IP header checksum before recalculating it
                responseIpPacket[10] = 0x00;
                responseIpPacket[11] = 0x00;

                // Recalculate and set IP header checksum
                int ipChecksum = calculateIPChecksum(responseIpPacket, ipHeaderLen);
                responseIpPacket[10] = (byte)(ipChecksum >> 8);
                responseIpPacket[11] = (byte)(ipChecksum & 0xFF);

                // Several forwarding threads can finish at once. The lock keeps each packet
                // written as one TUN write.
                synchronized (tunOut) {
                    tunOut.write(responseIpPacket);
                    tunOut.flush();
                }

            } catch (Exception e) {
                Log.w(TAG, "DNS forward failed: " + e.getMessage());
            } finally {
                if (socket != null) socket.close();
            }
        }).start();
    }

    /**
     * Calculate IP header checksum (RFC 791).
     * One's complement of one's complement sum of 16-bit words.
     */
    private int calculateIPChecksum(byte[] header, int headerLen) {
        // A long is used so 30 words of up to 0xFFFF cannot overflow before folding.
        long sum = 0;
        for (int i = 0; i < headerLen; i += 2) {
            int word = ((header[i] & 0xFF) << 8);
            if (i + 1 < headerLen) {
                word |= (header[i + 1] & 0xFF);
            }
            sum += word;
        }
        // Fold 32-bit sum to 16 bits
        while ((sum >> 16) > 0) {
            // Carries are added back in. For example, 0x12345 folds to 0x2345 + 1 = 0x2346, and
            // the complement gives 0xDCB9.
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int)(~sum & 0xFFFF);
    }

    public void stopVpn() {
        // Cleared first, so the IOException from closing the descriptor is not logged as an error
        // by vpnLoop.
        running.set(false);
        if (vpnThread != null) {
            vpnThread.interrupt();
            vpnThread = null;
        }
        if (vpnInterface != null) {
            // Closing the descriptor is what actually ends the blocking read. interrupt() alone
            // does not wake a FileInputStream read.
            try { vpnInterface.close(); } catch (Exception e) { /* ignore — may already be closed */ }
            vpnInterface = null;
        }
        instance = null;
        Log.i(TAG, "VPN stopped");
        stopForeground(true);
        // stopSelf leads to onDestroy, which calls stopVpn again. The null checks make that second
        // pass close nothing twice.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopVpn();
        VpnModule.notifyVpnStopped();
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        // Called when the user or another VPN app takes over. The interface is already unusable at
        // that point.
        stopVpn();
        VpnModule.notifyVpnStopped();
    }
}
