/*
 * Singleton registry of Netty channels, keyed by a plain string or by "ip:port". The close methods
 * look up the "ip:port" key, close the channel and drop the entry; they differ in whether they
 * wait for the close. Exceptions from closing are logged as warnings, not rethrown.
 */
package com.h3c.oasis.o2oserver.core.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

public class ChannelHelper {

	private static final ChannelHelper instance = new ChannelHelper();

	private static Log log = LogFactory.getLog(ChannelHelper.class);

	private ChannelHelper() {

	}

	public static ChannelHelper getInstance() {
		return instance;
	}

	/**
	 * put(ip, channel) adds no port to its key, so for host "h" and port 80, get(ip, port) looks
	 * up "h:80" and misses an entry stored under "h".
	 */
	private Map<String, Channel> channels = new ConcurrentHashMap<String, Channel>();

	public void put(String ip, Channel channel) {
		channels.put(ip, channel);
	}

	public void put(String ip, int port, Channel channel) {
		StringBuilder sb = new StringBuilder();
		sb.append(ip).append(':').append(port);
		channels.put(sb.toString(), channel);
	}

	public Channel get(String ip) {
		return channels.get(ip);
	}

	public Channel get(String ip, int port) {
		StringBuilder sb = new StringBuilder();
		sb.append(ip).append(':').append(port);
		return channels.get(sb.toString());
	}

	/**
	 * True whenever an entry exists for the key; it does not check whether the channel is still
	 * open.
	 */
	public boolean isTcpConnect(String ip, int port) {
		StringBuilder sb = new StringBuilder();
		sb.append(ip).append(':').append(port);
		return null != channels.get(sb.toString());
	}

	public void close(String ip, int port) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(ip).append(':').append(port);
			String key = sb.toString();
			Channel channel = channels.get(key);
			if (null == channel) {
				return;
			}
			// Waits for the close to complete before removing the entry.
			channel.close().awaitUninterruptibly();
			channels.remove(key);
			if (log.isTraceEnabled()) {
				log.trace("tcp connection removed, " + key);
			}
		} catch (Exception e) {
			log.warn(null, e);
		}
	}

	/**
	 * 异步关闭tcp连接(没有等待关闭完成)
	 * 
	 * @param ip
	 * @param port
	 */
	public void closeAsync(String ip, int port) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(ip).append(':').append(port);
			String key = sb.toString();
			Channel channel = channels.get(key);
			if (null == channel) {
				return;
			}
			// Does not wait; the entry is removed while the close may still be in progress.
			channel.close();
			channels.remove(key);
			if (log.isTraceEnabled()) {
				log.trace("tcp connection removed, " + key);
			}
		} catch (Exception e) {
			log.warn(null, e);
		}
	}

	public void close(ChannelFuture future, final String ip, final int port) {
		try {
			// The listener runs when the given future completes, whether or not it succeeded. It
			// then closes that future's channel and removes the "ip:port" entry.
			future.addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future) {
					Channel channel = future.getChannel();
					channel.close();
					StringBuilder sb = new StringBuilder();
					sb.append(ip).append(':').append(port);
					String key = sb.toString();
					channels.remove(key);
					if (log.isTraceEnabled()) {
						log.trace("tcp connection removed, " + key);
					}
				}
			});
		} catch (Exception e) {
			log.warn(null, e);
		}
	}

}
