/*
 * Watches the log4j configuration file in the server home's conf directory and reapplies it
 * whenever its modification time changes. The properties file is preferred and the XML file is the
 * fallback, and the choice is fixed at construction. Spring calls afterPropertiesSet to start a
 * single-thread scheduler, but only if the file exists and commons-logging is backed by log4j.
 * destroy stops that scheduler. Each tick calls the static configure(String) of the matching log4j
 * configurator through reflection.
 */
package com.h3c.oasis.o2oserver.log;

import com.h3c.oasis.o2oserver.bootstrap.ServerContext;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Log4JLogger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class LoggingReconfigurationWatcher implements DisposableBean, InitializingBean {
    static Log log = LogFactory.getLog(LoggingReconfigurationWatcher.class);

    private File configFile = null;

    private long lastModified = 0;

    /**
     * In seconds, used both as the initial delay and as the period.
     */
    private int refreshPeriod = 60;

    /**
     * 设置refreshPeriod（默认为60秒）
     * 
     * @param refreshPeriod
     *            the refreshPeriod to set
     */
    public void setRefreshPeriod(int refreshPeriod) {
        this.refreshPeriod = refreshPeriod;
    }

    ScheduledExecutorService scheduler = null;

    public LoggingReconfigurationWatcher() {
        configFile = new File(ServerContext.getO2OHome(), "conf/log4j.properties");
        if (!configFile.exists()) {
            configFile = new File(ServerContext.getO2OHome(), "conf/log4j.xml");
        }
        if (configFile.exists()) {
            // This baseline stops the first check from reloading an unchanged file.
            lastModified = configFile.lastModified();
        }
    }

    @Override
    public void afterPropertiesSet() {
        if (configFile.exists() && log.getClass().equals(Log4JLogger.class)) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleAtFixedRate(new ConfigFileChecker(), refreshPeriod, refreshPeriod,
                    TimeUnit.SECONDS);
        }
    }

    @Override
    public void destroy() {
        if (scheduler != null) {
            // Interrupts a check that may be running and drops the reference, so a second call
            // does nothing.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    @SuppressWarnings("rawtypes")
    class ConfigFileChecker implements Runnable {
        public void run() {
            try {
                if (log.isTraceEnabled()) {
                    log.trace("Checking log4j configuration");
                }
                // Catching everything matters: an exception escaping a fixed-rate task would
                // cancel all later runs.
                checkConfig();
            } catch (Exception ex) {
                log.error("Checking log4j config file error", ex);
            }
        }

        private void checkConfig() {
            // Any change in timestamp, including an older one, triggers a reload.
            if (configFile.lastModified() != lastModified) {
                Class clazz = null;
                if (configFile.getName().endsWith(".xml")) {
                    try {
                        clazz = Class.forName("org.apache.log4j.xml.DOMConfigurator");
                    } catch (ClassNotFoundException e) {
                        sneakyThrow(e);
                    }
                } else {
                    try {
                        clazz = Class.forName("org.apache.log4j.PropertyConfigurator");
                    } catch (ClassNotFoundException e) {
                        sneakyThrow(e);
                    }
                }

                Method m = null;
                try {
                    m = clazz.getMethod("configure", String.class);
                } catch (NoSuchMethodException | SecurityException e) {
                    sneakyThrow(e);
                }

                try {
                    // configure is static, hence the null receiver.
                    m.invoke(null, configFile.getPath());
                } catch (IllegalAccessException | IllegalArgumentException
                        | InvocationTargetException e) {
                    sneakyThrow(e);
                }

                // The baseline is updated only after a successful reload, so a failed reload is
                // retried on the next tick.
                lastModified = configFile.lastModified();
                log.info("Refreshing log4j configuration successful");
            }
        }

        // 绕过受检异常声明直接抛出原异常
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            throw (T) t;
        }
    }
}
