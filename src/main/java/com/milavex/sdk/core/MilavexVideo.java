/*
 * Serializable holder for a video's pixel width and height, its URL and its thumbnail URL, with a
 * toString that lists all four fields.
 */
package com.milavex.sdk.core;

import java.io.Serializable;

public class MilavexVideo implements Serializable {
    public int width;

    public int height;

    public String url;

    public String thumbUrl;

    @Override
    public String toString() {
        return "MilaVexVideo{" +
                "width=" + width +
                ", height=" + height +
                ", url='" + url + '\'' +
                ", thumbUrl='" + thumbUrl + '\'' +
                '}';
    }
}
