/*
 * Supplies session ids; the session filter calls init before handing it to the manager.
 */
package com.h3c.oasis.o2oserver.core.session;

public interface IdMaker {

    void init();

    long create();
}
