// Stand-in for the Swiftpass (威富通) pay SDK's com.switfpass.pay.utils.SignUtils (not served here).
package com.switfpass.pay.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SignUtils {

    /** Appends the parameters as key=value pairs joined by '&', keys in ascending order (the signing source). */
    public static void buildPayParams(StringBuilder sb, Map<String, String> params, boolean encoding) {
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = params.get(key);
            if (i > 0) {
                sb.append('&');
            }
            sb.append(key).append('=').append(encoding ? urlEncode(value) : value);
        }
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private SignUtils() {
    }
}
