/*
 * Checks that Components, built once from a test home named by the o2o.home property, reports
 * component addresses, per-component parameters and config counts, tells installed components from
 * missing ones, and rejects a blank component id.
 */
package com.h3c.oasis.o2oserver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class ComponentsTest {
    private static Components components;

    @BeforeClass
    public static void readServerAddr() {
        // The property is set before getInstance is first called here. The path is made absolute
        // so it does not rest on the working directory.
        System.setProperty("o2o.home", new File("src/test/resources/homes/components").getAbsolutePath());
        components = Components.getInstance();
    }

    @Test
    public void readsAddressesOfComponents() {
        assertEquals("127.0.0.2", components.getPlatServerIp());
        // the blank customAddress of the second iMC-UAM-PS entry is passed over
        assertEquals("127.0.0.3", components.getEadServerIp());
        assertEquals("127.0.0.4", components.getDamServerIp());
        assertEquals(Arrays.asList("a=1", "b=2"), components.getCompParams("O2O-REST"));
        assertEquals(2, components.getConfigsByComponentId("O2O-LBS").length);
        assertTrue(components.isComponentInstalled(Components.COMP_ALL));
        assertFalse(components.isComponentInstalled(Components.COMP_WEIXIN));
        // An uninstalled component gives an empty parameter list, not null.
        assertTrue(components.getCompParams(Components.COMP_WEIXIN).isEmpty());
    }

    @Test(expected = IllegalArgumentException.class)
    public void blankComponentIdIsRejected() {
        // A whitespace-only id counts as blank and must raise IllegalArgumentException.
        components.isComponentInstalled(" ");
    }
}
