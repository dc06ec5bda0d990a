// Stand-in for ftp4j's FTPDataTransferException (ftp4j is not served by any registry): an I/O error on the data
// connection.
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception {

    private static final long serialVersionUID = 1L;

    public FTPDataTransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
