/*
 * Message service whose start only validates configuration: it needs a connector, a dispatcher and
 * at least one message handler, and throws IllegalArgumentException with the service name
 * otherwise.
 */
package com.h3c.oasis.o2oserver.core.http;

import com.h3c.oasis.o2oserver.core.BaseMsgService;

import java.util.Map;

/**
 * 本Service启动时，只管启动，不会绑定任何的实例，（对象）
 * 
 */
public class DefaultHttpService extends BaseMsgService {

	@Override
	protected void checkParams() {
		log.info("Starting check Msg Service params...");
		if (this.getConnector() == null) {
			throw new IllegalArgumentException(this.getName()
					+ ", connector == null");
		}

		if (this.getDispatcher() == null) {
			throw new IllegalArgumentException(this.getName()
					+ ", dispatcher == null");
		}

		if (this.getMsgHandlers() == null
				|| this.getMsgHandlers().size() == 0) {
			throw new IllegalArgumentException(this.getName()
					+ ", msgHandlers is empty.");
		}

		// Parameters are logged at debug level only after all checks have passed.
		for (Map.Entry<String, String> entry : this.getServiceParams()
				.getParams().entrySet()) {
			log.debug(entry.getKey() + ": " + entry.getValue());
		}
		log.info("Starting check msg service params succeeded.");
	}

}
