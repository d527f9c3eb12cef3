/*
 * Builds a BaseMsgService in code on a free local port with one thread per stage and queues of
 * 100, then talks to it over a plain socket. The pre-filter receives the raw bytes and drops lines
 * that start with 'x'. The post-filter creates a session for "login". SessionAnswerHandler answers
 * each request through the NotifyHandler also set on the service, and the answer arrives back on
 * the socket as a line.
 */
package com.h3c.oasis.o2oserver.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.h3c.oasis.examples.echo.LineDecoder;
import com.h3c.oasis.examples.echo.LineEncoder;
import com.h3c.oasis.o2oserver.bootstrap.TomcatStartupTest;
import com.h3c.oasis.o2oserver.core.handler.DefaultMsgHandler;
import com.h3c.oasis.o2oserver.core.handler.NotifyHandler;
import com.h3c.oasis.o2oserver.core.impl.DefaultMsgDispatcher;
import com.h3c.oasis.o2oserver.core.impl.DefaultTcpConnector;
import com.h3c.oasis.o2oserver.core.impl.DefaultTcpSender;
import com.h3c.oasis.o2oserver.core.impl.EchoPreFilter;
import com.h3c.oasis.o2oserver.core.session.SessionCreatePostFilter;
import com.h3c.oasis.o2oserver.core.session.SessionManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A TCP service wired in code the way an application's XML wires it: a pre-filter that drops
 * lines starting with "x", a session post-filter for "login", and a handler that answers through
 * the service's NotifyHandler.
 */
public class MsgServiceRulesTest {
    private static BaseMsgService service;
    private static int port;

    /** Answers with the upper-cased text and the id of the request's session. */
    public static class SessionAnswerHandler extends DefaultMsgHandler {
        /**
         * Set in startService to the same NotifyHandler the service receives, so answers go out
         * through the service's notifier.
         */
        MsgNotifier notifier;

        public int registerMsgNo() {
            return 0;
        }

        /**
         * The user data stays the raw line text, which doCommand upper-cases.
         */
        public Object decodeUserData(String json) {
            return json;
        }

        public void doCommand(Request request) {
            Session session = request.getSession();
            Response response = request.createResponse();
            response.getUserData().put("user:data", ((String) request.getUserDataBody()).toUpperCase() + " "
                    + (session == null ? "none" : String.valueOf(session.getId())));
            notifier.notify(response);
        }
    }

    @BeforeClass
    public static void startService() throws Exception {
        port = TomcatStartupTest.freePort();
        Map<String, String> map = new HashMap<String, String>();
        map.put("com.imc.eadserver.service.name", "rules");
        map.put("com.imc.eadserver.service.ip", "127.0.0.1");
        // The port comes from freePort, and the socket in the test connects to the same number.
        map.put("com.imc.eadserver.service.port", String.valueOf(port));
        for (String key : new String[] { "io.boss.thread", "io.worker.thread", "dispatcher.thread",
                "msgsender.thread" }) {
            map.put("com.imc.eadserver.service." + key, "1");
        }
        for (String key : new String[] { "service.io.queue.capacity", "service.dispatcher.queue.capacity",
                "service.msgsender.queue.capacity", "handler.queue.capacity", "handler.thread" }) {
            map.put("com.imc.eadserver." + key, "100");
        }
        ServiceParams params = new ServiceParams();
        params.setInitParams(map);

        SessionAnswerHandler handler = new SessionAnswerHandler();
        NotifyHandler notifier = new NotifyHandler();
        handler.notifier = notifier;
        service = new BaseMsgService();
        service.setServiceParams(params);
        service.setEnabled(true);
        // afterPropertiesSet runs before the parts are set, and start(params) runs only after
        // every part is in place.
        service.afterPropertiesSet();
        service.setConnector(new DefaultTcpConnector());
        service.setDecoder(new LineDecoder());
        service.setEncoder(new LineEncoder());
        service.setDispatcher(new DefaultMsgDispatcher());
        service.setSender(new DefaultTcpSender());
        service.setNotifier(notifier);
        service.setMsgHandlers(Arrays.<MsgHandler> asList(handler));
        service.setPreFilters(Arrays.<PreFilter> asList(new EchoPreFilter() {
            public boolean doFilter(String ip, int port, ByteBuffer data) {
                // The absolute get reads the first byte without moving the buffer's position, so
                // an accepted line reaches the decoder whole; returning false drops the line.
                return data.get(data.position()) != 'x';
            }
        }));
        service.setPostFilters(Arrays.<PostFilter> asList(new SessionCreatePostFilter() {
            protected boolean isNeedCreateSessionId(Request req) {
                return "login".equals(req.getUserDataBody());
            }
        }));
        service.start(params);
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @Test
    public void rejectedRequestStopsAndSessionReachesHandler() throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        try {
            socket.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Both lines go out in one write; the first is dropped, so the first answer belongs to
            // "hello", which has no session.
            socket.getOutputStream().write("xdropped\nhello\n".getBytes(StandardCharsets.UTF_8));
            assertEquals("HELLO none", in.readLine());

            socket.getOutputStream().write("login\n".getBytes(StandardCharsets.UTF_8));
            String[] answer = in.readLine().split(" ");
            assertEquals("LOGIN", answer[0]);
            long id = Long.parseLong(answer[1]);
            assertTrue(id >= 0);
            // The id in the answer must be registered with SessionManager, which shows the
            // post-filter's session reached the handler.
            assertNotNull(SessionManager.getInstance().get(id));
        } finally {
            socket.close();
        }
    }
}
