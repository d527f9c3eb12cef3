/*
 * Sends one reply through NioMsgSender over a real loopback UDP channel and checks that the parts
 * from a big-packet encoder arrive as separate datagrams, in order. The sender gets its encoder
 * and a bound DatagramChannel before start. The response header names the client socket as the
 * destination, and the client then reads three datagrams under a timeout.
 */
package com.h3c.oasis.o2oserver.core.impl;

import static org.junit.Assert.assertEquals;

import com.h3c.oasis.o2oserver.core.MsgBigPacketEncoder;
import com.h3c.oasis.o2oserver.core.Response;
import com.h3c.oasis.o2oserver.core.ServiceParams;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class NioMsgSenderTest {

    /** Splits the answer into parts of at most four bytes. */
    static class SplitEncoder implements MsgBigPacketEncoder {
        public List<byte[]> encodeSplit(Response response) {
            String text = (String) response.getUserData().get("user:data");
            List<byte[]> parts = new ArrayList<byte[]>();
            // Worked example: "abcdefghij" has 10 chars, so i takes the values 0, 4 and 8. The
            // parts are "abcd", "efgh" and "ij", the last one cut short by Math.min.
            for (int i = 0; i < text.length(); i += 4) {
                parts.add(text.substring(i, Math.min(text.length(), i + 4)).getBytes(StandardCharsets.UTF_8));
            }
            return parts;
        }

        public byte[] encode(Response response) {
            // A call to encode would throw, so the test depends on the sender using encodeSplit
            // for this reply.
            throw new UnsupportedOperationException();
        }

        /**
         * Returns this same object, so the sender works with the instance that was registered.
         */
        public SplitEncoder newInstance() {
            return this;
        }
    }

    @Test
    public void bigPacketReplyArrivesAsSeveralDatagrams() throws Exception {
        DatagramSocket client = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        DatagramChannel channel = DatagramChannel.open();
        channel.bind(new InetSocketAddress("127.0.0.1", 0));
        Map<String, String> params = new HashMap<String, String>();
        // One sender thread and a queue capacity of 10, both read by start.
        params.put("com.imc.eadserver.service.msgsender.thread", "1");
        params.put("com.imc.eadserver.service.msgsender.queue.capacity", "10");
        ServiceParams sp = new ServiceParams();
        sp.setInitParams(params);

        NioMsgSender sender = new NioMsgSender();
        sender.registerEncoder(new SplitEncoder());
        sender.registerSocket(channel);
        sender.start(sp);
        try {
            Map<String, String> header = new HashMap<String, String>();
            // header:ip and header:port give the address the datagrams go to, which is the client
            // socket's loopback port.
            header.put("header:ip", "127.0.0.1");
            header.put("header:port", String.valueOf(client.getLocalPort()));
            Response response = new DefaultResponse(header);
            response.getUserData().put("user:data", "abcdefghij");
            sender.sendMsg(response);

            // With a 5000 ms timeout, receive throws SocketTimeoutException instead of blocking
            // forever when fewer than three datagrams arrive.
            client.setSoTimeout(5000);
            List<String> received = new ArrayList<String>();
            for (int i = 0; i < 3; i++) {
                // Each 100-byte buffer easily holds a four-character ASCII part, and getLength
                // trims the text to the bytes actually received.
                DatagramPacket packet = new DatagramPacket(new byte[100], 100);
                client.receive(packet);
                received.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
            assertEquals(java.util.Arrays.asList("abcd", "efgh", "ij"), received);
        } finally {
            // The sender is stopped before the channel it was given is closed.
            sender.stop();
            channel.close();
            client.close();
        }
    }
}
