package com.h3c.oasis.o2oserver.core;

/**
 * Serializes a Response into one byte array.
 */
public interface MsgEncoder {

    /**
     * 编码
     * @param response
     * @return
     */
    public byte[] encode(Response response);
    
    /**
     * 生成编码器实例
     * @return
     */
    public MsgEncoder newInstance();
}
