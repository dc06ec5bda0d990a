// Stand-in for ftp4j's FTPClient (ftp4j is not served by any registry). It keeps ftp4j's calls and hands the real
// work on to Apache commons-net's FTPClient: connect, login, change directory, list, and upload in binary mode over
// a passive data connection, telling an FTPDataTransferListener how the upload goes, and disconnect.
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.parser.ParserInitializationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FTPClient {

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int BUFFER_SIZE = 8192;

    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    private boolean authenticated;

    /** One exchange with the server, through commons-net. */
    private interface Exchange<T> {
        T run() throws IOException;
    }

    public FTPClient() {
        ftp.setConnectTimeout(CONNECT_TIMEOUT_MS);
    }

    public synchronized String[] connect(String host, int port)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        if (ftp.isConnected()) {
            throw new IllegalStateException("Client already connected to " + host + " on port " + port);
        }
        try {
            ftp.connect(host, port);
        } catch (MalformedServerReplyException e) {
            closeQuietly();
            throw new FTPIllegalReplyException();
        }
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            FTPException refused = replyError();
            closeQuietly();
            throw refused;
        }
        authenticated = false;
        return replyMessages();
    }

    public synchronized void login(final String username, final String password)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        ensureConnected();
        authenticated = false;
        boolean loggedIn = exchange(new Exchange<Boolean>() {
            @Override
            public Boolean run() throws IOException {
                return ftp.login(username, password);
            }
        });
        if (!loggedIn) {
            throw replyError();
        }
        authenticated = true;
        // Every transfer after login goes in binary mode over a passive data connection. ftp4j is
        // also passive by default, but its default type is automatic, which sends files with text
        // extensions in textual mode.
        ftp.enterLocalPassiveMode();
        boolean binary = exchange(new Exchange<Boolean>() {
            @Override
            public Boolean run() throws IOException {
                return ftp.setFileType(FTP.BINARY_FILE_TYPE);
            }
        });
        if (!binary) {
            throw replyError();
        }
    }

    public synchronized void changeDirectory(final String path)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        ensureAuthenticated();
        boolean changed = exchange(new Exchange<Boolean>() {
            @Override
            public Boolean run() throws IOException {
                return ftp.changeWorkingDirectory(path);
            }
        });
        if (!changed) {
            throw replyError();
        }
    }

    public synchronized FTPFile[] list()
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException,
            FTPDataTransferException, FTPAbortedException, FTPListParseException {
        ensureAuthenticated();
        org.apache.commons.net.ftp.FTPFile[] entries;
        try {
            entries = exchange(new Exchange<org.apache.commons.net.ftp.FTPFile[]>() {
                @Override
                public org.apache.commons.net.ftp.FTPFile[] run() throws IOException {
                    return ftp.listFiles();
                }
            });
        } catch (ParserInitializationException e) {
            throw new FTPListParseException();
        }
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            throw replyError();
        }
        List<FTPFile> files = new ArrayList<>();
        for (org.apache.commons.net.ftp.FTPFile entry : entries) {
            if (entry != null && entry.getName() != null) {
                // Only the entry's name is carried into the returned FTPFile, whereas ftp4j's list
                // fills in each entry's type, size and modification date as parsed from the
                // listing.
                files.add(new FTPFile(entry.getName()));
            }
        }
        return files.toArray(new FTPFile[0]);
    }

    public synchronized void upload(File file, FTPDataTransferListener listener)
            throws IllegalStateException, FileNotFoundException, IOException, FTPIllegalReplyException,
            FTPException, FTPDataTransferException, FTPAbortedException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        InputStream in = new FileInputStream(file);
        try {
            upload(file.getName(), in, 0, 0, listener);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // The upload's own outcome stands.
            }
        }
    }

    public synchronized void upload(final String fileName, InputStream inputStream, long restartAt,
                                    long streamOffset, FTPDataTransferListener listener)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException,
            FTPDataTransferException, FTPAbortedException {
        ensureAuthenticated();
        skipFully(inputStream, streamOffset);
        ftp.setRestartOffset(restartAt > 0 ? restartAt : 0);
        OutputStream out = exchange(new Exchange<OutputStream>() {
            @Override
            public OutputStream run() throws IOException {
                return ftp.storeFileStream(fileName);
            }
        });
        if (out == null) {
            throw replyError();
        }
        if (listener != null) {
            listener.started();
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, length);
                if (listener != null) {
                    listener.transferred(length);
                }
            }
            out.close();
        } catch (IOException e) {
            try {
                out.close();
                ftp.completePendingCommand();
            } catch (IOException ignored) {
                // The control connection may be gone as well; the transfer error is what is reported.
            }
            if (listener != null) {
                listener.failed();
            }
            throw new FTPDataTransferException("I/O error in data transfer", e);
        }
        boolean stored = exchange(new Exchange<Boolean>() {
            @Override
            public Boolean run() throws IOException {
                return ftp.completePendingCommand();
            }
        });
        if (!stored) {
            if (listener != null) {
                listener.failed();
            }
            throw replyError();
        }
        if (listener != null) {
            listener.completed();
        }
    }

    public synchronized boolean isConnected() {
        return ftp.isConnected();
    }

    public synchronized void disconnect(boolean sendQuitCommand)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        ensureConnected();
        try {
            if (sendQuitCommand) {
                exchange(new Exchange<Boolean>() {
                    @Override
                    public Boolean run() throws IOException {
                        return ftp.logout();
                    }
                });
            }
        } finally {
            authenticated = false;
            ftp.disconnect();
        }
    }

    private <T> T exchange(Exchange<T> exchange) throws IOException, FTPIllegalReplyException {
        try {
            return exchange.run();
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException();
        }
    }

    private void ensureConnected() {
        if (!ftp.isConnected()) {
            throw new IllegalStateException("Client not connected");
        }
    }

    private void ensureAuthenticated() {
        ensureConnected();
        if (!authenticated) {
            throw new IllegalStateException("Client not authenticated");
        }
    }

    /** The last reply's text lines without their reply codes. */
    private String[] replyMessages() {
        String[] lines = ftp.getReplyStrings();
        if (lines == null) {
            return new String[0];
        }
        String[] messages = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            boolean coded = line.length() >= 4 && Character.isDigit(line.charAt(0))
                    && Character.isDigit(line.charAt(1)) && Character.isDigit(line.charAt(2))
                    && (line.charAt(3) == ' ' || line.charAt(3) == '-');
            messages[i] = coded ? line.substring(4) : line;
        }
        return messages;
    }

    private FTPException replyError() {
        StringBuilder message = new StringBuilder();
        for (String line : replyMessages()) {
            if (message.length() > 0) {
                message.append(' ');
            }
            message.append(line);
        }
        return new FTPException(ftp.getReplyCode(), message.toString());
    }

    private void closeQuietly() {
        try {
            ftp.disconnect();
        } catch (IOException e) {
            // Already unusable.
        }
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        long left = count;
        while (left > 0) {
            long skipped = in.skip(left);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    throw new IOException("The stream ends before offset " + count);
                }
                skipped = 1;
            }
            left -= skipped;
        }
    }
}
