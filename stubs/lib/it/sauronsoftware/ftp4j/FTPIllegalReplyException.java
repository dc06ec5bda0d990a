// Stand-in for ftp4j's FTPIllegalReplyException (ftp4j is not served by any registry): the server sent a reply
// that is not FTP.
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {

    private static final long serialVersionUID = 1L;

    public FTPIllegalReplyException() {
    }
}
