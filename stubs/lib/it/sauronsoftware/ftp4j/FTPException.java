// Stand-in for ftp4j's FTPException (ftp4j is not served by any registry): the server answered a command with an
// error reply.
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public FTPException(int code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public String toString() {
        return getClass().getName() + " [code=" + code + ", message= " + getMessage() + "]";
    }
}
