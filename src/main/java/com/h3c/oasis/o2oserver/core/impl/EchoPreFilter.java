/*
 * A pre filter that logs the sender's address and the size of each received buffer, then returns
 * true. newInstance returns this same object, and start and stop do nothing.
 */
package com.h3c.oasis.o2oserver.core.impl;

import com.h3c.oasis.o2oserver.core.PreFilter;
import com.h3c.oasis.o2oserver.core.ServiceParams;

import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EchoPreFilter implements PreFilter {

    private Log log = LogFactory.getLog(EchoPreFilter.class);


    public String getName() {
        return "test.EchoPreFilter";
    }


    public void start(ServiceParams params) {
    }


    public void stop() {
    }


    public boolean isInitBySpring() {
        return false;
    }


    public boolean isDestroyBySpring() {
        return false;
    }


    public PreFilter newInstance() {
        return this;
    }


    public boolean doFilter(String ip, int port, ByteBuffer data) {
        // array().length is the full backing array length, not the buffer's remaining bytes, and
        // array() throws for a buffer that has no accessible array.
        log.info("receive data from ip = " + ip + ", port = " + port + ", buf size = " + data.array().length);
        return true;
    }


    public int getPriority() {
        return 0;
    }
}
