/*
 * Collects a base URL and an ordered list of parameter strings for a request.
 */
package com.eltaza.otrapp2.http.munix;

import android.content.Context;

import java.util.ArrayList;

public final class MunixRequestBuilder {

    String baseUrl;
    ArrayList<String> parameters;
    private Context context;

    public MunixRequestBuilder(Context context, String baseUrl) {
        this.context    = context;
        this.parameters = new ArrayList<>();
        this.baseUrl    = baseUrl;
    }

    /**
     * Parameters keep their insertion order and duplicates are kept; returning this lets calls be
     * chained.
     */
    public final MunixRequestBuilder addParameter(String parameter){
        this.parameters.add(parameter);
        return this;
    }
}
