/*
 * A post filter that logs the request's source IP and port from the message header, appends a
 * fixed suffix to the user-data string stored under "test:customMark", and returns true.
 * newInstance hands back this same object, so every caller shares one instance, and start and stop
 * do nothing.
 */
package com.h3c.oasis.o2oserver.core.impl;

import com.h3c.oasis.o2oserver.core.MsgConstants;
import com.h3c.oasis.o2oserver.core.PostFilter;
import com.h3c.oasis.o2oserver.core.Request;
import com.h3c.oasis.o2oserver.core.ServiceParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EchoPostFilter implements PostFilter {

    private Log log = LogFactory.getLog(EchoPostFilter.class);


    public String getName() {
        return "test.EchoPostFilter";
    }


    public void start(ServiceParams params) {
    }


    public void stop() {
    }


    public PostFilter newInstance() {
        return this;
    }


    public int getPriority() {
        return 0;
    }

    
    public boolean doFilter(Request req) {
        log.info("req ip = " + req.getMsgHeader().get(MsgConstants.HEADER_SRC_IP));
        log.info("req port = " + req.getMsgHeader().get(MsgConstants.HEADER_SRC_PORT));
        // The cast throws ClassCastException if the stored value is not a String. If the key is
        // absent, s is null and the concatenation below stores "null:modify by echoPostFilter".
        String s = (String)req.getUserData().get("test:customMark");
        log.info("req string = "+s);
        s+=":modify by echoPostFilter";
        // The value is written back under the same key, replacing the one read above.
        req.getUserData().put("test:customMark", s);
        return true;
    }

    
    public boolean isInitBySpring() {
        return false;
    }

    
    public boolean isDestroyBySpring() {
        return false;
    }
}
