package com.eltaza.otrapp2.http.redirect;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class HttpsRedirectInterceptor implements Interceptor {

    @NonNull private String originalLocation;

    public HttpsRedirectInterceptor(@NonNull String originalLocation) {

        this.originalLocation = originalLocation;
    }

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Response response = chain.proceed(originalRequest);

        String location = response.header("location");
        // TextUtils.isEmpty treats null as empty, so a response without a Location header skips
        // the check and equalsIgnoreCase is never called on null.
        if (!TextUtils.isEmpty(location)) {
            if (location.equalsIgnoreCase(originalLocation))
                response = response.newBuilder().header("location", location.replace("http://", "https://")).build();
        }
        return response;
    }
}
