/*
 * Drives SessionCreatePostFilter through creating, rebuilding and expiring sessions kept in the
 * SessionManager singleton. Before each test the manager is cleared and a new filter is built with
 * a timeout of 200 and loopSelf off. Its listener writes created and destroyed ids into events.
 * The subclass asks for a new id only when the request has no header:sessionId, and it always
 * allows a rebuild. Tests cause expiry themselves by sleeping 300 ms and then calling
 * processExpires.
 */
package com.h3c.oasis.o2oserver.core.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.h3c.oasis.o2oserver.core.Request;
import com.h3c.oasis.o2oserver.core.ServiceParams;
import com.h3c.oasis.o2oserver.core.Session;
import com.h3c.oasis.o2oserver.core.impl.DefaultRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class SessionCreatePostFilterTest {
    private final List<String> events = new ArrayList<String>();
    private SessionCreatePostFilter filter;

    @Before
    public void startFilter() {
        // Clearing the singleton first stops sessions and relation keys from an earlier test from
        // reaching this one.
        SessionManager.getInstance().clear();
        filter = new SessionCreatePostFilter() {
            protected boolean isNeedCreateSessionId(Request req) {
                return req.getMsgHeader().get("header:sessionId") == null;
            }

            protected boolean isNeedReBuildSession(Request req) {
                return true;
            }
        };
        filter.setTimeout(200);
        filter.setLoopSelf(false);
        filter.setListeners(Arrays.<SessionListener> asList(new SessionListener() {
            public void sessionCreated(Session session) {
                events.add("created:" + session.getId());
            }

            public void sessionDestroyed(Session session) {
                events.add("destroyed:" + session.getId());
            }
        }));
        // start is called only after every setter has run.
        filter.start(new ServiceParams());
    }

    private static Request request(String sessionId) {
        Map<String, String> header = new HashMap<String, String>();
        header.put("header:client:ip", "127.0.0.1");
        if (sessionId != null) {
            header.put("header:sessionId", sessionId);
        }
        return new DefaultRequest(header);
    }

    @Test
    public void createsSessionThatExpiresAndTellsListeners() throws Exception {
        Request req = request(null);
        // doFilter returns true and attaches the session to the request. The session holds the
        // client ip header as an attribute and is stored in the manager under the request's
        // session id.
        assertTrue(filter.doFilter(req));
        Session session = req.getSession();
        assertEquals("127.0.0.1", session.getAttribute("header:client:ip"));
        assertSame(session, SessionManager.getInstance().get(req.getSessionId()));

        // The 300 ms sleep outlasts the timeout of 200, so processExpires removes the session and
        // the listener hears destroyed after created.
        Thread.sleep(300);
        filter.processExpires();
        assertNull(SessionManager.getInstance().get(session.getId()));
        assertEquals(Arrays.asList("created:" + session.getId(), "destroyed:" + session.getId()), events);
    }

    @Test
    public void rebuildsUnknownSessionUnderItsOwnId() {
        // After clear, the manager does not know "4242". Because isNeedReBuildSession returns
        // true, the filter creates the session under that id read as the long 4242, and the
        // listener hears created for it.
        Request req = request("4242");
        filter.doFilter(req);
        assertEquals(4242L, req.getSession().getId());
        assertEquals(Arrays.asList("created:4242"), events);
    }

    @Test
    public void relationKeyIsHeldByOneSessionUntilItExpires() throws Exception {
        Request first = request(null);
        filter.doFilter(first);
        // setAttribute with a relation key returns true when the key is free, and the key then
        // belongs to this session.
        assertTrue(first.getSession().setAttribute("user", "alice", "alice@relation"));

        Request second = request(null);
        filter.doFilter(second);
        // The second session asks for the key the first one holds, so setAttribute returns false.
        assertFalse(second.getSession().setAttribute("user", "alice", "alice@relation"));

        // Once both sessions have expired the key is free again, and regRelation can give it to
        // another id.
        Thread.sleep(300);
        filter.processExpires();
        assertTrue(SessionManager.getInstance().regRelation("alice@relation", 1L));
    }
}
