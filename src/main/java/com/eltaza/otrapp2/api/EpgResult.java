/*
 * Holds an EPG response: four text properties plus the EpgItem entries bound from ITEM elements.
 */
package com.eltaza.otrapp2.api;

import androidx.annotation.Keep;

import com.eltaza.otrapp2.database.entities.EpgItem;
import com.tickaroo.tikxml.annotation.Element;
import com.tickaroo.tikxml.annotation.PropertyElement;
import com.tickaroo.tikxml.annotation.Xml;

import java.util.List;

@Xml
@Keep
public class EpgResult {
    @PropertyElement(name = "copyright")
    public String copyright;
    @PropertyElement(name = "link")
    public String link;
    @PropertyElement(name = "description")
    public String description;
    @PropertyElement(name = "title")
    public String title;

    @Element(name = "ITEM")
    public List<EpgItem> epg;

    /**
     * Requires epg to be non-null, since the loop iterates it directly. It rewrites entries in
     * place before returning the same list: any item titled exactly "Unknown" takes its program
     * title, and the change stays in the list.
     */
    public List<EpgItem> getEpg() {
        for (EpgItem epgItem: epg) {
            if (epgItem.getTitle().equals("Unknown"))
                epgItem.setTitle(epgItem.getProgramTitle());
        }

        return epg;
    }
}
