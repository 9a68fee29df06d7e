/*
 * Holds a single PlaybackState reference and has no behaviour of its own.
 */
package com.milavex.sdk.core;

class SourceWrapper {
    final PlaybackState wrapped;

    public SourceWrapper(PlaybackState wrapped) {
        this.wrapped = wrapped;
    }
}
