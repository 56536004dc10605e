/*
 * Expands "${...}" placeholders: "${@type/name}" becomes a resource string, "${:pred:text}"
 * becomes text or nothing depending on the condition pushed by withConditions, and any other body
 * becomes the body in square brackets. process scans right to left and hands each body to
 * processResource or processCondition. Resource lookups share a per-thread map that lasts only for
 * the outermost process call. Conditions sit on a per-thread stack, so withConditions must wrap
 * the call that reaches process, and arrayConditions builds such a condition from a flat array.
 */
package org.telegram.messenger

import java.util.LinkedList
import java.util.Locale

class StringResolver(val getResourceString: (String) -> String?) {

    /**
     * Per-thread map from placeholder body to resolved text, emptied at the end of the process
     * call that created it or found it empty.
     */
    private val replacementCache = ThreadLocal<HashMap<String, String>>()
    private val conditionsStack = ThreadLocal<LinkedList<CheckCondition>>()

    fun process(input: String?): String? {
        if (input == null) {
            return null
        }
        val base: String = input
        var string: String = input
        var nextStart = string.length
        var stringBuilder: StringBuilder? = null
        var isHashNew = false
        var hash: HashMap<String, String>? = null

        while (true) {
            // Searching backward replaces later placeholders first, so in "${:a:${@string/X}}" the
            // inner resource is expanded before the outer condition finds its closing brace; an
            // unclosed "${" is left untouched.
            val varStart = string.lastIndexOf("\${", nextStart)
            if (varStart < 0) {
                break
            }
            nextStart = varStart - 1
            val varEnd = string.indexOf('}', varStart)
            if (varEnd >= 0) {
                if (stringBuilder == null) {
                    stringBuilder = StringBuilder(string)
                }

                // For "Hi ${@string/Name}", varStart is 3, varEnd is 17 and the body is
                // "@string/Name".
                val variable = stringBuilder.substring(varStart + 2, varEnd)
                // The map is fetched on the first resource placeholder only; one found empty or
                // created here is marked for clearing, while one holding entries belongs to an
                // enclosing call on the same thread.
                val replacement = when (variable.firstOrNull()) {
                    '@' -> processResource(
                        variable,
                        hash ?: replacementCache.get()?.also { r ->
                            hash = r; isHashNew = r.isEmpty()
                        } ?: HashMap<String, String>().also { r ->
                            hash = r; isHashNew = true; replacementCache.set(r)
                        }
                    )
                    ':' -> processCondition(variable)
                    else -> processError(variable)
                }

                stringBuilder.replace(varStart, varEnd + 1, replacement)
            }
            string = stringBuilder?.toString() ?: base
        }
        if (isHashNew) {
            hash?.clear()
        }
        return stringBuilder?.toString() ?: base
    }

    private fun processResource(resourcePath: String, cache: HashMap<String, String>): String {
        // Whatever text is chosen, the error text included, is cached under the body, so a repeat
        // in the same call is not looked up again.
        return cache[resourcePath] ?: run resolve@{
            // the error text stands in while the resource is being resolved
            cache[resourcePath] = processError(resourcePath)
            // For "@string/Name", slashIndex is 7, resourceType is "string" and the name is "Name".
            val slashIndex = resourcePath.indexOf('/', 1)
            var pkg: String? = null
            val resourceModifier = if (slashIndex >= 0) resourcePath.substring(1, slashIndex) else null
            val resourceType = if (resourceModifier != null) {
                // For "@android:string/ok" the modifier is "android:string", so pkg is "android"
                // and the type is "string"; without a colon typeStart is -1 and the whole modifier
                // is the type.
                val typeStart = resourceModifier.indexOf(':', 0)
                if (typeStart >= 0) pkg = resourceModifier.substring(0, typeStart)
                resourceModifier.substring(typeStart + 1)
            } else null
            if (resourceType == "string") {
                val resourceName = resourcePath.substring(slashIndex + 1)
                when (pkg) {
                    // A null result here, like a failed "android" lookup or any other type or
                    // package, falls through to the error text.
                    null, AppInfo.applicationId -> {
                        getResourceString.invoke(resourceName)?.let { return@resolve it }
                    }
                    "android" -> try {
                        return@resolve ApplicationLoader.applicationContext.run {
                            getString(resources.getIdentifier(resourceName, "string", pkg))
                        }
                    } catch (e: Exception) {
                        FileLog.e(e)
                    }
                }
            }
            processError(resourcePath)
        }.also { cache[resourcePath] = it }
    }

    private fun processCondition(input: String): String {
        // For ":a:Hello", separator is 2 and the predicate is "a", giving "Hello" only when the
        // top condition accepts "a"; with no condition pushed the result is empty.
        val separator = input.indexOf(':', 1)
        if (separator < 0) return processError(input)
        val pred = input.substring(1, separator)
        val cond = conditionsStack.get()?.firstOrNull()
        return if (cond != null && cond.invoke(pred))
            input.substring(separator + 1)
        else ""
    }

    private fun processError(input: String): String {
        return "[$input]"
    }

    fun interface CheckCondition {
        fun invoke(text: String): Boolean
    }

    fun interface GetString {
        fun invoke(): String
    }

    fun withConditions(get: GetString, check: CheckCondition): String {
        val stack = conditionsStack.get() ?: LinkedList<CheckCondition>().also {
            conditionsStack.set(it)
        }
        stack.push(check)
        try {
            return get.invoke()
        } finally {
            // Fails when pushes and pops inside get were not balanced.
            require(stack.pop() === check)
        }
    }

    /**
     * Rewrites the array in place: a Feature.Provider must follow a Feature and becomes that
     * feature's isEnabled result, Features become lowercased names, and a false Boolean blanks the
     * name before it. So [feature, provider] with isEnabled false becomes ["", ""], accepting
     * nothing.
     */
    fun arrayConditions(conditions: Array<Any?>): CheckCondition {
        for (i in conditions.indices) {
            val v = conditions[i]
            if (v is Feature.Provider) {
                conditions[i] = (conditions[i - 1] as Feature).isEnabled(v)
            }
        }
        for (i in conditions.indices) {
            val v = conditions[i]
            if (v is Feature) {
                conditions[i] = v.name.lowercase(Locale.ROOT)
            }
        }
        for (i in conditions.indices) {
            val v = conditions[i]
            when (v) {
                is Feature -> {
                    conditions[i] = v.name.lowercase(Locale.ROOT)
                }
                is Boolean -> {
                    require(conditions[i - 1] is String)
                    if (!v) conditions[i - 1] = ""
                    conditions[i] = ""
                }
            }
        }

        require(conditions.all { it is String })
        @Suppress("UNCHECKED_CAST")
        val strings = Array(conditions.size) { conditions[it] as String }
        // Blanks sort first, so the search starts at the first non-empty name; when all are blank,
        // first is -1 and every predicate is rejected.
        strings.sort()
        val first = strings.indexOfFirst { it != "" }
        return CheckCondition { first >= 0 && java.util.Arrays.binarySearch(strings, first, strings.size, it) >= 0 }
    }
}
