package com.h3c.oasis.o2oserver.log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j rolling file appender that renames the live file to a dated name once per day, on the
 * first event after the next check time.
 */
public class FileAppender extends RollingFileAppender {
    private String datePattern = "'_'yyyy-MM-dd";

    private String scheduledFileName;

    /**
     * Starts just in the past so the first appended event triggers a rollover check.
     */
    private long nextCheckMillis = System.currentTimeMillis() - 1;

    private Date now = new Date();

    private SimpleDateFormat dateFormat;

    private CheckDateCalendar rollingCalendar = new CheckDateCalendar();

    public FileAppender() {
    }

    public FileAppender(Layout layout, String filename, String datePattern) throws IOException {
        super(layout, filename, true);
        this.datePattern = datePattern;
        activateOptions();
    }

    public void activateOptions() {
        super.activateOptions();
        if (datePattern != null && fileName != null) {
            now.setTime(System.currentTimeMillis());
            dateFormat = new SimpleDateFormat(datePattern);
            //日志文件名为原文件名加文件最后修改时间，扩展名不变
            File file = new File(fileName);
            // The scheduled name uses the file's last-modified date, so a file left over from an
            // earlier day is renamed to that day on the first check, e.g. "app.log" becomes
            // "app_2020-01-05.log".
            scheduledFileName = StringUtils.substringBefore(fileName, ".log") + dateFormat.format(new Date(file.lastModified())) + ".log";
        } else {
            LogLog.error("Either File or DatePattern options are not set for appender " + "[" + name + "].");
        }
    }

    /**
     * Rollover the current file to a new file.
     */
    public void rollOver() {

        if (datePattern == null) {
            errorHandler.error("Missing DatePattern option in rollOver().");
            return;
        }

        // Name for the current date; when it equals the scheduled name the day has not changed
        // yet.
        String datedFilename = StringUtils.substringBefore(fileName, ".log") + dateFormat.format(now) + ".log";
        // It is too early to roll over because we are still within the
        // bounds of the current interval. Rollover will occur once the
        // next interval is reached.
        if (scheduledFileName.equals(datedFilename)) {
            return;
        }

        this.closeFile();

        File target = new File(scheduledFileName);
        if (target.exists()) {
            // Any existing file with the target name is replaced, since renameTo would otherwise
            // fail.
            target.delete();
        }

        File file = new File(fileName);
        boolean result = file.renameTo(target);
        if (result) {
            LogLog.debug(fileName + " -> " + scheduledFileName);
        } else {
            LogLog.error("Failed to rename [" + fileName + "] to [" + scheduledFileName + "].");
        }

        try {
            // This will also close the file. This is OK since multiple
            // close operations are safe.
            // A file that could not be renamed is appended to rather than truncated.
            this.setFile(fileName, !result, this.bufferedIO, this.bufferSize);
        } catch (IOException e) {
            errorHandler.error("setFile(" + fileName + ", " + !result + ") call failed.");
        }
        // Only after reopening does the current date become the next rollover target.
        scheduledFileName = datedFilename;
    }

    /**
     * Rolls the file over once the next check time is reached, then appends the event.
     */
    protected void subAppend(LoggingEvent event) {
        long n = System.currentTimeMillis();
        // The rollover check runs only at most once per computed interval, not on every event.
        if (n >= nextCheckMillis) {
            now.setTime(n);
            nextCheckMillis = rollingCalendar.nextCheckMillis(now);
            try {
                rollOver();
            } catch (Exception rollOverException) {
                LogLog.error("rollOver() failed.", rollOverException);
            }
        }
        super.subAppend(event);
    }
}
