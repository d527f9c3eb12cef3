/*
 * Post-filter that gives requests a session. For each request, the subclass decides whether a new
 * id is needed; if not, it decides whether a session should be rebuilt for the request's existing
 * id. A created or rebuilt session's id is written into the request's user data under the
 * session-id header key. start must run before doFilter, because it configures the SessionManager
 * singleton with the id maker, timeout and listeners. When loopSelf is true, start also launches a
 * daemon thread that removes expired sessions every sleepInterval ms until stop. Changing timeout,
 * maker or loopSelf after start does not affect the manager or the thread.
 */
package com.h3c.oasis.o2oserver.core.session;

import com.h3c.oasis.o2oserver.core.MsgConstants;
import com.h3c.oasis.o2oserver.core.PostFilter;
import com.h3c.oasis.o2oserver.core.Request;
import com.h3c.oasis.o2oserver.core.ServiceParams;
import com.h3c.oasis.o2oserver.core.Session;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SessionCreatePostFilter implements PostFilter {

    private int priority = 10;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), which fits in int before it is widened to
     * long.
     */
    private long timeout = 24 * 60 * 60 * 1000;
    /**
     * 60,000 ms, one minute, between sweeps; it is read on every loop pass, so a change applies
     * from the next sleep.
     */
    private long sleepInterval = 1 * 60 * 1000;
    private Thread clearThread = null;
    /**
     * volatile, so the false written by stopClearThread is seen by the sweep thread's loop test.
     */
    private volatile boolean running = true;
    /**
     * When false, start only configures the manager and no thread runs, so expired sessions are
     * removed only when processExpires is called.
     */
    private boolean loopSelf = true;
    private IdMaker maker = new DefaultIdMaker();
    private List<SessionListener> listeners = new ArrayList<SessionListener>();

    protected Log log = LogFactory.getLog(SessionCreatePostFilter.class);

    void startClearThread() {
        maker.init();
        SessionManager.getInstance().configure(maker, timeout, listeners);

        if (!loopSelf)
            return;

        // clear thread
        clearThread = new Thread() {
            @Override
            public void run() {
                // The loop ends only when running is false at the loop test. An interrupt during
                // sleep is just logged, so an interrupt without stop simply starts another sweep.
                while (running) {
                    try {
                        // Any other exception from a sweep is logged along with the running flag,
                        // and the thread keeps looping.
                        processExpires();
                        Thread.sleep(sleepInterval);
                    } catch (InterruptedException e) {
                        log.trace("Interrupted, " + e);
                    } catch (Exception e) {
                        log.warn("running = " + running, e);
                    }
                }
            }
        };
        clearThread.setName("BGSessionClearThread-" + clearThread.getId());
        // Daemon, so the sweep thread does not keep the JVM alive.
        clearThread.setDaemon(true);
        clearThread.start();
    }

    void stopClearThread() {
        // running is cleared before the interrupt, so the woken thread sees false at its next loop
        // test and exits.
        this.running = false;
        try {
            if (clearThread != null && !clearThread.isInterrupted()) {
                clearThread.interrupt();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean doFilter(Request req) {
        // When no new id is needed, rebuilding is considered instead. doFilter returns true on
        // every path, and failures are only logged.
        if (!isNeedCreateSessionId(req)) {
            if (isNeedReBuildSession(req))
                reBuildSession(req);

            return true;
        }

        try {
            Session session = SessionManager.getInstance().createSession(req);

            if (session == null) {
                this.log.warn("cannot create session, " + req);
                return true;
            }

            // The id is stored here as a long, while createSession stores it inside the session as
            // a String attribute.
            req.getUserData().put(MsgConstants.HEADER_SESSION_ID, session.getId());
            if (this.log.isTraceEnabled()) {
                this.log.trace("session created, " + session);
            }

        } catch (Exception e) {
            this.log.warn(null, e);
        }

        return true;
    }

    protected abstract boolean isNeedCreateSessionId(Request req);

    /**
     * Defaults to false, so rebuilding happens only in subclasses that override this.
     */
    protected boolean isNeedReBuildSession(Request req) {
        return false;
    }

    protected void reBuildSession(Request req) {
        try {
            Session session = SessionManager.getInstance().rebuildSession(req);

            if (session == null) {
                this.log.warn("cannot rebuild session, " + req);
                return;
            }

            req.getUserData().put(MsgConstants.HEADER_SESSION_ID, session.getId());
            if (this.log.isTraceEnabled()) {
                this.log.trace("session rebuilded, " + session);
            }

        } catch (Exception e) {
            this.log.warn(null, e);
        }
    }

    public void processExpires() {
        SessionManager.getInstance().removeExpired();
    }

    @Override
    public String getName() {
        return this.getClass().getName();
    }

    @Override
    public void start(ServiceParams params) {
        startClearThread();
    }

    @Override
    public void stop() {
        stopClearThread();
    }

    /**
     * Returns this same instance, so every caller shares one filter, its thread and its settings.
     */
    @Override
    public PostFilter newInstance() {
        return this;
    }

    @Override
    public int getPriority() {
        return this.priority;
    }

    @Override
    public boolean isInitBySpring() {
        return false;
    }

    @Override
    public boolean isDestroyBySpring() {
        return false;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getSleepInterval() {
        return sleepInterval;
    }

    public void setSleepInterval(long sleepInterval) {
        this.sleepInterval = sleepInterval;
    }

    public List<SessionListener> getListeners() {
        return listeners;
    }

    public void setListeners(List<SessionListener> listeners) {
        this.listeners = listeners;
    }

    public boolean isLoopSelf() {
        return loopSelf;
    }

    public void setLoopSelf(boolean loopSelf) {
        this.loopSelf = loopSelf;
    }

    public IdMaker getMaker() {
        return maker;
    }

    public void setMaker(IdMaker maker) {
        this.maker = maker;
    }
}
