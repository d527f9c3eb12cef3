/*
 * Callbacks the session manager fires after creating or removing a session.
 */
package com.h3c.oasis.o2oserver.core.session;

import com.h3c.oasis.o2oserver.core.Session;

public interface SessionListener {

    void sessionCreated(Session session);
    
    void sessionDestroyed(Session session);
}
