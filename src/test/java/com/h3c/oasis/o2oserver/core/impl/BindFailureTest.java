/*
 * Checks that the TCP and UDP connectors each record a message in the RunningStateRecorder
 * singleton when they start on a port that is already held. Two sockets in the test bind port 0 on
 * the loopback address to take free ports, and hold them until the finally block. The same
 * ServiceParams drive both connectors: first with the TCP socket's port, then with the port entry
 * switched to the UDP socket's.
 */
package com.h3c.oasis.o2oserver.core.impl;

import static org.junit.Assert.assertEquals;

import com.h3c.oasis.bootstrap.RunningStateRecorder;
import com.h3c.oasis.o2oserver.core.MsgCallback;
import com.h3c.oasis.o2oserver.core.ServiceParams;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class BindFailureTest {

    @Test
    public void takenPortsAreRecordedWithTheBundlesText() throws Exception {
        // Port 0 lets the operating system pick a free port, and the held sockets keep those ports
        // busy while the connectors try them.
        ServerSocket taken = new ServerSocket();
        taken.bind(new InetSocketAddress("127.0.0.1", 0));
        DatagramSocket takenUdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("com.imc.eadserver.service.name", "taken");
            params.put("com.imc.eadserver.service.ip", "127.0.0.1");
            params.put("com.imc.eadserver.service.port", String.valueOf(taken.getLocalPort()));
            params.put("com.imc.eadserver.service.io.worker.thread", "1");
            params.put("com.imc.eadserver.service.io.boss.thread", "1");
            params.put("com.imc.eadserver.service.io.queue.capacity", "10");
            ServiceParams sp = new ServiceParams();
            sp.setInitParams(params);

            DefaultTcpConnector connector = new DefaultTcpConnector();
            connector.register(new MsgCallback() {
                public void callback(String ip, int port, ByteBuffer data) {
                }
            });
            // start runs into the busy port, and stop is called right after it.
            connector.start(sp);
            connector.stop();

            params.put("com.imc.eadserver.service.port", String.valueOf(takenUdp.getLocalPort()));
            NioUdpConnector udpConnector = new NioUdpConnector();
            udpConnector.register(new MsgCallback() {
                public void callback(String ip, int port, ByteBuffer data) {
                }
            });
            udpConnector.start(sp);
            udpConnector.stop();

            // The recorder is a singleton and the expected list holds exactly these two messages
            // in bind order. The test therefore counts on no other test in the same run having
            // recorded a binding error.
            assertEquals(Arrays.asList(
                    "Port " + taken.getLocalPort() + " is already in use, the service can not bind to it.",
                    "Port " + takenUdp.getLocalPort() + " is already in use, the service can not bind to it."),
                    RunningStateRecorder.getInstance().getBindingErrors());
        } finally {
            // Closing in finally frees both ports even when the assertion throws.
            taken.close();
            takenUdp.close();
        }
    }
}
