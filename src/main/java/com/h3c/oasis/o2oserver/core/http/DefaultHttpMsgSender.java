/*
 * Sends Response objects back to HTTP clients from background threads. sendMsg offers each
 * response to a bounded InBgThreadQueue that start creates with the configured thread count and
 * capacity. This object is passed to the queue as its Command, the role whose doCommand delivers
 * one Response. doCommand resolves the response target to an ip and port, looks up the channel the
 * connector stored in ChannelHelper, and writes the HttpResponse held under USER_DATA. Before
 * start, sendMsg silently drops messages.
 */
package com.h3c.oasis.o2oserver.core.http;

import com.h3c.oasis.o2oserver.concurrent.Command;
import com.h3c.oasis.o2oserver.concurrent.InBgQueue;
import com.h3c.oasis.o2oserver.concurrent.InBgThreadQueue;
import com.h3c.oasis.o2oserver.core.MsgConstants;
import com.h3c.oasis.o2oserver.core.MsgEncoder;
import com.h3c.oasis.o2oserver.core.MsgSender;
import com.h3c.oasis.o2oserver.core.MsgServiceConstants;
import com.h3c.oasis.o2oserver.core.Response;
import com.h3c.oasis.o2oserver.core.ServiceParams;
import com.h3c.oasis.o2oserver.core.helper.ChannelHelper;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.handler.codec.http.HttpResponse;

public class DefaultHttpMsgSender implements Command<Response>, MsgSender {
	protected Log log = LogFactory.getLog(getClass());
	private String name;
	private InBgQueue<Response> queue;

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void registerEncoder(MsgEncoder encoder) {
		// do nothing.
	}

	@Override
	public void registerSocket(Object socket) {
		// do nothing.
	}

	@Override
	public void sendMsg(Response msg) {
		if (queue == null) {
			return;
		}
		// A full queue drops the response: only the capacity is logged, and the response itself is
		// logged at trace level.
		if (!queue.offer(msg)) {
			log.warn("queue full, capacity is " + queue.getCapacity());
			if (this.log.isTraceEnabled()) {
				log.trace(msg.toString());
			}
		}
	}

	@Override
	public void doCommand(Response response) {
		SocketAddress sa = response.createTarget();
		if (sa == null) {
			log.warn("create msg target failed, " + response);
			return;
		}
		// The response timestamp is recorded before the lookups, so it is set even when delivery
		// later fails.
		response.getUserData().put(MsgConstants.HEADER_RESP_TIMESTAMP, System.currentTimeMillis());
		String ip = ((InetSocketAddress) sa).getAddress().getHostAddress();
		int port = ((InetSocketAddress) sa).getPort();

		if (log.isTraceEnabled()) {
			log.trace(String.format(">> response to %s:%s, detail is [%s].", ip, port, response));
		}
		// Lookup succeeds only for a client the connector registered in channelConnected under the
		// same ip and port.
		Channel channel = ChannelHelper.getInstance().get(ip, port);
		if (channel == null) {
			log.warn("find channel failed, ip = " + ip + ", port = " + port);
			return;
		}

		if (!channel.isConnected()) {
			log.warn("client is already closed.");
			return;
		}

		Object obj = response.getUserData().get(MsgConstants.USER_DATA);
		if (obj == null) {
			log.warn("response data is null!");
			return;
		}

		// The user data must hold an HttpResponse; any other type makes this cast throw on the
		// queue thread.
		ChannelFuture future = channel.write((HttpResponse)obj);
		ChannelHelper.getInstance().close(future , ip,port);

		if(log.isTraceEnabled()){
			log.trace("invoke in background, channel.write is invoked, " + sa);
		}

	}

	@Override
	public Command<Response> newCommand() {
		// Returning the shared instance works because doCommand keeps no per-response state; it
		// uses only its argument and the logger.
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
		// Both settings are required, and a missing one stops start before any queue exists.
		final Integer tc = params.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_MSGSENDER_THREAD);
		if (tc == null) {
			throw new IllegalArgumentException("param: com.imc.eadserver.service.msgsender.thread is invalid.");
		}
		Integer capacity = params.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_MSGSENDER_QUEUE_CAPACITY);
		if (capacity == null) {
			throw new IllegalArgumentException("param: com.imc.eadserver.service.msgsender.queue.capacity is invalid.");
		}
		this.queue = new InBgThreadQueue<Response>(this, capacity, tc, "MsgSender");
		queue.start();
	}

	@Override
	public void stop() {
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
