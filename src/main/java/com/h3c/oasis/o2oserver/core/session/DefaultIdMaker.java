package com.h3c.oasis.o2oserver.core.session;

import java.security.SecureRandom;

public class DefaultIdMaker implements IdMaker {

    private final SecureRandom random = new SecureRandom();

    @Override
    public void init() {}

    @Override
    public long create() {
        return random.nextLong();
    }
}
