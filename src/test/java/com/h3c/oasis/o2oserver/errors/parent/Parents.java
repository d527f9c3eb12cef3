/*
 * Gives ErrorTextTest one base exception per family, kept in a separate package so that subclasses
 * elsewhere fall back to this package's texts. Both constructors only pass the code and arguments
 * on to MsgException or ApplicationException.
 */
package com.h3c.oasis.o2oserver.errors.parent;

import com.h3c.oasis.o2oserver.common.ApplicationException;
import com.h3c.oasis.o2oserver.core.MsgException;

/**
 * Exceptions whose texts come from this package's LocalStrings bundle.
 */
public class Parents {
    public static class ParentMsgException extends MsgException {
        private static final long serialVersionUID = 1L;

        public ParentMsgException(int errorCode, Object[] args) {
            super(errorCode, args);
        }
    }

    public static class ParentAppException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public ParentAppException(int errorCode, Object[] args) {
            super(errorCode, args);
        }
    }
}
