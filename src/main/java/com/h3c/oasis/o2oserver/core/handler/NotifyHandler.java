/*
 * Notifier that forwards each response to the MsgSender registered in MsgSenderHelper under the
 * service name read from its params. start must run before notify, because notify dereferences the
 * params stored there.
 */
package com.h3c.oasis.o2oserver.core.handler;

import com.h3c.oasis.o2oserver.core.MsgNotifier;
import com.h3c.oasis.o2oserver.core.MsgSender;
import com.h3c.oasis.o2oserver.core.MsgServiceConstants;
import com.h3c.oasis.o2oserver.core.Response;
import com.h3c.oasis.o2oserver.core.ServiceParams;
import com.h3c.oasis.o2oserver.core.helper.MsgSenderHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotifyHandler implements MsgNotifier {

	protected Log log = LogFactory.getLog(getClass());

	protected ServiceParams params;

	@Override
	public String getName() {
		return this.getClass().getName();
	}

	@Override
	public void start(ServiceParams params) {
		this.params = params;
	}

	@Override
	public void stop() {

	}

	@Override
	public boolean isInitBySpring() {
		return false;
	}

	@Override
	public boolean isDestroyBySpring() {
		return false;
	}

	@Override
	public MsgNotifier newInstance() {
		// Returns itself, so every caller shares one notifier and its params.
		return this;
	}

	@Override
	public void notify(Response response) {
		String serviceName = params.getString(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_NAME);
		MsgSender sender = MsgSenderHelper.getInstance().get(serviceName);
		// When no sender is registered for that name, the response is dropped after a warning.
		if (null == sender) {
			log.warn("find MsgSender failed, " + serviceName);
			return;
		}
		sender.sendMsg(response);
	}

	@Override
	public void notify(Response response, int type) {
		// The type argument is ignored.
		this.notify(response);
	}

}
