/*
 * A minimal read view of a song: its id, display name and artists.
 */
package com.netease.cloudmusic.mini.player.meta.virtual;

import java.util.List;

public interface ISimpleMusicInfo {
    String getId();

    CharSequence getName();

    List<SimpleArtist> getSimpleArtists();
}
