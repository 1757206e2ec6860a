/*
 * Builds an XML document as text in one StringBuilder: each method appends a fragment and toString
 * returns everything so far. Content and attribute values passed to the tag-with-value and
 * single-value methods are escaped with getXMLPredefinedEntities. The raw and inner-string methods
 * append text unchanged, and callers must pair opening and end tags themselves.
 */
package evremex.Android.WorkOrder.utility;

import java.util.Locale;

import static evremex.Android.WorkOrder.utility.Common.XML_HEADER;
import static evremex.Android.WorkOrder.utility.Common.getXMLPredefinedEntities;

public class XMLBuilder {
    StringBuilder mXMLString = new StringBuilder();
    public void addInitial()
    {
        mXMLString.append(XML_HEADER);
    }
    @Override
    public String toString()
    {
        return mXMLString.toString();
    }

    public void addTagToXMLWithValue(String tag, String innerValue)
    {
        // Escaping happens before the empty check, so an empty result still gives an open and
        // close pair rather than a self-closed tag.
        innerValue = getXMLPredefinedEntities(innerValue);
        if (innerValue == null || innerValue.length() == 0) {
            mXMLString.append(String.format(Locale.US,"<%s></%s>\n",tag,tag));
        } else {
            mXMLString.append(String.format(Locale.US,"<%s>%s</%s>\n",tag,innerValue,tag));
        }
    }

    public void addSelfClosedTagWithInnerValue(String tag, String attribute, String innerValue){
        mXMLString.append(String.format(Locale.US,"<%s %s=\"%s\" />\n",tag,attribute,getXMLPredefinedEntities(innerValue)));
    }

    public void addSelfClosedTag(String tag){
        // Like the opening-tag methods, this adds no trailing newline.
        mXMLString.append(String.format(Locale.US,"<%s />",tag));
    }

    public void addSingleValue(String innerValue)
    {
        innerValue = getXMLPredefinedEntities(innerValue);
        mXMLString.append(String.format(Locale.US,"%s",innerValue));
    }

    public void addSingleRawValue(String innerValue){
        mXMLString.append(String.format(Locale.US, "%s",innerValue));
    }

    public void addSingleTagWithInnerString(String tag, String innerValue){
        // innerValue is not escaped, so it must already be valid attribute text.
        mXMLString.append(String.format(Locale.US,"<%s %s>",tag,innerValue));
    }

    public void addSingleTagWithNoInnerString(String tag){
        mXMLString.append(String.format(Locale.US,"<%s>",tag));
    }

    public void addEndTag(String tag){
        mXMLString.append(String.format(Locale.US,"</%s>\n",tag));
    }

    // Writes both the original and the new value when a new value is given, otherwise only the original
    public void writeValue(String tag, String newValue, String prevValue)
    {
        if (newValue != null)
        {
            // For tag Status, new value Open and previous value Closed, this writes <Status>, then
            // <OrigValue>Closed</OrigValue> and <NewValue>Open</NewValue> on their own lines, then
            // </Status>.
            addSingleTagWithNoInnerString(tag);
            addTagToXMLWithValue("OrigValue", prevValue);
            addTagToXMLWithValue("NewValue", newValue);
            addEndTag(tag);
        }
        else
        {
            addTagToXMLWithValue(tag, prevValue);
        }
    }
}
