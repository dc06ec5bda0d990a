package com.eltaza.otrapp2.http;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.pojo.UpdateInfo;
import com.eltaza.otrapp2.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Simple client for plain downloads, the decoder key service and the app update check. It uses
 * the OkHttpClient of {@link OtrApiClient}, so the same service address applies.
 */
public final class ApiClient {

    /** Version code of this build, used when the package manager cannot tell. */
    private static final int OWN_VERSION_CODE = 230;

    private static ApiClient instance = null;

    volatile WeakReference<Context> contextRef = new WeakReference<>(null);

    private ApiClient() {
    }

    @NonNull
    public static synchronized ApiClient getInstance(@Nullable Context context) {
        if (instance == null) {
            instance = new ApiClient();
        }
        if (context != null) {
            Context appContext = context.getApplicationContext();
            instance.contextRef = new WeakReference<>(appContext != null ? appContext : context);
        }
        return instance;
    }

    @NonNull
    public static synchronized ApiClient getInstance() {
        if (instance == null || instance.contextRef.get() == null) {
            return getInstance(App.appContext != null ? App.appContext.get() : null);
        }
        return instance;
    }

    /**
     * GET; the body stream of a 2xx reply, or null. The caller closes it.
     */
    @Nullable
    public InputStream openUrlStream(String url) {
        Response response = null;
        try {
            response = execute(request(url, false));
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                return body.byteStream();
            }
        } catch (IOException | RuntimeException e) {
            new StringBuilder("E::").append(e.toString()).append(" for ").append(url);
            AppUtils.onPause();
        }
        if (response != null) {
            response.close();
        }
        return null;
    }

    /**
     * Like {@link #openUrlStream(String)}, but an empty stream instead of null.
     */
    @NonNull
    public InputStream openUrlStreamOrEmpty(String url) {
        InputStream stream = openUrlStream(url);
        return stream != null ? stream : new ByteArrayInputStream(new byte[0]);
    }

    /**
     * POST without a body; the reply as text, or "".
     */
    @NonNull
    public String postUrl(String url) {
        Response response = null;
        try {
            response = execute(request(url, true));
            ResponseBody body = response.body();
            return response.isSuccessful() && body != null ? body.string() : "";
        } catch (IOException | RuntimeException e) {
            new StringBuilder("E::").append(e.toString()).append(" for ").append(url);
            AppUtils.onPause();
            return "";
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Preview image URL of the show, or "" (worker thread: may load the API key).
     */
    @NonNull
    public String getPreviewImage(@Nullable EpgEntry entry) {
        if (entry == null || entry.epgId <= 0) {
            return "";
        }
        OtrApiClient client = OtrApiClient.getInstance(contextRef.get());
        if (TextUtils.isEmpty(client.getApiKey())) {
            return "";
        }
        try {
            return client.getImageUrl(entry);
        } catch (UnsupportedOperationException e) {
            return "";
        }
    }

    /**
     * Asks the service for the latest app version.
     *
     * @throws IOException when the service gives no usable answer
     */
    @NonNull
    public UpdateInfo getAppUpdateInfo() throws IOException {
        Response response = execute(request(OtrApiClient.apiUrl("android/version.php"), false));
        String xml;
        try {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            xml = body.string();
        } finally {
            response.close();
        }
        String versionCode = tag(xml, "VERSIONCODE");
        if (versionCode == null || versionCode.length() == 0 || !TextUtils.isDigitsOnly(versionCode)) {
            throw new IOException("No version in the reply");
        }
        UpdateInfo info = new UpdateInfo();
        info.versionCode = Integer.parseInt(versionCode);
        String versionName = tag(xml, "VERSIONNAME");
        if (!TextUtils.isEmpty(versionName)) {
            info.versionName = versionName;
        }
        info.changelog = tag(xml, "CHANGELOG");
        String timestamp = tag(xml, "TIMESTAMP");
        if (timestamp != null && timestamp.length() > 0 && TextUtils.isDigitsOnly(timestamp)) {
            info.timestamp = Long.parseLong(timestamp);
        }
        info.updateAvailable = info.versionCode > installedVersionCode();
        return info;
    }

    private int installedVersionCode() {
        Context context = contextRef.get();
        if (context != null) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                new StringBuilder("E::").append(e.toString());
                AppUtils.onPause();
            }
        }
        return OWN_VERSION_CODE;
    }

    @NonNull
    private Response execute(@NonNull Request request) throws IOException {
        OtrApiClient client = OtrApiClient.getInstance(contextRef.get());
        client.setLastUrl(request.url().toString());
        return client.httpClient.newCall(request).execute();
    }

    /**
     * @throws IllegalArgumentException for text that is no http(s) URL
     */
    @NonNull
    private static Request request(String url, boolean post) {
        HttpUrl target = url == null ? null : HttpUrl.parse(OtrApiClient.serviceUrl(url.trim()));
        if (target == null) {
            throw new IllegalArgumentException("Not a URL: " + url);
        }
        Request.Builder builder = new Request.Builder().url(target);
        if (post) {
            builder.post(RequestBody.create(null, new byte[0]));
        }
        return builder.build();
    }

    @Nullable
    private static String tag(@NonNull String xml, @NonNull String name) {
        Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return matcher.find() ? matcher.group(1).trim() : null;
    }
}
