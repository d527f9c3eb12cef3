package com.h3c.oasis.o2oserver.core.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 对各种事件进行支持,以便于在代码的具体扩展点执行相应的事件
 * 
 */
public class MsgEventsSupport {

	private static final MsgEventsSupport instance = new MsgEventsSupport();

	public static MsgEventsSupport getInstance() {
		return instance;
	};

	private MsgEventsSupport() {
	}

	private Log log = LogFactory.getLog(MsgEventsSupport.class);

	/**
	 * Written only under the instance lock; a ConcurrentHashMap, as the fire methods read it
	 * without locking.
	 */
	private Map<Integer, CopyOnWriteArrayList<MsgEventListener>> listeners = new ConcurrentHashMap<Integer, CopyOnWriteArrayList<MsgEventListener>>();

	/**
	 * regist a listener for a specific event code
	 * 
	 * @param code
	 *            event code
	 * @param listener
	 */
	public synchronized void registListener(int code, MsgEventListener listener) {
		CopyOnWriteArrayList<MsgEventListener> list = listeners.get(code);
		if (null == list) {
			list = new CopyOnWriteArrayList<MsgEventListener>();
			listeners.put(code, list);
		}
		if (log.isDebugEnabled()) {
			log.debug("regist listener "+listener+" for code "+code);
		}
		// addIfAbsent keeps a listener from being registered twice for the same code, so it is
		// notified once per event.
		list.addIfAbsent(listener);
	}

	/**
	 * unregist a specific listener for a specific event code
	 * 
	 * @param code
	 *            event code
	 * @param listener
	 */
	public synchronized void unRegistListener(int code, MsgEventListener listener) {
		CopyOnWriteArrayList<MsgEventListener> list = listeners.get(code);
		// The empty list stays in the map after the last listener is removed; later fires just log
		// and return.
		if (null == list || list.isEmpty()) {
			log.debug("not contains listener for "+code);
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("unregist listener "+listener+" for code "+code);
		}
		list.remove(listener);
	}

	/**
	 * dispatch before events
	 * 
	 * @param code
	 *            event code
	 * @param data
	 *            event data
	 */
	public void fireBeforEvents(int code, Object data) {
		// No lock here: iterating the copy-on-write list walks a snapshot, so listeners may
		// register or unregister during dispatch without breaking the loop.
		List<MsgEventListener> list = listeners.get(code);
		if (null == list || list.isEmpty()) {
			log.debug("not contains listener for "+code);
			return;
		}
		MsgEvent event = new MsgEvent(code, MsgEvent.PHASE_BEFORE, data);
		this.dispatch(list, event, false);
	}
	
	/**
	 * dispatch after events
	 * 
	 * @param code
	 *            event code
	 * @param data
	 *            event data
	 */
	public void fireAfterEvents(int code, Object data) {
		List<MsgEventListener> list = listeners.get(code);
		if (null == list || list.isEmpty()) {
			log.debug("not contains listener for "+code);
			return;
		}
		MsgEvent event = new MsgEvent(code, MsgEvent.PHASE_AFTER, data);
		this.dispatch(list, event, true);
	}

	/**
	 * dispatch
	 * @param list
	 * @param event
	 * @param isAfter
	 */
	private void dispatch(List<MsgEventListener> list, MsgEvent event, boolean isAfter) {
		// An exception from one listener propagates to the caller and the remaining listeners are
		// not notified.
		for (MsgEventListener listener : list) {
			if (isAfter) {
				listener.notifyAfterEvent(event);
			} else {
				listener.notifyBeforeEvent(event);
			}
		}
	}

}
