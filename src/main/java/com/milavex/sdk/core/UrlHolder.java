/*
 * Keeps a URL under the key URL_KEY_DEFAULT in an insertion-ordered map. getFirstValue returns the
 * value of the earliest inserted key, or null when the map is empty.
 */
package com.milavex.sdk.core;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class UrlHolder {
    public LinkedHashMap orderedParams = new LinkedHashMap();
    public HashMap params = new HashMap();

    public UrlHolder(String url, String clickMode) {
        this.orderedParams.put("URL_KEY_DEFAULT", url);
    }

    public Object getFirstValue() {
        for (Object o : this.orderedParams.keySet()) {
            return this.orderedParams.get(o);
        }

        return null;
    }
}
