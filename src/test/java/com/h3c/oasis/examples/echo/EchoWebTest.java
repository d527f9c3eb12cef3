/*
 * Starts the example server with the same temporary home setup as EchoServicesTest. It then calls
 * the REST greeting resource through the embedded web server, checking the body and the two trace
 * lines LoggingFilter writes for the request and its answer. The test stops the loader itself, so
 * it can also check that the web bean factory is released.
 */
package com.h3c.oasis.examples.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.h3c.oasis.o2oserver.bootstrap.ApplicationContextLocator;
import com.h3c.oasis.o2oserver.bootstrap.JunitLoader;
import com.h3c.oasis.servlet.filters.LoggingFilter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example's web app on the embedded Tomcat: assembled web.xml, JSFContextLoaderListener and
 * the Jersey resource behind LoggingFilter.
 */
public class EchoWebTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void restResourceAnswersFromTheRootContextAndIsLogged() throws Exception {
        // the example's log4j.properties, read at the start, sets LoggingFilter to TRACE
        EchoServicesTest.startExampleHome(tmp);
        final List<String> lines = new ArrayList<String>();
        // The appender is added after startup, so it collects only trace events from the request
        // made below; the rendered message text is kept for the assertions.
        Logger.getLogger(LoggingFilter.class).addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                if (event.getLevel() == Level.TRACE) {
                    lines.add(event.getRenderedMessage());
                }
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });

        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + EchoServicesTest.webPort
                + "/echo-web/rest/greeting").openConnection();
        // Ten seconds allows time for the web app's first request to be served.
        conn.setReadTimeout(10000);
        assertEquals(200, conn.getResponseCode());
        assertEquals("Hello from the service context (echo-web)",
                IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8));

        // Exactly two trace lines, the request and then the answer, both tagged with request id 1;
        // the second also carries the duration and the returned body.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("Receive request from 127.0.0.1:"));
        assertTrue(lines.get(0), lines.get(0).contains("(id = 1)") && lines.get(0).contains("  1 >> GET "));
        assertTrue(lines.get(1), lines.get(1).contains("(id = 1, duration = ")
                && lines.get(1).contains("  1 << Hello from the service context (echo-web)"));

        JunitLoader.getInstance().stop();
        // After stop, the locator's web bean factory must be null, showing the web context was
        // closed with the server.
        assertNull(ApplicationContextLocator.getInstance().useBeanFactory("web").getFactory());
    }
}
