/*
 * The page kinds that modules can restrict themselves to; only H5 exists.
 */
package com.netease.cloudmusic.core.rpc.webcontainer.base

/**
 * The kind of page a container hosts.
 */
enum class WebType {
    H5
}
