/*
 * Converts between XML and FormatsQuery4 through TikXml. The constructor registers one binder per
 * child tag. fromXml hands each matching element to its binder along with one shared ParsedValues
 * holder, then builds the FormatsQuery4 in a single constructor call once the element's content is
 * used up. Attributes, unknown tags and loose text are skipped, or raise an IOException when
 * config.exceptionOnUnreadXml() is on. toXml writes the same five tags back out under one wrapper
 * element.
 */
package com.eltaza.otrapp2.api;

import core.otr.app.api.FormatsQuery4CostsBinder;
import core.otr.app.api.FormatsQuery4EncodedBinder;
import core.otr.app.api.FormatsQuery4StreamBinder;
import core.otr.app.api.FormatsQuery4TitleBinder;
import core.otr.app.api.FormatsQuery4UrlBinder;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.ChildElementBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FormatsQuery4$$TypeAdapter implements TypeAdapter<FormatsQuery4> {

  /**
   * Keys are the exact, case-sensitive tag names registered in the constructor, so a child tag
   * such as lowercase title finds no binder here.
   */
  public Map<String, ChildElementBinder<ParsedValues>> childElementBinders = new HashMap<String, ChildElementBinder<ParsedValues>>();

  /**
   * Mutable holder the binders receive while parsing; a tag that never appears leaves its field at
   * null or 0, and a null string then reaches the FormatsQuery4 constructor, which rejects it.
   */
  public static class ParsedValues {
    public String title;
    public String url;
    public String costs;
    public int stream;
    public int encoded;
  }

  public FormatsQuery4$$TypeAdapter() {
    childElementBinders.put("COSTS", new FormatsQuery4CostsBinder(this));
    childElementBinders.put("ENCODED", new FormatsQuery4EncodedBinder(this));
    childElementBinders.put("STREAM", new FormatsQuery4StreamBinder(this));
    childElementBinders.put("TITLE", new FormatsQuery4TitleBinder(this));
    childElementBinders.put("URL", new FormatsQuery4UrlBinder(this));
  }

  @Override
  public FormatsQuery4 fromXml(final XmlReader reader, final TikXmlConfig config) throws IOException {
    ParsedValues __values = new ParsedValues();

    // No attribute is ever mapped: each one is either rejected or skipped, except names starting
    // with xmlns, which are namespace declarations and are skipped even in strict mode.
    while (reader.hasAttribute()) {
      String attributeName = reader.nextAttributeName();
      if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
        throw new java.io.IOException("Could not map the xml attribute with the name '"
            + attributeName
            + "' at path "
            + reader.getPath()
            + " to java class. Have you annotated such a field in your java class to map this xml attribute? "
            + "Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
      }
      // Skipping the value is what moves the reader past this attribute before hasAttribute is
      // checked again.
      reader.skipAttributeValue();
    }

    // Elements and text content may alternate, so keep reading until neither is left
    while (true) {
      while (reader.hasElement()) {
        reader.beginElement();
        String tagName = reader.nextElementName();
        ChildElementBinder<ParsedValues> childElementBinder = childElementBinders.get(tagName);

        // The binder is handed the reader inside this element together with the shared holder;
        // endElement then closes the tag that beginElement opened.
        if (childElementBinder != null) {
          childElementBinder.fromXml(reader, config, __values);
          reader.endElement();
        } else {
          if (config.exceptionOnUnreadXml()) {
            throw new java.io.IOException("Could not map the xml element with the tag name <"
                + tagName
                + "> at path '"
                + reader.getPath()
                + "' to java class. "
                + "Have you annotated such a field in your java class to map this xml attribute? "
                + "Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
          } else {
            // In lenient mode the rest of the unknown element is discarded so parsing can continue
            // with its next sibling.
            reader.skipRemainingElement();
          }
        }
      }

      if (reader.hasTextContent()) {
        if (config.exceptionOnUnreadXml()) {
          throw new java.io.IOException("Could not map the xml element's text content at path '"
              + reader.getPath()
              + " to java class. "
              + "Have you annotated such a field in your java class to map the xml element's text content? "
              + "Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
        } else {
          reader.skipTextContent();
        }
      } else {
        // Leave only once the reader shows neither another child element nor text, which marks the
        // end of this element's content.
        break;
      }
    }
    return new FormatsQuery4(__values.title, __values.url, __values.costs, __values.stream, __values.encoded);
  }

  @Override
  public void toXml(final XmlWriter writer, final TikXmlConfig config, final FormatsQuery4 value, final String elementName) throws IOException {
    // A null value writes nothing, not even an empty element.
    if(value == null) {
      return;
    }

    // Without an explicit name the wrapper element defaults to formatsQuery4.
    if(elementName == null) {
      writer.beginElement("formatsQuery4");
    } else {
      writer.beginElement(elementName);
    }

    // A null string drops its element entirely, while ENCODED and STREAM, being ints, are always
    // written; children come out in the order COSTS, ENCODED, STREAM, TITLE, URL.
    if(value.getCosts() != null) {
      writer.beginElement("COSTS");
      if(value.getCosts() != null) {
        writer.textContent(value.getCosts());
      }
      writer.endElement();
    }
    writer.beginElement("ENCODED");
    writer.textContent(value.getEncoded());
    writer.endElement();
    writer.beginElement("STREAM");
    writer.textContent(value.getStream());
    writer.endElement();
    if(value.getTitle() != null) {
      writer.beginElement("TITLE");
      if(value.getTitle() != null) {
        writer.textContent(value.getTitle());
      }
      writer.endElement();
    }
    if(value.getUrl() != null) {
      writer.beginElement("URL");
      if(value.getUrl() != null) {
        writer.textContent(value.getUrl());
      }
      writer.endElement();
    }

    writer.endElement();
  }
}
