/*
 * Converts SignupResult to and from XML for TikXml. fromXml rejects or skips attributes on the
 * element, then hands each child element to the binder registered under its tag name. Each binder
 * gets the reader, the config and one SignupResultFields holder that is shared across the whole
 * read, and the data class is built once the element has no content left. The config's
 * exceptionOnUnreadXml setting decides whether anything unmapped throws or is skipped. toXml
 * writes the three values as child elements under the given tag or a default one.
 */
package com.eltaza.otrapp2.api

import app.xml.adapter.binders.MessageBinder
import app.xml.adapter.binders.PasswordBinder
import app.xml.adapter.binders.SuccessBinder
import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import java.io.IOException
import java.util.HashMap

class `SignupResult$$TypeAdapter` : TypeAdapter<SignupResult> {

    // Values collected from the child elements before the result is built
    class SignupResultFields {
        @JvmField var success: String? = null
        @JvmField var message: String? = null
        @JvmField var password: String? = null
    }

    /**
     * Keys are matched exactly against tag names, so an element named ok or Ok finds no binder and
     * counts as unmapped.
     */
    @JvmField var childElementBinders: MutableMap<String, ChildElementBinder<SignupResultFields>> = HashMap()

    init {
        childElementBinders["MESSAGE"] = MessageBinder(this)
        childElementBinders["PASSWORD"] = PasswordBinder(this)
        childElementBinders["OK"] = SuccessBinder(this)
    }

    @Throws(IOException::class)
    override fun fromXml(reader: XmlReader, config: TikXmlConfig): SignupResult {

        val fields = SignupResultFields()

        while (reader.hasAttribute()) {
            val attrName = reader.nextAttributeName()
            // Namespace declarations starting with xmlns are let through even when unread XML must
            // throw.
            if (config.exceptionOnUnreadXml() && !attrName.startsWith("xmlns")) {
                throw IOException(
                        "Could not map the xml attribute with the name '$attrName' at path ${reader.path} to java class. Have you annotated such a field in your java class to map this xml attribute?" +
                        " Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
            }
            reader.skipAttributeValue()
        }

        while (true) {
            if (reader.hasElement()) {
                reader.beginElement()
                val tagName = reader.nextElementName()
                val binder = childElementBinders[tagName]
                if (binder != null) {
                    // The binder reads inside the child element, and endElement then closes the
                    // child opened above so the next check sees the following sibling.
                    binder.fromXml(reader, config, fields)
                    reader.endElement()
                    continue
                }

                if (config.exceptionOnUnreadXml()) {
                    throw IOException(
                            "Could not map the xml element with the tag name <$tagName> at path '${reader.path}' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
                    )
                }
                // Skipping drops the unknown element together with all its nested content, so
                // lenient reads ignore extra elements.
                reader.skipRemainingElement()
                continue
            }

            if (reader.hasTextContent()) {
                if (config.exceptionOnUnreadXml()) {
                    throw IOException(
                            "Could not map the xml element's text content at path '${reader.path} to java class. Have you annotated such a field in your java class to map the xml element's text content?" +
                            " Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
                    )
                }
                reader.skipTextContent()
                continue
            }

            // Reached once neither a child nor text is left. For <r><OK>true</OK><X/></r> in
            // lenient mode, success is "true", X is skipped, and message and password end up
            // empty.
            break
        }


        // A missing element falls back to an empty string, like the defaults in
        // SignupResult.
        return SignupResult(fields.success ?: "", fields.message ?: "", fields.password ?: "")
    }

    @Throws(IOException::class)
    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: SignupResult?, tagName: String?) {
        // A null value writes nothing, not even an empty element.
        if (value == null) return

        if (tagName == null) {
            writer.beginElement("signupResult")
        } else {
            writer.beginElement(tagName)
        }
        
        // The three properties are non-null Strings, so all three elements are written on every
        // call, and an empty string gives an empty element.
        if (value.message != null) {
            writer.beginElement("MESSAGE")
            if (value.message != null) {
                writer.textContent(value.message)
            }
            writer.endElement()
        }
        if (value.password != null) {
            writer.beginElement("PASSWORD")
            if (value.password != null) {
                writer.textContent(value.password)
            }
            writer.endElement()
        }
        if (value.success != null) {
            writer.beginElement("OK")
            if (value.success != null) {
                writer.textContent(value.success)
            }
            writer.endElement()
        }

        writer.endElement()
    }
}
