/*
 * Looks up a Gravatar profile for one email address off the main thread and reports it to a
 * callback. The constructor keeps the callback and a weak reference to the context, and execute is
 * then given exactly one email. On the worker thread the profile JSON is read through the file
 * cache, which is handed a supplier that asks OtrApiClient for it. The first entry of that JSON is
 * turned into a NamedItem. On the UI thread the callback gets onProfileLoaded with that item, or
 * onNoProfile when fetchProfile returned null.
 */
package com.eltaza.otrapp2.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Process;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.NamedItem;
import com.eltaza.otrapp2.http.cache.CacheStore;
import com.eltaza.otrapp2.http.cache.ContentSupplier;
import com.eltaza.otrapp2.http.cache.FileCache;
import com.eltaza.otrapp2.util.AppUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

@SuppressWarnings({"ConstantConditions", "TryFinallyCanBeTryWithResources"})
public final class GravatarTask extends AsyncTask<String, Void, NamedItem> {

    // Must be non-null, because onPostExecute calls it with no check.
    private GravatarCallback listener = null;
    // Weak, so the running task does not hold on to a context that has been destroyed.
    private WeakReference<Context> contextRef = null;

    public interface GravatarCallback {

        void onProfileLoaded(@NonNull NamedItem profile);

        void onNoProfile();
    } //-- interface GravatarCallback --//

    @Override
    protected final void onPreExecute() {

    }

    public GravatarTask(Context context, GravatarCallback listener) {
        AppUtils.onResume();
        this.listener = listener;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected final NamedItem doInBackground(String... params) {
        return this.fetchProfile(params);
    }

    @Override
    protected final void onPostExecute(final NamedItem gravatarProfile) {
        if (gravatarProfile != null) this.listener.onProfileLoaded(gravatarProfile);
        else this.listener.onNoProfile();
    }

    private NamedItem fetchProfile(final String... params) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Anything but exactly one argument throws here on the worker thread, so neither callback
        // runs.
        if (params.length != 1) throw new IllegalArgumentException("Gravatar Task requires an email passed to it.");

        final String email = params[0];
        // A null or empty email returns null, which becomes onNoProfile.
        if (email == null || email.equals("")) return null;

        FileCache cache = (FileCache) CacheStore.getInstance(this.contextRef.get());
        String cacheKey = "GravatarProfile=" + email;
        // 7 days × 24 h × 3,600 s × 1,000 ms = 604,800,000 ms.
        long expiryLowerBound = 604800000L; // 1 week

        ContentSupplier contentSupplier = new ContentSupplier() {

            @Override
            public final String get() {
                return OtrApiClient.getInstance(GravatarTask.this.contextRef.get()).getGravatarProfile(email);
            }
        };

        String result = cache.fetch(cacheKey, expiryLowerBound, contentSupplier);

        if (TextUtils.isEmpty(result)) {
            return null;
        } else try {
            AppUtils.onResume();
            JSONObject root = new JSONObject(result);

            // A missing or empty entry array, or any missing field, throws JSONException. It is
            // caught below, so a partial profile also ends in onNoProfile.
            JSONObject entry = root.getJSONArray("entry").getJSONObject(0);
            JSONObject nameTree = entry.getJSONObject("name");

            return new NamedItem(entry.getString("id"),
                                 entry.getString("hash"),
                                 entry.getString("displayName"),
                                 nameTree.getString("givenName"),
                                 nameTree.getString("familyName"),
                                 nameTree.getString("formatted"));
        } catch (Exception ex) {
            new StringBuilder("E::").append(ex.toString());
            AppUtils.onResume();
            return null;
        }
    }
} // class GravatarTask //--
