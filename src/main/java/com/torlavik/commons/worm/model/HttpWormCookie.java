/*
 * Parses semicolon-separated name=value pairs into an insertion-ordered map and joins them back
 * into that form in toString.
 */
package com.torlavik.commons.worm.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HttpWormCookie extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 4262367065056305681L;

    public HttpWormCookie(String cookieValue) {
        if (StringUtils.isNotBlank(cookieValue)) {
            for (String cookie : cookieValue.split(";")) {
                // Limit 2 keeps any further '=' in the value, so "a=b=c" stores a mapped to "b=c".
                String[] cookies = cookie.split("=", 2);
                // segments without a name=value pair carry nothing to store
                if (cookies.length < 2) {
                    continue;
                }
                // A repeated name overwrites the earlier value but keeps its first position.
                put(cookies[0].trim(), cookies[1].trim());
            }
        }
    }

    public HttpWormCookie() {
    }

    public void putCookie(String key, String value) {
        put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int size = size();
        for (Map.Entry<String, String> entry : entrySet()) {
            sb.append(entry.getKey() + "=" + entry.getValue());
            i++;
            // The separator goes only between entries, so {a=1, b=2} gives "a=1;b=2", with no
            // trailing semicolon or spaces.
            if (i < size) {
                sb.append(";");
            }
        }
        return sb.toString();
    }
}
