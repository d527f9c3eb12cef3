/*
 * Wires a message service from injected parts and runs its lifecycle. Spring calls
 * afterPropertiesSet, which stores the params and, when enabled, ties start and stop to server
 * context load and unload. start validates the parts, then starts filters, notifier, dispatcher,
 * decoder registrations, connector and sender in that order, and caches the sender by service
 * name. Received bytes reach a MsgCallback registered on the connector. The default
 * QueueMsgCallback filters and decodes them on the receiving thread and queues each Request for
 * DispatchCommand, which runs the post-filters and hands the Request to the dispatcher. stop
 * signals the connector first, then stops the parts Spring does not manage, and the queue threads
 * last.
 */
package com.h3c.oasis.o2oserver.core;

import com.h3c.oasis.o2oserver.bootstrap.ServerContext;
import com.h3c.oasis.o2oserver.concurrent.Command;
import com.h3c.oasis.o2oserver.concurrent.InBgQueue;
import com.h3c.oasis.o2oserver.concurrent.InBgThreadQueue;
import com.h3c.oasis.o2oserver.core.helper.MsgSenderHelper;
import com.h3c.oasis.o2oserver.core.helper.ServiceParamsHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class BaseMsgService implements MsgService, DisposableBean,
		InitializingBean {
	protected Log log = LogFactory.getLog(this.getClass());

	/**
	 * Set by setName or from the service-name param in afterPropertiesSet, then always replaced by
	 * the param value in initParams.
	 */
	private String serviceName;
	private ServiceParams serviceParams;
	private Connector connector;
	private List<PreFilter> preFilters = new ArrayList<PreFilter>();
	private List<PostFilter> postFilters = new ArrayList<PostFilter>();
	private List<MsgHandler> msgHandlers = new ArrayList<MsgHandler>();
	private MsgNotifier notifier;
	private MsgDecoder decoder;
	private MsgEncoder encoder;
	private MsgDispatcher dispatcher;
	private MsgSender sender;
	/**
	 * Fully qualified name of a MsgCallback class with a public no-arg constructor; a blank value
	 * selects QueueMsgCallback.
	 */
	protected String strMsgCallback;
	/**
	 * Read by needStart; when false, afterPropertiesSet never schedules start or stop.
	 */
	protected boolean enabled;
	/** the callback start() registered with the connector; stop() ends a QueueMsgCallback's threads */
	private MsgCallback msgCallback;

	/**
	 * Subclasses may override this to decide startup another way; by default it returns the
	 * enabled flag.
	 */
	protected boolean needStart() {
		return enabled;
	}

	@Override
	public void start(ServiceParams params) {
		log.info("Start loading Msg Service [" + serviceName + "] ...");
		long start = System.currentTimeMillis();
		// The order matters: checkParams throws on a missing required part before anything starts,
		// and replaceParams lets a subclass adjust params before initParams reads them.
		checkParams();
		replaceParams(params);
		initParams(params);
		long duration = System.currentTimeMillis() - start;
		log.info("Msg Service [" + serviceName + "] loaded in " + duration
				+ " ms.");
	}

	/**
	 * Requires a connector, dispatcher, decoder, encoder and sender, plus at least one handler;
	 * the notifier and filters are optional. serviceParams must be non-null, which
	 * afterPropertiesSet enforces.
	 */
	protected void checkParams() {
		log.info("Starting check Msg Service params...");
		if (connector == null) {
			throw new IllegalArgumentException(this.getName()
					+ ", connector == null");
		}
		if (dispatcher == null) {
			throw new IllegalArgumentException(this.getName()
					+ ", dispatcher == null");
		}
		if (msgHandlers == null || msgHandlers.size() == 0) {
			throw new IllegalArgumentException(this.getName()
					+ ", msgHandlers is empty.");
		}
		if (decoder == null) {
			throw new IllegalArgumentException(this.getName()
					+ ", decoder == null");
		}
		if (encoder == null) {
			throw new IllegalArgumentException(this.getName()
					+ ", encoder == null");
		}
		if (sender == null) {
			throw new IllegalArgumentException(this.getName()
					+ ", sender == null");
		}
		for (Map.Entry<String, String> entry : serviceParams.getParams().entrySet()) {
			log.debug(entry.getKey() + ": " + entry.getValue());
		}
		log.info("Starting check msg service params succeeded.");
	}

	/**
	 * Empty hook for subclasses, run between validation and initialization.
	 */
	protected void replaceParams(ServiceParams params) {
	}

	protected void initParams(ServiceParams params) {
		// This overwrites any name given by setName, so the sender cache and later logs use the
		// param's value.
		serviceName = params.getString(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_NAME);

		// sort postFilters
		Collections.sort(postFilters, new Comparator<PostFilter>() {
			@Override
			public int compare(PostFilter p1, PostFilter p2) {
				return p1.getPriority() - p2.getPriority();
			}
		});
		for (Lifecycle postFilter : postFilters) {
			// Components whose isInitBySpring is true are left to the container; the rest are
			// started with the same params.
			if (!postFilter.isInitBySpring()) {
				log.debug("Starting postFileter: " + postFilter.getName()
						+ "...");
				postFilter.start(params);
				log.info("Starting postFileter: " + postFilter.getName()
						+ " succeeded.");
			}
		}

		// sort preFilters
		Collections.sort(preFilters, new Comparator<PreFilter>() {
			@Override
			public int compare(PreFilter p1, PreFilter p2) {
				return p1.getPriority() - p2.getPriority();
			}
		});
		for (Lifecycle preFilter : preFilters) {
			if (!preFilter.isInitBySpring()) {
				log.debug("Starting preFileter: " + preFilter.getName() + "...");
				preFilter.start(params);
				log.info("Starting preFileter: " + preFilter.getName()
						+ " succeeded.");
			}
		}

		// start notifier
		if (notifier != null && !notifier.isInitBySpring()) {
			log.debug("Starting notifier: " + notifier.getName() + "...");
			notifier.start(params);
			log.info("Starting notifier: " + notifier.getName()
					+ " succeeded.");
		}

		// set msgHandler to dispatcher
		dispatcher.setMsgHandlers(msgHandlers);
		if (!dispatcher.isInitBySpring()) {
			log.debug("Starting dispatcher: " + dispatcher.getName() + "...");
			dispatcher.start(params);
			log.info("Starting dispatcher: " + dispatcher.getName()
					+ " succeeded.");
		}

		// register msgHandler to decoder
		if (decoder != null) {
			// Each handler is registered with the decoder before the connector starts, so
			// registration is complete before any data arrives.
			for (MsgHandler handler : msgHandlers) {
				decoder.register(handler);
			}
		}

		// start connector
		log.debug("Starting connector: " + connector.getName() + "...");
		msgCallback = null;
		if(StringUtils.isNotBlank(strMsgCallback)){
			try {
				log.debug("Creating callback: " + strMsgCallback + "...");
				// Reflective creation needs a public no-arg constructor. Any failure, including an
				// unknown class or one that is not a MsgCallback, is logged and rethrown as
				// IllegalArgumentException, which aborts start.
				Class<?> cls = Class.forName(strMsgCallback);
				msgCallback = (MsgCallback)cls.newInstance();
				if(msgCallback instanceof MsgObjCallback){
					log.debug("Register MsgService...");
					((MsgObjCallback)msgCallback).regeister(this);
				}
			} catch (Exception e) {
				log.warn(null, e);
				throw new IllegalArgumentException(e);
			}
		}
		else{
			// Built outside the try, so a missing thread or capacity param propagates straight out
			// of start; its worker threads start in the constructor.
			msgCallback = new QueueMsgCallback();
		}
		// The callback is registered before the connector starts, so the first received data
		// already has a target.
		connector.register(msgCallback);
		connector.start(params);
		log.info("Starting connector: " + connector.getName() + " succeeded.");

		// register sender's encoder and serverSocket
		if (sender != null && encoder != null) {
			sender.registerEncoder(encoder);
			log.info("Register encoder succeeded.");
		} else {
			log.info("Checking the server params: sender == null,"
					+ (sender == null) + ", encoder == null,"
					+ (encoder == null));
		}
		if (sender != null) {
			// The socket is read after connector.start, so the sender gets whatever the started
			// connector reports.
			sender.registerSocket(connector.getServerSocket());
			log.info("Register socket succeeded.");
			if (!sender.isInitBySpring()) {
				sender.start(params);
			}
			log.info("Starting sender succeeded.");
		}

		// put sender to MsgSenderHelper cache
		MsgSenderHelper.getInstance().put(getName(), sender);
		log.info("Register sender with name " + getName() + " succeeded.");
	}

	@Override
	public void stop() {
		log.info("Start unloading Msg Service...");
		long start = System.currentTimeMillis();

		// signal the connector to stop
		log.info("sign stop...");
		// The connector is only signalled here and is fully stopped after the filters, notifier,
		// dispatcher and sender. Filters stop in their sorted start order, not in reverse.
		connector.signalStop();

		// stop postFilters
		for (Lifecycle lce : postFilters) {
			if (!lce.isDestroyBySpring()) {
				log.debug("Start unloading postFileter: " + lce.getName()
						+ "...");
				lce.stop();
				log.info("Unloading postFileter: " + lce.getName()
						+ " succeeded.");
			}
		}

		// stop preFilters
		for (Lifecycle lce : preFilters) {
			if (!lce.isDestroyBySpring()) {
				log.debug("Start unloading preFileter: " + lce.getName()
						+ "...");
				lce.stop();
				log.info("Unloading preFileter: " + lce.getName()
						+ " succeeded.");
			}
		}

		// stop notifier
		if (notifier != null && !notifier.isDestroyBySpring()) {
			log.debug("Start unloading notifier: " + notifier.getName()
					+ "...");
			notifier.stop();
			log.info("Unloading notifier: " + notifier.getName()
					+ " succeeded.");
		}

		// stop dispatcher
		if (!dispatcher.isDestroyBySpring()) {
			log.debug("Start unloading  dispatcher: " + dispatcher.getName()
					+ "...");
			dispatcher.stop();
			log.info("Unloading  dispatcher: " + dispatcher.getName()
					+ " succeeded.");
		}

		// stop sender, which start() started when Spring does not
		if (sender != null && !sender.isDestroyBySpring()) {
			sender.stop();
		}

		// stop connector
		log.debug("Start unloading connector: " + connector.getName() + "...");
		connector.stop();
		log.info("Uloading connector: " + connector.getName() + " succeeded.");

		// stop the default callback's dispatcher threads
		if (msgCallback instanceof QueueMsgCallback) {
			((QueueMsgCallback) msgCallback).queue.signalStop();
		}

		long duration = System.currentTimeMillis() - start;
		log.info("Msg Service [" + serviceName + "] unloaded in " + duration
				+ " ms.");
	}

	/**
	 * Teardown runs through the beforeUnload listener calling stop, not through this Spring
	 * callback.
	 */
	@Override
	public void destroy() {
	}

	@Override
	public void afterPropertiesSet() {
		if (serviceParams == null) {
			throw new IllegalArgumentException("serviceParams == null");
		}
		if (serviceParams.getString(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_NAME) == null) {
			throw new IllegalArgumentException(
					"param: com.imc.eadserver.service.name is invalid.");
		}
		if (serviceName == null) {
			serviceName = serviceParams
					.getString(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_NAME);
		}
		ServiceParamsHelper.getInstance().put(this.getName(), serviceParams);

		// Disabled services return before the listener is added, so start and stop never run for
		// them.
		if (!needStart()) {
			log.info("Msg Service [" + serviceName + "] disabled ...");
			return;
		}

		// start runs once the server context has loaded, and stop runs just before it unloads.
		ServerContext.addContextLoadListener(new ServerContext.ContextLoadAdapter() {
			@Override
			public void afterLoad() {
				BaseMsgService.this.start(serviceParams);
			}

			@Override
			public void beforeUnload() {
				BaseMsgService.this.stop();
			}
		});

	}

	public Connector getConnector() {
		return connector;
	}

	public void setConnector(Connector socketServer) {
		this.connector = socketServer;
	}

	public List<PreFilter> getPreFilters() {
		return preFilters;
	}

	public void setPreFilters(List<PreFilter> filters) {
		this.preFilters = filters;
	}

	public List<PostFilter> getPostFilters() {
		return postFilters;
	}

	public void setPostFilters(List<PostFilter> postFilters) {
		this.postFilters = postFilters;
	}

	public MsgDecoder getDecoder() {
		return decoder;
	}

	public void setDecoder(MsgDecoder decoder) {
		this.decoder = decoder;
	}

	public MsgEncoder getEncoder() {
		return encoder;
	}

	public void setEncoder(MsgEncoder encoder) {
		this.encoder = encoder;
	}

	public MsgDispatcher getDispatcher() {
		return dispatcher;
	}

	public void setDispatcher(MsgDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public boolean isInitBySpring() {
		return true;
	}

	@Override
	public boolean isDestroyBySpring() {
		return true;
	}

	@Override
	public String getName() {
		return serviceName;
	}

	public void setName(String name) {
		this.serviceName = name;
	}

	public MsgSender getSender() {
		return sender;
	}

	public void setSender(MsgSender sender) {
		this.sender = sender;
	}

	public ServiceParams getServiceParams() {
		return serviceParams;
	}

	public void setServiceParams(ServiceParams serviceParams) {
		this.serviceParams = serviceParams;
	}

	public List<MsgHandler> getMsgHandlers() {
		return msgHandlers;
	}

	public void setMsgHandlers(List<MsgHandler> msgHandlers) {
		this.msgHandlers = msgHandlers;
	}

	public MsgNotifier getNotifier() {
		return notifier;
	}

	public void setNotifier(MsgNotifier notifier) {
		this.notifier = notifier;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getStrMsgCallback() {
		return strMsgCallback;
	}

	public void setStrMsgCallback(String strMsgCallback) {
		this.strMsgCallback = strMsgCallback;
	}

	/**
	 * Default callback: filters and decodes on the receiving thread, then hands requests to a
	 * background queue whose worker runs DispatchCommand.
	 */
	class QueueMsgCallback implements MsgCallback {
		private Log log = LogFactory.getLog(QueueMsgCallback.class);
		private InBgQueue<Request> queue;
		private Command<Request> command;

		/**
		 * Reads the thread count and queue capacity from serviceParams; if either is missing, it
		 * throws IllegalArgumentException before any thread starts.
		 */
		QueueMsgCallback() {
			command = new DispatchCommand<Request>();
			Integer thread = serviceParams
					.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_DISPATCHER_THREAD);
			if (thread == null) {
				throw new IllegalArgumentException(
						"param: com.imc.eadserver.service.dispatcher.thread is invalid.");
			}
			Integer capacity = serviceParams
					.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_DISPATCHER_QUEUE_CAPACITY);
			if (capacity == null) {
				throw new IllegalArgumentException(
						"param: com.imc.eadserver.service.dispatcher.queue.capacity is invalid.");
			}
			queue = new InBgThreadQueue<Request>(command,
					capacity, thread, "Dispatcher");
			queue.start();
		}

		public void callback(String hostAddress, int remotePort, ByteBuffer data) {
			try {
				// doFilter preFilters
				boolean rs = false;
				for (PreFilter preFilter : getPreFilters()) {
					if (log.isTraceEnabled())
						log.trace(preFilter.getName()
								+ ":preFilter.doFilter()...");
					rs = preFilter.newInstance().doFilter(hostAddress,
							remotePort, data);
					if (log.isTraceEnabled())
						log.trace(preFilter.getName()
								+ ":preFilter.doFilter():" + rs);
					if (!rs)
						break;
				}

				// rs starts false, so with no pre-filters the message passes; with filters, it
				// passes only if the last one run returned true.
				if (!rs && getPreFilters().size() > 0)
					return;

				// decode data
				if (log.isTraceEnabled())
					log.trace(getDecoder().getClass().getName()
							+ ":decoder.decode()...");
				Request req = getDecoder().newInstance().decode(hostAddress,
						remotePort, data);

				if (req == null) {
					log.warn(String.format("invalid req from %s:%s.",
							hostAddress, remotePort));
					return;
				}

				// Requests marked as big-packet parts end here and are never queued.
				if (req.getUserData().containsKey(MsgConstants.USER_DATA_BIGPACKET)) {
					return;
				}
				if (log.isTraceEnabled())
					log.trace(getDecoder().getClass().getName()
							+ ":decoder.decode():"
							+ req.getMsgHeader().get(MsgConstants.HEADER_CLIENT_IP));

				// dispatch
				if (!queue.offer(req)) {
					log.warn("queue full, capacity is " + queue.getCapacity()
							+ ", ignored " + hostAddress + ":" + remotePort);
				}
			} catch (Exception e) {
				log.warn(null, e);
			}
		}
	}

	/**
	 * The queue's Command: it handles each Request that QueueMsgCallback offered.
	 */
	class DispatchCommand<E> implements Command<E> {
		private Log log = LogFactory.getLog(DispatchCommand.class);

		@Override
		public void doCommand(E data) {
			// doFilter postFilters
			Request req = (Request) data;
			boolean rs = false;
			for (PostFilter postFilter : getPostFilters()) {
				log.trace(postFilter.getName() + ":postFilter.doFilter()...");
				rs = postFilter.newInstance().doFilter(req);
				postFilter.newInstance().getPriority();
				log.debug(postFilter.getName() + ":postFilter.doFilter():" + rs);
				if (!rs)
					break;
			}

			// Same rule as for pre-filters: with no post-filters the request goes straight to the
			// dispatcher.
			if (!rs && getPostFilters().size() > 0)
				return;

			// dispatch the request
			log.trace("dispatch request ...");

			getDispatcher().newInstance().dispatch(req);
		}

		@Override
		public Command<E> newCommand() {
			return this;
		}
	}
}
