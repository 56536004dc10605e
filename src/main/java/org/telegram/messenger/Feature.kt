package org.telegram.messenger

interface Feature {
    interface Provider {
        /**
         * Left-associative, so a + b + c nests as Pair(Pair(a, b), c).
         */
        operator fun plus(features: Provider): Provider = Provider.Pair(this, features)
    }
}
