/*
 * Sends each show that has a method URL to the hoster and gathers every non-empty reply, with the
 * show's EPG id and title, into a JSON array. It then walks that array and saves one boolean
 * preference per EPG id, true only when the reply was exactly "OK". The callback gets
 * onProgress(errors) when any reply failed, onStart when all replies were OK, or onProgress(0)
 * when nothing was gathered, and then onFinished.
 */
package com.eltaza.otrapp2.http;

import android.text.TextUtils;

import com.eltaza.otrapp2.http.callback.ProgressCallback;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the shows to the hoster and remembers for each show whether it was accepted
 */
public final class EpgHosterSender implements Runnable
{

	final OtrApiClient client;
	final EpgEntry[] entries;
	final ProgressCallback callback;

	public EpgHosterSender(OtrApiClient client, EpgEntry[] entries, ProgressCallback callback) {
		this.client = client;
		this.entries = entries;
		this.callback = callback;
	}

	@Override
	public void run() {

		JSONArray list = new JSONArray();

		for (EpgEntry e : entries) {
			// Shows without a method URL are skipped, so their stored flag is left as it was.
			if (e.methodUrl != null) {
				try {
					String title = e.title;
					// The client instance comes from getInstance with the context in
					// client.contextRef, so that context must still be alive. A null or empty
					// reply keeps the show out of the list.
					String returned = OtrApiClient.getInstance(client.contextRef.get()).sendToHoster(title, e.methodUrl);
					if (!TextUtils.isEmpty(returned)) {
						JSONObject object = new JSONObject();
						object.put("epgId", e.epgId);
						object.put("title", e.title);
						object.put("returned", returned);
						list.put(object);
					}
				} catch (JSONException je) {
					new StringBuilder("E::").append(je.toString());
					AppUtils.onPause();
				}
			}
		}
		new StringBuilder("input=").append(list);
		AppUtils.onStart();

		if (list.length() > 0) {
			try {
				int errors = 0;
				for (int i = 0; i < list.length(); i++) {
					JSONObject e = list.getJSONObject(i);
					long epgId = e.getLong("epgId");
					// Any reply other than exactly "OK" counts as an error. For example, replies
					// "OK", "FAIL", "OK" store true, false, true and call onProgress(1).
					if (!e.getString("returned").equals("OK")) {
						++errors;
						AppUtils.saveBooleanPreference(client.contextRef.get().getApplicationContext(), "com.eltaza.otrapp.DownloadShow.homeloaded=" + epgId, false);
					} else {
						AppUtils.saveBooleanPreference(client.contextRef.get().getApplicationContext(), "com.eltaza.otrapp.DownloadShow.homeloaded=" + epgId, true);
					}
				}
				if (errors > 0 || list.length() == 0) {
					callback.onProgress(errors);
				} else {
					callback.onStart();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Reached when no show produced a reply.
			callback.onProgress(0);
		}
		callback.onFinished();
	}

}
