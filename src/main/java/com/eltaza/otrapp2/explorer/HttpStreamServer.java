package com.eltaza.otrapp2.explorer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.Properties;

/**
 * Small HTTP server on port 7871 (the port of the links DownloadedFragment casts): each request's
 * path and headers (names in lower case) go to serve(), and the Response2 it returns is sent,
 * its ContentStream opened and read to the end.
 */
public abstract class HttpStreamServer {

	protected final File root;
	private final ServerSocket serverSocket;

	public HttpStreamServer(File root) throws IOException {
		this.root = root;
		serverSocket = new ServerSocket(7871);
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								answer(socket);
							}
						}).start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "HttpStreamServer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public abstract Response2 serve(String uri, Properties header);

	private void answer(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String[] request = String.valueOf(in.readLine()).split(" ");
			Properties header = new Properties();
			String line;
			while ((line = in.readLine()) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					header.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
				}
			}
			if (request.length < 2) {
				return;
			}
			Response2 response = serve(request[1], header);
			StringBuilder head = new StringBuilder("HTTP/1.0 ").append(response.status)
					.append("\r\nContent-Type: ").append(response.mimeType).append("\r\n");
			for (String name : response.headers.stringPropertyNames()) {
				head.append(name).append(": ").append(response.headers.getProperty(name)).append("\r\n");
			}
			OutputStream out = socket.getOutputStream();
			out.write(head.append("\r\n").toString().getBytes("ISO-8859-1"));
			if (response.data != null && !"HEAD".equals(request[0])) {
				response.data.open();
				try {
					byte[] buffer = new byte[response.data.bufferSize];
					int read;
					// The body ends where its announced length does, so a range ends at its end.
					String length = response.headers.getProperty("Content-length", response.headers.getProperty("Content-Length"));
					long left = length == null ? Long.MAX_VALUE : Long.parseLong(length);
					while (left > 0 && (read = response.data.read(buffer)) > 0) {
						out.write(buffer, 0, (int) Math.min(read, left));
						left -= read;
					}
				} finally {
					response.data.stream.close();
				}
			}
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}
}
