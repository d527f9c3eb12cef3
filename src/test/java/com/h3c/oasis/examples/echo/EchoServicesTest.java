/*
 * Integration tests that run the echo example against a full server started once for the class.
 * startExampleHome copies the example home into a temporary folder, rewrites its port and
 * delimiter properties and starts JunitLoader on the copy. The static port fields it sets are read
 * by these tests and by EchoWebTest. Each test then drives one connector: TCP framing and closing,
 * a UDP reply across a connector restart, and an HTTP GET answered by the handler's own
 * HttpResponse.
 */
package com.h3c.oasis.examples.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.h3c.oasis.o2oserver.bootstrap.JunitLoader;
import com.h3c.oasis.o2oserver.bootstrap.ServerContext;
import com.h3c.oasis.o2oserver.bootstrap.TomcatStartupTest;
import com.h3c.oasis.o2oserver.core.BaseMsgService;
import com.h3c.oasis.o2oserver.core.impl.NioUdpConnector;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example application on a copy of its home with free ports, started by JunitLoader.
 */
public class EchoServicesTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by startExampleHome before the server starts: tcpPort, udpPort and httpPort go to
     * echo.properties, and webPort to o2o.http.port in http.properties.
     */
    static int tcpPort, udpPort, httpPort, webPort;

    /**
     * Copies the example's home with free ports and starts the server on it.
     */
    static void startExampleHome(TemporaryFolder tmp) throws Exception {
        File home = tmp.newFolder("home");
        // The work is done on a copy so that the checked-in home is never rewritten by the
        // property files below.
        FileUtils.copyDirectory(new File("examples/echo/home"), home);
        tcpPort = TomcatStartupTest.freePort();
        udpPort = TomcatStartupTest.freePort();
        httpPort = TomcatStartupTest.freePort();
        webPort = TomcatStartupTest.freePort();
        write(home, "conf/echo.properties", "echo.tcp.port=" + tcpPort + "\necho.udp.port=" + udpPort
                + "\necho.http.port=" + httpPort + "\n");
        // An HTTPS port is also taken from freePort but not kept, as no test here uses it.
        write(home, "conf/http.properties", "o2o.http.port=" + webPort + "\no2o.https.port=" + TomcatStartupTest.freePort() + "\n");
        // frames end at ';' or a line feed
        write(home, "conf/delimiters.properties", "semicolon=59\nlf=10\n");
        // The home must be set before start, which reads the files written above.
        JunitLoader.getInstance().setImcHome(home.getPath());
        JunitLoader.getInstance().start();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("development", "true");
        startExampleHome(tmp);
    }

    @AfterClass
    public static void stopServer() {
        JunitLoader.getInstance().stop();
    }

    @Test
    public void tcpAnswersEachFrameAndClosesAfterBye() throws Exception {
        // The frames written below are decoded, trimmed and answered one line each, so each
        // readLine corresponds to one frame.
        Socket socket = new Socket("127.0.0.1", tcpPort);
        try {
            socket.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            out.write("hello\n".getBytes(StandardCharsets.UTF_8));
            assertEquals("HELLO", in.readLine());
            out.write("one;two\n".getBytes(StandardCharsets.UTF_8));
            // the two frames are handled in parallel, so the answers may come in either order
            assertEquals(new HashSet<String>(Arrays.asList("ONE", "TWO")),
                    new HashSet<String>(Arrays.asList(in.readLine(), in.readLine())));
            // bye makes LineDecoder set the TCP flag, so after the BYE line the server closes the
            // connection and readLine returns null.
            out.write("bye\n".getBytes(StandardCharsets.UTF_8));
            assertEquals("BYE", in.readLine());
            assertNull(in.readLine());
        } finally {
            socket.close();
        }
    }

    @Test
    public void udpAnswersAndListensAgainAfterRestart() throws Exception {
        // The UDP connector must be registered with the platform MBean server once the server is
        // up.
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(
                new ObjectName("com.h3c.imc.mbeans:type=NioUdpConnector")));
        DatagramSocket client = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        try {
            client.setSoTimeout(5000);
            // The UDP answer keeps LineEncoder's line feed, because the whole datagram is compared
            // rather than read as a line.
            assertEquals("HELLO\n", exchange(client, "hello"));

            BaseMsgService service = (BaseMsgService) ServerContext.getRootAppContext().getBean("udpService");
            NioUdpConnector connector = (NioUdpConnector) service.getConnector();
            // The listening threads are captured before the restart, so the loop below can check
            // that exactly these end.
            Set<Thread> listening = udpThreads();
            // restart must report success, and the next exchange shows the new socket answers.
            assertTrue(connector.restart());
            assertEquals("AGAIN\n", exchange(client, "again"));
            // the thread of the closed socket ends
            for (Thread old : listening) {
                old.join(5000);
                assertFalse(old.isAlive());
            }
        } finally {
            client.close();
        }
    }

    @Test
    public void httpGetIsAnsweredByTheHandlersResponse() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/?msg=hello")
                .openConnection();
        conn.setReadTimeout(5000);
        // The body is exactly HELLO with no line feed, since the handler builds the whole HTTP
        // response itself.
        assertEquals(200, conn.getResponseCode());
        assertEquals("HELLO", IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8));
    }

    /**
     * Picks live threads by exact name, as found in the JVM's stack-trace snapshot.
     */
    private static Set<Thread> udpThreads() {
        Set<Thread> threads = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("NioUdpSocketThread")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    private static String exchange(DatagramSocket client, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        client.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", udpPort)));
        // A 100-byte buffer holds the short answers used here; a longer datagram would be
        // truncated.
        DatagramPacket answer = new DatagramPacket(new byte[100], 100);
        client.receive(answer);
        // Only the received length is decoded, so stale bytes past it in the buffer are ignored.
        return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
    }

    private static void write(File home, String path, String text) throws IOException {
        FileUtils.writeStringToFile(new File(home, path), text, StandardCharsets.UTF_8);
    }
}
