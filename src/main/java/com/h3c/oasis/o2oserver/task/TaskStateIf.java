/*
 * Declares one no-argument callback, stateOnDequeue, for implementing classes to provide.
 */
package com.h3c.oasis.o2oserver.task;

public interface TaskStateIf {

    void stateOnDequeue ();

}
