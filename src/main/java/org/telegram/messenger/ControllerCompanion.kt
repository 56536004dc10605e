/*
 * Keeps one lazily created controller per account number, building each with the supplied factory
 * on its first request.
 */
package org.telegram.messenger

import org.telegram.messenger.utils.getInitializedValue

abstract class ControllerCompanion<T : BaseController>(private val create: (accountNum: Int) -> T) {
    /**
     * Four slots, so only account numbers 0 to 3 are valid; each Kotlin lazy runs its factory at
     * most once.
     */
    private val instances = List(4, init = { accountNum ->
        lazy { create(accountNum) }
    })

    /**
     * Creates the instance on first call; any number outside 0..3 throws
     * IndexOutOfBoundsException.
     */
    fun getInstance(accountNum: Int): T = instances[accountNum].value
    fun getNullable(accountNum: Int): T? = instances[accountNum].getInitializedValue()
}
