/*
 * Loads an O2OServer from the home named by the o2o.home system property and records the callbacks
 * of one ContextLoadListener. The test checks that a second load keeps the existing context and
 * fires nothing. It also checks that unload fires the two unload events, so the whole life cycle
 * appears exactly once and in order.
 */
package com.h3c.oasis.o2oserver.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class O2OServerTest {

    @Test
    public void loadsRootAndServiceContextsAndFiresListenersInOrder() throws Exception {
        // The home is read from this property, so it must be set before O2OServer is created and
        // loaded.
        System.setProperty("o2o.home", new File("src/test/resources/homes/load").getCanonicalPath());
        final List<String> events = new ArrayList<String>();
        ServerContext.addContextLoadListener(new ServerContext.ContextLoadListener() {
            public void beforeLoad() {
                events.add("beforeLoad");
            }

            public void afterLoad() {
                // the root context is registered before afterLoad
                events.add("afterLoad:" + ServerContext.getRootAppContext().getBean("greeting"));
            }

            public void afterStarted() {
                events.add("afterStarted");
            }

            public void beforeUnload() {
                events.add("beforeUnload");
            }

            public void afterUnload() {
                events.add("afterUnload");
            }
        });

        O2OServer server = new O2OServer();
        server.load();
        // assertEquals(Object, Object) is chosen here, so the bean must be an Integer equal to
        // 18080; a Long would not match.
        assertEquals(18080, server.getContext().getBean("httpPort"));
        Object context = server.getContext();
        // A repeated load must be a no-op: the same context object, and no second beforeLoad or
        // afterLoad, as the final event list proves.
        server.load();
        assertSame(context, server.getContext());
        server.unload();

        // The entry afterLoad:hello shows that the root context, holding the greeting bean, is
        // readable inside afterLoad.
        assertEquals(Arrays.asList("beforeLoad", "afterLoad:hello", "afterStarted", "beforeUnload",
                "afterUnload"), events);
    }
}
