/*
 * Holds process-wide static state for the server: the o2o.home and development system properties,
 * the root application context registered by O2OServer.load, and a set of lifecycle listeners.
 * O2OServer calls the package-private fire methods in the order beforeLoad, afterLoad,
 * afterStarted while loading, and beforeUnload, afterUnload while unloading. A listener must be
 * added before a stage to be notified of it.
 */
package com.h3c.oasis.o2oserver.bootstrap;

import com.h3c.oasis.o2oserver.concurrent.ConcurrentSet;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;

public class ServerContext {
    private static Log log = LogFactory.getLog(ServerContext.class);

    private static ApplicationContext rootAppContext = null;

    private ServerContext() {
    }

    /**
     * Whether in development mode or not.
     */
    public static boolean isDeveloepment() {
        // Only presence is checked, so any value turns development mode on.
        return System.getProperty("development") != null;
    }

    /**
     * O2O installation directory, which is denoted by system property 'o2o.home'.
     */
    public static String getO2OHome() {
        return System.getProperty("o2o.home");
    }

    /**
     * Register root app context.
     */
    public static void registerRootAppContext(ApplicationContext appContext) {
        ServerContext.rootAppContext = appContext;
    }

    /**
     * root app context
     */
    public static AbstractApplicationContext getRootAppContext() {
        // Null until registration; the cast throws if the registered context is not an
        // AbstractApplicationContext.
        return (AbstractApplicationContext) rootAppContext;
    }

    public interface ContextLoadListener {
        void beforeLoad();

        void afterLoad();

        void afterStarted();

        void beforeUnload();

        void afterUnload();
    }

    /**
     * No-op implementations, so a listener can extend this and override only the stages it needs.
     */
    public static class ContextLoadAdapter implements ContextLoadListener {
        @Override
        public void beforeLoad() {
        }

        @Override
        public void afterLoad() {
        }

        @Override
        public void afterStarted() {
        }

        @Override
        public void beforeUnload() {
        }

        @Override
        public void afterUnload() {
        }
    }

    private static Set<ContextLoadListener> listeners = new ConcurrentSet<ContextLoadListener>();

    /**
     * Add ContextLoadListener to Server.
     */
    public static void addContextLoadListener(ContextLoadListener listener) {
        listeners.add(listener);
    }

    /**
     * Each listener runs in its own try block, so a throwing listener is logged and neither stops
     * the others nor aborts loading; the other fire methods work the same way.
     */
    static void fireBeforeLoad() {
        for (ContextLoadListener l : listeners) {
            try {
                l.beforeLoad();
            } catch (Throwable t) {
                log.error("listener error - " + l, t);
            }
        }
    }

    static void fireAfterLoad() {
        for (ContextLoadListener l : listeners) {
            try {
                l.afterLoad();
            } catch (Throwable t) {
                log.error("listener error - " + l, t);
            }
        }
    }

    static void fireAfterStarted() {
        for (ContextLoadListener l : listeners) {
            try {
                l.afterStarted();
            } catch (Throwable t) {
                log.error("listener error - " + l, t);
            }
        }
    }

    static void fireBeforeUnload() {
        for (ContextLoadListener l : listeners) {
            try {
                l.beforeUnload();
            } catch (Throwable t) {
                log.error("listener error - " + l, t);
            }
        }
    }

    static void fireAfterUnload() {
        for (ContextLoadListener l : listeners) {
            try {
                l.afterUnload();
            } catch (Throwable t) {
                log.error("listener error - " + l, t);
            }
        }
    }

}
