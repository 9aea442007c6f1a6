/*
 * Round-trips each value type through CMSharedPreferences. It then checks that putString with null
 * removes the key: getString returns null afterwards, or the given default "def".
 */
package com.netease.cloudmusic.minisdkbase.mmkv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class CMSharedPreferencesTest {

    @Test
    fun keepsEachTypeAndANullStringRemovesTheKey() {
        TestSdk.attach()
        CMSharedPreferences.putString("s", "v")
        CMSharedPreferences.putInt("i", 7)
        // 1L shl 40 is 1,099,511,627,776, outside Int range, so any narrowing to Int would change
        // the value read back.
        CMSharedPreferences.putLong("l", 1L shl 40)
        CMSharedPreferences.putBoolean("b", true)
        assertEquals("v", CMSharedPreferences.getString("s"))
        assertEquals(7, CMSharedPreferences.getInt("i", 0))
        assertEquals(1L shl 40, CMSharedPreferences.getLong("l", 0))
        assertTrue(CMSharedPreferences.getBoolean("b"))

        CMSharedPreferences.putString("s", null)
        assertNull(CMSharedPreferences.getString("s"))
        assertEquals("def", CMSharedPreferences.getString("s", "def"))
    }
}
