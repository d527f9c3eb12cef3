/*
 * Loads and unloads the server's Spring contexts and notifies ServerContext listeners at each
 * stage. load first has ApplicationContextLocator load the service contexts and registers its root
 * factory in ServerContext. It then builds the main context from conf/applicationContext.xml under
 * o2o.home, with placeholders from conf/http.properties. unload closes these in reverse, and main
 * runs a server until the process stops.
 */
package com.h3c.oasis.o2oserver.bootstrap;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.access.BeanFactoryReference;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

@SuppressWarnings("deprecation")
public class O2OServer {
    private Log log = LogFactory.getLog(O2OServer.class);

    public static final String DEFAULT_CONFIG_PATH = "conf/";

    private static final String APP_CONTEXT_CONFIG_PATH = DEFAULT_CONFIG_PATH
            + "applicationContext.xml";
    private static final String HTTP_PROPERTIES_PATH = DEFAULT_CONFIG_PATH
            + "http.properties";

    public static final String DEFAULT_CONFIG_SUFFIX = "AppContext.xml";

    private ApplicationContextLocator contextLocator = null;
    private AbstractApplicationContext context = null;

    public void load(String configPath) {
        this.load();
    }

    public void load() {
        log.info("Start loading All Service...");

        // A non-null contextLocator marks a loaded server, so a second load returns without doing
        // anything.
        if (contextLocator != null) {
            log.error("Server already loaded.");
            return;
        }

        // load server
        long start = System.currentTimeMillis();
        ServerContext.fireBeforeLoad();

        contextLocator = ApplicationContextLocator.getInstance();
        contextLocator.loadAllSvcContext();

        // XXX: 获取AppContext根容器
        BeanFactoryReference svcFactory = contextLocator.getSvcBeanFactory();
        // A null reference means the root contexts did not load; the else branch logs and throws.
        if (svcFactory != null) {
            // XXX: 注册AppContext根容器
            ServerContext.registerRootAppContext((AbstractApplicationContext) svcFactory.getFactory());

            ServerContext.fireAfterLoad();

            String applicationContextPath = new File(ServerContext.getO2OHome(),
                    APP_CONTEXT_CONFIG_PATH).getPath();

            // XXX: 创建服务容器
            context = new FileSystemXmlApplicationContext(
                    new String[] { applicationContextPath }, false) {

                // Overridden so a path is read as given; by default this context type treats a
                // leading slash as relative to the working directory.
                protected Resource getResourceByPath(String path) {
                    return new FileSystemResource(path);
                }
            };

            // Replaces ${...} placeholders in bean definitions with values from http.properties.
            PropertyPlaceholderConfigurer configurer = new PropertyPlaceholderConfigurer();
            configurer.setLocation(new FileSystemResource(new File(
                    ServerContext.getO2OHome(), HTTP_PROPERTIES_PATH)));
            context.addBeanFactoryPostProcessor(configurer);

            // XXX: 加载服务容器
            try {
                context.refresh();
            } catch (RuntimeException e) {
                log.fatal("Default context load failed.");
                log.fatal(null, e);

                // Rethrown after logging so the caller sees the failure; fireAfterStarted is not
                // reached.
                throw e;
            }

            ServerContext.fireAfterStarted();

            long elapsedTime = System.currentTimeMillis() - start;

            log.info("All Service loaded in " + elapsedTime + " ms.");
        } else {
            log.fatal("Root context load failed.");
            throw new RuntimeException("Root context load failed.");
        }
    }

    /**
     * The service container closes before the root contexts, the reverse of load. When load never
     * ran, unload only logs.
     */
    public void unload() {
        log.info("Start unloading All Service...");

        long start = System.currentTimeMillis();
        if (contextLocator != null) {
            context.close();

            ServerContext.fireBeforeUnload();
            contextLocator.closeSvcContext();
            ServerContext.fireAfterUnload();
        }

        long elapsedTime = System.currentTimeMillis() - start;

        log.info("All Service unloaded in " + elapsedTime + " ms.");
    }

    public AbstractApplicationContext getContext() {
        return this.context;
    }

    /**
     * Starts the server on o2o.home (the working directory when unset) and keeps it up until the
     * process is stopped; a shutdown hook unloads it.
     */
    public static void main(String[] args) throws Exception {
        String home = System.getProperty("o2o.home");
        if (home == null || home.trim().length() == 0) {
            home = new File("").getCanonicalPath();
            System.setProperty("o2o.home", home);
        }
        // Set before the O2OServer is created, as its log field is obtained at construction; an
        // existing value is kept.
        if (System.getProperty("log4j.configuration") == null) {
            System.setProperty("log4j.configuration",
                    new File(home, "conf/log4j.properties").toURI().toString());
        }

        final O2OServer server = new O2OServer();
        server.load();
        Runtime.getRuntime().addShutdownHook(new Thread("O2OServer-shutdown") {
            public void run() {
                server.unload();
            }
        });
        // Joining the current thread waits forever, keeping the JVM alive until it is stopped and
        // the hook unloads the server.
        Thread.currentThread().join();
    }

}
