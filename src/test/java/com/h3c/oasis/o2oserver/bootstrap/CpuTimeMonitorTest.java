package com.h3c.oasis.o2oserver.bootstrap;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CpuTimeMonitor run as its users run it, against another JVM with a JMX port on this machine.
 */
public class CpuTimeMonitorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String BUSY = "public class Busy { public static void main(String[] a) throws Exception {"
            + " Thread t = new Thread(() -> { long x = 0; while (true) { x++; } }, \"busy-worker\");"
            + " t.setDaemon(true); t.start(); Thread.sleep(60000); } }";

    @Test
    public void statLogListsTheBusyThread() throws Exception {
        File busy = tmp.newFile("Busy.java");
        FileUtils.writeStringToFile(busy, BUSY, StandardCharsets.UTF_8);
        int port = TomcatStartupTest.freePort();
        Process jvm = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dcom.sun.management.jmxremote.port=" + port, "-Dcom.sun.management.jmxremote.host=127.0.0.1",
                "-Djava.rmi.server.hostname=127.0.0.1", "-Dcom.sun.management.jmxremote.authenticate=false",
                "-Dcom.sun.management.jmxremote.ssl=false", busy.getPath()).inheritIO().start();
        try {
            waitForPort(port);
            File home = tmp.newFolder("home");
            new File(home, "log").mkdir();
            System.setProperty("o2o.home", home.getPath());
            CpuTimeMonitor.main(new String[] { "-interval", "500", "-port", String.valueOf(port) });

            File stat = new File(home, "log/cmStat.log");
            long end = System.currentTimeMillis() + 20000;
            while (!(stat.exists() && FileUtils.readFileToString(stat, StandardCharsets.UTF_8).contains("busy-worker"))
                    && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertTrue(FileUtils.readFileToString(stat, StandardCharsets.UTF_8).contains("busy-worker"));
            assertTrue(new File(home, "log/cmDetails.log").length() > 0);
        } finally {
            jvm.destroy();
        }
    }

    private static void waitForPort(int port) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }
}
