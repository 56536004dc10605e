// Stands in for SurfaceNotValidException of the player library's patched build, which no public
// registry serves: a video renderer throws it when switching its output surface fails.
package com.google.android.exoplayer2.video

class SurfaceNotValidException(cause: Throwable) : IllegalStateException("Output surface is not valid", cause)
