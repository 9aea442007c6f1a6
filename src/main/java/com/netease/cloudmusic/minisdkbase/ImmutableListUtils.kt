/*
 * Returns a list of the arguments wrapped so that mutating calls throw
 * UnsupportedOperationException.
 */
package com.netease.cloudmusic.minisdkbase

import java.util.Collections

fun <T> immutableListOf(vararg elements: T): List<T>{
    return Collections.unmodifiableList(listOf(*elements))
}
