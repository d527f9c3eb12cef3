/*
 * Encodes Responses and writes them to a Netty channel in the background. registerEncoder and
 * registerSocket supply the encoder and channel, and start builds the queue from two required
 * parameters. The queue is given this object as its Command, so sendMsg only enqueues and
 * doCommand does the encoding and writing. newCommand and newInstance return this, so the encoder,
 * channel and split flag are shared by every send.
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

import java.net.SocketAddress;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;

public class DefaultMsgSender implements Command<Response>, MsgSender {
	
	protected Log log = LogFactory.getLog(this.getClass());
	
	/**
	 * 用以向客户端编码数据
	 */
    protected MsgEncoder encoder;
    
    /**
     * 发送数据的SOCKET
     */
    protected Channel channel;
    
    /**
     * Set by registerEncoder: true when the encoder can split a response into several packets.
     */
    protected boolean isSupportSplit;
	private String name;
	
	/**
	 * 消息应答队列
	 */
	private InBgQueue<Response> queue;

    @Override
    public String getName() {
        return name;
    }

	@Override
	public void registerEncoder(MsgEncoder encoder) {
		this.encoder = encoder;
		// Recomputed on every registration, so replacing the encoder also switches between split
		// and single-packet sending.
		isSupportSplit = encoder instanceof MsgBigPacketEncoder;
	}
	
	@Override
	public void registerSocket(Object sock) {
	    this.channel = (Channel)sock;
	}
	
	/**
	 * 消息发送，实现加入线程池中
	 */
	@Override
	public void sendMsg(Response msg) {
		// Until start has built the queue, messages are dropped without any log.
		if (null == queue) {
			return;
		}
		// A false offer means the message was not queued. It is discarded after the warning and
		// logged in full only at trace level.
		if (!queue.offer(msg)) {
			log.warn("queue full, capacity is " + queue.getCapacity());
			if(log.isTraceEnabled())
				log.trace(msg.toString());
		}
	}
    
	/**
	 * 线程池的实现，实际向客户端发送的命令
	 */
    @Override
    public void doCommand(Response msg) {
    	// A null target means createTarget could not build an address, and the response is
    	// skipped.
    	SocketAddress sockAddr = msg.createTarget();
        if(sockAddr == null) {
            log.warn("create msg target failed, " + msg);
            return ;
        }
        
        // The send time goes into the response's user data before encoding.
        msg.getUserData().put(MsgConstants.HEADER_RESP_TIMESTAMP, System.currentTimeMillis());
        
        byte[] sendData = null;
        if (isSupportSplit) {
        	// Each piece is written separately to the same address, in list order. A null or empty
        	// list drops the whole response.
        	List<byte[]> datas = ((MsgBigPacketEncoder) encoder).encodeSplit(msg);
        	if(datas == null || datas.isEmpty()) {
        		log.warn("invalid response ignored, " + msg);
        		return ;
        	}
        	
        	for (byte[] data : datas) {
        		sendData = data;
        		ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(sendData);
        		// The write's result is not examined here, so this method does not report whether
        		// delivery succeeded.
        		channel.write(buffer, sockAddr);
        	}
		} else {
			// A null encoding drops the response after a warning.
			sendData = encoder.encode(msg);
			if(sendData == null) {
				log.warn("invalid response ignored, " + msg);
				return ;
			}
			
	        ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(sendData);
	        channel.write(buffer, sockAddr);
		}
        
    	if(log.isTraceEnabled())
    		log.trace("invoke in background, channel.write is invoked, " + sockAddr);
    }

    @Override
    public Command<Response> newCommand() {
        return this;
    }

    @Override
    public MsgSender newInstance() {
        return this;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void start(ServiceParams params) {
        // Both parameters are required, and a missing one throws before any queue exists.
        Integer sendThread = params.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_MSGSENDER_THREAD);
        if(sendThread == null)
            throw new IllegalArgumentException("param: com.imc.eadserver.service.msgsender.thread is invalid.");
        
        Integer queueSize = params.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_MSGSENDER_QUEUE_CAPACITY);
        if(queueSize == null)
            throw new IllegalArgumentException("param: com.imc.eadserver.service.msgsender.queue.capacity is invalid.");
        
        // The thread count and capacity come from the two parameters read above, and the sender
        // itself is the command the queue runs.
        queue = new InBgThreadQueue<Response>(this, queueSize, sendThread, "MsgSender");
        queue.start();
    }

    @Override
    public void stop() {
        // The queue is null until start has run, so stop depends on start having been called
        // first.
        queue.signalStop();
    }

    @Override
    public boolean isInitBySpring() {
        return false;
    }

    @Override
    public boolean isDestroyBySpring() {
        return false;
    }
}
