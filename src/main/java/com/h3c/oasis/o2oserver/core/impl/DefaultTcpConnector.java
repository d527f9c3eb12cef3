/*
 * Runs a Netty 3 TCP server. It splits incoming bytes into frames on configurable delimiters and
 * passes each frame to a registered MsgCallback. start reads the service parameters and loads
 * delimiters from conf/delimiters.properties under the O2O home. It then validates the settings,
 * builds boss and worker pools and binds. register must come first, because checkParams rejects a
 * null callback. Each accepted connection gets a delimiter frame decoder and a RawMsgHandler,
 * which stores the channel in ChannelHelper by peer ip and port, forwards frames and notifies the
 * shared listener list of connects and errors.
 */
package com.h3c.oasis.o2oserver.core.impl;

import com.h3c.oasis.bootstrap.RunningStateRecorder;
import com.h3c.oasis.o2oserver.bootstrap.ServerContext;
import com.h3c.oasis.o2oserver.concurrent.MsgExecutors;
import com.h3c.oasis.o2oserver.core.Connector;
import com.h3c.oasis.o2oserver.core.ConnectorListener;
import com.h3c.oasis.o2oserver.core.MsgCallback;
import com.h3c.oasis.o2oserver.core.MsgServiceConstants;
import com.h3c.oasis.o2oserver.core.ServiceParams;
import com.h3c.oasis.o2oserver.core.helper.ChannelHelper;
import com.h3c.oasis.o2oserver.core.helper.DelimiterHelper;
import com.h3c.oasis.o2oserver.util.IpUtils;
import com.h3c.oasis.o2oserver.util.StringManager;

import java.io.File;
import java.io.FileInputStream;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.DelimiterBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.Delimiters;

public class DefaultTcpConnector implements Connector {

	protected Log log = LogFactory.getLog(this.getClass());
	protected String serviceName;
	/**
	 * These defaults last only until initParams, which assigns ip and port from the parameters
	 * unconditionally.
	 */
	protected Integer port = 8080;
	protected String ip = "0.0.0.0";
	protected Integer workCount;// 工作线程数
	protected Integer bossCount;// accept线程数
	protected Integer capacity;

	/**
	 * Largest frame in bytes: 8 * 1024 = 8192 unless the max frame length parameter is present. A
	 * longer run of bytes without a delimiter is rejected by the decoder.
	 */
	protected Integer maxFrameLength = 8 * 1024;

	protected MsgCallback callback;
	protected Channel channel;
	protected ServerBootstrap boot;

	/**
	 * Shared by every connection's handler. setListeners replaces the whole list rather than
	 * adding to it.
	 */
	private List<ConnectorListener> listeners = new ArrayList<ConnectorListener>();

	/**
	 * Set by initDelimiters and read each time a new channel's pipeline is built.
	 */
	protected ChannelBuffer[] delimiters;

	protected StringManager sm = StringManager.getManager(DefaultTcpConnector.class);

	/**
	 * Whatever the parameter lookups return replaces the current fields, so checkParams must run
	 * afterwards to catch nulls. Only the max frame length keeps its default when its lookup
	 * returns null.
	 */
	protected void initParams(ServiceParams params) {
		serviceName = params.getString(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_NAME);
		ip = params.getString(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_IP);
		port = params.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_PORT);
		workCount = params.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_IO_WORKER_THREAD);
		bossCount = params.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_IO_BOSS_THREAD);
		capacity = params.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_IO_QUEUE_CAPACITY);

		Integer max = params.getInt(MsgServiceConstants.COM_IMC_EADSERVER_MAX_FRAME_LENGTH);
		if (max != null) {
			maxFrameLength = max;
		}

		// Delimiters are reloaded from disk on every start.
		initDelimiters();
	}

	/**
	 * Falls back to Netty's line delimiters when the file is missing or when anything fails while
	 * it is read or parsed.
	 */
	protected void initDelimiters() {
		File delimitersFile = new File(ServerContext.getO2OHome() + File.separator + "conf" + File.separator
				+ "delimiters.properties");
		if (!delimitersFile.exists()) {
			delimiters = Delimiters.lineDelimiter();
			return;
		}

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(delimitersFile);
			Properties properties = new Properties();
			properties.load(fis);

			// One delimiter per property. The keys only count entries; their names are never read.
			delimiters = new ChannelBuffer[properties.size()];
			int index = 0;
			for (Map.Entry<Object, Object> entry : properties.entrySet()) {
				// each value is a comma-separated list of byte values
				String[] delims = ((String) entry.getValue()).split(",");
				// Blank pieces are dropped. For example, the value "1, 2 ,,3" splits into "1", " 2
				// ", "", "3" and trims to the list [1, 2, 3].
				List<String> list = new ArrayList<String>();
				for (int i = 0; i < delims.length; i++) {
					String s = StringUtils.trimToNull(delims[i]);
					if (s != null) {
						list.add(s);
					}
				}

				byte[] b = new byte[list.size()];
				for (int j = 0; j < list.size(); j++) {
					// Byte.parseByte accepts only -128 to 127. A value such as 200 throws, and the
					// catch then replaces every delimiter with the line delimiters.
					b[j] = Byte.parseByte(list.get(j));
				}

				// Each entry's bytes are also put into DelimiterHelper, always under the same
				// fixed key.
				DelimiterHelper.getInstance().put("O2O-ALL", b);
				delimiters[index++] = ChannelBuffers.wrappedBuffer(b);
			}
		} catch (Exception e) {
			log.warn(null, e);
			delimiters = Delimiters.lineDelimiter();
		} finally {
			// closeQuietly tolerates the null stream left when opening the file fails.
			IOUtils.closeQuietly(fis);
		}
	}

	/**
	 * The ranges enforced are a positive port and a non-blank ip. The thread counts and the
	 * capacity only need to be non-null.
	 */
	protected void checkParams() {
		if (callback == null) {
			throw new IllegalArgumentException("callback == null.");
		}
		if (StringUtils.isBlank(ip)) {
			throw new IllegalArgumentException("ip is blank.");
		}

		if (port == null || port <= 0) {
			throw new IllegalArgumentException("this.port =" + port);
		}
		if (workCount == null) {
			throw new IllegalArgumentException("param: com.imc.eadserver.service.io.worker.thread is invalid.");
		}
		if (bossCount == null) {
			throw new IllegalArgumentException("param: com.imc.eadserver.service.io.boss.thread is invalid.");
		}
		if (capacity == null) {
			throw new IllegalArgumentException("param: com.imc.eadserver.service.io.queue.capacity is invalid.");
		}
	}

	/**
	 * A bind failure is logged and reported to RunningStateRecorder instead of being thrown.
	 * channel then stays null, so stop skips the close and getServerSocket returns null.
	 */
	@Override
	public void start(ServiceParams params) {
		initParams(params);
		checkParams();

		// Both pools take the same queue capacity parameter.
		ExecutorService bossExecutor = MsgExecutors.newFixedThreadPool(bossCount, capacity);

		ExecutorService workerExecutor = MsgExecutors.newFixedThreadPool(workCount, capacity);

		boot = new ServerBootstrap(new NioServerSocketChannelFactory(bossExecutor, workerExecutor));
		boot.setPipelineFactory(new BytePipelineFactory());

		try {
			// bind is synchronous and throws ChannelException when the address cannot be bound.
			channel = boot.bind(new InetSocketAddress(ip, port));
		} catch (ChannelException e) {
			log.error(null, e);

			RunningStateRecorder recorder = RunningStateRecorder.getInstance();
			if (recorder == null) {
				log.error("Cannot find recorder.");
			} else {
				recorder.setBindingError(sm.getString("common.socket.bind.error.num", port));
			}
		}
	}

	/**
	 * Waits for the server channel to finish closing before the bootstrap releases its executors.
	 * Any failure is only logged.
	 */
	@Override
	public void stop() {
		try {
			if (channel != null) {
				channel.close().awaitUninterruptibly();
			}

			if (boot != null) {
				boot.releaseExternalResources();
			}
		} catch (Exception e) {
			log.warn(null, e);
		}
	}

	/**
	 * Nothing to signal here; all shutdown work happens in stop.
	 */
	@Override
	public void signalStop() {
	}

	@Override
	public boolean isInitBySpring() {
		return false;
	}

	@Override
	public boolean isDestroyBySpring() {
		return false;
	}

	@Override
	public void register(MsgCallback callback) {
		this.callback = callback;
	}

	@Override
	public Object getServerSocket() {
		return channel;
	}

	@Override
	public String getName() {
		return this.getClass().getName();
	}

	@Override
	public List<ConnectorListener> getListeners() {
		return listeners;
	}

	public void setListeners(List<ConnectorListener> listeners) {
		this.listeners = listeners;
	}

	/**
	 * A fresh decoder and handler are built for every accepted channel, because the delimiter
	 * decoder keeps per-connection buffer state.
	 */
	class BytePipelineFactory implements ChannelPipelineFactory {
		@Override
		public ChannelPipeline getPipeline() {
			ChannelPipeline pipeline = Channels.pipeline();
			/*
			 * Frames are split by the configured delimiters.
			 */
			pipeline.addLast("framer",
					new DelimiterBasedFrameDecoder(DefaultTcpConnector.this.maxFrameLength, delimiters));

			pipeline.addLast("handler", new RawMsgHandler());
			return pipeline;
		}
	}

	class RawMsgHandler extends SimpleChannelUpstreamHandler {

		@Override
		public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
			try {
				SocketAddress sa = ctx.getChannel().getRemoteAddress();
				String ip = ((InetSocketAddress) sa).getAddress().getHostAddress();
				int port = ((InetSocketAddress) sa).getPort();

				// IPv6 text is rewritten by IpUtils.fillIPv6Str before it becomes part of the
				// ChannelHelper key. IPv4 text is used as returned.
				boolean ipv4 = ((InetSocketAddress) sa).getAddress() instanceof Inet4Address;
				if (!ipv4) {
					ip = IpUtils.fillIPv6Str(ip);
				}

				// DefaultTcpSender later looks up this channel by the same ip and port to send
				// responses.
				ChannelHelper.getInstance().put(ip, port, e.getChannel());
				if (log.isTraceEnabled()) {
					log.trace("ip: " + ip + ", port: " + port + " connected. ");
				}

				List<ConnectorListener> list = getListeners();
				for (ConnectorListener listener : list) {
					listener.fireConncted(sa);
				}
			} catch (Exception ex) {
				log.warn(null, ex);
			}
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
			try {
				Object obj = e.getMessage();
				// Only ChannelBuffer frames from the decoder are passed on; anything else is
				// logged and dropped.
				if (!(obj instanceof ChannelBuffer)) {
					log.warn("incorrect received message, " + obj);
					return;
				}

				ChannelBuffer msg = (ChannelBuffer) obj;

				// The decoder has already stripped the delimiter, so the buffer holds only the
				// frame's payload bytes.
				ByteBuffer buf = msg.toByteBuffer();
				SocketAddress sa = e.getRemoteAddress();
				String ip = ((InetSocketAddress) sa).getAddress().getHostAddress();
				int port = ((InetSocketAddress) sa).getPort();
				// This runs on the Netty worker thread, so a slow callback delays every other
				// channel served by that worker.
				callback.callback(ip, port, buf);
			} catch (Exception ex) {
				log.warn(null, ex);
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
			// The ip and port in this message are the connector's own bind fields, not the peer's
			// address.
			log.warn(String.format("Service %s, %s:%s", serviceName, ip, port), e.getCause());

			try {
				SocketAddress sa = ctx.getChannel().getRemoteAddress();
				List<ConnectorListener> list = getListeners();
				for (ConnectorListener listener : list) {
					listener.fireException(sa, e.getCause());
				}
			} catch (Exception ex) {
				log.warn(null, ex);
			}

			// The channel is closed after every exception, even when a listener has failed.
			e.getChannel().close();
		}
	}
}
