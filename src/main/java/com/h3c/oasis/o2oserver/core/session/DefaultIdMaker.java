package com.h3c.oasis.o2oserver.core.session;

import java.security.SecureRandom;

/**
 * Ids come from SecureRandom, so init() has nothing to prepare.
 */
public class DefaultIdMaker implements IdMaker {

    private final SecureRandom random = new SecureRandom();

    @Override
    public void init() {}

    @Override
    public long create() {
        // non-negative: requests treat a negative session id as no session
        return random.nextLong() & Long.MAX_VALUE;
    }
}
