/*
 * Adds to MsgEncoder a way to encode one Response as several byte arrays.
 */
package com.h3c.oasis.o2oserver.core;

import java.util.List;

public interface MsgBigPacketEncoder extends MsgEncoder {
    
    public List<byte[]> encodeSplit(Response response);
}
