package com.milavex.sdk.core;

// Holds a string key with an int count
class StringIntPair {
    /**
     * Both fields are final and set only in the constructor.
     */
    final String key;
    final int count;

    public StringIntPair(String key, int count) {
        this.key = key;
        this.count = count;
    }
}
