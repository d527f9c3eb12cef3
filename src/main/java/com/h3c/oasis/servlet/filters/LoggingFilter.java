/*
 * Logs the JAX-RS requests and responses that Jersey handles, depending on the log level. At
 * debug, a per-request numeric id and start time are stored in the HttpContext properties. At
 * trace, it also writes the request line, headers and body, and the response status, headers, body
 * and elapsed time. The request filter runs first; it reads the entity stream and replaces it. The
 * response filter swaps in a ResponseLoggingWriter, which builds the response log when Jersey
 * writes the status and headers, and each detail line carries the request id and a direction mark.
 */
package com.h3c.oasis.servlet.filters;

import com.sun.jersey.api.container.ContainerException;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.core.util.ReaderWriter;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ContainerResponseWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoggingFilter implements ContainerRequestFilter,
ContainerResponseFilter {
	private static final String REQUEST_ID_KEY = "request-id";

    private static final String REQUEST_TIME_KEY = "request-time";// reques请求的时间
    
    private static final String REQUEST_MARK = " >> ";

    private static final String RESPONSE_MARK = " << ";

    private static final String LINE_SEPARATOR = System
            .getProperty("line.separator");// 换行

    private Log log = LogFactory.getLog(LoggingFilter.class);

    /**
     * Shared by all requests through this filter instance and only incremented inside the
     * synchronized assignRequestId, so ids start at 1 and do not repeat within one instance.
     */
    private long requestCounter = 0;

    /**
     * Its properties map carries the id and start time from the request filter to the response
     * filter for the same request.
     */
    @Context
    private HttpContext httpContext;

    @Context
    private HttpServletRequest servletRequest;
    
    /**
     * Wraps Jersey's response writer so the response can be logged. With entity logging on, it
     * holds back the real status and headers until finish, so the body can be captured first.
     */
    private final class ResponseLoggingWriter implements
            ContainerResponseWriter {
        private ContainerResponseWriter writer;

        private StringBuilder logBuilder = new StringBuilder();

        private ByteArrayOutputStream buffer;

        /**
         * Fixed when the writer is built, so a level change in the middle of a response cannot
         * switch between buffering and direct writing.
         */
        private boolean logEntity = log.isTraceEnabled();

        private long contentLength;

        private ContainerResponse response;

        ResponseLoggingWriter(ContainerResponseWriter writer) {
            this.writer = writer;
        }

        public OutputStream writeStatusAndHeaders(long contentLength,
                ContainerResponse response) throws IOException {
            // The header log is built here, so the duration measures the time up to when the
            // response starts being written.
            logBuilder = describeSend();
            appendResponse(response, logBuilder);

            if (logEntity) {
                this.contentLength = contentLength;
                this.response = response;
                // The resource writes into this in-memory buffer instead of the real stream.
                // contentLength and response are kept so they can be passed on in finish.
                buffer = new ByteArrayOutputStream();
                return buffer;
            } else {
                if (log.isTraceEnabled()) {
                    log.trace(logBuilder.toString());
                }
                // Without entity logging, the header log is emitted now and the body goes straight
                // to the container's stream.
                return writer.writeStatusAndHeaders(contentLength, response);
            }
        }

        public void finish() throws IOException {
            if (logEntity) {
                byte[] entity = buffer.toByteArray();

                // An empty body adds no body line.
                if (entity.length > 0) {
                    appendRequestId(logBuilder).append(RESPONSE_MARK).append(
                            new String(entity, "UTF-8"))
                            .append(LINE_SEPARATOR);
                }
                if (log.isTraceEnabled()) {
                    log.trace(logBuilder.toString());
                }
                // Only now does the real writer get the status and headers, followed by the whole
                // buffered body in one write.
                writer.writeStatusAndHeaders(contentLength, response).write(
                        entity);
            }
            // Called in both modes so the container's writer is completed whether or not the body
            // was buffered.
            writer.finish();
        }
    }

    public LoggingFilter() {
        super();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sun.jersey.spi.container.ContainerRequestFilter#filter(com.sun.jersey
     * .spi.container.ContainerRequest)
     */
    public ContainerRequest filter(ContainerRequest request) {
        // Debug alone only tags the request with an id; the detailed log needs trace.
        if (log.isDebugEnabled()) {
            assignRequestId();
            if (log.isTraceEnabled()) {
                StringBuilder sb = describeReceive();
                appendRequest(request, sb);
                appendRequestEntity(request, sb);
                log.trace(sb.toString());
            }
        }

        return request;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sun.jersey.spi.container.ContainerResponseFilter#filter(com.sun.jersey
     * .spi.container.ContainerRequest,
     * com.sun.jersey.spi.container.ContainerResponse)
     */
    public ContainerResponse filter(ContainerRequest request,
            ContainerResponse response) {

        if (log.isDebugEnabled()) {
            assignRequestId();
            // Replacing the writer defers the response logging to when Jersey serializes the
            // response, after this filter has returned.
            ResponseLoggingWriter writer = 
                new ResponseLoggingWriter(response.getContainerResponseWriter());
            response.setContainerResponseWriter(writer);
        }

        return response;
    }

    /**
     * Synchronized because requestCounter is shared by concurrent requests. Only the first call
     * for a request stores values, so when both filters run, the id and time set by the request
     * filter stay; for example, the third tagged request gets id 3.
     */
    private synchronized void assignRequestId() {
        if (httpContext.getProperties().get(REQUEST_ID_KEY) == null) {
           httpContext.getProperties().put(REQUEST_ID_KEY, ++requestCounter);
           httpContext.getProperties().put(REQUEST_TIME_KEY, System.currentTimeMillis());
        }
    }

    private StringBuilder appendRequestId(StringBuilder sb) {
        return sb.append("  ").append(httpContext.getProperties().get(REQUEST_ID_KEY));
    }

    private StringBuilder describeReceive() {
        StringBuilder sb = new StringBuilder("Receive request from ").append(
                servletRequest.getRemoteAddr()).append(":").append(
                servletRequest.getRemotePort()).append(" (id = ").append(
                httpContext.getProperties().get(REQUEST_ID_KEY)).append(")").append(
                LINE_SEPARATOR);
        return sb;
    }

    private StringBuilder describeSend() {
        long time = System.currentTimeMillis();
        // Example: a stored time of 1000 and a current time of 1250 give a duration of 250ms. This
        // relies on assignRequestId having run for this request, which the response filter does
        // before installing the writer.
        long duration = time - (Long) httpContext.getProperties().get(REQUEST_TIME_KEY);
        StringBuilder sb = new StringBuilder("Send response to ").
            append(servletRequest.getRemoteAddr()).
                    append(":").append(servletRequest.getRemotePort()).
                    append(" (id = ").append(httpContext.getProperties().get(REQUEST_ID_KEY)).
                    append(", duration = ").append(duration).append("ms)")
                    .append(LINE_SEPARATOR);
        return sb;
    }

    private StringBuilder appendRequest(ContainerRequest request,
            StringBuilder sb) {
        appendRequestId(sb).append(REQUEST_MARK).append(request.getMethod())
                .append(" ").append(request.getRequestUri().toASCIIString())
                .append(LINE_SEPARATOR);
        String key, value;
        for (Map.Entry<String, List<String>> header : request
                .getRequestHeaders().entrySet()) {
            key = header.getKey();
            for (String v : header.getValue()) {
                try {
                    // Turns the header characters back into their ISO-8859-1 bytes and decodes
                    // those with the platform default charset, so raw non-Latin bytes can show
                    // readably. On failure, the header is logged as received.
                    value = new String(v.getBytes("ISO-8859-1"));
                } catch (UnsupportedEncodingException e) {
                    value = v;
                }
                appendRequestId(sb).append(REQUEST_MARK).append(key).append(
                        ": ").append(value).append(LINE_SEPARATOR);
            }
        }
        // An empty marked line closes the header block.
        appendRequestId(sb).append(REQUEST_MARK).append(LINE_SEPARATOR);
        return sb;
    }

    private StringBuilder appendResponse(ContainerResponse response,
            StringBuilder sb) {
        String key, value;

        // fromStatusCode returns null for codes missing from the enum, and then only the number is
        // logged; a known code is logged with its phrase, for example 200 OK.
        Response.Status status = Response.Status.fromStatusCode(response.getStatus());
        if (status != null) {
            appendRequestId(sb).append(RESPONSE_MARK).append(
                    status.getStatusCode()).append(" ").append(
                    status.getReasonPhrase()).append(LINE_SEPARATOR);
        } else {
            appendRequestId(sb).append(RESPONSE_MARK).append(
                    response.getStatus()).append(LINE_SEPARATOR);
        }
        for (Map.Entry<String, List<Object>> header : response.getHttpHeaders()
                .entrySet()) {
            key = header.getKey();
            for (Object v : header.getValue()) {
                value = ContainerResponse.getHeaderValue(v);
                try {
                    // Same re-decoding as for request headers. If it fails, value keeps the plain
                    // text from getHeaderValue.
                    value = new String(ContainerResponse.getHeaderValue(v)
                            .getBytes("ISO-8859-1"));
                } catch (UnsupportedEncodingException e) {
                    // keep value instance
                }
                appendRequestId(sb).append(RESPONSE_MARK).append(key).append(
                        ": ").append(value).append(LINE_SEPARATOR);
            }
        }
        appendRequestId(sb).append(RESPONSE_MARK).append(LINE_SEPARATOR);
        return sb;
    }

    private void appendRequestEntity(ContainerRequest req, StringBuilder sb) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Copying the entity consumes this stream, so the bytes are kept for reuse.
        InputStream inputStream = req.getEntityInputStream();
        try {
            ReaderWriter.writeTo(inputStream, baos);
            byte[] bytes = baos.toByteArray();
            if (bytes.length > 0) {
                appendRequestId(sb).append(REQUEST_MARK).append(
                        new String(bytes, "UTF-8")).append(LINE_SEPARATOR);
            }
            // Without this the resource would read an empty body; instead it gets a fresh stream
            // over the same bytes.
            req.setEntityInputStream(new ByteArrayInputStream(bytes));
        } catch (IOException ex) {
            // The IOException is wrapped in Jersey's unchecked ContainerException because filter
            // declares no checked exceptions.
            throw new ContainerException(ex);
        }
    }
}
