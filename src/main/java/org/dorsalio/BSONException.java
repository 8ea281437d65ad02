package org.dorsalio;

public class BSONException extends Exception {

    /**
     * Creates a new instance of <code>BSONException</code> without detail
     * message.
     */
    public BSONException() {
    }

    public BSONException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs an instance of <code>BSONException</code> with the specified
     * detail message.
     *
     * @param msg the detail message.
     */
    public BSONException(String msg) {
        super(msg);
    }

    public BSONException(Throwable throwable) {
        super(throwable);
    }
    
}
