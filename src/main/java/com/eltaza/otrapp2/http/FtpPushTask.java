/*
 * Loads the stored FTP settings and passes host, port, user, password and directory with the
 * target to sendFtpPush. It then pulls the text between RESULT tags out of the reply. ADDED leads
 * to onStart, DOUBLE to onProgress(1) and ERROR to onProgress(3). Any other text, or no tag at
 * all, leads to onProgress(0). onFinished always comes last.
 */
package com.eltaza.otrapp2.http;

import com.eltaza.otrapp2.http.callback.ProgressCallback;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends a download to the FTP-Server
 */
public final class FtpPushTask implements Runnable
{

	final OtrApiClient client;
	final String target;
	final ProgressCallback callback;

	public FtpPushTask(OtrApiClient client, String target, ProgressCallback callback) {
		this.client = client;
		this.target = target;
		this.callback = callback;
	}

	@Override
	public void run() {
		String resultContent = null;

		AppSettings settings = AppSettings.getInstance(client.contextRef.get()).load();
		String responseString = client.sendFtpPush(target, settings.ftpHost, settings.ftpPort, settings.ftpUsername,
				settings.ftpPassword, settings.ftpDirectory);

		// The dot does not match line breaks, so the result must sit on one line. Because .+ is
		// greedy, whitespace inside the tags stays in the group, and the switch then compares that
		// text exactly.
		Pattern pattern = Pattern.compile("<RESULT>\\s*?(.+)\\s*?</RESULT>");
		Matcher matchers = pattern.matcher(responseString);
		if (matchers.find()) {
			resultContent = matchers.group(1);
		}

		if (resultContent != null) {
			switch (resultContent) {
				case "ADDED":
					callback.onStart();
					break;
				case "DOUBLE":
					callback.onProgress(1);
					break;
				case "ERROR":
					callback.onProgress(3);
					break;
				default:
					// The text is unknown, so it is treated like a missing result.
					AppUtils.onPause();
					callback.onProgress(0);
					break;
			}
		} else {
			callback.onProgress(0);
		}

		callback.onFinished();
	}

}
