/*
 * Immutable holder for one network response: status, body bytes, a not-modified flag, elapsed time
 * and the headers in two forms. The public constructor derives the case-insensitive map from the
 * header list and delegates to the private one, which stores the list read-only.
 */
package com.milavex.sdk.core;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NetworkResponse {
    public NetworkResponse(int statusCode, byte[] data, boolean notModified,
                           long networkTimeMs, List<Header> allHeaders) {
        this(statusCode, data, toHeaderMap(allHeaders), allHeaders, notModified, networkTimeMs);
    }

    /**
     * Builds a case-insensitive name-to-value map from the header list.
     */
    private static Map<String, String> toHeaderMap(
            List<Header> allHeaders) {
        // A null list gives a null map and an empty list a shared empty map; with duplicate names
        // the later header wins, so "Set-Cookie" followed by "set-cookie" keeps only the second
        // value.
        if (allHeaders == null) {
            return null;
        }

        if (allHeaders.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Header header : allHeaders) {
            headers.put(header.getName(), header.getValue());
        }
        return headers;
    }

    public final int statusCode;

    public final byte[] data;

    /**
     * Response headers, keyed case-insensitively.
     */
    public final Map<String, String> headers;

    /**
     * Header objects, as an unmodifiable list.
     */
    public final List<Header> allHeaders;

    public final boolean notModified;

    public final long networkTimeMs;

    private NetworkResponse(int statusCode, byte[] data, Map<String, String> headers,
                            List<Header> allHeaders, boolean notModified, long networkTimeMs) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
        // The unmodifiable wrapper is a view, so later changes to the caller's list still show
        // through it.
        this.allHeaders = allHeaders == null ? null : Collections.unmodifiableList(allHeaders);
        this.notModified = notModified;
        this.networkTimeMs = networkTimeMs;
    }
}
