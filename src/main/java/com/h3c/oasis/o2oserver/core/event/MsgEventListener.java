package com.h3c.oasis.o2oserver.core.event;

/**
 * Listeners are called on the thread that fires the event, one after another, so a slow or
 * throwing listener delays or stops the rest.
 */
public interface MsgEventListener {

	/**
	 * notify a before event
	 * 
	 * @param event
	 */
	void notifyBeforeEvent(MsgEvent event);

	/**
	 * notify a after event
	 * 
	 * @param event
	 */
	void notifyAfterEvent(MsgEvent event);

}
