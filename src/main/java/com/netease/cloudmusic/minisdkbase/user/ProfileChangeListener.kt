/*
 * Callback that Session calls with each new profile, or null once it is cleared.
 */
package com.netease.cloudmusic.minisdkbase.user

import com.netease.cloudmusic.minisdkbase.user.bean.Profile

interface ProfileChangeListener {
    fun onChanged(profile: Profile?)
}
