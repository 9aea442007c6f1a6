package com.netease.cloudmusic.minisdkbase.mmkv

/**
 * Marker for a persistent store shared across processes that the host may hand to the SDK.
 */
interface MultiProcessSp
