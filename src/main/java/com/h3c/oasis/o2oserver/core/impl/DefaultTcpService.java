/*
 * Reuses BaseMsgService unchanged under its own TCP service class name.
 */
package com.h3c.oasis.o2oserver.core.impl;

import com.h3c.oasis.o2oserver.core.BaseMsgService;

public class DefaultTcpService extends BaseMsgService {}
