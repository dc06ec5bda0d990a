/*
 * Keeps cookies in memory in a map from host name to cookie list. Saving merges the incoming
 * cookies with the stored ones, with the incoming cookies replacing stored cookies of the same
 * name. Loading returns the stored list for the host, or a new empty list.
 */
package com.eltaza.otrapp2.http;

import com.eltaza.otrapp2.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Keeps cookies in memory, per host
 */
final class HostCookieJar implements CookieJar
{
	private final HashMap<String, List<Cookie>> cookiesByHost = new HashMap<String, List<Cookie>>();

	@Override
	public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
		// New cookies come first, followed by each stored cookie whose name, ignoring case, is not
		// among them. For example, stored {a, b} and new {A} become {A, b}.
		List<Cookie> mergedCookies = new ArrayList<>();
		mergedCookies.addAll(cookies);

		// Lookup is by exact host only; paths, domains and expiry are not checked here or on load.
		List<Cookie> existingCookies = cookiesByHost.get(url.host());
		if (existingCookies != null) {
			for (Cookie oldCookie : existingCookies) {
				boolean found = false;
				for (Cookie newCookie : cookies) {
					if (oldCookie.name().equalsIgnoreCase(newCookie.name())) {
						found = true;
						break;
					}
				}
				if (!found)
					mergedCookies.add(oldCookie);
			}
		}

		new StringBuilder("V::Save ").append(url.host()).append(" cookies: ").append(mergedCookies);
		AppUtils.onPause();
		cookiesByHost.put(url.host(), mergedCookies);
	}

	@Override
	public List<Cookie> loadForRequest(HttpUrl url) {
		List<Cookie> cookies = cookiesByHost.get(url.host());
		new StringBuilder("V::Load ").append(url.host()).append(" cookies: ").append(cookies);
		AppUtils.onPause();
		// The stored list itself is returned, not a copy.
		if (cookies != null)
			return cookies;
		return new ArrayList<>();
	}
}
