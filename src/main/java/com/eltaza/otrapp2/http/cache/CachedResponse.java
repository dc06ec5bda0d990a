/*
 * Adds a static helper that parses a stored JSON entry and returns its "data" string, turning
 * parse failures into returned strings rather than exceptions.
 */
package com.eltaza.otrapp2.http.cache;

import org.json.JSONException;
import org.json.JSONObject;

class CachedResponse extends CachedPayload {

    @SuppressWarnings("unused")
    public CachedResponse() {
        super();
    }

    public CachedResponse(String app, String url, String data) {
        super(app, url, data);
    }

    public static String extractData(String json) {
        try {
            JSONObject o = new JSONObject(json);
            return o.getString("data");
        } catch (NumberFormatException nfe) {
            return "NFE";
        } catch (JSONException je) {
            // Malformed JSON or a missing "data" key ends up here, and the exception text is
            // returned as if it were content.
            return je.getMessage();
        } catch (OutOfMemoryError mem) {
            return "MEM_ERROR";
        }
    }
}
