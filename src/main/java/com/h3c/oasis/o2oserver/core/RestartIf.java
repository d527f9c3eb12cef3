package com.h3c.oasis.o2oserver.core;

/**
 * restart returns whether the restart succeeded.
 */
public interface RestartIf {
    
    /**
     * restart
     * 
     * @return true
     */
    public boolean restart();
}
