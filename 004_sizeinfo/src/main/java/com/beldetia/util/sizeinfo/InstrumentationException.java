package com.beldetia.util.sizeinfo;

/**
 *
 * This exception message can stand if we are unable to load instrumentation
 * object and there is a request to get it.
 *
 */
public final class InstrumentationException extends Exception {

    /**
     * Serial version uid.
     */
    private static final long serialVersionUID = 876275914945984023L;

    /**
     *
     * @param e java exception
     */
    InstrumentationException(final Throwable e) {
        // Constructors taking a cause are package-private, so only this package wraps underlying
        // failures.
        super(e);
    }

    /**
     *
     * @param message the desired message
     * @param e java exception
     */
    InstrumentationException(final String message, final Throwable e) {
        super(message, e);
    }

    /**
     *
     * @param message message to be given to the caller.
     */
    public InstrumentationException(final String message) {
        super(message);
    }

}
