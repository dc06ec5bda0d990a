package com.eltaza.otrapp2.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Changes the message body string "NOT_LOGGED_IN" to a http error code 403 for authentication issues
 */
public final class LoginStatusInterceptor implements Interceptor
{

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		Response response = chain.proceed(request);
		Response.Builder builder = response.newBuilder();
		// peekBody copies up to 32 bytes without consuming the body, so it can still be passed on.
		// Only a body of exactly "NOT_LOGGED_IN" is changed.
		if (response.peekBody(32).string().equals("NOT_LOGGED_IN"))
			builder.code(403);
		return builder.body(response.body()).build();
	}

}
