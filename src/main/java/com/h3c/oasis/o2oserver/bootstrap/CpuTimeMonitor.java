/*
 * Samples per-thread CPU time of another JVM over a JMX RMI connection on the local host and
 * writes the busiest threads to two report files under o2o.home. main parses options into static
 * settings, and init opens the connection and the log writers. The thread's run loop then calls
 * sampleThreads every interval milliseconds. Each pass fetches thread infos and CPU times into
 * cpuSamples, a map keyed by thread id whose entries keep the previous CPU reading so the next one
 * yields a delta, and writeReport then sorts and prints them. A shutdown hook interrupts the loop
 * and waits for it to close the writers and the connection.
 */
package com.h3c.oasis.o2oserver.bootstrap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class CpuTimeMonitor extends Thread {
    /**
     * SimpleDateFormat is not thread-safe; the monitor thread and the shutdown hook both log
     * through this shared instance, so each use holds its lock.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS");
    private static final String INTERVAL_OPTION = "-interval";
    private static final String PRINT_OPTION = "-print";
    private static final String TOPN_OPTION = "-topn";
    private static final String PORT_OPTION = "-port";

    private static final String DETAILS_LOG_PATH = "log/cmDetails.log";
    private static final String STAT_LOG_PATH = "log/cmStat.log";
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Read by the monitor thread; parseArgs sets these three before the thread starts.
     */
    private static long interval = 1000;
    private static int topN = 10;
    private static int port = 9093;

    public static void main(String[] args) {
        if (!parseArgs(args))
            return;

        CpuTimeMonitor monitor = new CpuTimeMonitor();
        if (!monitor.init())
            return;

        // Ctrl+C runs this hook, which interrupts and joins the monitor so its cleanup finishes
        // before the JVM exits.
        Runtime.getRuntime().addShutdownHook(monitor.new StopMonitorThread());
        logMessage("Start to monitor JServer process. Press Ctrl + C to terminate monitoring");
        monitor.start();
    }

    /**
     * Options come as flag-value pairs. An unknown flag, or a value flag given last with no value,
     * falls to the else branch and ends the program with usage. -print takes no value and changes
     * no setting.
     */
    private static boolean parseArgs(String[] args) {
        if (args.length > 0)
        {
            for (int i = 0; i < args.length; i++)
            {
                if (INTERVAL_OPTION.equals(args[i]) && args.length > i+1) {
                    try {
                        interval = Long.parseLong(args[i+1]);
                        logMessage("Set interval to " + interval + " ms");

                        // Intervals under 100 ms are refused after parsing, e.g. "-interval 50".
                        if (interval < 100) {
                            logMessage("interval should be larger than 100");
                            return false;
                        }

                        // Skips the value just consumed so the loop resumes at the next flag.
                        i++;
                    } catch(Exception e) {
                        logMessage("Invalid interval value - " + args[i+1]);
                        printUsage();

                        return false;
                    }
                } else if (PRINT_OPTION.equals(args[i])) {
                    logMessage("Set print on screen");
                } else if (TOPN_OPTION.equals(args[i]) && args.length > i+1) {
                    try {
                        topN = Integer.parseInt(args[i+1]);
                        logMessage("Set topn to " + topN);

                        // Values under 10 are refused, e.g. "-topn 5".
                        if (topN < 10) {
                            logMessage("topn should be larger than 10");
                            return false;
                        }

                        i++;
                    } catch(Exception e) {
                        logMessage("Invalid topn value - " + args[i+1]);
                        printUsage();

                        return false;
                    }
                } else if (PORT_OPTION.equals(args[i]) && args.length > i+1) {
                    try {
                        // No range check here; a port that cannot be reached makes init fail when
                        // it connects.
                        port = Integer.parseInt(args[i+1]);
                        logMessage("Set port to " + port);

                        i++;
                    } catch(Exception e) {
                        logMessage("Invalid port value - " + args[i+1]);
                        printUsage();

                        return false;
                    }
                } else {
                    printUsage();

                    return false;
                }
            }
        }

        return true;
    }

    private static void printUsage() {
        logMessage("Usage: java -Do2o.home=xxx" +
                " -Djavax.net.ssl.trustStore=security/truststore" +
                " -Djavax.net.ssl.trustStorePassword=xxx" +
                " com.h3c.oasis.o2oserver.bootstrap.CpuTimeMonitor" +
                " [-interval xxx(ms)]" +
                " [-port xxx]" +
                " [-topn xxx]");
    }


    private static void logMessage(String message) {
        logMessage(message, null);
    }

    /**
     * Either argument may be null. With both null nothing is printed; a null message with an
     * exception prints just the timestamp before the stack trace.
     */
    private static void logMessage(String message, Throwable e) {
        if (message == null && e == null)
            return;

        if (message == null)
            message = "";

        if (System.out != null)
            synchronized (dateFormat) {
                System.out.println(dateFormat.format(new Date()) + ": " + message);
            }

        if (e != null)
            e.printStackTrace(System.out);
    }

    /**
     * Runs at JVM shutdown. Interrupting the monitor makes its sleep throw, so run() calls
     * cleanup, and join keeps the JVM alive until the writers are flushed and the connection is
     * closed.
     */
    private class StopMonitorThread extends Thread {
        @Override
        public void run() {
            logMessage("Stopping monitor...");
            CpuTimeMonitor.this.interrupt();
            try {
                CpuTimeMonitor.this.join();

                logMessage("Successfully stopped");
            } catch (InterruptedException e) {
            }
        }
    }

    private String o2oHome = null;

    private JMXConnector connector = null;
    private MBeanServerConnection serverConnection = null;
    private ObjectName threadingObjectName = null;
    private String[] getThreadInfoSignature = null;
    private String[] getThreadCpuTimeSignature = null;
    private BufferedWriter detailsWriter = null;
    private BufferedWriter statWriter = null;

    /**
     * Created by init as a ConcurrentHashMap so sampleThreads can remove entries while iterating
     * over it; cleanup sets it to null.
     */
    private Map<Long, CpuSample> cpuSamples = null;

    // RMI threads busy serving this monitor's own getThreadInfo calls; left out of the report
    private Set<Long> rmiThreadIds = new HashSet<Long>();

    /**
     * Per-thread state across samplings: the last CPU reading in nanoseconds with its wall-clock
     * time, plus the CPU used and the elapsed milliseconds between the last two readings. A value
     * of -1 means no reading or no usable delta yet.
     */
    private static class CpuSample {
        private long timestamp = -1;
        private ThreadInfo threadInfo;
        private long threadCpuTime = -1;
        private long threadRunTime = -1;
        private long interval = -1;

        public CpuSample(long timestamp, ThreadInfo threadInfo, long threadCpuTime) {
            this.timestamp = timestamp;
            this.threadInfo = threadInfo;
            this.threadCpuTime = threadCpuTime;
        }

        /**
         * Computes a delta only when both readings are positive and CPU time did not go backwards.
         * For example, old 5,000,000 ns at t=1000 and new 7,000,000 ns at t=2000 give a run time
         * of 2,000,000 ns over 1000 ms. Otherwise run time becomes -1, which keeps the thread out
         * of the report. A new sample starts at -1, so its first update yields no delta and the
         * thread appears from the next sampling on. Either way the new reading becomes the base.
         */
        public void updateCpuTime(long newTimestamp, long newThreadCpuTime) {
            if (threadCpuTime > 0 &&
                    newThreadCpuTime > 0 &&
                    newThreadCpuTime >= threadCpuTime) {
                threadRunTime = newThreadCpuTime - threadCpuTime;
                interval = newTimestamp - timestamp;
            } else {
                threadRunTime = -1;
                timestamp = -1;
            }

            threadCpuTime = newThreadCpuTime;
            timestamp = newTimestamp;
        }

        public long getThreadRunTime() {
            return threadRunTime;
        }

        public ThreadInfo getThreadInfo() {
            return threadInfo;
        }

        public long getInterval() {
            return interval;
        }
    }

    /**
     * Orders samples by run time, largest first, because data2 is compared with data1; samples at
     * -1 sort to the end.
     */
    private static class CpuSampleComparator implements Serializable, Comparator<CpuSample> {
        private static final long serialVersionUID = -2952844762335866575L;

        public int compareCpuTime(CpuSample data1, CpuSample data2) {
            return Long.valueOf(data2.getThreadRunTime()).compareTo(data1.getThreadRunTime());
        }

        @Override
        public int compare(CpuSample o, CpuSample o1) {
            return compareCpuTime(o, o1);
        }
    }

    private static final CpuSampleComparator CPU_TIME_COMPARATOR = new CpuSampleComparator();

    private CpuTimeMonitor() {
    }

    /**
     * Returns false, with a logged reason, when the home directory, the JMX connection or the log
     * files cannot be set up; main then exits without starting the thread.
     */
    private boolean init() {
        logMessage("Starting monitor...");

        o2oHome = System.getProperty("o2o.home");
        // Without o2o.home, the working directory or else its parent is taken as home, whichever
        // is first found to hold security/keystore.
        if (o2oHome == null) {
            if (new File("./security/keystore").exists())
            {
                try {
                    o2oHome = new File(".").getCanonicalPath();
                } catch (IOException e) {
                    logMessage(null, e);
                }
            }

            if (o2oHome == null && new File("../security/keystore").exists())
            {
                try {
                    o2oHome = new File("../").getCanonicalPath();
                } catch (IOException e) {
                    logMessage(null, e);
                }
            }

            if (o2oHome == null) {
                logMessage("Can not get 'o2o.home' environment.");
                return false;
            }
        }

        try {
            // An empty host in the URL reaches the RMI registry on the local host at the chosen
            // port.
            connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://:" + port + "/jmxrmi"), null);
            serverConnection = connector.getMBeanServerConnection();
            threadingObjectName = new ObjectName("java.lang:type=Threading");

            // MBeanServerConnection.invoke needs parameter type names as strings. Taking them from
            // ThreadMXBean's own methods by reflection gives the exact names the remote MBean
            // matches, including the array type name for long[].
            Class[] parameterTypes = ThreadMXBean.class.getMethod("getThreadInfo", long[].class, int.class).getParameterTypes();
            getThreadInfoSignature = new String[] { parameterTypes[0].getName(), parameterTypes[1].getName() };

            parameterTypes = ThreadMXBean.class.getMethod("getThreadCpuTime", long.class).getParameterTypes();
            getThreadCpuTimeSignature = new String[] { parameterTypes[0].getName() };

        } catch (Throwable e) {
            logMessage("Failed to connect JServer process", e);
            return false;
        }

        logMessage("Succeeded to connect to JServer process");

        try {
            // FileWriter without append mode starts both reports empty on each run.
            detailsWriter = new BufferedWriter( new FileWriter( new File(o2oHome, DETAILS_LOG_PATH)) );
            statWriter = new BufferedWriter( new FileWriter( new File(o2oHome, STAT_LOG_PATH)) );
        } catch (Throwable e) {
            logMessage("Failed to initialize log writer");
            // Closes the JMX connector opened above, since returning false means run, and its
            // cleanup, never happen.
            cleanup();
            return false;
        }

        logMessage("Succeeded to initialize log writer");

        cpuSamples = new ConcurrentHashMap<Long, CpuSample>();

        return true;
    }

    @Override
    public void run() {
        // Loops until interrupted. Any other error is logged and sampling resumes after one
        // interval, so a passing JMX failure does not stop the monitor.
        while (true)
        {
            try {
                sampleThreads();

                Thread.sleep(interval);

            } catch (InterruptedException e) {
                cleanup();

                return;
            } catch (Throwable e) {
                logMessage(null, e);
                try {
                    // A pending interrupt makes this sleep throw at once, so a shutdown that
                    // arrives during a failed sampling still ends in cleanup.
                    Thread.sleep(interval);
                } catch (InterruptedException ie) {
                    cleanup();

                    return;
                }
            }
        }
    }

    /**
     * The order matters here: thread infos create samples before CPU times are applied, because
     * updateCpuTimes only updates threads that already have a sample.
     */
    private void sampleThreads() throws Throwable {
        // Wall-clock start of the pass; the difference at the end is the time spent gathering
        // data, shown in the report header.
        long cpuTime = System.currentTimeMillis();
        long[] allThreadIds = (long[])serverConnection.getAttribute(threadingObjectName, "AllThreadIds");

        // Integer.MAX_VALUE asks for every stack frame, which the details report prints and
        // updateThreadInfos scans for its RMI check.
        CompositeData[] m = (CompositeData[])serverConnection.invoke(threadingObjectName, "getThreadInfo",
                new Object[] { allThreadIds, Integer.MAX_VALUE }, getThreadInfoSignature);

        updateThreadInfos(m);

        Map<Long, Long> threadCPUMap = null;
        if (allThreadIds != null) {
            threadCPUMap = new HashMap<Long, Long>();
            for (long threadId : allThreadIds) {
                // One remote call per thread. The MXBean reports -1 for a thread that has died or
                // when CPU timing is off, which updateCpuTime treats as no delta.
                long thTime = ((Long)serverConnection.invoke(threadingObjectName, "getThreadCpuTime",
                        new Object[] {threadId}, getThreadCpuTimeSignature)).longValue();

                threadCPUMap.put(threadId, thTime);
            }

            // Drops samples for threads absent from this id list, so ended threads leave the
            // report.
            for (Map.Entry<Long, CpuSample> entry : cpuSamples.entrySet()) {
                if (threadCPUMap.get(entry.getKey()) == null)
                    cpuSamples.remove(entry.getKey());
            }
        }

        updateCpuTimes(threadCPUMap);

        long samplingInterval = System.currentTimeMillis() - cpuTime;

        writeReport(samplingInterval);
    }

    /**
     * Adds a sample for each live thread not yet seen and gives each known one its new ThreadInfo,
     * so state and stack in the report are those of this sampling.
     */
    private Map<Long, CpuSample> updateThreadInfos(CompositeData[] threadTraces) {
        if (threadTraces != null) {
            long ctm = System.currentTimeMillis();
            for (CompositeData threadTrace: threadTraces) {
                ThreadInfo ti = ThreadInfo.from(threadTrace);
                // getThreadInfo gives null for a thread that ended after the id list was read;
                // such entries, and terminated or unnamed threads, get no sample update.
                if (ti == null || ti.getThreadName() == null || ti.getThreadState() == Thread.State.TERMINATED)
                    continue;

                long tid = ti.getThreadId();
                CpuSample sampleStat = cpuSamples.get(tid);
                if (sampleStat == null) {
                    sampleStat = new CpuSample(ctm, ti, -1);
                    cpuSamples.put(tid, sampleStat);
                } else {
                    sampleStat.threadInfo = ti;
                }

                // A thread is marked when any frame's class starts with sun.management.ThreadImpl
                // and its method with getThreadInfo1; ids stay in the set for the rest of the run.
                if (ti.getThreadName().startsWith("RMI TCP Connection")) {
                    StackTraceElement[] e = ti.getStackTrace();
                    for (StackTraceElement aE : e) {
                        String st = aE.getClassName();
                        if (st != null && st.startsWith("sun.management.ThreadImpl") && aE.getMethodName().startsWith("getThreadInfo1")) {
                            rmiThreadIds.add(ti.getThreadId());
                        }
                    }
                }
            }
        }

        return cpuSamples;
    }

    /**
     * Applies each CPU reading to the thread's sample, all stamped with one time taken here. Ids
     * with no sample, such as threads skipped by updateThreadInfos, are ignored, and a null or
     * empty map changes nothing.
     */
    private Map<Long, CpuSample> updateCpuTimes(Map<Long, Long> threadTraces) {
        long ctm = System.currentTimeMillis();
        if (threadTraces != null && threadTraces.size() > 0) {
            for (Map.Entry<Long, Long> entry : threadTraces.entrySet()) {
                CpuSample sampleStat = cpuSamples.get(entry.getKey());
                if (sampleStat != null) {
                    sampleStat.updateCpuTime(ctm, entry.getValue());
                }
            }
        }

        return cpuSamples;
    }

    /**
     * Builds both reports from a sorted copy of the samples. Only threads with positive run time
     * that are not marked RMI threads are listed, at most topN of them.
     */
    private void writeReport(long samplingInterval) throws IOException {
        Date samplingTime = new Date();

        List<CpuSample> threadTraces = new ArrayList<CpuSample>();
        threadTraces.addAll(cpuSamples.values());

        Collections.sort(threadTraces, CPU_TIME_COMPARATOR);

        String time;
        synchronized (dateFormat) {
            time = dateFormat.format(samplingTime);
        }
        String header = "----------------------------------------------------------------------------------------------------" +
                LINE_SEPARATOR +
                time +
                " - Gain threads CPU time info in " + samplingInterval + " ms" +
                LINE_SEPARATOR +
                "All threads running: " +
                LINE_SEPARATOR;
        String columnHeader = " Usage of 1 CPU Core(%)     Run Time(ns)         Thread Id         Thread State         Thread Name" + LINE_SEPARATOR;

        StringBuilder statReport = new StringBuilder();
        statReport.append(header);
        statReport.append(columnHeader);

        StringBuilder detailsReport = new StringBuilder();
        detailsReport.append(header);
        detailsReport.append(LINE_SEPARATOR);
        int i = 1;
        for (CpuSample crunTime: threadTraces) {
            if (crunTime.getThreadRunTime() > 0 && !rmiThreadIds.contains(crunTime.getThreadInfo().getThreadId()))
            {
                // Usage is run time in ns over the interval converted from ms to ns: 2,000,000 ns
                // in 1000 ms gives 2,000,000 / 1,000,000,000 * 100 = 0.2 percent of one core.
                String statLine = String.format(" %8.3f %29s %17s %20s          %s%s",
                        (crunTime.getThreadRunTime() / (double)(crunTime.getInterval() * 1000000) * 100),
                        crunTime.getThreadRunTime(),
                        crunTime.getThreadInfo().getThreadId(),
                        crunTime.getThreadInfo().getThreadState(),
                        crunTime.getThreadInfo().getThreadName(),
                        LINE_SEPARATOR);
                statReport.append(statLine);

                // The details file repeats the column header before each thread, followed by its
                // stat line and full stack trace.
                detailsReport.append(columnHeader);
                detailsReport.append(statLine);
                detailsReport.append("[" + crunTime.getThreadInfo().getThreadId() + "] " + crunTime.getThreadInfo().getThreadName() + ", StackTrace:" + LINE_SEPARATOR);
                StackTraceElement[] e = crunTime.getThreadInfo().getStackTrace();
                if (e != null)
                {
                    for (StackTraceElement aE : e) {
                        detailsReport.append("  from " + aE.toString() + LINE_SEPARATOR);
                    }
                }
                detailsReport.append(LINE_SEPARATOR);
                i++;
            }

            // i counts written threads plus one, so with topN 10 the loop stops right after the
            // tenth line; skipped threads do not count.
            if (i > topN)
                break;
        }

        // Flushing on each pass keeps the files current while the monitor runs.
        statWriter.write(statReport.toString());
        statWriter.flush();

        detailsWriter.write(detailsReport.toString());
        detailsWriter.flush();
    }

    /**
     * Called from run on interruption and from init on writer failure. Each resource is closed
     * only if set and then nulled, and close errors are swallowed or logged so the remaining
     * resources still get released.
     */
    private void cleanup() {
        if (detailsWriter != null) {
            try {
                detailsWriter.close();
            } catch (Exception e) {
            }
            detailsWriter = null;
        }

        if (statWriter != null) {
            try {
                statWriter.close();
            } catch (Exception e) {
            }
            statWriter = null;
        }

        threadingObjectName = null;
        serverConnection = null;
        getThreadInfoSignature = null;

        if (connector != null) {
            try {
                connector.close();
            } catch (Throwable e) {
                logMessage(null, e);
            }
            connector = null;
        }

        cpuSamples = null;
    }
}
