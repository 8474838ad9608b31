// Stand-in for the Swiftpass (威富通) pay SDK's com.switfpass.pay.utils.XmlUtils (not served here).
package com.switfpass.pay.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public final class XmlUtils {

    /** The gateway's flat form: <xml><key><![CDATA[value]]></key>...</xml>. */
    public static String toXml(Map<String, String> params) {
        StringBuilder sb = new StringBuilder("<xml>");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append('<').append(entry.getKey()).append("><![CDATA[")
                    .append(entry.getValue())
                    .append("]]></").append(entry.getKey()).append('>');
        }
        return sb.append("</xml>").toString();
    }

    /** The child elements of the root as a map of name to text; null when the text is not such XML. */
    public static Map<String, String> parse(String xml) {
        Map<String, String> map = new HashMap<String, String>();
        boolean rooted = false;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if (parser.getDepth() == 1) {
                        rooted = true;
                    } else if (parser.getDepth() == 2) {
                        map.put(parser.getName(), parser.nextText());
                    }
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
        return rooted ? map : null;
    }

    private XmlUtils() {
    }
}
