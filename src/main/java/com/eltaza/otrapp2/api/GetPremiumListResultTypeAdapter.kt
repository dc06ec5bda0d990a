/*
 * Converts between XML and GetPremiumListResult, with PLAN as the only mapped child. fromXml skips
 * attributes and passes each PLAN element to its binder together with one fresh PlanListValues
 * holder. It builds the result from the collected list once no content remains. toXml writes every
 * entry through the adapter the config holds for GetPremiumEntryResult and names each one PLAN,
 * the tag fromXml looks up.
 */
package com.eltaza.otrapp2.api

import app.xml.binder.api.PlanBinder

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter

import java.io.IOException

open class `GetPremiumListResult$$TypeAdapter`() : TypeAdapter<GetPremiumListResult> {
    /**
     * Only PLAN is registered, so any other child is skipped or, in strict mode, rejected.
     */
    @JvmField
    var childElementBinders: MutableMap<String, ChildElementBinder<PlanListValues>> = HashMap()

    init {
        childElementBinders.put("PLAN", PlanBinder(this))
    }

    override fun fromXml(reader: XmlReader, config: TikXmlConfig): GetPremiumListResult {
        val values = PlanListValues()
        // As in the entry adapter, an attribute other than an xmlns one fails only in strict mode
        // and is otherwise skipped.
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
                reader.beginElement()
                val nextElementName = reader.nextElementName()
                val childElementBinder = childElementBinders.get(nextElementName)
                if (childElementBinder != null) {
                    // Every PLAN element goes to the same binder and the same holder, so how
                    // several plans end up in the list is decided inside PlanBinder.
                    childElementBinder.fromXml(reader, config, values)
                    reader.endElement()
                } else {
                    if (config.exceptionOnUnreadXml()) {
                        throw IOException("Could not map the xml element with the tag name <".plus(nextElementName).plus("> at path '").plus(reader.path).plus("' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."))
                    }
                    // An unknown child is skipped whole, including any nested elements.
                    reader.skipRemainingElement()
                }
            } else if (reader.hasTextContent()) {
                if (config.exceptionOnUnreadXml()) {
                    throw IOException("Could not map the xml element's text content at path '".plus(reader.path).plus(" to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."))
                }
                reader.skipTextContent()
            } else {
                break
            }
        }

        // plans is lateinit: a response with no PLAN element leaves it unset, and reading it here
        // throws UninitializedPropertyAccessException instead of returning an empty list.
        return GetPremiumListResult(values.plans)
    }

    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: GetPremiumListResult?, typeName: String?) {
        // A null list result writes nothing.
        if (value == null) return
        if (typeName == null) {
            writer.beginElement("getPremiumListResult")
        } else {
            writer.beginElement(typeName)
        }
        if (value.entry != null) {
            val size = value.entry.size
            // An empty list yields the wrapper element with no children.
            for (i in 0 until size) {
                val planValue = value.entry.get(i)
                // The entry adapter is fetched from config on each pass and gets "PLAN" as its tag
                // name, so each entry is written as a <PLAN> element.
                config.getTypeAdapter(GetPremiumEntryResult::class.java).toXml(writer, config, planValue, "PLAN")
            }
        }
        // Closes the wrapper opened under typeName or the default name.
        writer.endElement()
    }

    // Collects the plans read by the child element binder until the result is built
    class PlanListValues() {
        /**
         * Has no initial value, so the binder must assign it before fromXml builds the result.
         */
        lateinit var plans: List<GetPremiumEntryResult>
    }
}
