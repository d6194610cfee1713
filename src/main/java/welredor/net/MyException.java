package welredor.net;

/**
 * Carries no message; callers copy another exception's stack trace into it instead.
 */
public class MyException  extends Exception {

    /**
     * Creates a new instance of <code>MyException</code> without detail
     * message.
     */
    public MyException() {
    }
}
