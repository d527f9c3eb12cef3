/*
 * Runs a Netty 3 HTTP server for the message service. start reads the address and the thread and
 * queue settings, validates them, and builds boss and worker pools. It then binds a channel whose
 * pipeline decodes requests, aggregates chunks, encodes responses and hands each complete
 * HttpRequest to the registered MsgObjCallback with the client's ip and port. register must be
 * called before start, or checkParams throws. Each connected channel is stored in ChannelHelper
 * under its remote ip and port so a sender can find it later for the reply, and listeners are told
 * of connections and exceptions.
 */
package com.h3c.oasis.o2oserver.core.http;

import com.h3c.oasis.bootstrap.RunningStateRecorder;
import com.h3c.oasis.o2oserver.concurrent.MsgExecutors;
import com.h3c.oasis.o2oserver.core.Connector;
import com.h3c.oasis.o2oserver.core.ConnectorListener;
import com.h3c.oasis.o2oserver.core.MsgCallback;
import com.h3c.oasis.o2oserver.core.MsgObjCallback;
import com.h3c.oasis.o2oserver.core.MsgServiceConstants;
import com.h3c.oasis.o2oserver.core.ServiceParams;
import com.h3c.oasis.o2oserver.core.helper.ChannelHelper;
import com.h3c.oasis.o2oserver.util.StringManager;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.bootstrap.ServerBootstrap;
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
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;

/**
 * implement of Connector
 * 
 */
public class DefaultHttpConnector implements Connector {
	protected Log log = LogFactory.getLog(getClass());
	/**
	 * These defaults only last until start, because initParams overwrites them with whatever the
	 * service parameters return.
	 */
	protected Integer port = 8080;
	protected String ip = "0.0.0.0";

	// thread worker count.
	protected Integer workCount;
	// thread boss count.
	protected Integer bossCount;
	// queue capacity.
	protected Integer capacity;

	protected MsgObjCallback callback;
	protected Channel channel;
	protected ServerBootstrap boot;
	private List<ConnectorListener> listeners = new ArrayList<ConnectorListener>();
	protected StringManager sm = StringManager.getManager(DefaultHttpConnector.class);

	/**
	 * init params.
	 */
	protected void initParams(ServiceParams params) {
		// A missing setting replaces the default here and is then caught by checkParams, which
		// rejects a blank ip, a null or non-positive port and null thread or queue values.
		this.ip = params.getString(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_IP);
		this.port = params.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_PORT);
		this.workCount = params
				.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_IO_WORKER_THREAD);
		this.bossCount = params
				.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_IO_BOSS_THREAD);
		this.capacity = params
				.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_IO_QUEUE_CAPACITY);
	}

	/**
	 * check params.
	 */
	protected void checkParams() {
		if (this.callback == null) {
			throw new IllegalArgumentException("callback == null.");
		}

		if (StringUtils.isBlank(this.ip)) {
			throw new IllegalArgumentException("ip is blank.");
		}

		// The null test has to come first, because the <= comparison unboxes the Integer.
		if (this.port == null || this.port <= 0) {
			throw new IllegalArgumentException("this.port =" + this.port);
		}

		if (this.workCount == null) {
			throw new IllegalArgumentException(
					"param: com.imc.eadserver.service.io.worker.thread is invalid.");
		}

		if (this.bossCount == null) {
			throw new IllegalArgumentException(
					"param: com.imc.eadserver.service.io.boss.thread is invalid.");
		}

		if (this.capacity == null) {
			throw new IllegalArgumentException(
					"param: com.imc.eadserver.service.io.queue.capacity is invalid.");
		}
	}

	@Override
	public String getName() {
		return this.getClass().getName();
	}

	@Override
	public void start(ServiceParams params) {
		initParams(params);
		checkParams();
		// Both pools get the same queue capacity; only their thread counts differ.
		ExecutorService boss = MsgExecutors.newFixedThreadPool(this.bossCount,
				this.capacity);
		ExecutorService worker = MsgExecutors.newFixedThreadPool(
				this.workCount, this.capacity);
		boot = new ServerBootstrap(new NioServerSocketChannelFactory(boss,
				worker));
		final ChannelPipelineFactory pipelineFactory = new SimpleHttpPipelineFactory();
		boot.setPipelineFactory(pipelineFactory);

		// If binding fails, start logs the error, records a binding error for the port and returns
		// without throwing, leaving channel null; boot still holds the pools, so stop can release
		// them.
		try {
			this.channel = this.boot.bind(new InetSocketAddress(this.ip, this.port));
		} catch (ChannelException e) {
			log.error(null, e);
			RunningStateRecorder recorder = RunningStateRecorder.getInstance();
			// Without a recorder, the bind failure is only logged.
			if (recorder == null){
				log.error("Cannot find recorder.");
				return ;
			}
			recorder.setBindingError(sm.getString(
					"common.socket.bind.error.num", this.port));

		}
	}

	@Override
	public void stop() {
		try {
			// The null checks let stop run even when start failed to bind or never ran. Waiting
			// for the close to finish before releasing resources keeps the executor shutdown from
			// racing the close.
			if (this.channel != null) {
				this.channel.close().awaitUninterruptibly();
			}

			if (this.boot != null) {
				this.boot.releaseExternalResources();
			}
		} catch (Exception e) {
			log.warn(null, e);
		}
	}

	/**
	 * set to false.
	 */
	@Override
	public boolean isInitBySpring() {
		return false;
	}

	/**
	 * set to false.
	 */
	@Override
	public boolean isDestroyBySpring() {
		return false;
	}

	@Override
	public void signalStop() {

	}

	@Override
	public void register(MsgCallback callback) {
		// The instanceof test also rejects null, because the connector hands HttpRequest objects
		// to the Object overload of MsgObjCallback.
		if (!(callback instanceof MsgObjCallback)) {
			throw new IllegalArgumentException("should be the instance of MsgObjCallback.");
		}
		this.callback = (MsgObjCallback) callback;
	}

	@Override
	public Object getServerSocket() {
		return channel;
	}

	@Override
	public List<ConnectorListener> getListeners() {
		return listeners;
	}

	class SimpleHttpPipelineFactory implements ChannelPipelineFactory {
			@Override
			public ChannelPipeline getPipeline(){
				// Netty calls this once for each accepted connection, so every channel gets its
				// own codec and handler instances.
				ChannelPipeline pipeline = Channels.pipeline();
				pipeline.addLast("decoder", new HttpRequestDecoder());
				// Chunked bodies are merged into one HttpRequest, with content limited to 2048
				// bytes.
				pipeline.addLast("aggregator", new HttpChunkAggregator(2048));
				pipeline.addLast("encoder", new HttpResponseEncoder());
				pipeline.addLast("handler", new HttpRequestHandler());
				return pipeline;
			}
		}

	class HttpRequestHandler extends SimpleChannelUpstreamHandler {

			@Override
			public void channelConnected(ChannelHandlerContext context, ChannelStateEvent event) {
				try {
					SocketAddress remoteSocketAddress = context.getChannel().getRemoteAddress();
					// The casts rely on NIO socket channels reporting InetSocketAddress remotes.
					String ip = ( ( InetSocketAddress ) remoteSocketAddress ).getAddress().getHostAddress();
					int port = ( ( InetSocketAddress ) remoteSocketAddress ).getPort();
					// This ip and port key is the one DefaultHttpMsgSender.doCommand uses to find
					// the channel for the reply.
					ChannelHelper.getInstance().put( ip , port , event.getChannel() );
					if ( log.isTraceEnabled() ) {
						log.trace( "ip: " + ip + ", port: " + port + " connected. " );
					}

					for ( ConnectorListener listener : getListeners() ) {
						listener.fireConncted( remoteSocketAddress );
					}
				} catch ( Exception e ) {
					log.warn( null , e );
				}
			}

			@Override
			public void messageReceived(ChannelHandlerContext context, MessageEvent event) {
				try {
					Object message = event.getMessage();
					// Anything other than a full HttpRequest is logged and dropped.
					if ( !( message instanceof HttpRequest ) ) {
						log.warn( "incorrect http message, " + message );
						return;
					}
					HttpRequest request = ( HttpRequest ) message;
					SocketAddress remoteAddress = event.getRemoteAddress();
					String remoteIP = ( ( InetSocketAddress ) remoteAddress ).getAddress().getHostAddress();
					int remotePort = ( ( InetSocketAddress ) remoteAddress ).getPort();
					// The callback runs on the Netty worker thread that read the message.
					callback.callback( remoteIP , remotePort , request );

					if ( log.isTraceEnabled() ) {
						log.trace( String.format( ">> from %s:%s, detail is [%s]." , remoteIP , remotePort , request ) );
					}
				} catch ( Exception e ) {
					log.warn( null , e );
				}
			}

			@Override
			public void exceptionCaught(ChannelHandlerContext context, ExceptionEvent event) {
				// The cause is logged before the listeners are notified. The close sits outside
				// the try, so the channel is closed even if a listener throws.
				log.warn( null , event.getCause() );
				try {
					SocketAddress remoteSocketAddress = context.getChannel().getRemoteAddress();
					for ( ConnectorListener listener : getListeners() ) {
						listener.fireException( remoteSocketAddress , event.getCause() );
					}
				} catch ( Exception e ) {
					log.warn( null , e );
				}
				event.getChannel().close();
			}
		}
}
