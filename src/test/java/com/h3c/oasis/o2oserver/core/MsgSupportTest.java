/*
 * Tests three message-support pieces on their own. NotifyHandler is given a service name and sends
 * through the sender stored under that name in the MsgSenderHelper singleton. MsgEventsSupport,
 * also a getInstance() singleton, fires before and after events only to listeners registered for
 * the event's code. BigRequest collects numbered parts of a split request and joins them once
 * every part has come in.
 */
package com.h3c.oasis.o2oserver.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.h3c.oasis.o2oserver.core.event.MsgEvent;
import com.h3c.oasis.o2oserver.core.event.MsgEventListener;
import com.h3c.oasis.o2oserver.core.event.MsgEventsSupport;
import com.h3c.oasis.o2oserver.core.handler.NotifyHandler;
import com.h3c.oasis.o2oserver.core.helper.MsgSenderHelper;
import com.h3c.oasis.o2oserver.core.impl.DefaultRequest;
import com.h3c.oasis.o2oserver.core.impl.DefaultResponse;
import com.h3c.oasis.o2oserver.core.impl.DefaultTcpSender;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MsgSupportTest {

    @Test
    public void notifyHandlerSendsThroughTheServicesSender() {
        final List<Response> sent = new ArrayList<Response>();
        // The anonymous sender only records what it is given, so the final assertion can check
        // that notify passed on this exact response object. It is stored under "notified", the
        // same service name the handler is configured with below.
        MsgSenderHelper.getInstance().put("notified", new DefaultTcpSender() {
            public void sendMsg(Response msg) {
                sent.add(msg);
            }
        });
        ServiceParams params = new ServiceParams();
        // The sender is put in the helper before the handler starts, and the handler is started
        // before notify is called.
        params.setInitParams(Collections.singletonMap("com.imc.eadserver.service.name", "notified"));
        NotifyHandler notifier = new NotifyHandler();
        notifier.start(params);
        Response response = new DefaultResponse(new HashMap<String, String>());
        // Both flags start false and are switched on by their enable calls, and notify then passes
        // on the response with both flags set.
        assertFalse(response.isCompressed());
        response.enableCompress();
        assertTrue(response.isCompressed());
        assertFalse(response.isEncrypted());
        response.enableEncrypt();
        assertTrue(response.isEncrypted());
        notifier.notify(response, 7);
        // Only the response object is checked, so the 7 passed to notify plays no part in the
        // outcome.
        assertEquals(Arrays.asList(response), sent);
    }

    @Test
    public void eventListenersHearBeforeAndAfterOfTheirCodeOnly() {
        final List<String> heard = new ArrayList<String>();
        MsgEventListener listener = new MsgEventListener() {
            public void notifyBeforeEvent(MsgEvent event) {
                heard.add("before:" + event.getCode() + ":" + event.getData());
            }

            public void notifyAfterEvent(MsgEvent event) {
                heard.add("after:" + event.getCode() + ":" + event.getData());
            }
        };
        MsgEventsSupport events = MsgEventsSupport.getInstance();
        events.registListener(1, listener);
        // The same listener is registered twice for code 1, yet the expected list has one entry
        // per fire, so the repeat does not double the calls.
        events.registListener(1, listener);
        events.fireBeforEvents(1, "a");
        // No listener is registered for code 2, so "after:2:b" never shows up in heard.
        events.fireAfterEvents(2, "b");
        events.fireAfterEvents(1, "c");
        // One unregister call is enough to silence the listener for code 1 despite the double
        // registration, so the fire with "d" goes unheard.
        events.unRegistListener(1, listener);
        events.fireBeforEvents(1, "d");
        assertEquals(Arrays.asList("before:1:a", "after:1:c"), heard);
    }

    /**
     * Builds one part of a three-part request. partNum is the part's position starting at 0,
     * partSum is fixed at 3, and the part's bytes go under "user:data:part".
     */
    private static Request part(int partNum, String data) {
        Map<String, String> header = new HashMap<String, String>();
        header.put("header:partNum", String.valueOf(partNum));
        header.put("header:partSum", "3");
        Request request = new DefaultRequest(header);
        request.getUserData().put("user:data:part", data.getBytes(StandardCharsets.UTF_8));
        return request;
    }

    @Test
    public void bigRequestJoinsPartsInOrderOnceAllArrived() {
        BigRequest big = new BigRequest();
        // Parts arrive in the order 2, 0, 0, 1. add returns null until indexes 0, 1 and 2 are all
        // present, and the repeated part 0 neither completes the set nor changes the result. The
        // last missing part makes add return the bytes joined by index: "a" + "b" + "c" = "abc".
        assertNull(big.add(part(2, "c")));
        assertNull(big.add(part(0, "a")));
        assertNull(big.add(part(0, "a")));
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), big.add(part(1, "b")));
    }
}
