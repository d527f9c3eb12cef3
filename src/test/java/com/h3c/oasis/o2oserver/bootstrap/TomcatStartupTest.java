/*
 * Starts embedded Tomcat through TomcatStartup on a home copied into a temporary folder. The
 * copy's conf/http.properties is rewritten with free ports before start. The test checks that
 * server.xml in the copy receives the HTTP port, that the server answers on it, and that destroy
 * stops it. A second test shows init throwing when conf holds no http.properties. freePort and get
 * are shared helpers, and MsgServiceRulesTest also uses freePort.
 */
package com.h3c.oasis.o2oserver.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TomcatStartupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startsTomcatOnPortsOfHttpProperties() throws Exception {
        File home = tmp.newFolder("home");
        // Copying keeps the rewrite of server.xml and http.properties away from the files under
        // src/test/resources.
        FileUtils.copyDirectory(new File("src/test/resources/homes/tomcat"), home);
        int port = freePort();
        FileUtils.writeStringToFile(new File(home, "conf/http.properties"),
                "o2o.http.port=" + port + "\no2o.https.port=" + freePort() + "\n", StandardCharsets.UTF_8);
        // TomcatStartup takes the home from this property, so it is set before afterPropertiesSet.
        System.setProperty("o2o.home", home.getPath());

        TomcatStartup tomcat = new TomcatStartup();
        tomcat.afterPropertiesSet();
        try {
            String serverXml = FileUtils.readFileToString(new File(home, "conf/server.xml"), StandardCharsets.UTF_8);
            // Passing the file text as the message shows the rewritten server.xml whenever the
            // port is missing.
            assertTrue(serverXml, serverXml.contains("port=\"" + port + "\""));
            // Any HTTP status proves the connector listens; the test expects 404 for the root path
            // of this home.
            assertEquals(404, get(port));
        } finally {
            tomcat.destroy();
        }
        // Once destroy has run, opening the connection must throw an IOException such as
        // connection refused; a status code would reach fail.
        try {
            get(port);
            fail("Tomcat still answers after destroy()");
        } catch (IOException expected) {
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void initFailsWithoutHttpProperties() throws Exception {
        File home = tmp.newFolder("empty");
        new File(home, "conf").mkdir();
        System.setProperty("o2o.home", home.getPath());
        // init alone, without afterPropertiesSet, must throw IllegalArgumentException when
        // conf/http.properties is absent.
        new TomcatStartup().init();
    }

    public static int freePort() throws IOException {
        // Port 0 asks the operating system for an unused port. The socket is closed before the
        // number is returned, so the server under test can bind it.
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    static int get(int port) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        try {
            // getResponseCode returns 4xx codes as values instead of throwing, so a 404 comes back
            // as the number.
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }
}
