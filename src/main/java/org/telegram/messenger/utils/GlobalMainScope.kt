package org.telegram.messenger.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/** A scope on the main thread that lives as long as the app; a failing child doesn't end it. */
object GlobalMainScope : CoroutineScope by MainScope()
