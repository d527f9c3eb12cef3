/*
 * Holds one session's attributes in a concurrent map keyed by name, together with its id, creation
 * time and last-access time. Every attribute read, write, removal and name iteration calls update,
 * which moves the last-access time forward. isValid compares the idle time with the timeout held
 * by the SessionManager singleton, so a session expires once it has been idle that long.
 * invalidate marks the session invalid and removes it from the manager, which notifies listeners
 * only if the session was still registered. Equality and hashing use only the id.
 */
package com.h3c.oasis.o2oserver.core.session;

import com.h3c.oasis.o2oserver.core.Session;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DefaultSession implements Session {

    private static final long serialVersionUID = -6616056631675654936L;

    private final long sessionId;
    private boolean valid;
    private long creationTime;
    private long lastAccessedTime;

    /**
     * ConcurrentHashMap lets several request threads read and write attributes at once, and it
     * rejects null keys and values, so setting an attribute to null throws NullPointerException.
     */
    private ConcurrentMap<String, Serializable> attributes = new ConcurrentHashMap<>();

    /**
     * Creation and last-access times start equal, so an untouched new session expires one full
     * timeout after it was built.
     */
    public DefaultSession(long sessionId) {
        this.sessionId = sessionId;
        this.valid = true;
        this.creationTime = System.currentTimeMillis();
        this.lastAccessedTime = this.creationTime;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.h3c.oasis.o2oserver.core.Session#getId()
     */
    @Override
    public long getId() {
        return sessionId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.h3c.oasis.o2oserver.core.Session#getCreationTime()
     */
    @Override
    public long getCreationTime() {
        return creationTime;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.h3c.oasis.o2oserver.core.Session#getLastAccessedTime()
     */
    @Override
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.h3c.oasis.o2oserver.core.Session#invalidate()
     */
    @Override
    public void invalidate() {
        this.valid = false;
        SessionManager.getInstance().remove(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.h3c.oasis.o2oserver.core.Session#isValid()
     */
    @Override
    public boolean isValid() {
        if (!this.valid)
            return false;
        // Idle time is measured from the last access. With a timeout of 86,400,000 ms, a session
        // last touched at t is invalid from t + 86,400,000 onward, because the test is >=. Once
        // valid is false it stays false, even if update runs later.
        if ((System.currentTimeMillis() - lastAccessedTime) >= SessionManager
                .getInstance().getTimeout()) {
            this.valid = false;
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.h3c.oasis.o2oserver.core.Session#getAttribute(java.lang.String)
     */
    @Override
    public Serializable getAttribute(String key) {
        update();
        return attributes.get(key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.h3c.oasis.o2oserver.core.Session#setAttribute(java.lang.String,
     * java.io.Serializable)
     */
    @Override
    public boolean setAttribute(String key, Serializable value) {
        update();
        attributes.put(key, value);
        return true;
    }

    /**
     * The attribute is stored first, then relationKey is mapped to this session's id in the
     * manager. The attribute is kept even when the result is false because relationKey was already
     * registered.
     */
    @Override
    public boolean setAttribute(String key, Serializable value,
            Serializable relationKey) {
        setAttribute(key, value);
        return SessionManager.getInstance().regRelation(relationKey, getId());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.h3c.oasis.o2oserver.core.Session#removeAttribute(java.lang.
     * String)
     */
    @Override
    public void removeAttribute(String key) {
        update();
        attributes.remove(key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.h3c.oasis.o2oserver.core.Session#iterateNames()
     */
    @Override
    public Iterator<String> iterateNames() {
        // The key-set iterator of a ConcurrentHashMap is weakly consistent, so other threads may
        // change attributes during iteration without a ConcurrentModificationException.
        update();
        return attributes.keySet().iterator();
    }

    @Override
    public void update() {
        lastAccessedTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "DefaultSession [id=" + sessionId + ", valid=" + valid
                + ", creationTime=" + creationTime + ", lastAccessedTime="
                + lastAccessedTime + ", map=" + attributes + "]";
    }

    /**
     * Only the id feeds the hash and equals, so any two instances with the same id compare equal,
     * whatever their attributes or validity.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (sessionId ^ (sessionId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DefaultSession other = (DefaultSession) obj;
        if (sessionId != other.sessionId)
            return false;
        return true;
    }
}
