// Stand-in for libdecode.so, the decoder's native library (not in the tree; no registry serves
// it): CDecoder's native methods that the app calls, for Robolectric, which runs the app here.
// It is a Robolectric shadow of CDecoder, registered in src/test/resources/robolectric.properties
// for every run (the start and the tests); Robolectric skips CDecoder's System.loadLibrary.
// It reads the .otrkey format of the stand-ins (ours, written by stubs/service/otrservice/
// ServiceState.encode): "OTRKEYFILE", a header "FN=name&SZ=n&OH=md5 decoded&FH=md5 stored&"
// padded with spaces to byte 512, then the content XORed with the key of the decode service.
// Like the library it reports progress through CDecoder.callback(int), messages through
// CDecoder.writeMessage, and reads the run's client parameters and overwrite setting.
package com.eltaza.otrapp2.decoder;

import com.eltaza.otrapp2.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

@Implements(CDecoder.class)
public class LibDecode {

    private static final int HEADER = 512;

    private static FileDescriptor input;
    private static FileDescriptor output;
    /** Header of the file checked last; null when the check failed. */
    private static Map<String, String> header;

    @Implementation
    protected static void initIDs() {
    }

    @Implementation
    protected static long getFileDescriptorLength(FileDescriptor fd) {
        try {
            return new FileInputStream(fd).getChannel().size();
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static boolean giveFileDescriptors(FileDescriptor fdLog, FileDescriptor fdSettings) {
        input = fdLog;
        output = fdSettings;
        return true;
    }

    /**
     * Signature, header and size; with bShowLoc also the stored content against its md5, with
     * progress.
     */
    @Implementation
    protected static String checkOTRFileDescr(boolean bShowLoc, boolean bCheck, long length) {
        header = null;
        try {
            InputStream in = new FileInputStream(input);
            byte[] head = new byte[HEADER];
            if (readFully(in, head) < HEADER || !"OTRKEYFILE".equals(new String(head, 0, 10, StandardCharsets.US_ASCII))) {
                return "Error: This is not an otrkey file!&strId:file_nootrkey";
            }
            Map<String, String> fields = pairs(new String(head, 10, HEADER - 10, StandardCharsets.US_ASCII).trim());
            long size = Long.parseLong(fields.get("SZ"));
            if (length != HEADER + size) {
                return "Error: The file is incomplete. File size must be " + (HEADER + size) + " bytes.&strId:file_incomplete_decode";
            }
            if (bShowLoc) {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                int percent = -1;
                while ((n = in.read(buffer)) > 0) {
                    md5.update(buffer, 0, n);
                    done += n;
                    percent = progress(percent, done, size);
                }
                if (!hex(md5.digest()).equals(fields.get("FH"))) {
                    return "Error: The file is damaged!&strId:file_corrupt_decode";
                }
            }
            header = fields;
            return "File is OK. Its size is " + length + " bytes.&strId:file_ok_size";
        } catch (Exception e) {
            return "Error: The file cannot be read!&strId:file_incomplete_decode";
        }
    }

    /**
     * The key request for the file checked last: account, file name and hash, and the run's client
     * parameters. The file's name comes from its header.
     */
    @Implementation
    protected static String getRequest(String strFileSrc, String strEmail, String strPwd) {
        if (header == null || strEmail == null || strEmail.isEmpty() || strPwd == null || strPwd.isEmpty()) {
            return "Error 100";
        }
        return "A=" + DecoderLogger.encodeParam(strEmail) + "&P=" + DecoderLogger.encodeParam(strPwd)
                + "&FN=" + DecoderLogger.encodeParam(header.get("FN")) + "&OH=" + header.get("OH")
                + DecoderLogger.current.clientParams + "&";
    }

    /**
     * Decodes the file checked last with the key of the service's reply into the output, with
     * progress. An output that has content is kept when the run must not overwrite.
     */
    @Implementation
    protected static String decodeFileDescr(String strSend) {
        String key = pairs(strSend).get("KEY");
        if (header == null || key == null || key.isEmpty()) {
            return "Error: There is no key to decode with!&strId:decode_data_empty";
        }
        String src = header.get("FN");
        String dst = src.replaceAll("\\.otrkey$", "");
        try {
            FileChannel out = new FileOutputStream(output).getChannel();
            if (out.size() > 0) {
                CDecoder.writeMessage(R.string.output_exists, new Object[]{dst});
                if (DecoderLogger.current.dontOverwrite) {
                    CDecoder.writeMessage(R.string.wontbe_overwritten, null);
                    return "Error: The output file exists already!";
                }
                CDecoder.writeMessage(R.string.willbe_overwritten, null);
                out.truncate(0);
            }
            InputStream in = new FileInputStream(input);
            in.skip(HEADER);
            long size = Long.parseLong(header.get("SZ"));
            byte[] k = key.getBytes(StandardCharsets.US_ASCII);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            int percent = -1;
            while ((n = in.read(buffer)) > 0) {
                for (int i = 0; i < n; i++) {
                    buffer[i] ^= k[(int) ((done + i) % k.length)];
                }
                md5.update(buffer, 0, n);
                out.write(java.nio.ByteBuffer.wrap(buffer, 0, n));
                done += n;
                percent = progress(percent, done, size);
            }
            if (!hex(md5.digest()).equals(header.get("OH"))) {
                return "Error: The decoded file is damaged!&strId:file_corrupt_decode";
            }
            return "The file '" + src + "' was decoded successfully to '" + dst + "'.&strId:decoded_ok";
        } catch (Exception e) {
            return "Error: Writing the output failed!&strId:decode_write_error";
        }
    }

    /** Calls CDecoder.callback for each new percent. */
    private static int progress(int last, long done, long total) throws ReflectiveOperationException {
        int percent = total == 0 ? 100 : (int) (done * 100 / total);
        for (int p = last + 1; p <= percent; p++) {
            Method callback = CDecoder.class.getDeclaredMethod("callback", int.class);
            callback.setAccessible(true);
            callback.invoke(null, p);
        }
        return Math.max(last, percent);
    }

    private static int readFully(InputStream in, byte[] b) throws IOException {
        int done = 0;
        int n;
        while (done < b.length && (n = in.read(b, done, b.length - done)) > 0) {
            done += n;
        }
        return done;
    }

    private static Map<String, String> pairs(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return map;
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) {
            b.append(String.format("%02x", x & 0xff));
        }
        return b.toString();
    }
}
