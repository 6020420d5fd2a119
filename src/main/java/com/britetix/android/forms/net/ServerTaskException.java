package com.britetix.android.forms.net;

/**
 * Checked exception for task failures. Each constructor only forwards its arguments to Exception.
 */
public class ServerTaskException extends Exception {

	/**
	 * Fixed explicitly so the serialized form does not depend on a computed default that can
	 * change when the class is rebuilt.
	 */
	public static final long serialVersionUID = 8605364644809427315L;

	/**
     * Constructs a new {@code ServerTaskException} that includes the
     * current stack trace.
     */
    public ServerTaskException() {
        super();
    }

    /**
     * Constructs a new {@code ServerTaskException} with the
     * current stack trace and the specified detail message.
     *
     * @param detailMessage The {@code detailMessage} for this
     *    {@code ServerTaskException}.
     */
    public ServerTaskException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Construct a new {@code ServerTaskException} with the
     * specified {@code cause} and a detail message of
     * ({@code cause == null ? null : cause.toString()}) (which
     * typically contains the class and detail message of {@code cause}).
     *
     * @param cause The cause of this {@code ServerTaskException}.
     *     A {@code null} value is permitted and indicates that the cause is
     *     nonexistent or unknown.
     */
    public ServerTaskException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new {@code ServerTaskException} with the current
     * stack trace, the specified detail message and the specified cause.
     *
     * @param detailMessage The {@code detailMessage} for this
     *    {@code ServerTaskException}.
     * @param cause The cause of this {@code ServerTaskException}.
     *     A {@code null} value is permitted and indicates that the cause is
     *     nonexistent or unknown.
     */
    public ServerTaskException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
