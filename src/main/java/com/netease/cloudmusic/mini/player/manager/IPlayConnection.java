/*
 * The interface declares no members and is used only as a type.
 */
package com.netease.cloudmusic.mini.player.manager;

public interface IPlayConnection {
}
