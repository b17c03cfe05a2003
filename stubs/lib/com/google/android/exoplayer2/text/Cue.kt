// Stand-in for ExoPlayer 2: one subtitle cue.
package com.google.android.exoplayer2.text

class Cue(val text: CharSequence?)
