/*
 * Encodes a response as the string form of its user data plus a line feed, in UTF-8.
 */
package com.h3c.oasis.examples.echo;

import com.h3c.oasis.o2oserver.core.MsgConstants;
import com.h3c.oasis.o2oserver.core.MsgEncoder;
import com.h3c.oasis.o2oserver.core.Response;

import java.nio.charset.StandardCharsets;

/**
 * Writes the response's user:data as one text line.
 */
public class LineEncoder implements MsgEncoder {

	@Override
	public byte[] encode(Response response) {
		return (response.getUserData().get(MsgConstants.USER_DATA) + "\n").getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public MsgEncoder newInstance() {
		// Returns itself rather than a copy; encode keeps no state, so one instance can be shared.
		return this;
	}
}
