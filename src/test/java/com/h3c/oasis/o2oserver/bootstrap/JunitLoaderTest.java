/*
 * Drives the JunitLoader singleton through its home check and a full start and stop. Start must
 * point log4j at the home's conf/log4j.properties and publish a root Spring context through
 * ServerContext, and stop must close that context. Each test calls setImcHome before start.
 */
package com.h3c.oasis.o2oserver.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.log4j.Logger;
import org.junit.Test;
import org.springframework.context.support.AbstractApplicationContext;

public class JunitLoaderTest {

    @Test(expected = IllegalArgumentException.class)
    public void rejectsMissingHome() {
        // A path that does not exist must make setImcHome throw IllegalArgumentException on its
        // own, with no start needed.
        JunitLoader.getInstance().setImcHome("no/such/home");
    }

    @Test
    public void startsAndStopsServerOnHome() {
        File home = new File("src/test/resources/homes/load");
        JunitLoader loader = JunitLoader.getInstance();
        loader.setImcHome(home.getPath());
        loader.start();
        // The property holds a file URI rather than a plain path, so the expected value goes
        // through toURI().toString().
        assertEquals(new File(home, "conf/log4j.properties").toURI().toString(),
                System.getProperty("log4j.configuration"));
        // the home's log4j.properties is the one read
        assertTrue(Logger.getLogger(JunitLoader.class).isDebugEnabled());
        // The context comes from the static ServerContext and not from the loader. The same object
        // is checked again after stop, so stop has to close it, not just drop it.
        AbstractApplicationContext root = ServerContext.getRootAppContext();
        assertEquals("hello", root.getBean("greeting"));
        assertTrue(root.isActive());

        loader.stop();
        assertFalse(root.isActive());
    }
}
