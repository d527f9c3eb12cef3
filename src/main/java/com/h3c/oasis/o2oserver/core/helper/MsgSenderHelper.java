/*
 * Maps a target service name to its MsgSender; a second put for the same name replaces the first,
 * and get returns null for an unregistered name, which NotifyHandler checks.
 */
package com.h3c.oasis.o2oserver.core.helper;

import com.h3c.oasis.o2oserver.core.MsgSender;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息sender帮助类
 * 
 */
public class MsgSenderHelper {

	private static final MsgSenderHelper instance = new MsgSenderHelper();

	private MsgSenderHelper() {
	}

	public static MsgSenderHelper getInstance() {
		return instance;
	}

	private Map<String, MsgSender> senders = new HashMap<String, MsgSender>();

	public void put(String targetService, MsgSender sender) {
		senders.put(targetService, sender);
	}

	public MsgSender get(String targetService) {
		return senders.get(targetService);
	}

}
