/*
 * Gives all three ConnectorListener callbacks empty bodies, so a subclass overrides only the
 * connection events it needs.
 */
package com.h3c.oasis.o2oserver.core;

import java.net.SocketAddress;

public class ConnectorListenerAdapter implements ConnectorListener {

    @Override
    public void fireException(SocketAddress address, Throwable cause) {
        // to do nothing
    }

    @Override
    public void fireConncted(SocketAddress address) {
        // to do nothing
    }

    @Override
    public void fireUnexpectClosedException(SocketAddress address, Throwable cause) {
        // to do nothing
        
    }

}
