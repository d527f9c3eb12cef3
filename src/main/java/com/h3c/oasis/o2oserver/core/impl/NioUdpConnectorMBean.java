/*
 * JMX view of the connector's counters, with a reset and a text report.
 */
package com.h3c.oasis.o2oserver.core.impl;

public interface NioUdpConnectorMBean {

    void clear();

    String getPacketCount();
}
