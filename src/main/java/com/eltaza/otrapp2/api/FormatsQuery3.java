/*
 * Wraps the FormatsQuery4 entries read from repeated ITEM elements; equality, hashing and text
 * form depend on that list alone.
 */
package com.eltaza.otrapp2.api;

import com.tickaroo.tikxml.annotation.Element;
import com.tickaroo.tikxml.annotation.Xml;

import h.d.b.h_2;

import java.util.List;

@Xml
public final class FormatsQuery3 {
    public List<FormatsQuery4> list;

    /**
     * The no-arg form leaves list null, which hashCode maps to 0.
     */
    public FormatsQuery3() {
        this(null);
    }

    public FormatsQuery3(@Element(name = "ITEM") List<FormatsQuery4> list) {
        this.list = list;
    }

    public final List<FormatsQuery4> getList() {
        return this.list;
    }

    @Override
    public boolean equals(Object o1) {
        if (this != o1) {
            if (o1 instanceof FormatsQuery3) {
                FormatsQuery3 other = (FormatsQuery3)o1;
                // Once identity and type are settled, the result rests solely on h_2.a applied to
                // the two lists.
                if (h_2.a(this.list, other.list)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        List<FormatsQuery4> items = this.list;
        return items != null ? items.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "FormatsQuery3(list=" + this.list + ")";
    }
}
