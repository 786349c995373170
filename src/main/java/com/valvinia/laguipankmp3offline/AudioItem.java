/*
 * Holds one playlist track: its URI, which playback matches to move on and uses to look up the
 * cached file, plus its title, description and track type, all fixed when it is made.
 */
package com.valvinia.laguipankmp3offline;

import java.io.Serializable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Serializable {

    public final String uri;

    public final String title;

    public final String description;

    public final String trackType;

    AudioItem(String uri, String title, String description, String trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
