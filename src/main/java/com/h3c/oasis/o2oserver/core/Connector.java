/*
 * Lifecycle component that hands received data to a registered callback.
 */
package com.h3c.oasis.o2oserver.core;

import java.util.List;

public interface Connector extends Lifecycle {
	void signalStop();

	void register(MsgCallback callback);

	Object getServerSocket();
	
	List<ConnectorListener> getListeners();
}
