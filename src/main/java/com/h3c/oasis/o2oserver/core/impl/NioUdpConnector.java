/*
 * Listens on a UDP address with a non-blocking DatagramChannel and a single selector thread. Each
 * received datagram is copied into its own buffer and handed to a fixed worker pool. There
 * ReceiveTask passes it to the registered MsgCallback or, for errors, logs it and notifies the
 * ConnectorListeners. The call order is register(callback), then start(params), which reads,
 * validates and binds; bind failures are logged and recorded rather than thrown. stop closes the
 * pool, channel and selector, and restart runs stop, listens again and gives the new channel to
 * the service's sender. Packet and error counts are kept only while counting is enabled and are
 * exposed through the MBean interface.
 */
package com.h3c.oasis.o2oserver.core.impl;

import com.h3c.oasis.bootstrap.RunningStateRecorder;
import com.h3c.oasis.o2oserver.bootstrap.ServerContext;
import com.h3c.oasis.o2oserver.concurrent.DaemonThreadFactory;
import com.h3c.oasis.o2oserver.concurrent.MsgExecutors;
import com.h3c.oasis.o2oserver.concurrent.RejectedRunnableTask;
import com.h3c.oasis.o2oserver.core.Connector;
import com.h3c.oasis.o2oserver.core.ConnectorListener;
import com.h3c.oasis.o2oserver.core.MsgCallback;
import com.h3c.oasis.o2oserver.core.MsgConstants;
import com.h3c.oasis.o2oserver.core.MsgSender;
import com.h3c.oasis.o2oserver.core.MsgServiceConstants;
import com.h3c.oasis.o2oserver.core.RestartIf;
import com.h3c.oasis.o2oserver.core.ServiceParams;
import com.h3c.oasis.o2oserver.core.helper.MsgSenderHelper;
import com.h3c.oasis.o2oserver.util.StringManager;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ObjectName;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NioUdpConnector implements Connector, RestartIf, NioUdpConnectorMBean {

    protected Log log = LogFactory.getLog(NioUdpConnector.class);

    /**
     * These defaults are always overwritten by initParams, with null when a parameter is missing.
     */
    protected Integer port = 8080;

    protected String ip = "0.0.0.0";

    protected Integer workount;

    protected Integer bossCount;

    /**
     * Queue size of the worker pool that startListening builds.
     */
    protected Integer capacity;

    protected MsgCallback callback;

    private Thread thread;

    protected DatagramChannel channel;

    protected Selector selector;

    protected ExecutorService executor;

    /**
     * Volatile because stop, signalStop and restart change it from other threads while the
     * selector loop reads it.
     */
    private volatile boolean running = true;

    /**
     * Incremented only while enableCount is set.
     */
    private AtomicLong packetCount = new AtomicLong(0);

    private AtomicLong errorCount = new AtomicLong(0);

    private volatile boolean enableCount = false;

    protected String serviceName;

    /**
     * Iterated by worker threads in dispatchException.
     */
    private List<ConnectorListener> listeners = new ArrayList<ConnectorListener>();

    protected StringManager sm = StringManager.getManager(NioUdpConnector.class);


    /**
     * Every field is assigned unconditionally, so a missing key leaves null for checkParams to
     * reject.
     */
    protected void initParams(ServiceParams sp) {
        this.ip = sp.getString(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_IP);
        this.port = sp.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_PORT);
        this.workount = sp.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_IO_WORKER_THREAD);
        this.bossCount = sp.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_IO_BOSS_THREAD);
        this.capacity = sp.getInt(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_IO_QUEUE_CAPACITY);
        this.serviceName = sp.getString(MsgServiceConstants.COM_IMC_EADSERVER_SERVICE_NAME);
    }


    /**
     * register(callback) must have been called before start. port only has to be positive; no
     * upper bound is checked here.
     */
    protected void checkParams() {
        if (this.callback == null) {
            throw new IllegalArgumentException("callback == null.");
        }

        if (StringUtils.isBlank(this.ip)) {
            throw new IllegalArgumentException("ip is blank.");
        }

        if (this.port == null || this.port <= 0) {
            throw new IllegalArgumentException("this.port =" + this.port);
        }

        if (this.workount == null) {
            throw new IllegalArgumentException(
                    "param: com.imc.eadserver.service.io.worker.thread is invalid.");
        }

        if (this.bossCount == null) {
            throw new IllegalArgumentException(
                    "param: com.imc.eadserver.service.io.boss.thread is invalid.");
        }

        if (this.capacity == null) {
            throw new IllegalArgumentException(
                    "param: com.imc.eadserver.service.io.queue.capacity is invalid.");
        }
    }


    public void start(ServiceParams sp) {

        // The MBean is registered only in development mode, and a registration failure is logged
        // and ignored.
        if (ServerContext.isDeveloepment()) {
            try {
                ManagementFactory.getPlatformMBeanServer().registerMBean(
                        this,
                        new ObjectName("com.h3c.imc.mbeans:type=NioUdpConnector"));
            } catch (Exception e) {
                log.warn(null, e);
            }
        }

        initParams(sp);

        // Validation errors propagate to the caller, unlike the listening failures caught below.
        checkParams();

        try {
            startListening();
        } catch (Exception e) {
            log.error(null, e);

            RunningStateRecorder recorder = RunningStateRecorder.getInstance();
            if (recorder == null) {
                log.error("Cannot find recorder.");
            } else {
                recorder.setBindingError(sm.getString("common.socket.bind.error.num",
                        this.port));
            }
        }
    }


    private void startListening() throws IOException {
        // The pool has workount threads and capacity queue slots, and it exists before the loop
        // starts handing it tasks.
        executor = MsgExecutors.newFixedThreadPool(this.workount, this.capacity,
                new DaemonThreadFactory("IOReader"));

        // done stays false on any setup failure. The finally block then closes whatever was opened
        // and the failure goes on to the caller, so the thread is not started.
        boolean done = false;
        try {
            channel = DatagramChannel.open();
            DatagramSocket socket = channel.socket();
            // The channel must be non-blocking to be registered with a selector, and receive then
            // returns null when no datagram is waiting.
            channel.configureBlocking(false);
            // Address reuse has to be set before bind to take effect.
            socket.setReuseAddress(true);
            //Note: set to max packet size possibly using in message.
            socket.setReceiveBufferSize(MsgConstants.UDP_MAX_BUFFER_SIZE);
            socket.setSendBufferSize(MsgConstants.UDP_MAX_BUFFER_SIZE);
            socket.bind(new InetSocketAddress(this.ip, this.port));

            selector = Selector.open();
            // Only read readiness is watched; the connector does not send through this selector.
            channel.register(selector, SelectionKey.OP_READ);

            done = true;
        } finally {
            if (!done) {
                try {
                    if (selector != null) {
                        selector.close();
                    }

                    if (channel != null) {
                        channel.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        // Captured in a final local, so the thread keeps using the selector it was started with
        // even if restart() replaces the field; once stop() closes that selector the thread ends,
        // even when restart() has set running again.
        final Selector sel = this.selector;

        this.thread = new Thread() {

            public void run() {

                ReceiveTask task = null;
                // The loop ends once running is false or its selector has been closed.
                while (running && sel.isOpen()) {
                    try {
                        int n = sel.select();
                        if (n <= 0) {
                            continue;
                        }
                        Set<SelectionKey> keys = sel.selectedKeys();
                        if (keys.isEmpty()) {
                            continue;
                        }

                        Iterator<SelectionKey> it = keys.iterator();
                        while (it.hasNext()) {
                            SelectionKey key = it.next();
                            // The selector never removes keys from its selected set, so without
                            // this the same key would be handled again on the next pass.
                            it.remove();

                            if (key.isReadable()) {
                                handleReadable(key);
                                // This counts readable events handled, including ones whose
                                // receive produced no datagram.
                                if (isEnableCount()) {
                                    packetCount.incrementAndGet();
                                }
                            }
                        }
                    } catch (CancelledKeyException e) {
                        if (isEnableCount()) {
                            errorCount.incrementAndGet();
                        }
                        task = new ReceiveTask(channel, e);
                        executor.execute(task);

                        log.warn(null, e);
                    } catch (Exception e) {
                        if (isEnableCount()) {
                            errorCount.incrementAndGet();
                        }
                        task = new ReceiveTask(channel, e);
                        executor.execute(task);

                        log.warn(null, e);
                    }

                }
            }

        };

        this.thread.setDaemon(true);
        this.thread.setName("NioUdpSocketThread");
        this.thread.start();
    }

    /**
     * The requested size is rounded up to a multiple of 1024 bytes.
     */
    private ByteBuffer allocateBuffer(int capacity) {
        return ByteBuffer.allocate(roundUpTo1k(capacity));
    }

    /**
     * For example, 1500 gives floor 1 with nonzero low bits 476, so the result is 2 << 10 = 2048.
     * 2048 gives floor 2 with low bits 0, so it stays 2048, and 0 gives 0.
     */
    private static int roundUpTo1k(int x) {
        int floor = x >>> 10;
        if ((x & (1024 - 1)) != 0) {
            return (floor + 1) << 10;
        }
        return floor << 10;
    }


    /**
     * Each call receives at most one datagram. errorOccurred starts true so that every catch
     * except ClosedChannelException leads to an error task.
     */
    private void handleReadable(SelectionKey key) {
        ByteBuffer byteBuffer = allocateBuffer(MsgConstants.UDP_MAX_BUFFER_SIZE);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        SocketAddress sa = null;
        boolean errorOccurred = true;
        boolean cause = false;
        Throwable error = null;

        DatagramChannel channel = (DatagramChannel)key.channel();

        try {
            // A null return means no datagram was waiting. sa stays null and errorOccurred false,
            // so nothing further happens.
            sa = channel.receive(byteBuffer);
            errorOccurred = false;
        } catch (ClosedChannelException e) {
            //Release resources, ignored. 
            errorOccurred = false;
        } catch (SocketException e) {
            //If this channel is in non-blocking mode and a datagram packet was not 
            //immediately available then this method immediately returns null.
            //If some other I/O error occurs, then an IOException is thrown. 
            error = e;
            log.warn("ignored: " + cause, error);
        } catch (Throwable e) {
            error = e;
            log.warn(null, error);
        }

        if (sa != null) {
            // flip sets the limit to the bytes received. For example, a 300-byte datagram leaves
            // position 300, and after flip remaining is 300, so the copy is 300 bytes.
            byteBuffer.flip();

            int remain = byteBuffer.remaining();
            // A zero-length datagram has an address but is not dispatched.
            if (remain > 0) {
                //Create a new buffer for handling.
                ByteBuffer buffer = ByteBuffer.allocate(remain);
                buffer.order(ByteOrder.BIG_ENDIAN);
                buffer.put(byteBuffer);
                buffer.flip();

                ReceiveTask task = new ReceiveTask(channel, sa, buffer);
                executor.execute(task);
            }
            byteBuffer = null;
        } else if (errorOccurred) {
            if (cause && log.isDebugEnabled()) {
                log.debug("ignored 'Network dropped connection on reset.'");
                return;
            }

            // Reached only after a SocketException or another Throwable from receive.
            ReceiveTask task = new ReceiveTask(channel, error);
            executor.execute(task);
            byteBuffer = null;
        }
    }


    /**
     * The flag is cleared first so the loop exits. shutdownNow interrupts the workers, and queued
     * tasks are not run. Closing the selector also wakes a blocked select. All steps share one
     * try, so an exception from one skips the steps after it and is only logged.
     */
    public void stop() {
        try {
            this.running = false;

            if (this.executor != null) {
                this.executor.shutdownNow();
            }

            if (this.channel != null) {
                this.channel.close();
            }

            if (this.selector != null) {
                this.selector.close();
            }

            if (this.thread != null) {
                thread.interrupt();
            }
        } catch (Exception e) {
            log.warn(null, e);
        }

    }


    /**
     * Rebuilds the executor, channel, selector and thread, and hands the new channel to the
     * service's sender. It returns false if stop() or startListening() throws, a bind failure
     * included.
     */
    public boolean restart() {
        try {
            this.stop();
            // stop() cleared the flag; the new listening thread needs it set
            this.running = true;
            startListening();
            // The old channel is now closed, so the service's sender is switched to the new one by
            // service name.
            MsgSender sender = MsgSenderHelper.getInstance().get(serviceName);
            if (sender != null) {
                sender.registerSocket(this.channel);
            }
        } catch (Exception e) {
            log.warn(null, e);
            return false;
        }

        return true;
    }


    public boolean isInitBySpring() {
        return false;
    }


    public boolean isDestroyBySpring() {
        return false;
    }


    /**
     * This must be called before start, since checkParams rejects a null callback.
     */
    public void register(MsgCallback callback) {
        this.callback = callback;
    }


    /**
     * Returns the current channel, which restart replaces.
     */
    public Object getServerSocket() {
        return this.channel;
    }

    /**
     * Each task carries either a datagram (address and buffer) or an error, and run picks the path
     * by whether error is null.
     */
    class ReceiveTask implements RejectedRunnableTask {

        private DatagramChannel channel;

        private ByteBuffer buffer;

        private SocketAddress address;

        private Throwable error;


        public ReceiveTask(DatagramChannel channel, SocketAddress address,
                ByteBuffer buffer) {
            this.channel = channel;
            this.address = address;
            this.buffer = buffer;
            this.error = null;
        }


        public ReceiveTask(DatagramChannel channel, Throwable error) {
            this.channel = channel;
            try {
                // This class never connects the channel, so the remote address is normally null
                // and the error is reported as coming from an unknown source. On a closed channel
                // the call throws, which is logged and leaves address null.
                this.address = channel.getRemoteAddress();
            } catch (Exception e) {
                log.warn(null, e);
            }
            this.buffer = null;
            this.error = error;
        }


        public void dispatchMessage(DatagramChannel channel, SocketAddress address,
                ByteBuffer buffer) {
            try {
                // The buffer passed on starts at position 0, with its limit at the datagram
                // length.
                String ip = ((InetSocketAddress)address).getAddress().getHostAddress();
                int port = ((InetSocketAddress)address).getPort();

                // Exceptions from the callback are logged here and do not reach the pool thread.
                callback.callback(ip, port, buffer);
            } catch (Exception e) {
                log.warn(null, e);
            }

            return;
        }


        // catch throwable
        public void dispatchException(DatagramChannel channel, SocketAddress address,
                Throwable error) {
            if (address == null) {
                log.warn("error msg from unknown source.");
            } else {
                String ip = ((InetSocketAddress)address).getAddress().getHostAddress();
                int port = ((InetSocketAddress)address).getPort();
                log.warn("error msg from " + ip + ", " + port);
            }

            // ip and port here resolve to the connector's own fields, its listening address, not
            // the sender's locals declared in the branches above.
            log.warn(String.format("Service %s, %s:%s", serviceName, ip, port), error);

            try {
                // An exception from one listener stops notification of the listeners after it.
                for (ConnectorListener listener : getListeners()) {
                    listener.fireException(address, error);
                }
            } catch (Exception e) {
                log.warn(null, e);
            }
        }


        public void run() {
            if (this.error == null) {
                dispatchMessage(this.channel, this.address, this.buffer);
            } else {
                dispatchException(this.channel, this.address, this.error);
            }
        }


        /**
         * Builds host:port from the task's address, or "unknown", and only logs it; the task is
         * not retried.
         */
        public void rejected(ThreadPoolExecutor tpe) {

            String ip = null;
            if (this.address == null) {
                ip = "unknown";
            } else {
                String sHost = ((InetSocketAddress)this.address).getAddress().getHostAddress();
                int port = ((InetSocketAddress)this.address).getPort();
                ip = sHost + ":" + port;
            }

            log.warn(String.format("queue full, ignored packet from %s ", ip));
        }

    }


    /**
     * Only clears the flag. A select already blocked keeps waiting until it returns, and only then
     * does the loop see the change.
     */
    public void signalStop() {
        this.running = false;
    }


    public String getName() {
        return this.getClass().getName();
    }


    /**
     * Only the packet count is reset; errorCount keeps its value.
     */
    public void clear() {
        this.packetCount.set(0);
    }


    /**
     * For example, 10 packets and 2 errors give "rec: 10; err: 2.".
     */
    public String getPacketCount() {
        return String.format("rec: %s; err: %s.", this.packetCount.longValue(),
                this.errorCount.longValue());
    }


    public List<ConnectorListener> getListeners() {
        return this.listeners;
    }


    /**
     * The given list itself is stored and later iterated by worker threads.
     */
    public void setListeners(List<ConnectorListener> listeners) {
        this.listeners = listeners;
    }


    public boolean isEnableCount() {
        return this.enableCount;
    }


    public void setEnableCount(boolean enableCount) {
        this.enableCount = enableCount;
    }

}
