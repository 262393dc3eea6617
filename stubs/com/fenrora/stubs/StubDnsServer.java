/*
 * Stand-in for the upstream DNS server (a public address the service names, not reachable here):
 * a small UDP server on 127.0.0.1 that answers A queries for the names it is given and NXDOMAIN for
 * any other name. dnsjava reads the queries and writes the answers.
 */
package com.fenrora.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Answers as a server holding only A records: a listed name asked for any other type gets
 * NXDOMAIN, where a real server answers NOERROR with no records; every answer has a TTL of 60, and
 * the recursion flags are never set.
 */
public final class StubDnsServer implements AutoCloseable {
    private final DatagramSocket socket;
    private final Map<String, InetAddress> addresses;

    /** Starts serving at once; names are given without the trailing dot. */
    public StubDnsServer(Map<String, InetAddress> addresses) throws IOException {
        this.addresses = addresses;
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "StubDnsServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                socket.receive(request);
                byte[] reply = answer(new Message(Arrays.copyOf(buf, request.getLength()))).toWire();
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                // Closed, or a packet that is no DNS message: nothing to answer.
            }
        }
    }

    private Message answer(Message query) {
        Record question = query.getQuestion();
        Message reply = new Message(query.getHeader().getID());
        reply.getHeader().setFlag(Flags.QR);
        reply.addRecord(question, Section.QUESTION);
        InetAddress address = addresses.get(question.getName().toString(true).toLowerCase());
        if (question.getType() == Type.A && address != null) {
            reply.addRecord(new ARecord(question.getName(), DClass.IN, 60, address), Section.ANSWER);
        } else {
            reply.getHeader().setRcode(Rcode.NXDOMAIN);
        }
        return reply;
    }

    @Override
    public void close() {
        socket.close();
    }
}
