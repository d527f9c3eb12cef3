/*
 * Process-wide singleton that logs each port binding error at error level and also keeps it in a
 * list for later reading.
 */
package com.h3c.oasis.bootstrap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 记录服务运行状态：连接器报告的端口绑定错误
 */
public class RunningStateRecorder {
    private static Log log = LogFactory.getLog(RunningStateRecorder.class);

    private static final RunningStateRecorder instance = new RunningStateRecorder();

    /**
     * Copy-on-write, so reporters can add while readers iterate; getBindingErrors returns this
     * live list, not a copy.
     */
    private final List<String> bindingErrors = new CopyOnWriteArrayList<String>();

    private RunningStateRecorder() {
    }

    public static RunningStateRecorder getInstance() {
        return instance;
    }

    public void setBindingError(String error) {
        log.error(error);
        bindingErrors.add(error);
    }

    public List<String> getBindingErrors() {
        return bindingErrors;
    }
}
