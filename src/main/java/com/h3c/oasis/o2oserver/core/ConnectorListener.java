/*
 * Receives a connector's connection events and errors, each tagged with the remote peer's socket
 * address.
 */
package com.h3c.oasis.o2oserver.core;

import java.net.SocketAddress;

public interface ConnectorListener {
	void fireConncted(SocketAddress remoteSocketAddress);

	void fireException(SocketAddress remoteSocketAddress, Throwable t);

	void fireUnexpectClosedException(SocketAddress remoteSocketAddress,
			Throwable t);

}
