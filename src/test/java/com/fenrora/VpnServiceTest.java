/*
 * Runs DefenrasVpnService against a TUN device from the stubs package and a local DNS server,
 * talking to it in raw IPv4/UDP packets. query() builds a request, exchange() writes it and reads
 * back one whole packet, and dnsReply() checks the reply's headers before parsing it. Setup
 * mirrors JavaScript: block lists and upstream settings first, then startVpn records the start
 * intent and the controller creates the service and delivers that intent. The blocked count and
 * the posted notifications are compared against values read at the start of each test.
 */
package com.fenrora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.JavaOnlyArray;
import com.fenrora.stubs.StubDnsServer;
import com.fenrora.stubs.TunDevice;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * DefenrasVpnService as Android starts it for VpnModule, on the TUN stand-in, forwarding to the
 * stub upstream server. The test writes IPv4/UDP packets to the TUN, one at a time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunDevice.ShadowBuilder.class, TunDevice.ShadowProtectedVpnService.class})
public class VpnServiceTest {
    private static final byte[] CLIENT = {10, 120, 0, 2};
    private static final byte[] FAKE_DNS = {(byte) 198, 18, 0, 1};

    private Application app;
    private JsSide js;
    private VpnModule vpn;
    private StubDnsServer upstream;
    private ServiceController<DefenrasVpnService> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        js = new JsSide();
        vpn = js.module(VpnModule.class);
        upstream = new StubDnsServer(Map.of("allowed.test", InetAddress.getByName("203.0.113.7")));
        // upstream_dns and upstream_dns_port in DefenrasPrefs point the service at the local
        // server on its own port.
        app.getSharedPreferences("DefenrasPrefs", Context.MODE_PRIVATE).edit()
            .putString("upstream_dns", "127.0.0.1").putInt("upstream_dns_port", upstream.port()).apply();
        vpn.setBlockedDomains(JavaOnlyArray.of("blocked.test"));
        vpn.setBlockedKeywords(JavaOnlyArray.of("casino"));

        ShadowVpnService.setPrepareResult(null);
        JsSide.resolved(vpn::startVpn);
        // Robolectric records started services but does not run them, so the controller creates
        // the service and hands it the recorded intent with start id 1.
        controller = Robolectric.buildService(DefenrasVpnService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1);
        assertEquals(true, JsSide.resolved(vpn::isRunning));
        // Non-blocking, so read() returns 0 instead of waiting when nothing is available, and
        // exchange can enforce its deadline.
        TunDevice.peer().configureBlocking(false);
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        TunDevice.close();
        upstream.close();
    }

    private static byte[] query(String name, int port) throws Exception {
        Record question = Record.newRecord(Name.fromString(name + "."), Type.A, DClass.IN);
        byte[] dns = Message.newQuery(question).toWire();
        // Builds a 20-byte IPv4 header: version 4 with a 5-word header, total length, zero id and
        // flags, TTL 64, protocol 17 for UDP, zero checksum, then source CLIENT and destination
        // FAKE_DNS. An 8-byte UDP header follows with source port 40000, the given destination
        // port, the UDP length and a zero checksum, and then the DNS message. A message of n bytes
        // gives a total length of 28 + n.
        return ByteBuffer.allocate(28 + dns.length)
            .put((byte) 0x45).put((byte) 0).putShort((short) (28 + dns.length)).putInt(0)
            .put((byte) 64).put((byte) 17).putShort((short) 0).put(CLIENT).put(FAKE_DNS)
            .putShort((short) 40000).putShort((short) port).putShort((short) (8 + dns.length)).putShort((short) 0)
            .put(dns).array();
    }

    /** Writes one packet to the TUN and reads the packet that comes back, or null within the time. */
    private static byte[] exchange(byte[] packet, long millis) throws Exception {
        TunDevice.peer().write(ByteBuffer.wrap(packet));
        long deadline = System.currentTimeMillis() + millis;
        ByteBuffer head = ByteBuffer.allocate(4);
        // The first four bytes include the IPv4 total length at offset 2, masked to unsigned to
        // size the buffer for the whole packet. Both reads share one deadline.
        if (!read(head, deadline)) return null;
        ByteBuffer whole = ByteBuffer.allocate(head.getShort(2) & 0xFFFF).put(head.flip());
        return read(whole, deadline) ? whole.array() : null;
    }

    private static boolean read(ByteBuffer buffer, long deadline) throws Exception {
        while (buffer.hasRemaining()) {
            // Polls every 10 ms. A zero-byte read after the deadline gives up and returns false.
            if (TunDevice.peer().read(buffer) == 0) {
                if (System.currentTimeMillis() > deadline) return false;
                Thread.sleep(10);
            }
        }
        return true;
    }

    /** Checks an IPv4/UDP reply to query(): addresses and ports swapped, header checksum valid. */
    private static Message dnsReply(byte[] reply) throws Exception {
        ByteBuffer ip = ByteBuffer.wrap(reply);
        assertArrayEquals(FAKE_DNS, Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(CLIENT, Arrays.copyOfRange(reply, 16, 20));
        assertEquals(53, ip.getShort(20));
        // The mask is needed because 40000 exceeds the largest signed short.
        assertEquals(40000, ip.getShort(22) & 0xFFFF);
        int sum = 0;
        for (int i = 0; i < 20; i += 2) sum += ip.getShort(i) & 0xFFFF;
        // Adds the ten 16-bit header words, checksum included, and folds the carry once; a correct
        // checksum makes the result 0xFFFF.
        assertEquals(0xFFFF, (sum & 0xFFFF) + (sum >> 16));
        return new Message(Arrays.copyOfRange(reply, 28, reply.length));
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void blockedDomainsGetNxdomainAreCountedAndReported() throws Exception {
        // Read first so the assertion holds however many blocks were counted before this test.
        int before = DefenrasVpnService.getBlockedCount();
        int shown = notifications().size();
        // Covers an exact listed domain, a subdomain of it, and a name that only contains the
        // blocked keyword casino.
        for (String name : List.of("blocked.test", "www.blocked.test", "bigcasino.example")) {
            byte[] reply = exchange(query(name, 53), 5000);
            // Offset 30 is the DNS flags word, after the 28 header bytes and the 2-byte DNS id,
            // and it must equal this exact value.
            assertEquals(0x8183, ByteBuffer.wrap(reply).getShort(30) & 0xFFFF);
            assertEquals(Rcode.NXDOMAIN, dnsReply(reply).getRcode());
        }
        assertEquals(before + 3, JsSide.resolved(vpn::getBlockedCount));
        assertEquals(List.of("onDomainBlocked=blocked.test", "onDomainBlocked=www.blocked.test",
            "onDomainBlocked=bigcasino.example"), js.events);
        assertEquals(shown + 3, notifications().size());
        assertEquals("\ud83d\udee1\ufe0f Site Blocked",
            notifications().get(shown).extras.getString(Notification.EXTRA_TITLE));

        JsSide.resolved(p -> js.module(NotificationModule.class).setEnabled(false, p));
        // The blocked name is still answered. Waiting for the answer makes sure the service
        // handled the query before the notifications are counted again.
        exchange(query("blocked.test", 53), 5000);
        assertEquals(shown + 3, notifications().size());
    }

    @Test
    public void allowedDomainsAreAnsweredByTheUpstreamServer() throws Exception {
        Message answer = dnsReply(exchange(query("allowed.test", 53), 5000));
        assertEquals(Rcode.NOERROR, answer.getRcode());
        ARecord record = (ARecord) answer.getSection(Section.ANSWER).get(0);
        assertEquals("203.0.113.7", record.getAddress().getHostAddress());
    }

    @Test
    public void udpToAnotherPortGetsNoReply() throws Exception {
        // A query to port 5353 gets no reply within 500 ms, even for a blocked name.
        assertNull(exchange(query("blocked.test", 5353), 500));
    }

    @Test
    public void stopActionStopsTheServiceAndTellsJs() throws Exception {
        JsSide.resolved(vpn::stopVpn);
        Intent stop = shadowOf(app).getNextStartedService();
        // Delivers the STOP intent to the running service as the second start command.
        controller.withIntent(stop).startCommand(0, 2);
        assertEquals(false, JsSide.resolved(vpn::isRunning));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        controller.destroy();
        // Once the service is destroyed, exactly one onVpnStopped event with null data has been
        // recorded.
        assertEquals(List.of("onVpnStopped=null"), js.events);
    }
}
