/*
 * Compresses and expires log files in a directory under the server home. Dated .log files older
 * than the day cutoff are grouped by the date in their names and zipped into a day archive. That
 * day archive is then merged into a yyyy-MM.zip month archive, after which the day archive and its
 * source logs are deleted. Month archives older than the month cutoff are deleted last.
 * addFilesToZip does each merge by rewriting the archive through a temporary copy.
 */
package com.h3c.oasis.o2oserver.log;

import com.h3c.oasis.o2oserver.bootstrap.ServerContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 日志滚动任务
 *
 */
public class LogRotateTask {
    Log log = LogFactory.getLog(LogRotateTask.class);

    /**
     * With 0, the cutoff is today, so every .log dated before today is compressed on the next run.
     */
    private int txtRetainDays = 0;

    /**
     * Number of whole months of month archives to keep, counted back from the current month.
     */
    private int zipRetainMonths = 3;

    private String logPath = "log";

    public LogRotateTask() {
    }

    public void setTxtRetainDays(int txtRetainDays) {
        // An out-of-range value is ignored with a warning, and the previous value stays in effect.
        if (txtRetainDays >= 0 && txtRetainDays <= 180) {
            this.txtRetainDays = txtRetainDays;
        } else {
            log.warn("Invalid param - txtRetainDays (0 - 180)");
        }
    }

    public void setZipRetainMonths(int zipRetainMonths) {
        if (zipRetainMonths >= 0 && zipRetainMonths <= 1200) {
            this.zipRetainMonths = zipRetainMonths;
        } else {
            log.warn("Invalid param - zipRetainMonths (0 - 1200)");
        }
    }

    /**
     * Runs four steps in order: locate the directory, classify files, compress old daily logs,
     * then drop old month archives.
     */
    public void rotateLog() {
        if (log.isDebugEnabled()) {
            log.debug("Starting log rotate task");
        }
        // 1.找出日志文件
        File dir = new File(ServerContext.getO2OHome(),logPath);
        // A missing path or a plain file only logs an error; no file is touched.
        if (!dir.exists() || !dir.isDirectory()) {
            String canonicalPath = null;
            try {
                canonicalPath = dir.getCanonicalPath();
            } catch (IOException e1) {
                canonicalPath = dir.getPath();
            }
            log.error("Invalid log path: " + canonicalPath);
            return;
        }

        // 2.找出超过保留天数的日志文件（txt、zip）
        String[] fileList = dir.list();
        // Both patterns use find(), so the date may sit anywhere in a name. The month pattern also
        // matches the first seven characters of a full date.
        Pattern patternDate = Pattern.compile("2\\d{3}-(0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1])");
        Pattern patternMonth = Pattern.compile("2\\d{3}-(0[1-9]|1[0-2])");
        // TreeMaps keyed by yyyy-MM-dd or yyyy-MM strings sort lexicographically in date order.
        // The same property makes the compareTo checks below behave as date comparisons.
        Map<String, List<File>> groupByDay = new TreeMap<String, List<File>>();
        Map<String, File> mapMonth = new TreeMap<String, File>();
        DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat df2 = new SimpleDateFormat("yyyy-MM");
        Date today = new Date();
        String currentDay = df1.format(today);
        String currentMonth = df2.format(today);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        // With 7 retain days the cutoff is today minus 7. A log dated 8 days ago is older and gets
        // compressed, while one dated exactly 7 days ago is kept.
        calendar.add(Calendar.DAY_OF_MONTH, -txtRetainDays);
        String breakDay = df1.format(calendar.getTime());
        calendar.setTime(today);
        // With 3 months, the archive for the month three months back is kept, and the one four
        // months back is deleted.
        calendar.add(Calendar.MONTH, -zipRetainMonths);
        String breakMonth = df2.format(calendar.getTime());
        for (String name : fileList) {
            // 找出所有txt、zip文件
            if (!name.endsWith(".log") && !name.endsWith(".zip"))
                continue;
            File file = new File(dir, name);
            if (file.isFile()) {
                // 文件名中找日期
                Matcher matcher = patternDate.matcher(name);
                // Only .log names carrying a full date land here. A dated .zip, such as a leftover
                // day archive, falls to the month branch and is reported as invalid there.
                if (matcher.find() && name.endsWith(".log")) {
                    String day = matcher.group();
                    // A date later than today is logged as invalid and the file is skipped.
                    if (day.compareTo(currentDay) > 0) {
                        log.error("Invalid log file: " + name);
                        continue;
                    }
                    // Only dates strictly before the cutoff are collected; newer dated logs stay
                    // untouched.
                    if (day.compareTo(breakDay) < 0) {
                        File srcFile = new File(dir, name);
                        if (groupByDay.containsKey(day)) {
                            groupByDay.get(day).add(srcFile);
                        } else {
                            List<File> list = new ArrayList<File>();
                            list.add(srcFile);
                            groupByDay.put(day, list);
                        }
                    }
                } else {
                    matcher = patternMonth.matcher(name);
                    if (matcher.find()) {
                        String month = matcher.group();
                        // Only names that are exactly yyyy-MM.zip are accepted; any other name
                        // containing a month is reported and skipped.
                        if (!name.equals(month + ".zip")) {
                            log.error("Invalid log zip file: " + name);
                            continue;
                        }
                        if (month.compareTo(currentMonth) > 0) {
                            log.error("Invalid log zip file: " + name);
                            continue;
                        }
                        // Existing archives are registered here so that step 3 appends into them
                        // and step 4 can expire them.
                        mapMonth.put(month, new File(dir, name));
                    }
                }
            }
        }

        // 3.将超期的日志文件逐一压缩到zip，追加到月压缩包，再删除原文件
        Iterator<String> iter = groupByDay.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            // If a day archive of this name survives from an earlier failed run, it is merged into
            // rather than replaced.
            String zipName = key + ".zip";
            try {
                // 逐文件添加到zip
                File zipFile = new File(dir, zipName);
                addFilesToZip(zipFile, groupByDay.get(key).toArray(new File[0]));
                // 追加到月压缩包
                String month = key.substring(0, 7);
                File monthZip = mapMonth.get(month);
                if (monthZip == null) {
                    monthZip = new File(dir, month + ".zip");
                    // A new month archive is registered so that later days of the same month reuse
                    // it and step 4 can expire it.
                    mapMonth.put(month, monthZip);
                }
                // The month archive holds one entry per day archive, named after it. Compressing
                // the same day again replaces that entry instead of adding a duplicate.
                addFilesToZip(monthZip, new File[] { zipFile });
                zipFile.delete();
            } catch (Exception e) {
                // Skipping the deletes below keeps the source logs, so they are picked up again on
                // the next run.
                log.error("Compress log file error", e);
                continue;
            }
            // 删除当天日志文件
            for (File srcFile : groupByDay.get(key)) {
                // A failed delete is only reported at debug level, so the file is retried on the
                // next run.
                boolean res = srcFile.delete();
                if (log.isDebugEnabled()) {
                    log.debug("Delete log file: " + srcFile + (res ? " successfully" : " failed"));
                }
            }
        }

        // 4.删除超期的月zip压缩包
        iter = mapMonth.keySet().iterator();
        while (iter.hasNext()) {
            String month = iter.next();
            // Archives created in step 3 are checked too. Logs older than the month cutoff are
            // therefore compressed and then deleted in the same run.
            if (month.compareTo(breakMonth) < 0) {
                File zipFile = mapMonth.get(month);
                boolean res = zipFile.delete();
                if (log.isDebugEnabled()) {
                    log.debug("Delete log zip file: " + zipFile + (res ? " successfully" : " failed"));
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Stopping log rotate task");
        }
    }

    /**
     * Entries are matched by bare file name, so two input files with the same name collide, and
     * the later one wins. A missing archive is first created empty, which the zip reader sees as
     * having no entries.
     */
    protected void addFilesToZip(File zipFile, File[] files) {
        try {
            if (!zipFile.exists()) {
                zipFile.createNewFile();
            }
            // Insertion order is kept so that files not already in the archive are appended in the
            // order given.
            Map<String, File> updateMap = new LinkedHashMap<String, File>();
            for (File f : files) {
                updateMap.put(f.getName(), f);
            }
            // The temporary file sits beside the zip, so the rename below stays on one file system.
            File tempFile = File.createTempFile("tmpzip-", ".zip", zipFile.getAbsoluteFile().getParentFile());
            // Zip文件输入流
            InputStream is = new FileInputStream(zipFile);
            ZipInputStream zipIs = new ZipInputStream(is);
            // Zip文件输出流
            FileOutputStream fos = new FileOutputStream(tempFile);
            ZipOutputStream zipOs = new ZipOutputStream(fos);
            // 建立输入输出的缓冲
            BufferedInputStream inStream = new BufferedInputStream(zipIs);
            // Data is read through inStream and written through outStream. outStream must be
            // flushed before closeEntry so that buffered bytes land in the current entry.
            BufferedOutputStream outStream = new BufferedOutputStream(zipOs);

            // 遍历文件
            ZipEntry en;
            int length = -1;
            byte[] buf = new byte[4096];
            while ((en = zipIs.getNextEntry()) != null) {
                String name = en.getName();
                // 拷贝日志文件到zip
                zipOs.putNextEntry(en);
                // Removing the name marks it as handled, so the append loop below does not add it
                // a second time.
                if (updateMap.containsKey(name)) {
                    File file = updateMap.remove(name);
                    en.setSize(file.length());
                    // 从文件读取并输出到zip
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                    while ((length = bis.read(buf)) != -1) {
                        outStream.write(buf, 0, length);
                    }
                    bis.close();
                    // 跳过原zip
                    while (inStream.read(buf) != -1) {}
                    if (log.isDebugEnabled()) {
                        String zipPH = null;
                        String filePH = null;
                        try {
                            zipPH = zipFile.getCanonicalPath();
                        } catch (IOException e) {
                            zipPH = zipFile.getPath();
                        }
                        try {
                            filePH = file.getCanonicalPath();
                        } catch (IOException e) {
                            filePH = file.getPath();
                        }

                        log.debug("Update log file \"" + filePH + "\" in zip \"" + zipPH + "\"");
                    }
                } else {
                    while ((length = inStream.read(buf)) != -1) {
                        outStream.write(buf, 0, length);
                    }
                }
                outStream.flush();
                zipOs.closeEntry();
            }
            // Closes the whole input chain before the original archive is deleted.
            inStream.close();

            // 添加剩余文件
            for (String name : updateMap.keySet()) {
                File file = updateMap.get(name);
                en = new ZipEntry(name);
                en.setSize(file.length());
                zipOs.putNextEntry(en);
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                while ((length = bis.read(buf)) != -1) {
                    outStream.write(buf, 0, length);
                }
                bis.close();
                outStream.flush();
                zipOs.closeEntry();
                if (log.isDebugEnabled()) {
                    String zipPH = null;
                    String filePH = null;
                    try {
                        zipPH = zipFile.getCanonicalPath();
                    } catch (IOException e) {
                        zipPH = zipFile.getPath();
                    }
                    try {
                        filePH = file.getCanonicalPath();
                    } catch (IOException e) {
                        filePH = file.getPath();
                    }

                    log.debug("Add log file \"" + filePH + "\" to zip \"" + zipPH + "\"");
                }
            }
            // finish writes the zip central directory, and closing outStream also closes zipOs and
            // the file stream.
            zipOs.finish();
            outStream.close();

            zipFile.delete();
            // The original is deleted before the rename; a failed rename is an error, so the
            // caller keeps the source files.
            if (!tempFile.renameTo(zipFile)) {
                throw new IOException("Can not rename " + tempFile + " to " + zipFile);
            }
        } catch (IOException e) {
            // Rethrows the IOException unchecked, so callers see it without a throws clause;
            // rotateLog catches it as Exception.
            throw sneakyThrow(e);
        }
    }

    /**
     * The path is resolved against the server home on each rotateLog call.
     */
    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    // 绕过受检异常声明直接抛出原异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is unchecked and erased, so the original checked exception is thrown as
        // is. The RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) t;
    }

}
