/*
 * Sends encoded responses back over the TCP connections that the connector stored in
 * ChannelHelper. doCommand turns the response's target address into an ip and port and looks up
 * the open channel. It then encodes the response and writes it, closing the connection when the
 * response's TCP header asks for that.
 */
package com.h3c.oasis.o2oserver.core.impl;

import com.h3c.oasis.o2oserver.core.MsgConstants;
import com.h3c.oasis.o2oserver.core.Response;
import com.h3c.oasis.o2oserver.core.helper.ChannelHelper;
import com.h3c.oasis.o2oserver.core.util.MsgUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;

public class DefaultTcpSender extends DefaultMsgSender {

	/**
	 * Header value that requests a close of the connection after the response.
	 */
	private int closeFlag = 1;

	@Override
	public void doCommand(Response o) {
		if (log.isTraceEnabled()) {
			log.trace("invoke in background, msg is " + o);
		}
		SocketAddress target = o.createTarget();
		if (target == null) {
			log.warn("create msg target failed, " + o);
			return;
		}

		String ip = ((InetSocketAddress) target).getAddress().getHostAddress();
		int port = ((InetSocketAddress) target).getPort();
		// The channel is looked up before encoding, so no encoding work is done when the peer has
		// no stored channel.
		Channel channel = ChannelHelper.getInstance().get(ip, port);
		if (null == channel) {
			log.warn("find channel failed, ip = " + ip + ", port = " + port);
			return;
		}

		byte[] data = encoder.encode(o);
		String closeFlagStr = o.getMsgHeader().get(MsgConstants.HEADER_MSG_TCP);
		// Example: a header of "1" gives getInt 1, which equals closeFlag, so the connection is
		// closed; any other value leaves it open.
		boolean isCloseConnection = (MsgUtil.getInt(closeFlagStr) == closeFlag);

		if (null == data) {
			log.warn("invalid response ignored, " + o);
			if (isCloseConnection) {
				ChannelHelper.getInstance().closeAsync(ip, port);
			}
			return;
		}
		ChannelBuffer buf = ChannelBuffers.wrappedBuffer(data);

		// An unwritable channel drops the message; a close request is still honoured.
		if (!channel.isWritable()) {
			log.warn("cannot write msg, ip = " + ip + ", port = " + port);
			if (isCloseConnection) {
				ChannelHelper.getInstance().closeAsync(ip, port);
			}
			return;
		}

		ChannelFuture future = channel.write(buf);
		if (isCloseConnection) {// close the connection
			// On success the close is given the pending write's future, whereas the failure paths
			// above call closeAsync directly.
			ChannelHelper.getInstance().close(future, ip, port);
		}
		log.info("invoke in background, channel.write is invoked. ");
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
