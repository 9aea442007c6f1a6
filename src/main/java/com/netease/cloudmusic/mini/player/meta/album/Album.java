/*
 * An immutable album id and name pair. Its fixed serialVersionUID keeps serialized copies readable
 * while the fields keep their names and types.
 */
package com.netease.cloudmusic.mini.player.meta.album;

import java.io.Serializable;

public class Album implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    private final String name;

    public Album(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Album{id='" + id + "', name='" + name + "'}";
    }
}
