// Stand-in for ftp4j's FTPAbortedException (ftp4j is not served by any registry): a data transfer was aborted.
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {

    private static final long serialVersionUID = 1L;

    public FTPAbortedException() {
    }
}
