/*
 * Turns objects received by a connector into dispatched requests: each call builds a Request whose
 * string headers carry the sender's ip, port, arrival time and a message number of 0, attaches the
 * raw object as user data, and passes it to a new dispatcher instance from the registered service.
 * regeister must run first, since it supplies that service. Byte-buffer callbacks are ignored, and
 * any failure is logged as a warning instead of being thrown to the caller.
 */
package com.h3c.oasis.o2oserver.core.http;

import com.h3c.oasis.o2oserver.core.MsgConstants;
import com.h3c.oasis.o2oserver.core.MsgObjCallback;
import com.h3c.oasis.o2oserver.core.MsgService;
import com.h3c.oasis.o2oserver.core.Request;
import com.h3c.oasis.o2oserver.core.impl.DefaultRequest;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implement of MsgCallback
 * 
 */
public class DefaultHttpCallback implements MsgObjCallback {
	private Log logger = LogFactory.getLog(DefaultHttpCallback.class);
	private MsgService service;

	/**
	 * Hook run only after regeister has accepted a non-null service; empty here, so subclasses in
	 * the package can override it.
	 */
	void onRegistered() {

	}

	@Override
	public void regeister(MsgService service) {
		// The field is assigned before the null check, so a null argument replaces any earlier
		// service before the exception is thrown.
		this.service = service;
		if (this.service == null) {
			throw new IllegalArgumentException("service cannot be null.");
		}
		onRegistered();
	}

	@Override
	public void callback(String ip, int port, ByteBuffer data) {
			// do nothing.
	}


	@Override
	public void callback(String ip, int port, Object data) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put(MsgConstants.HEADER_SRC_IP, ip);
			params.put(MsgConstants.HEADER_SRC_PORT, String.valueOf(port));
			params.put(MsgConstants.HEADER_REQ_TIMESTAMP,String.valueOf(System.currentTimeMillis()));
			params.put(MsgConstants.HEADER_MSG_NUM, String.valueOf(0));//第一个包，序号设为0.
			Request request = new DefaultRequest(params);
			// The object is kept in user data rather than the header map because the headers hold
			// only strings; from the HTTP connector it is the full HttpRequest.
			request.getUserData().put(MsgConstants.USER_DATA, data);
			if (logger.isDebugEnabled()) {
				logger.debug(String.format(">> from %s:%s .", ip, port));
			}
			// A null service, when regeister was never called, ends in the catch below as a logged
			// warning.
			this.service.getDispatcher().newInstance().dispatch(request);
		} catch (Exception e) {
			logger.warn(null, e);
		}		
	}
}
