/*
 * Deletes each FTP push job by sending one GET request per id to the delete endpoint, with the API
 * key appended and the URL recorded through setLastUrl. A failure for one id does not stop the
 * loop. The callback gets onError before any request, then onStart and onFinished once every id
 * has been tried.
 */
package com.eltaza.otrapp2.http;

import com.eltaza.otrapp2.http.callback.ProgressCallback;
import com.eltaza.otrapp2.util.AppUtils;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the server to delete the given FTP push jobs.
 */
public final class FtpPushDeleteTask implements Runnable
{

	final OtrApiClient client;
	final ProgressCallback callback;
	final Long[] ids;

	public FtpPushDeleteTask(OtrApiClient client, ProgressCallback callback, Long[] ids) {
		this.client = client;
		this.callback = callback;
		this.ids = ids;
	}

	@Override
	public void run() {
		callback.onError();
		for (long ftpPushId : ids) {
			OtrApiClient api = OtrApiClient.getInstance(client.contextRef.get());
			Response response = null;
			try {
				response = api.execute(new Request.Builder()
						.url(api.setLastUrl("https://www.media-archive.example/downloader/api/deleteftppush.php?ftppush_id="
								+ ftpPushId + "&api=true&cs=" + api.getApiKey())).build());
				// The shared session is reset only when the response counts as an error and
				// resetOnError is set.
				if (response != null && api.isErrorResponse(response) && api.resetOnError) {
					OtrApiClient.resetSession();
				}
			} catch (IOException e) {
				new StringBuilder("E::").append(e.toString());
				AppUtils.onPause();
			} catch (SecurityException e) {
				// A SecurityException goes to onSecurityError and the loop moves on to the next
				// id.
				api.onSecurityError();
			} finally {
				// The body is closed in finally so the connection is released even when the error
				// check throws.
				if (response != null)
					response.body().close();
			}
		}
		callback.onStart();
		callback.onFinished();
	}

}
