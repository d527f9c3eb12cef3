/*
 * Runs CpuTimeMonitor's main, as its users do, against a second JVM that exposes unauthenticated
 * JMX on a free local port. The child runs a single-file program whose busy thread moves from one
 * method to another once a marker file appears. The test waits for the thread name in cmStat.log
 * and then each method name in cmDetails.log, which shows stacks are sampled afresh. It then kills
 * the child and counts time-stamped failure lines on captured System.out, checking that failures
 * are paced by the interval.
 */
package com.h3c.oasis.o2oserver.bootstrap;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    // the busy thread spins in first() until the file named by the argument exists, then in second()
    private static final String BUSY = "public class Busy {"
            + " static void first(java.io.File go) { long x = 0; while (!go.exists()) { x++; } }"
            + " static void second() { long x = 0; while (true) { x++; } }"
            + " public static void main(String[] a) throws Exception {"
            + " Thread t = new Thread(() -> { first(new java.io.File(a[0])); second(); }, \"busy-worker\");"
            + " t.setDaemon(true); t.start(); Thread.sleep(60000); } }";

    @Test
    public void statLogListsTheBusyThreadWithItsCurrentStackAndFailuresWaitForTheInterval() throws Exception {
        File busy = tmp.newFile("Busy.java");
        File go = new File(tmp.getRoot(), "go");
        FileUtils.writeStringToFile(busy, BUSY, StandardCharsets.UTF_8);
        int port = TomcatStartupTest.freePort();
        // The .java source file is launched directly; the properties bind the JMX agent to
        // loopback without authentication or SSL, and inheritIO sends the child's output to this
        // test's console.
        Process jvm = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dcom.sun.management.jmxremote.port=" + port, "-Dcom.sun.management.jmxremote.host=127.0.0.1",
                "-Djava.rmi.server.hostname=127.0.0.1", "-Dcom.sun.management.jmxremote.authenticate=false",
                "-Dcom.sun.management.jmxremote.ssl=false", busy.getPath(), go.getPath()).inheritIO().start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // The monitor is started only after a socket connect to the JMX port succeeds.
            waitForPort(port);
            File home = tmp.newFolder("home");
            new File(home, "log").mkdir();
            // The monitor's logs go under o2o.home, and the log directory is created beforehand.
            System.setProperty("o2o.home", home.getPath());
            // A 500 ms sampling interval keeps the waits below short.
            CpuTimeMonitor.main(new String[] { "-interval", "500", "-port", String.valueOf(port) });

            assertTrue(waitForText(new File(home, "log/cmStat.log"), "busy-worker"));
            File details = new File(home, "log/cmDetails.log");
            assertTrue(waitForText(details, "Busy.first("));
            // Creating the marker ends first's loop, so later samples must show second.
            go.createNewFile();
            assertTrue(waitForText(details, "Busy.second("));

            // the monitored JVM goes away: each failed sample is logged once an interval
            System.setOut(new PrintStream(printed, true));
            jvm.destroy();
            // Matches lines that begin with a millisecond timestamp and a colon, as the failure
            // lines printed after the child dies do.
            Pattern logLine = Pattern.compile("(?m)^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}: ");
            long end = System.currentTimeMillis() + 20000;
            while (!logLine.matcher(printed.toString()).find() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            int first = count(logLine, printed.toString());
            assertTrue(first > 0);
            // At 500 ms, two seconds allow about four more failure lines; the limit of six leaves
            // slack for timing.
            Thread.sleep(2000);
            assertTrue(count(logLine, printed.toString()) - first <= 6);
        } finally {
            jvm.destroy();
            System.setOut(out);
            // The monitor runs as a CpuTimeMonitor thread, so it is found among live threads,
            // interrupted and joined so it does not outlive the test.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof CpuTimeMonitor) {
                    thread.interrupt();
                    thread.join(10000);
                }
            }
        }
    }

    private static int count(Pattern pattern, String text) {
        int count = 0;
        for (Matcher m = pattern.matcher(text); m.find();) {
            count++;
        }
        return count;
    }

    /**
     * Polls every 200 ms for up to 20 seconds, then checks once more after the deadline, so text
     * written at the last moment still counts.
     */
    private static boolean waitForText(File file, String text) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!(file.exists() && FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains(text))
                && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        return file.exists() && FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains(text);
    }

    /**
     * Retries the connect every 200 ms; once 20 seconds have passed, the last IOException is
     * rethrown.
     */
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
