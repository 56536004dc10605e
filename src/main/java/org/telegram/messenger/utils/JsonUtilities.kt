/*
 * Kotlin helpers over org.json that convert JSON's explicit null marker to Kotlin null and escape
 * strings as JSON literals.
 */
package org.telegram.messenger.utils

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONStringer

/**
 * Returns the value as text, for example 5 becomes "5", or null when the key is missing, holds
 * JSON null, or holds an empty string.
 */
fun JSONObject.optNonEmpty(name: String) = opt(name)?.let {
    if (it != JSONObject.NULL && "$it".isNotEmpty()) "$it" else null
}

/**
 * A read-only view that reads length() on every hasNext, so the iteration follows the live array.
 */
fun JSONArray.asIterable() = object : Iterable<Any?> {
    override fun iterator() = object : MutableIterator<Any?> {
        private var index = 0

        override fun hasNext(): Boolean {
            return index < this@asIterable.length()
        }

        override fun next(): Any? {
            val element = this@asIterable.get(index++)
            return if (element != null && element != JSONObject.NULL) element else null
        }

        override fun remove() {
            throw UnsupportedOperationException("Operation is not supported for read-only collection")
        }
    }
}

/**
 * Wrapping the string in a one-element array lets JSONStringer escape it. Only the brackets are
 * cut, so the quotes stay: a"b becomes "a\"b" with its enclosing quotes.
 */
fun String.toJsonValue(): String {
    // Escape string and remove array delimiters.
    return JSONStringer().array().value(this).endArray().toString().let { it.substring(1, it.length - 1) }
}
