/*
 * Answers message 0 with its input upper-cased. doCommand reads the request's user data, which is
 * either a String from a line decoder or a Netty HttpRequest, and puts the reply into the
 * response's user data. For HTTP that reply is a complete HttpResponse, and otherwise it is the
 * bare string. The response is not returned to a caller: it is handed to the message sender
 * registered under the service name read from the inherited params.
 */
package com.h3c.oasis.examples.echo;

import com.h3c.oasis.o2oserver.core.MsgConstants;
import com.h3c.oasis.o2oserver.core.MsgServiceConstants;
import com.h3c.oasis.o2oserver.core.Request;
import com.h3c.oasis.o2oserver.core.Response;
import com.h3c.oasis.o2oserver.core.handler.DefaultMsgHandler;
import com.h3c.oasis.o2oserver.core.helper.MsgSenderHelper;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

/**
 * Answers message 0 with the upper-cased text: a text line (TCP, UDP) or the msg parameter of an
 * HTTP GET. The answer goes back through the sender of the handler's own service.
 */
public class AnswerHandler extends DefaultMsgHandler {

	/**
	 * LineDecoder stamps every line with message number 0, so each decoded line matches this
	 * number.
	 */
	@Override
	public int registerMsgNo() {
		return 0;
	}

	/**
	 * The user data JSON is kept as the raw string and is not parsed.
	 */
	@Override
	public Object decodeUserData(String userDataJson) {
		return userDataJson;
	}

	@Override
	public void doCommand(Request request) {
		Object body = request.getUserDataBody();
		Response response = request.createResponse();
		if (body instanceof HttpRequest) {
			// A missing msg parameter gives an empty answer, and a repeated one uses only its
			// first value, so /?msg=hello yields HELLO.
			List<String> msg = new QueryStringDecoder(((HttpRequest) body).getUri()).getParameters().get("msg");
			HttpResponse http = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
			byte[] content = answer(msg == null ? "" : msg.get(0)).getBytes(StandardCharsets.UTF_8);
			http.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");
			// The length is the UTF-8 byte count rather than the character count, so non-ASCII
			// answers still get a matching Content-Length.
			http.headers().set(HttpHeaders.Names.CONTENT_LENGTH, content.length);
			http.setContent(ChannelBuffers.wrappedBuffer(content));
			response.getUserData().put(MsgConstants.USER_DATA, http);
		} else {
			// Any non-HTTP body is cast to String; the line feed is added later by the encoder,
			// not here.
			response.getUserData().put(MsgConstants.USER_DATA, answer((String) body));
		}
		MsgSenderHelper.getInstance().get(params.getString(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_NAME)).sendMsg(response);
	}

	/**
	 * Shared by both paths; toUpperCase uses the default locale.
	 */
	static String answer(String text) {
		return text.toUpperCase();
	}
}
