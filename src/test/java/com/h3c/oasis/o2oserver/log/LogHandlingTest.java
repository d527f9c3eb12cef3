/*
 * Tests three log4j helpers against real files. FileAppender renames a log last changed yesterday
 * to a dated name on the first event of the day. LogRotateTask zips old daily logs into a monthly
 * archive and drops archives older than the retention period. LoggingReconfigurationWatcher
 * reapplies conf/log4j.properties after it changes. The last two find their folder through the
 * o2o.home system property, which each of those tests sets first. Every date is computed from
 * today, so the files have the intended age on any run.
 */
package com.h3c.oasis.o2oserver.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogHandlingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Formats the current time moved by amount units of field. For example, ("yyyy-MM", MONTH, -5)
     * gives the month five months back.
     */
    private static String date(String pattern, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, amount);
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }

    private static void write(File file, String text) throws Exception {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    @Test
    public void fileAppenderRenamesYesterdaysFileAndGoesOnInANewOne() throws Exception {
        File log = new File(tmp.getRoot(), "server.log");
        write(log, "old\n");
        // Setting the modification time 24 hours back makes the file belong to yesterday, so the
        // appender's first write renames it.
        log.setLastModified(System.currentTimeMillis() - 24L * 3600 * 1000);
        String yesterday = date("yyyy-MM-dd", Calendar.DAY_OF_MONTH, -1);

        // The quoted '_' is a literal. The expected name server_<yesterday>.log shows the date
        // suffix going in before ".log".
        FileAppender appender = new FileAppender(new PatternLayout("%m%n"), log.getPath(), "'_'yyyy-MM-dd");
        Logger logger = Logger.getLogger("rolling");
        logger.addAppender(appender);
        logger.warn("new");
        // close flushes the appender, so the read below sees "new".
        appender.close();

        assertEquals("old\n", FileUtils.readFileToString(new File(tmp.getRoot(), "server_" + yesterday + ".log"),
                StandardCharsets.UTF_8));
        assertEquals("new\n", FileUtils.readFileToString(log, StandardCharsets.UTF_8));
    }

    @Test
    public void logRotateZipsOldDaysIntoTheirMonthAndDropsOldMonths() throws Exception {
        // where the machine has /dev/shm, the logs are on another file system than the temp folder
        File shm = new File("/dev/shm");
        // With a null parent, TemporaryFolder uses the default temp directory, so the test still
        // runs where the shared-memory folder is missing.
        TemporaryFolder home = new TemporaryFolder(shm.isDirectory() && shm.canWrite() ? shm : null);
        home.create();
        try {
            rotateLogsIn(home);
        } finally {
            // This folder is made by hand rather than through the @Rule, so it has to be deleted
            // here.
            home.delete();
        }
    }

    private void rotateLogsIn(TemporaryFolder home) throws Exception {
        // o2o.home is set before LogRotateTask is created, so the task finds the log folder made
        // next.
        System.setProperty("o2o.home", home.getRoot().getPath());
        File dir = home.newFolder("log");
        String oldDay = date("yyyy-MM-dd", Calendar.DAY_OF_MONTH, -10);
        String today = date("yyyy-MM-dd", Calendar.DAY_OF_MONTH, 0);
        String oldMonth = date("yyyy-MM", Calendar.MONTH, -5);
        // Worked example with 7 days for text files and 3 months for zips. The file from 10 days
        // back is older than 7 days, so it is zipped into its month's archive. Today's dated file
        // and server.log stay. The archive from 5 months back is older than 3 months, so it is
        // deleted.
        write(new File(dir, "server_" + oldDay + ".log"), "old day");
        write(new File(dir, "server_" + today + ".log"), "today");
        write(new File(dir, "server.log"), "current");
        write(new File(dir, oldMonth + ".zip"), "old month");

        LogRotateTask task = new LogRotateTask();
        task.setTxtRetainDays(7);
        task.setZipRetainMonths(3);
        task.rotateLog();

        // The yyyy-MM prefix of the old day names the archive it went into, which may be this
        // month or last month.
        String month = oldDay.substring(0, 7);
        List<String> files = new ArrayList<String>(Arrays.asList(dir.list()));
        Collections.sort(files);
        List<String> expected = new ArrayList<String>(Arrays.asList(month + ".zip", "server.log", "server_" + today + ".log"));
        Collections.sort(expected);
        assertEquals(expected, files);
        ZipFile zip = new ZipFile(new File(dir, month + ".zip"));
        try {
            // The old day is stored inside the month archive as its own entry, "<day>.zip".
            assertTrue(zip.getEntry(oldDay + ".zip") != null);
        } finally {
            zip.close();
        }
    }

    @Test
    public void changedLog4jPropertiesIsAppliedAtTheNextCheck() throws Exception {
        System.setProperty("o2o.home", tmp.getRoot().getPath());
        File props = new File(tmp.newFolder("conf"), "log4j.properties");
        write(props, "log4j.rootLogger=WARN\n");
        LoggingReconfigurationWatcher watcher = new LoggingReconfigurationWatcher();
        watcher.setRefreshPeriod(1);
        watcher.afterPropertiesSet();
        try {
            Logger logger = Logger.getLogger("watched");
            assertFalse(logger.isDebugEnabled());
            write(props, "log4j.rootLogger=WARN\nlog4j.logger.watched=DEBUG\n");
            // A modification time in the future ensures the new version counts as newer than the
            // one first read, even where file times are coarse.
            props.setLastModified(System.currentTimeMillis() + 5000);
            long end = System.currentTimeMillis() + 5000;
            // Polls for up to 5 s, because the change is applied on the watcher's own schedule
            // rather than during this write.
            while (!logger.isDebugEnabled() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue(logger.isDebugEnabled());
        } finally {
            // destroy ends the watching even when the assertion throws.
            watcher.destroy();
        }
    }
}
