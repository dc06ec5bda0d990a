/*
 * Holds one format entry as three strings (title, url, costs) and two ints (stream, encoded), with
 * equality, hashing and text form all based on those five values. The @PropertyElement names on
 * the main constructor tie each parameter to the TITLE, URL, COSTS, STREAM and ENCODED child
 * elements that the type adapter reads and writes. The constructor refuses null strings, but the
 * fields stay public and assignable afterwards.
 */
package com.eltaza.otrapp2.api;

import com.tickaroo.tikxml.annotation.PropertyElement;
import com.tickaroo.tikxml.annotation.Xml;

import h.d.b.h_2;

@Xml
public final class FormatsQuery4 {
    public String title;
    public String url;
    public String costs;
    public int stream;
    public int encoded;

    /**
     * Fills every string with an empty string and both ints with 0, so it passes the null checks
     * of the main constructor.
     */
    public FormatsQuery4() {
        this("", "", "", 0, 0);
    }

    public FormatsQuery4(@PropertyElement(name = "TITLE") String title, @PropertyElement(name = "URL") String url,
            @PropertyElement(name = "COSTS") String costs, @PropertyElement(name = "STREAM") int stream,
            @PropertyElement(name = "ENCODED") int encoded) {
        // Each check passes the parameter name to h_2.a; if that call returns, throw null raises a
        // NullPointerException, so no object is built with a null string.
        if (title == null) {
            h_2.a("title");
            throw null;
        }
        if (url == null) {
            h_2.a("url");
            throw null;
        }
        if (costs == null) {
            h_2.a("costs");
            throw null;
        }
        this.title = title;
        this.url = url;
        this.costs = costs;
        this.stream = stream;
        this.encoded = encoded;
    }

    public final String getCosts() {
        return costs;
    }

    public final int getEncoded() {
        return encoded;
    }

    public final int getStream() {
        return stream;
    }

    public final String getTitle() {
        return title;
    }

    public final String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        // The same reference falls through to true at the end; strings are compared through h_2.a
        // and the ints with ==.
        if (this != o) {
            if (o instanceof FormatsQuery4) {
                FormatsQuery4 other = (FormatsQuery4) o;
                if (h_2.a((Object) title, (Object) other.title) && h_2.a((Object) url, (Object) other.url)
                        && h_2.a((Object) costs, (Object) other.costs) && stream == other.stream
                        && encoded == other.encoded) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Null strings count as 0, which matters since the public fields can be set to null after
        // construction; for example, all strings null with stream 1 and encoded 2 gives (0*31 +
        // 1)*31 + 2 = 33.
        int result = (title != null ? title.hashCode() : 0) * 31;
        result = (result + (url != null ? url.hashCode() : 0)) * 31;
        return ((result + (costs != null ? costs.hashCode() : 0)) * 31 + stream) * 31 + encoded;
    }

    @Override
    public String toString() {
        return "FormatsQuery4(title=" + title + ", url=" + url + ", costs=" + costs
                + ", stream=" + stream + ", encoded=" + encoded + ")";
    }
}
