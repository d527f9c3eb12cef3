/*
 * Turns each received frame into a request with message number 0. The bytes are read as UTF-8,
 * trimmed and stored as user data. The header records the sender's address as both source and
 * client, and the TCP flag is added for the text bye.
 */
package com.h3c.oasis.examples.echo;

import com.h3c.oasis.o2oserver.core.MsgConstants;
import com.h3c.oasis.o2oserver.core.Request;
import com.h3c.oasis.o2oserver.core.impl.DefaultMsgDecoder;
import com.h3c.oasis.o2oserver.core.impl.DefaultRequest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One text line per message, all with message number 0. The line "bye" asks for the TCP
 * connection to be closed after the answer (header:tcp=1).
 */
public class LineDecoder extends DefaultMsgDecoder {

	@Override
	public Request decode(String ip, int port, ByteBuffer data) {
		// Reads every remaining byte, so the buffer's position ends at its limit.
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		// trim strips the trailing line feed and other whitespace, so "bye\n" still matches bye
		// below.
		String text = new String(bytes, StandardCharsets.UTF_8).trim();

		Map<String, String> header = new HashMap<String, String>();
		header.put(MsgConstants.HEADER_SRC_IP, ip);
		header.put(MsgConstants.HEADER_SRC_PORT, String.valueOf(port));
		header.put(MsgConstants.HEADER_CLIENT_IP, ip);
		header.put(MsgConstants.HEADER_CLIENT_PORT, String.valueOf(port));
		header.put(MsgConstants.HEADER_MSG_NUM, "0");
		if ("bye".equals(text)) {
			header.put(MsgConstants.HEADER_MSG_TCP, "1");
		}
		Request request = new DefaultRequest(header);
		request.getUserData().put(MsgConstants.USER_DATA, text);
		return request;
	}
}
