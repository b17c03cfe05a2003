// Stand-in for the Android Vimeo player library (not served by any registry): player states.
package com.deevvdd.androidvimeoplayer.model

enum class PlayerState { UNKNOWN, PLAYING, PAUSED, ENDED }
