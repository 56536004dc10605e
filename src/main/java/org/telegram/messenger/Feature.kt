package org.telegram.messenger

interface Feature {
    val name: String

    /**
     * A Pair enables the feature when either of its providers does; a feature overrides this
     * for the providers it knows.
     */
    fun isEnabled(provider: Provider): Boolean =
        provider is Provider.Pair && (isEnabled(provider.first) || isEnabled(provider.second))

    interface Provider {
        /**
         * Left-associative, so a + b + c nests as Pair(Pair(a, b), c).
         */
        operator fun plus(features: Provider): Provider = Provider.Pair(this, features)

        class Pair(val first: Provider, val second: Provider) : Provider
    }
}
