/*
 * No-op implementation of both callbacks, so subclasses can override only the one they need.
 */
package com.h3c.oasis.o2oserver.core.session;

import com.h3c.oasis.o2oserver.core.Session;

public class SessionListenerAdapter implements SessionListener {

    @Override
    public void sessionCreated(Session session) {
    }

    @Override
    public void sessionDestroyed(Session session) {
    }
}
