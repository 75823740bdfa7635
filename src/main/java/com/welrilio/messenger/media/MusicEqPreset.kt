/*
 * Named, identified set of equalizer levels; unlike MusicEqCurve, its list size and range go
 * unchecked here.
 */
package com.welrilio.messenger.media

data class MusicEqPreset(val id: String, val name: String, val levels: List<Int>)
