/*
 * Makes one-level subclasses of the two Parents exceptions, each passing the single argument
 * 12345, and reads getErrorMsg for codes 1, 2 and 3. Both families expect the same three texts.
 * Code 1 gets a text from this package with the argument filled in. Code 2 gets a text found only
 * for the parent package. Code 3 gets the unknown-code text, which carries the code itself.
 */
package com.h3c.oasis.o2oserver.errors;

import static org.junit.Assert.assertEquals;

import com.h3c.oasis.o2oserver.errors.parent.Parents;

import org.junit.Test;

/**
 * Error texts come from the exception's own bundle, then its superclasses' bundles, then the
 * unknown-code text.
 */
public class ErrorTextTest {
    static class ChildMsgException extends Parents.ParentMsgException {
        private static final long serialVersionUID = 1L;

        ChildMsgException(int errorCode) {
            // 12345 fills the placeholder in the code 1 text, giving "Child text of 12345".
            super(errorCode, new Object[] { 12345 });
        }
    }

    static class ChildAppException extends Parents.ParentAppException {
        private static final long serialVersionUID = 1L;

        ChildAppException(int errorCode) {
            super(errorCode, new Object[] { 12345 });
        }
    }

    @Test
    public void msgExceptionTexts() {
        assertEquals("Child text of 12345", new ChildMsgException(1).getErrorMsg());
        assertEquals("Parent text", new ChildMsgException(2).getErrorMsg());
        assertEquals("Unknown error code: 3.", new ChildMsgException(3).getErrorMsg());
    }

    @Test
    public void applicationExceptionTexts() {
        assertEquals("Child text of 12345", new ChildAppException(1).getErrorMsg());
        assertEquals("Parent text", new ChildAppException(2).getErrorMsg());
        assertEquals("Unknown error code: 3.", new ChildAppException(3).getErrorMsg());
    }
}
