/*
 * Value type describing one format entry: seven text properties, a size, and an optional
 * FormatsQuery3 of downloads. XML values arrive through the annotated constructor, which refuses
 * null for every string. equals, hashCode and toString all cover the same nine fields.
 */
package com.eltaza.otrapp2.api;

import com.tickaroo.tikxml.annotation.Element;
import com.tickaroo.tikxml.annotation.PropertyElement;
import com.tickaroo.tikxml.annotation.Xml;

import h.d.b.h_2;

@Xml
public final class FormatsQuery2 {

    /**
     * The fields are public and can be reassigned after construction, which bypasses the
     * constructor's null checks; hashCode guards every reference field against null.
     */
    public String formatTag;
    public String caption;
    public String filename;
    public FormatsQuery3 downloads;
    public long size;
    public String md5;
    public String screenshot;
    public String infotext;
    public String screenshotHq;

    /**
     * Defaults are empty strings, filename "-", size 0 and no downloads. These pass the
     * constructor's checks because none of the seven strings is null.
     */
    public FormatsQuery2() {
        this("", "", "-", 0, "", "", "", "", null);
    }

    /**
     * Each parameter carries the XML tag it is bound from. The caption comes from FORMATCAPTION,
     * and the size parameter is named filesize.
     */
    public FormatsQuery2(@PropertyElement(name = "FORMATTAG") String tag,
                         @PropertyElement(name = "FORMATCAPTION") String caption,
                         @PropertyElement(name = "FILENAME") String filename,
                         @PropertyElement(name = "SIZE") long filesize,
                         @PropertyElement(name = "MD5") String md5,
                         @PropertyElement(name = "SCREENSHOT") String screenshot,
                         @PropertyElement(name = "INFOTEXT") String infotext,
                         @PropertyElement(name = "SCREENSHOT_HQ") String screenshotHq,
                         @Element(name = "DOWNLOADS") FormatsQuery3 downloads) {
        // Each null check calls h_2.a with the parameter's name, then throw null raises a
        // NullPointerException if that call returns, so no object is created either way. Only
        // downloads is unchecked and may be null.
        if (tag == null) {
            h_2.a("tag");
            throw null;
        }

        if (caption == null) {
            h_2.a("caption");
            throw null;
        }

        if (filename == null) {
            h_2.a("filename");
            throw null;
        }

        if (md5 == null) {
            h_2.a("md5");
            throw null;
        }

        if (screenshot == null) {
            h_2.a("screenshot");
            throw null;
        }

        if (infotext == null) {
            h_2.a("infotext");
            throw null;
        }

        if (screenshotHq == null) {
            h_2.a("screenshotHq");
            throw null;
        }

        this.formatTag = tag;
        this.caption = caption;
        this.filename = filename;
        this.size = filesize;
        this.md5 = md5;
        this.screenshot = screenshot;
        this.infotext = infotext;
        this.screenshotHq = screenshotHq;
        this.downloads = downloads;
    }

    public final long getSize() {
        return this.size;
    }

    public final String getMd5() {
        return this.md5;
    }

    public final String getInfotext() {
        return this.infotext;
    }

    public final String getScreenshot() {
        return this.screenshot;
    }

    public final String getScreenshotHq() {
        return this.screenshotHq;
    }

    public final String getFilename() {
        return this.filename;
    }

    public final String getCaption() {
        return this.caption;
    }

    public final String getFormatTag() {
        return this.formatTag;
    }

    public final FormatsQuery3 getDownloads() {
        return downloads;
    }

    @Override
    public boolean equals(Object o1) {
        // An identical reference returns true at once. A non-FormatsQuery2, including null because
        // instanceof fails, gives false. Otherwise size is compared with ==, and every other field
        // pair must pass h_2.a.
        if (this != o1) {
            if (o1 instanceof FormatsQuery2) {
                FormatsQuery2 other = (FormatsQuery2)o1;
                if (h_2.a((Object) formatTag, (Object) other.formatTag) && h_2.a((Object)this.caption, (Object)other.caption) && h_2.a((Object)this.filename, (Object)other.filename) && this.size == other.size && h_2.a((Object)this.md5, (Object)other.md5) && h_2.a((Object)this.screenshot, (Object)other.screenshot) && h_2.a((Object)this.infotext, (Object)other.infotext) && h_2.a((Object)this.screenshotHq, (Object)other.screenshotHq) && h_2.a(this.downloads, other.downloads)) {
                    return true;
                }

                return false;
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Folds the nine fields in declaration order with the multiplier 31, using 0 for a null
        // reference.
        String text = this.formatTag;
        int result = (text != null ? text.hashCode() : 0) * 31;
        text = this.caption;
        result = (result + (text != null ? text.hashCode() : 0)) * 31;
        text = this.filename;
        result = (result + (text != null ? text.hashCode() : 0)) * 31;
        long sizeValue = this.size;
        // The long is folded to an int by XOR of its high and low 32-bit halves. For size
        // 4294967301 (2^32 + 5): 4294967301 ^ 1 = 4294967300, whose low 32 bits are 4.
        result = (result + (int)(sizeValue ^ sizeValue >>> 32)) * 31;
        text = this.md5;
        result = (result + (text != null ? text.hashCode() : 0)) * 31;
        text = this.screenshot;
        result = (result + (text != null ? text.hashCode() : 0)) * 31;
        text = this.infotext;
        result = (result + (text != null ? text.hashCode() : 0)) * 31;
        text = this.screenshotHq;
        result = (result + (text != null ? text.hashCode() : 0)) * 31;
        FormatsQuery3 downloadsValue = this.downloads;
        result += downloadsValue != null ? downloadsValue.hashCode() : 0;
        return result;
    }

    @Override
    public String toString() {
        // Labels the size as filesize, the constructor's parameter name, rather than the field
        // name.
        return "FormatsQuery2(tag=" + this.formatTag + ", caption=" + this.caption + ", filename=" + this.filename + ", filesize=" + this.size + ", md5=" + this.md5 + ", screenshot=" + this.screenshot + ", infotext=" + this.infotext + ", screenshotHq=" + this.screenshotHq + ", downloads=" + this.downloads + ")";
    }
}
