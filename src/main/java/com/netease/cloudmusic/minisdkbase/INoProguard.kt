/*
 * Empty marker interface; implementing it adds no members or behaviour.
 */
package com.netease.cloudmusic.minisdkbase

interface INoProguard {
}
