/*
 * Singleton HTTP handler that streams one selected media file, with byte-range support. serve
 * takes the name after the last slash of the request path and matches it against the current file,
 * the document file or the listed files. It then parses any Range header and returns a 200, 206,
 * 416, 404 or 403 response built on a ContentStream. The Context is held weakly and replaced on
 * each getInstance call.
 */
package com.eltaza.otrapp2.explorer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

public final class FileExplorer extends HttpStreamServer {

	private static final Pattern MEDIA_PATTERN = Pattern.compile("^.*\\.(?i)(mp3|wma|wav|aac|ogg|m4a|flac|mp4|avi|mpg|mpeg|3gp|3gpp|mkv|flv|rmvb)$");
	private static FileExplorer instance = null;

	protected List<File> files;
	private WeakReference<Context> contextRef;
	private File currentFile;
	private DocumentFile documentFile;

	private FileExplorer() throws IOException {
		super(new File("."));
	}

	/**
	 * Creates the instance on the first call, turning a construction IOException into
	 * IllegalStateException; later calls only swap in the new Context.
	 */
	public static FileExplorer getInstance(Context context) {
		if (instance == null) {
			try {
				instance = new FileExplorer();
			} catch (IOException e) {
				e.printStackTrace();
				throw new IllegalStateException(e);
			}
		}
		instance.contextRef = new WeakReference<>(context);
		return instance;
	}

	/**
	 * Selecting a document drops the current file and the file list, so later names match only the
	 * document.
	 */
	public final void setDocumentFile(DocumentFile file) {
		this.currentFile = null;
		this.documentFile = file;
		this.files = null;
	}

	// Returns the part after the last '/', or the whole uri when it has none
	private static String parseFilename(String uri) {
		if ((uri == null) || (uri.length() < 2)) return null;
		int slashPos = uri.lastIndexOf('/');
		if (slashPos == -1) return uri;
		return uri.substring(slashPos + 1);
	}

	@Override
	public final Response2 serve(String uri, Properties header) {
		Response2 res;
		try {
			String filename = parseFilename(uri);
			File file = null;
			if ((currentFile != null) && (filename.equals(currentFile.getName()))) {
				file = currentFile;
			} else if ((documentFile == null) || (!filename.equals(documentFile.getName()))) {
				if (files != null) {
					for (File f : files) {
						if ((f != null) && (f.getName().equals(filename))) {
							file = f;
							break;
						}
					}
				}
			}

			// Gives 404 only when no listed file matched and no document is set.
			if ((file == null) && (documentFile == null)) {
				res = new Response2("404 Not Found", "text/plain", null);
			} else {
				String range = header.getProperty("range");
				long start = 0;
				long end = -1;

				// For bytes=4000- start is 4000 and the empty end becomes 0; for bytes=-500 the
				// dash is at index 0, so start stays 0 and the whole file is sent.
				if ((range != null) && range.startsWith("bytes=")) {
					range = range.substring("bytes=".length());
					int minus = range.indexOf('-');
					if (minus > 0) {
						try {
							start = TextUtils.isEmpty(range.substring(0, minus)) ? 0 : Long.parseLong(range.substring(0, minus));
							end = TextUtils.isEmpty(range.substring(minus + 1)) ? 0 : Long.parseLong(range.substring(minus + 1));
						} catch (NumberFormatException ignored) {
						}
					}
				}

				Log.d("Explorer", "Request: " + range + " from: " + start + ", to: " + end);

				ContentStream contentStream;
				// From Lollipop on, the document file is always streamed, whichever file matched
				// the name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					contentStream = new ContentStream(contextRef.get(), documentFile.getUri(), documentFile.length(), documentFile.getName());
				} else {
					if (file != null) {
						contentStream = new ContentStream(contextRef.get(), Uri.fromFile(file), file.length(), file.getName());
					} else {
						return new Response2("404 Not Found", "text/plain", null);
					}
				}

				long fileLen = contentStream.getLength();

				// A missing range, or one starting at 0, takes the 200 branch and sends the whole
				// file.
				if ((range != null) && (start > 0)) {
					if (start >= fileLen) {
						res = new Response2("416 Requested Range Not Satisfiable", "text/plain", null);
						res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
					} else {
						// An end of 0 or one past the file is clamped to the last byte:
						// bytes=4000- on a 10000-byte file gives end 9999.
						if ((end < start) || (end >= fileLen)) {
							end = fileLen - 1;
						}
						// Bytes from start to end inclusive: a 10000-byte file read from 4000 with no
						// end gives 6000.
						long newLen = end - start + 1;
						if (newLen < 0) {
							newLen = 0;
						}
						Log.d("Explorer", "start=" + start + ", endAt=" + end + ", newLen=" + newLen);
						// Only records the offset; open later skips the stream to it.
						contentStream.seek(start);
						Log.d("Explorer", "Skipped " + start + " bytes");
						res = new Response2("206 Partial Content", contentStream.getMimeType(), contentStream);
						res.addHeader("Content-length", String.valueOf(newLen));
						res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileLen);
					}
				} else {
					contentStream.rewind();
					res = new Response2("200 OK", contentStream.getMimeType(), contentStream);
					res.addHeader("Content-Length", String.valueOf(fileLen));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception thrown above ends here and becomes a 403 response.
			res = new Response2("403 Forbidden", "text/plain", null);
		}
		// Every response, errors included, advertises range support.
		res.addHeader("Accept-Ranges", "bytes");
		Log.d("Explorer", "res=" + res.headers.toString());
		return res;
	}

}
