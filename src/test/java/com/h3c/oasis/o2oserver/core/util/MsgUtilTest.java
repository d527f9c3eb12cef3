/*
 * Checks MsgUtil's JAXB marshal and unmarshal round trip, its IPv4 test and its number parsing,
 * with a focus on what each returns for bad input. Login is a small @XmlRootElement type with
 * public fields.
 */
package com.h3c.oasis.o2oserver.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.xml.bind.annotation.XmlRootElement;

import org.junit.Test;

public class MsgUtilTest {

    @XmlRootElement
    public static class Login {
        public String user;
        public int tries;
    }

    @Test
    public void marshalAndUnmarshalAJaxbType() {
        Login login = new Login();
        login.user = "alice";
        login.tries = 3;
        String xml = MsgUtil.marshal(login, Login.class, false);
        // The check uses contains, so an XML declaration ahead of the element does not affect it.
        assertTrue(xml, xml.contains("<login><user>alice</user><tries>3</tries></login>"));
        Login back = (Login) MsgUtil.unmarshal(xml, Login.class);
        assertEquals("alice", back.user);
        assertEquals(3, back.tries);
        // Unclosed XML makes unmarshal return null rather than throw.
        assertNull(MsgUtil.unmarshal("<login>", Login.class));
    }

    @Test
    public void ipv4IsFourOctets() {
        assertTrue(MsgUtil.isIpv4("192.168.0.1"));
        assertFalse(MsgUtil.isIpv4("a.b.c.d"));
        assertFalse(MsgUtil.isIpv4("256.1.1.1"));
        assertFalse(MsgUtil.isIpv4(null));
    }

    @Test
    public void badNumbersGiveTheErrorValue() {
        // Only plain decimal parses. A hex form, null, an empty string or a trailing letter all
        // give -1, for int and long alike.
        assertEquals(12, MsgUtil.getInt("12"));
        assertEquals(-1, MsgUtil.getInt("0x1A"));
        assertEquals(-1, MsgUtil.getInt(null));
        assertEquals(-1L, MsgUtil.getLong(""));
        assertEquals(-1L, MsgUtil.getLong("12a"));
    }
}
