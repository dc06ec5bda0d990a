/*
 * Converts between XML and GetPremiumEntryResult, using one child element binder per known tag.
 * Reading skips attributes, hands each child element to the binder registered under its exact tag
 * name, and collects the values in a fresh EntryValues holder. It builds the result only once the
 * element has no content left. Writing emits elements under the same nine tag names the map
 * recognises. The init block fills the binder map during construction, before any fromXml call can
 * use it.
 */
package com.eltaza.otrapp2.api

import app.xml.binder.api.CaptionBinder
import app.xml.binder.api.CostsBinder
import app.xml.binder.api.DecodingsBinder
import app.xml.binder.api.FlatrateGBBinder
import app.xml.binder.api.IdBinder
import app.xml.binder.api.MobileBinder
import app.xml.binder.api.MonthsBinder
import app.xml.binder.api.RenewableBinder
import app.xml.binder.api.ShortCaptionBinder

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter

import java.io.IOException

open class `GetPremiumEntryResult$$TypeAdapter`() : TypeAdapter<GetPremiumEntryResult> {
    /**
     * Maps a child tag name to the binder that reads that tag into EntryValues; the lookup is
     * exact and case-sensitive, so a tag such as "months" finds no binder.
     */
    @JvmField
    var childElementBinders: MutableMap<String, ChildElementBinder<EntryValues>> = HashMap()

    /**
     * Each binder is handed this adapter when built, and the nine keys match the PropertyElement
     * names on GetPremiumEntryResult.
     */
    init {
        childElementBinders.put("MONTHS", MonthsBinder(this))
        childElementBinders.put("FLATRATE_GB", FlatrateGBBinder(this))
        childElementBinders.put("COSTS", CostsBinder(this))
        childElementBinders.put("DECODINGS", DecodingsBinder(this))
        childElementBinders.put("SHORT_CAPTION", ShortCaptionBinder(this))
        childElementBinders.put("ID", IdBinder(this))
        childElementBinders.put("CAPTION", CaptionBinder(this))
        childElementBinders.put("RENEWABLE", RenewableBinder(this))
        childElementBinders.put("MOBILE", MobileBinder(this))
    }

    /**
     * Expects the reader inside one entry's opening tag with its attributes still pending; this
     * method never calls endElement for the entry itself.
     */
    override fun fromXml(reader: XmlReader, config: TikXmlConfig): GetPremiumEntryResult {
        val values = EntryValues()
        // Attributes are never mapped: in strict mode any name not starting with xmlns throws,
        // otherwise every value is skipped, and namespace declarations pass even in strict mode.
        while (reader.hasAttribute()) {
            val nextAttributeName = reader.nextAttributeName()
            if (config.exceptionOnUnreadXml() && !nextAttributeName.startsWith("xmlns")) {
                throw IOException("Could not map the xml attribute with the name '".plus(nextAttributeName).plus("' at path ").plus(reader.path).plus(" to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."))
            }
            reader.skipAttributeValue()
        }
        // Child elements and text content may come in any order until neither is left
        while (true) {
            if (reader.hasElement()) {
                // beginElement steps into the child before its name is read, and each branch below
                // leaves the reader after that child so the next pass sees the following sibling.
                reader.beginElement()
                val nextElementName = reader.nextElementName()
                val childElementBinder = childElementBinders.get(nextElementName)
                if (childElementBinder != null) {
                    // The binder writes into the shared values holder, and endElement then closes
                    // the child that beginElement opened.
                    childElementBinder.fromXml(reader, config, values)
                    reader.endElement()
                } else {
                    if (config.exceptionOnUnreadXml()) {
                        throw IOException("Could not map the xml element with the tag name <".plus(nextElementName).plus("> at path '").plus(reader.path).plus("' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."))
                    }
                    // With strict mode off, an unknown tag such as <PRICE> is discarded together
                    // with all its content, and reading continues.
                    reader.skipRemainingElement()
                }
            } else if (reader.hasTextContent()) {
                if (config.exceptionOnUnreadXml()) {
                    throw IOException("Could not map the xml element's text content at path '".plus(reader.path).plus(" to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."))
                }
                // Text placed directly inside the entry is never stored; it is skipped unless
                // strict mode rejects it.
                reader.skipTextContent()
            } else {
                // With no child element and no text left, the entry's content is used up.
                break
            }
        }

        // The three lateinit strings must have been set by their binders: if ID, SHORT_CAPTION or
        // CAPTION never appeared, reading them here throws UninitializedPropertyAccessException,
        // while a missing integer tag simply leaves 0.
        return GetPremiumEntryResult(id = values.id, shortCaption = values.shortCaption, caption = values.caption, costs = values.costs, months = values.months, decodings = values.decodings, renewable = values.renewable, mobile = values.mobile, flatrateGB = values.flatrateGB)
    }

    /**
     * A null value writes nothing at all, not even an empty element.
     */
    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: GetPremiumEntryResult?, typeName: String?) {
        if (value == null) return
        // The list adapter passes "PLAN" here, so nested entries use that tag, while a standalone
        // entry falls back to getPremiumEntryResult.
        if (typeName == null) {
            writer.beginElement("getPremiumEntryResult")
        } else {
            writer.beginElement(typeName)
        }

        // Each integer is written as the text content of its own child element; the tag order here
        // differs from the parameter order, which fromXml tolerates because it accepts children in
        // any order.
        writer.beginElement("MONTHS").textContent(value.months).endElement()
        writer.beginElement("FLATRATE_GB").textContent(value.flatrateGB).endElement()
        writer.beginElement("COSTS").textContent(value.costs).endElement()
        writer.beginElement("DECODINGS").textContent(value.decodings).endElement()
        if (value.shortCaption != null) {
            writer.beginElement("SHORT_CAPTION")
            if (value.shortCaption != null) {
                writer.textContent(value.shortCaption)
            }
            writer.endElement()
        }
        if (value.id != null) {
            writer.beginElement("ID")
            if (value.id != null) {
                writer.textContent(value.id)
            }
            writer.endElement()
        }
        if (value.caption != null) {
            writer.beginElement("CAPTION")
            if (value.caption != null) {
                writer.textContent(value.caption)
            }
            writer.endElement()
        }
        writer.beginElement("RENEWABLE").textContent(value.renewable).endElement()
        writer.beginElement("MOBILE").textContent(value.mobile).endElement()

        // Closes the entry element opened under typeName or the default name.
        writer.endElement()
    }

    // Collects the values read by the child element binders until the result is built
    class EntryValues() {
        /**
         * Has no value until the matching binder runs, which is why fromXml fails when the tag is
         * absent.
         */
        lateinit var id: String
        lateinit var shortCaption: String
        lateinit var caption: String
        /**
         * JvmField exposes the integers as plain fields, and each starts at 0, which is the value
         * the result gets when its tag is absent.
         */
        @JvmField
        var costs: Int = 0
        @JvmField
        var months: Int = 0
        @JvmField
        var decodings: Int = 0
        @JvmField
        var renewable: Int = 0
        @JvmField
        var mobile: Int = 0
        @JvmField
        var flatrateGB: Int = 0
    }
}
