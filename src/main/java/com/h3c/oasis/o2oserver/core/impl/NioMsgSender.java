/*
 * Sends encoded responses over a UDP datagram channel on background threads. sendMsg only offers
 * the response to a bounded queue that start creates. The queue's worker threads call doCommand on
 * this same object, because newCommand returns this. doCommand resolves the target, stamps a
 * response time, encodes and sends one or more datagrams. registerEncoder and registerSocket must
 * run before work reaches doCommand, and start must run before sendMsg, or messages are silently
 * dropped. The encoder, channel and split flag are shared by all worker threads.
 */
package com.h3c.oasis.o2oserver.core.impl;

import com.h3c.oasis.o2oserver.concurrent.Command;
import com.h3c.oasis.o2oserver.concurrent.InBgQueue;
import com.h3c.oasis.o2oserver.concurrent.InBgThreadQueue;
import com.h3c.oasis.o2oserver.core.MsgBigPacketEncoder;
import com.h3c.oasis.o2oserver.core.MsgConstants;
import com.h3c.oasis.o2oserver.core.MsgEncoder;
import com.h3c.oasis.o2oserver.core.MsgSender;
import com.h3c.oasis.o2oserver.core.MsgServiceConstants;
import com.h3c.oasis.o2oserver.core.Response;
import com.h3c.oasis.o2oserver.core.ServiceParams;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NioMsgSender implements Command<Response>, MsgSender {

    protected Log log = LogFactory.getLog(getClass());

    protected MsgEncoder encoder;

    protected DatagramChannel channel;

    /**
     * Set by registerEncoder. When true, doCommand uses encodeSplit and sends one datagram per
     * returned array.
     */
    protected boolean isSupportSplit;

    private String name;

    /**
     * Null until start runs, and sendMsg discards responses while it is null.
     */
    private InBgQueue<Response> queue;


    public String getName() {
        return name;
    }


    public void registerEncoder(MsgEncoder encoder) {
        this.encoder = encoder;

        // Recomputed on each registration, so replacing the encoder also switches between the
        // single and split send paths.
        isSupportSplit = (encoder instanceof MsgBigPacketEncoder);

    }


    public void registerSocket(Object socket) {
        // Any object that is not a DatagramChannel fails this cast with ClassCastException.
        this.channel = (DatagramChannel)socket;
    }


    public void sendMsg(Response response) {

        // Before start() the response is dropped without any log entry.
        if (queue == null) {
            return;
        }

         // offer does not wait for space. When the bounded queue is full the response is lost, and
         // only a warning, plus the response at trace level, is logged.
         if (!queue.offer(response)) {
           log.warn("queue full, capacity is " + queue.getCapacity());

           if (log.isTraceEnabled()) {
                log.trace(response.toString());
           }
       }

       return;
    }


    public void doCommand(Response response) {
        SocketAddress target = response.createTarget();
        if (target == null) {
            log.warn("create msg target failed, " + response);
            return;
        }

        // The timestamp goes into the user data before encoding, so it is present when the encoder
        // runs.
        response.getUserData().put(MsgConstants.HEADER_RESP_TIMESTAMP,
                System.currentTimeMillis());

        try {
            //response to client
            byte[] array = null;
            if (isSupportSplit) {
                List<byte[]> arrayList = ((MsgBigPacketEncoder)encoder).encodeSplit(response);
                // A null or empty list means nothing is sent for this response.
                if (arrayList == null || arrayList.isEmpty()) {
                    log.warn("invalid response ignored, " + response);
                    return;
                }

                // Parts go out as separate datagrams in list order. The IOException catch is
                // outside the loop, so a failed send skips every later part.
                for (byte[] eachArray : arrayList) {
                    ByteBuffer buf = ByteBuffer.wrap(eachArray);
                    channel.send(buf, target);
                }
            } else {
                array = encoder.encode(response);
                if (array == null) {
                    log.warn("invalid response ignored, " + response);
                    return;
                }
                ByteBuffer buf = ByteBuffer.wrap(array);
                channel.send(buf, target);
            }
        } catch (IOException e) {
            // The failure is logged and swallowed, and the trace line below still runs.
            log.warn(null, e);
        }

        if (log.isTraceEnabled()) {
            log.trace("invoke in background, channel.write is invoked, " + target);
        }
    }


    public Command<Response> newCommand() {
        return this;
    }


    public MsgSender newInstance() {
        return this;
    }


    public void setName(String name) {
        this.name = name;
    }

    public void start(ServiceParams sp) {
        // Both parameters are required. A missing one throws IllegalArgumentException before any
        // queue or thread is created.
        Integer threadCnt = sp.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_MSGSENDER_THREAD);
        if (threadCnt == null) {
            throw new IllegalArgumentException(
                    "param: com.imc.eadserver.service.msgsender.thread is invalid.");
        }

        Integer queueCapacity = sp.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_MSGSENDER_QUEUE_CAPACITY);
        if (queueCapacity == null) {
            throw new IllegalArgumentException(
                    "param: com.imc.eadserver.service.msgsender.queue.capacity is invalid.");
        }

        // This object becomes the queue's handler, with queueCapacity slots and threadCnt worker
        // threads.
        this.queue = new InBgThreadQueue<Response>(this, queueCapacity, threadCnt,
                "MsgSender");
        queue.start();
    }


    public void stop() {
        // start must have run first, since queue is null until then.
        queue.signalStop();
    }


    public boolean isInitBySpring() {
        return false;
    }


    public boolean isDestroyBySpring() {
        return false;
    }

}
