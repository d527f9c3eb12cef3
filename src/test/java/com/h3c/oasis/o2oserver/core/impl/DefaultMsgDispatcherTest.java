/*
 * Checks how DefaultMsgDispatcher chooses handlers. A request goes to every handler whose
 * registerMsgNo matches the request's header:msgNum, in list order. A number that no handler
 * registered is instead matched through each handler's care method. Handler is a minimal
 * AbsMsgHandler whose execute appends "name:body" to seen, so the list shows which handlers ran
 * and in what order.
 */
package com.h3c.oasis.o2oserver.core.impl;

import static org.junit.Assert.assertEquals;

import com.h3c.oasis.o2oserver.concurrent.InBgQueue;
import com.h3c.oasis.o2oserver.core.AbsMsgHandler;
import com.h3c.oasis.o2oserver.core.MsgHandler;
import com.h3c.oasis.o2oserver.core.Request;
import com.h3c.oasis.o2oserver.core.ServiceParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DefaultMsgDispatcherTest {
    private final List<String> seen = new ArrayList<String>();

    class Handler extends AbsMsgHandler {
        private final String name;
        private final int msgNo;

        Handler(String name, int msgNo) {
            this.name = name;
            this.msgNo = msgNo;
        }

        protected InBgQueue<Request> getQueue() {
            return null;
        }

        public void start(ServiceParams params) {
        }

        public void execute(Request request) {
            seen.add(name + ":" + request.getUserDataBody());
        }

        /**
         * care matches when the body equals the handler's name, so a body of "d" picks out handler
         * d.
         */
        public boolean care(Request request) {
            return name.equals(request.getUserDataBody());
        }

        public int registerMsgNo() {
            return msgNo;
        }

        public Object decodeUserData(String json) {
            return json;
        }

        public void doCommand(Request request) {
        }
    }

    private static Request request(int msgNo, String body) {
        // The dispatcher keys on header:msgNum. The body goes under "user:data", and Handler reads
        // it back through getUserDataBody.
        Request request = new DefaultRequest(Collections.singletonMap("header:msgNum", String.valueOf(msgNo)));
        request.getUserData().put("user:data", body);
        return request;
    }

    @Test
    public void dispatchesByMsgNumThenFallsBackToCare() {
        DefaultMsgDispatcher dispatcher = new DefaultMsgDispatcher();
        dispatcher.setMsgHandlers(Arrays.<MsgHandler> asList(new Handler("a", 1), new Handler("b", 1),
                new Handler("c", 2), new Handler("d", 3)));
        dispatcher.start(new ServiceParams());

        // Number 1 reaches a and then b. Number 9 belongs to no handler, so body "d" reaches d
        // through care, while "nobody" matches no name and leaves no entry. Handler c, registered
        // for 2, never runs.
        dispatcher.dispatch(request(1, "x"));
        dispatcher.dispatch(request(9, "d"));
        dispatcher.dispatch(request(9, "nobody"));

        assertEquals(Arrays.asList("a:x", "b:x", "d:d"), seen);
    }
}
