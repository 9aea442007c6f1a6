/*
 * Each add first scans the list with contains (equals), so one add costs time linear in the list's
 * size.
 */
package com.netease.cloudmusic.core.webview.base.helper

/**
 * A list that refuses an element it already holds.
 */
class DistinctList<T> : ArrayList<T>() {
    /**
     * A duplicate returns false and leaves the list unchanged.
     */
    override fun add(element: T): Boolean = !contains(element) && super.add(element)

    override fun add(index: Int, element: T) {
        if (!contains(element)) super.add(index, element)
    }
}
