// Stand-in for ftp4j's FTPListParseException (ftp4j is not served by any registry): the server's directory listing
// could not be read.
package it.sauronsoftware.ftp4j;

public class FTPListParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public FTPListParseException() {
    }
}
