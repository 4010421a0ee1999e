/*
 * Reasons that adapters report through their listeners' failure callbacks.
 */
package com.ixnotia.admediation.type;

public enum DGAdErrorCode {
    // The config names no platform class that can be created for the platform id.
    ADAPTER_NOT_FOUND,
    // The platform has no ad for the unit.
    NO_FILL,
    // A loaded video failed to play.
    PLAYBACK_ERROR
}
