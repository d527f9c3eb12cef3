/*
 * Process-wide registry of sessions keyed by id, plus a relation map from caller-chosen keys to
 * session ids. configure must run before createSession or rebuildSession, since both use the id
 * maker and listeners it sets. Sessions enter through createSession, with a fresh id, or
 * rebuildSession, with the request's id; both copy every message header into attributes. Sessions
 * leave through remove, clear or removeExpired, which notify listeners for each session they
 * actually remove. removeExpired also drops relations whose session id is no longer registered.
 */
package com.h3c.oasis.o2oserver.core.session;

import com.h3c.oasis.o2oserver.core.MsgConstants;
import com.h3c.oasis.o2oserver.core.Request;
import com.h3c.oasis.o2oserver.core.Session;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionManager {

    private final static SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    private IdMaker idMaker;
    /**
     * volatile, so request threads calling isValid see the value written by configure.
     */
    private volatile long timeout;
    private List<SessionListener> listeners;

    private ConcurrentMap<Long, Session> sessions = new ConcurrentHashMap<>();
    private ConcurrentMap<Serializable, Long> relations = new ConcurrentHashMap<>();

    private Log log = LogFactory.getLog(SessionManager.class);

    void configure(IdMaker maker, long timeout, List<SessionListener> listeners) {
        this.idMaker = maker;
        this.timeout = timeout;
        this.listeners = listeners;
    }

    Session createSession(Request req) {
        // put replaces any session already stored under a repeated id, with no check beforehand.
        long sessionId = idMaker.create();

        Session session = new DefaultSession(sessionId);
        this.putSession(session.getId(), session);

        // Headers are copied after the session is stored, and each value is cast to Serializable.
        // The session-id attribute is written last, so it overrides a header of the same name; it
        // is stored as decimal text, so id 42 becomes "42".
        for (Map.Entry entry : req.getMsgHeader().entrySet()) {
            session.setAttribute((String) entry.getKey(), (Serializable) entry.getValue());
        }
        session.setAttribute(MsgConstants.HEADER_SESSION_ID, String.valueOf(session.getId()));

        notifyCreated(session);
        return session;
    }
    
    Session rebuildSession(Request req) {
        // A negative id means the request has no session, and an id that is already registered is
        // not rebuilt. Both cases return null, which the filter logs as a warning.
        long sessionId = req.getSessionId();
        if (sessionId < 0)
            return null;
        
        if (this.sessions.containsKey(sessionId))
            return null;

        Session session = new DefaultSession(sessionId);
        this.putSession(session.getId(), session);

        for (Map.Entry entry : req.getMsgHeader().entrySet()) {
            session.setAttribute((String) entry.getKey(), (Serializable) entry.getValue());
        }
        session.setAttribute(MsgConstants.HEADER_SESSION_ID, String.valueOf(session.getId()));

        notifyCreated(session);
        return session;
    }

    Session putSession(Long key, Session session) {
        return sessions.put(key, session);
    }

    Session putSessionIfAbsent(Long key, Session session) {
        return sessions.putIfAbsent(key, session);
    }

    // listeners hear of a session once, from the call that removed it
    public void remove(Session session) {
        if (sessions.remove(session.getId()) != null)
            notifyDestroyed(session);
    }

    public void remove(Long key) {
        Session session = sessions.remove(key);
        if (session != null)
            notifyDestroyed(session);
    }

    public Session get(Long key) {
        Session session = sessions.get(key);
        // a timed-out session that the sweep has not removed yet is not handed out or renewed
        if (session != null && !session.isValid())
            return null;
        // Reading a live session renews it, pushing its expiry a full timeout forward.
        if (session != null)
            session.update();

        return session;
    }
    
    /**
     * Returns true only if the key had no mapping. Registering key k for id 5 and then for id 7
     * yields true, then false, and k still maps to 5.
     */
    public boolean regRelation(Serializable key, Long val) {
        return relations.putIfAbsent(key, val) == null;
    }

    /**
     * Returns the removed id, or null if the key had no mapping.
     */
    public Long unRegRelation(Serializable key) {
        return relations.remove(key);
    }

    /**
     * 清除session
     */
    void clear() {
        // each session is reported to the listeners as it is removed
        for (Long key : sessions.keySet()) {
            remove(key);
        }
    }

    /**
     * 清除所有失效的session
     */
    void removeExpired() {
        // Weakly consistent iteration lets it.remove run while other threads add sessions; calling
        // isValid also sets a timed-out session's flag to false.
        Iterator<Map.Entry<Long, Session>> it = sessions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Session> e = it.next();

            if (e.getValue().isValid())
                continue;

            it.remove();
            notifyDestroyed(e.getValue());
        }
        
        // Relations are pruned after sessions, so a key mapping to id 5 is dropped in the same
        // pass that expires session 5, or after session 5 is removed in some other way.
        Iterator<Map.Entry<Serializable, Long>> rit = relations.entrySet().iterator();
        while (rit.hasNext()) {
            Map.Entry<Serializable, Long> e = rit.next();

            if (sessions.containsKey(e.getValue()))
                continue;

            rit.remove();
        }
    }

    /**
     * Listeners run in list order on the caller's thread. Unlike notifyDestroyed, an exception
     * here reaches the caller of createSession or rebuildSession.
     */
    void notifyCreated(Session session) {
        for (SessionListener listener : listeners) {
            listener.sessionCreated(session);
        }
    }

    void notifyDestroyed(Session session) {
        // One try spans the whole loop, so after a listener throws, the exception is logged and
        // the remaining listeners are not called for that session.
        try {
            for (SessionListener listener : listeners) {
                listener.sessionDestroyed(session);
            }
        } catch (Exception e) {
            log.warn(null, e);
        }
    }

    public long getTimeout() {
        return timeout;
    }
}
