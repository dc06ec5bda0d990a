/*
 * Wraps a content or file Uri as a byte stream that tracks a read position, so reads can start at
 * a chosen offset. seek and rewind only change the position. open closes any earlier stream,
 * reopens the source and skips to that position, so it must run after seek or rewind and before
 * read.
 */
package com.eltaza.otrapp2.explorer;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class ContentStream {

	private final Context context;
	protected final Uri uri;
	protected final String mimeType;
	protected long position;
	protected final long length;
	protected final String fileName;
	protected final int bufferSize;
	InputStream stream;

	public ContentStream(Context context, Uri uri, long length, String fileName) {
		this.context = context;
		this.position = 0;
		this.length = length;
		// Every stream reports video/mp4, whatever the file holds.
		this.mimeType = "video/mp4";
		this.fileName = fileName;
		this.uri = uri;
		this.bufferSize = 4096;
	}

	public final void open() throws IOException {
		try {
			if (stream != null) {
				stream.close();
			}
			// content: Uris open through a ContentResolver file descriptor; any other scheme is
			// read as a local file path.
			if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
				ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
				if (descriptor != null) {
					stream = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
				} else {
					throw new FileNotFoundException(uri.toString());
				}
			} else {
				stream = new FileInputStream(new File(uri.getPath()));
			}
			if (position > 0) {
				stream.skip(position);
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public final int read(byte[] buffer) throws IOException {
		// Always asks for bufferSize (4096) bytes, so the buffer must hold at least that many; the
		// -1 returned at end of stream leaves position unchanged.
		final int num = stream.read(buffer, 0, bufferSize);
		if (num > 0) {
			position += num;
		}
		return num;
	}

	public final long seek(long position) {
		this.position = position;
		return this.position;
	}

	public final String getMimeType() {
		return mimeType;
	}

	public final long getLength() {
		return length;
	}

	public final void rewind() {
		this.position = 0;
	}

}
