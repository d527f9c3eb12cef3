/*
 * Lists the configuration key names for a service. They cover its name, address, IP version, proxy
 * and tcp switches, port and target address. Then come thread counts and queue capacities for io,
 * dispatching, sending and the message handler pools (general, heartbeat, audit and login), and
 * finally the "ha." keys for high availability. Each value is the exact dotted text that must
 * appear in the configuration, so changing a value stops it matching existing settings.
 * ServiceParams keeps settings in String-to-String maps and reads them by such keys through
 * getString, getInt and getBoolean.
 */
package com.h3c.oasis.o2oserver.core;

/**
 * Constant names don't always follow their values. COM_IMC_EADSERVER_MAX_FRAME_LENGTH is
 * "com.imc.eadserver.tcp.max.frame.length", and the handler keys use "handler." instead of
 * "service.". HA_COM_IMC_EADSERVER_COMPONENT_ID and HA_COM_IMC_EADSERVER_HEARTBEAT both sit under
 * "ha.com.imc.eadserver.service.". When tracing a setting, search by value rather than by name.
 * The fields are compile-time constants, so callers inline them and need recompiling after a
 * change.
 */
public final class MsgServiceConstants {

    /**
     * The private constructor keeps this holder of key names from being instantiated.
     */
    private MsgServiceConstants() {

    }

    /**
     * 程序名
     */
    public static final String COM_IMC_EADSERVER_SERVICE_NAME = "com.imc.eadserver.service.name";
    /**
     * 服务IP地址
     */
    public static final String COM_IMC_EADSERVER_SERVICE_IP = "com.imc.eadserver.service.ip";

    /**
     * 是否ipv4
     */
    public static final String COM_IMC_EADSERVER_SERVICE_ISIPV4 = "com.imc.eadserver.service.isipv4";
    
    /**
     * 是否代理
     */
    public static final String COM_IMC_EADSERVER_SERVICE_ISPROXY = "com.imc.eadserver.service.isproxy";
    
    /**
     * 是否使用tcp
     */
    public static final String COM_IMC_EADSERVER_SERVICE_ISTCP = "com.imc.eadserver.service.istcp";

    /**
     * 服务端口
     */
    public static final String COM_IMC_EADSERVER_SERVICE_PORT = "com.imc.eadserver.service.port";
    
    /**
     * 目标IP地址
     */
    public static final String COM_IMC_EADSERVER_SERVICE_TARGET_IP = "com.imc.eadserver.service.target.ip";

    /**
     * 目标端口
     */
    public static final String COM_IMC_EADSERVER_SERVICE_TARGET_PORT = "com.imc.eadserver.service.target.port";

    /**
     * io线程boss个数
     */
    public static final String COM_IMC_EADSERVER_SERVICE_IO_BOSS_THREAD = "com.imc.eadserver.service.io.boss.thread";

    /**
     * io线程worker个数
     */
    public static final String COM_IMC_EADSERVER_SERVICE_IO_WORKER_THREAD = "com.imc.eadserver.service.io.worker.thread";

    /**
     * io线程缓存队列池大小
     */
    public static final String COM_IMC_EADSERVER_SERVICE_IO_QUEUE_CAPACITY = "com.imc.eadserver.service.io.queue.capacity";

    /**
     * tcp解码中允许的最大包长度
     */
    public static final String COM_IMC_EADSERVER_MAX_FRAME_LENGTH = "com.imc.eadserver.tcp.max.frame.length";
    
    /**
     * 消息分发缓存队列池大小
     */
    public static final String COM_IMC_EADSERVER_SERVICE_DISPATCHER_QUEUE_CAPACITY = "com.imc.eadserver.service.dispatcher.queue.capacity";

    /**
     * 消息分发线程
     */
    public static final String COM_IMC_EADSERVER_SERVICE_DISPATCHER_THREAD = "com.imc.eadserver.service.dispatcher.thread";
    
    /**
     * 消息分发线程池--并发数
     */
    public static final String COM_IMC_EADSERVER_SERVICE_DISPATCHER_POOL_THREAD = "com.imc.eadserver.service.dispatcher.pool.thread";

    /**
     * 消息分发线程池--队列大小
     */
    public static final String COM_IMC_EADSERVER_SERVICE_DISPATCHER_POOL_QUEUE_CAPACITY = "com.imc.eadserver.service.dispatcher.pool.queue.capacity";
    
    /**
     * 消息发送线程
     */
    public static final String COM_IMC_EADSERVER_SERVICE_MSGSENDER_THREAD = "com.imc.eadserver.service.msgsender.thread";
    
    /**
     * 消息发送缓存队列池大小
     */
    public static final String COM_IMC_EADSERVER_SERVICE_MSGSENDER_QUEUE_CAPACITY = "com.imc.eadserver.service.msgsender.queue.capacity";

    /**
     * 消息处理核心线程池线程数
     */
    public static final String COM_IMC_EADSERVER_HANDLER_THREAD = "com.imc.eadserver.handler.thread";
    
    /**
     * 消息处理核心线程数
     */
    public static final String COM_IMC_EADSERVER_HANDLER_CORE_THREAD = "com.imc.eadserver.handler.corethread";
    
    /**
     * 消息处理器空闲等待时间
     */
    public static final String COM_IMC_EADSERVER_HANDLER_IDLE_TIME = "com.imc.eadserver.handler.idletime";

    /**
     * 消息处理器缓存队列大小
     */
    public static final String COM_IMC_EADSERVER_HANDLER_QUEUE_CAPACITY = "com.imc.eadserver.handler.queue.capacity";
    
    /**
     * 心跳服务线程数
     */
    public static final String COM_IMC_EADSERVER_HANDLER_HEARTBEAT_THREAD = "com.imc.eadserver.handler.heartbeat.thread";
    
    /**
     * 心跳服务缓存队列大小
     */
    public static final String COM_IMC_EADSERVER_HANDLER_HEARTBEAT_QUEUE_CAPACITY = "com.imc.eadserver.handler.heartbeat.queue.capacity";

    /**
     * 审计服务线程数
     */
    public static final String COM_IMC_EADSERVER_HANDLER_AUDIT_THREAD = "com.imc.eadserver.handler.audit.thread";
    
    /**
     * 审计服务缓存队列大小
     */
    public static final String COM_IMC_EADSERVER_HANDLER_AUDIT_QUEUE_CAPACITY = "com.imc.eadserver.handler.audit.queue.capacity";

    /**
     * 登录服务线程数
     */
    public static final String COM_IMC_EADSERVER_HANDLER_LOGIN_THREAD = "com.imc.eadserver.handler.login.thread";
    
    /**
     * 登录服务核心线程数
     */
    public static final String COM_IMC_EADSERVER_HANDLER_LOGIN_CORE_THREAD = "com.imc.eadserver.handler.login.corethread";
    
    /**
     * 登录服务空闲等待时间
     */
    public static final String COM_IMC_EADSERVER_HANDLER_LOGIN_IDLE_TIME = "com.imc.eadserver.handler.login.idletime";
    
    /**
     * 登录服务缓存队列大小
     */
    public static final String COM_IMC_EADSERVER_HANDLER_LOGIN_QUEUE_CAPACITY = "com.imc.eadserver.handler.login.queue.capacity";
    
    /**
     * 代理服务端口
     */
    public static final String HA_COM_IMC_EADSERVER_PROXY_PORT = "ha.com.imc.eadserver.proxy.port";
    
    /**
     * 高可用服务端口
     */
    public static final String HA_COM_IMC_EADSERVER_SERVICE_PORT = "ha.com.imc.eadserver.service.port";
    
    /**
     * 高可用服务IP地址
     */
    public static final String HA_COM_IMC_EADSERVER_SERVICE_IP = "ha.com.imc.eadserver.service.ip";
    
    /**
     * 服务范围
     */
    public static final String HA_COM_IMC_EADSERVER_COMPONENT_ID = "ha.com.imc.eadserver.service.component";
    
    /**
     * 心跳配置开关
     */
    public static final String HA_COM_IMC_EADSERVER_HEARTBEAT = "ha.com.imc.eadserver.service.heartbeat";
    
    /**
     * 高可用服务是否启用
     */
    public static final String HA_COM_IMC_EADSERVER_ENABLED = "ha.com.imc.eadserver.service.enabled";

}
