/*
 * Describes how a compound view's child views get their theme colors and turns that into
 * ThemeDescription entries. A Builder records for each child a getter from the parent, a field
 * name, flags, an optional tag id and an optional key function, and build freezes them into a
 * ThemeView. getArgs derives one argument object from the parent, and every key function receives
 * it, so one child can map to different color keys per parent. Delegate is separate: it stores
 * color callbacks per key, runs each one when added and exports them as delegate-only
 * descriptions.
 */
package org.telegram.ui.ActionBar

import android.util.SparseArray
import android.view.View

class ThemeView private constructor(
    viewClass: Class<*>,
    private val getArgs: (View) -> Any?,
    private val children: List<Child>,
) {

    /**
     * Built once, so every class-based description shares the same single-element array.
     */
    private val viewClassArray = arrayOf(viewClass)

    fun interface GetChild {
        fun invoke(parent: View): View?
    }

    fun interface GetKey {
        fun invoke(args: Any?): Int
    }

    private class Child(
        fieldName: String,
        val getChild: GetChild,
        val tagId: Int,
        private val flags: Int,
        val getKey: GetKey?,
    ) {
        private val nameArray = arrayOf(fieldName)

        /**
         * The stored flags gain FLAG_CHECKTAG when tag is true. A null classes array also drops
         * the field name, because classes?.run yields nameArray only for a non-null array, so a
         * description carries both or neither.
         */
        fun createDescription(
            view: View,
            tag: Boolean,
            classes: Array<Class<*>>?,
            key: Int,
        ): ThemeDescription {
            return ThemeDescription(
                view,
                if (tag) flags or ThemeDescription.FLAG_CHECKTAG else flags,
                classes,
                classes?.run { nameArray },
                null, null, null, key,
            )
        }
    }

    /**
     * Applies the key function of the first child whose getter returns a view equal to this one,
     * using the parent's args. It throws a NullPointerException when no child matches or the
     * matching child has no key function.
     */
    fun getKey(parent: View, view: View): Int {
        val args = getArgs.invoke(parent)
        val child = children.firstOrNull { it.getChild.invoke(parent) == view }
        return child!!.getKey!!.invoke(args)
    }

    /**
     * Uses the same lookup as getKey and so fails in the same cases.
     */
    fun getColor(parent: View, view: View, resourcesProvider: Theme.ResourcesProvider?): Int {
        return Theme.getColor(
            getKey(parent, view),
            resourcesProvider,
        )
    }

    fun interface ColorProvider {
        fun getThemedColor(key: Int): Int
    }

    //region addDescriptions
    private fun addDescriptions(
        out: MutableList<ThemeDescription>,
        view: View,
        args: Any?,
        child: Child,
        checkTag: Boolean,
        tagKeys: IntArray?,
    ) {
        // Adds at most one untagged description from the key function, then one FLAG_CHECKTAG
        // description per tag key. With checkTag true the class and field name are left out, which
        // is how the caller that passes an already resolved child calls it.
        child.getKey?.let {
            out.add(
                child.createDescription(
                    view, tag = false,
                    if (checkTag) null else viewClassArray,
                    it.invoke(args),
                )
            )
        }
        // A null or empty tag array adds nothing.
        if (tagKeys != null && tagKeys.isNotEmpty()) {
            tagKeys.forEach {
                out.add(
                    child.createDescription(
                        view, tag = true,
                        if (checkTag) null else viewClassArray,
                        it,
                    )
                )
            }
        }
    }

    fun addDescriptions(
        out: MutableList<ThemeDescription>,
        parent: View,
    ) {
        val args = getArgs.invoke(parent)
        var tagKeys: IntArray? = null
        // Each child is resolved from the live parent, and children whose getter returns null are
        // skipped.
        children.forEach { child ->
            val view = child.getChild.invoke(parent) ?: return@forEach
            // A child is tagged only when its tagId is positive and the view's current tag is
            // non-negative.
            val tagKey = if (child.tagId > 0) ThemeDescription.getTag(view) else -1
            // One single-element array is reused while tags keep being found. For example,
            // children A (tag 3) and B (tag 7) share it, but A's description is built before B
            // overwrites slot 0. A child without a tag resets it to null, so the next tagged child
            // allocates a new one.
            tagKeys = if (tagKey >= 0) (tagKeys ?: IntArray(1)).also { it[0] = tagKey } else null
            addDescriptions(out, view, args, child,
                checkTag = true,
                tagKeys = tagKeys,
            )
        }
    }

    /**
     * Passes the parent itself rather than resolved children, together with the class and field
     * name. Each child gets its untagged description plus one tagged description per key
     * registered for its tagId.
     */
    fun addDescriptions(
        out: MutableList<ThemeDescription>,
        parent: View,
        args: Any,
        tags: SparseArray<IntArray>?,
    ) {
        children.forEach { child ->
            addDescriptions(
                out, parent, args, child,
                checkTag = false,
                tagKeys = tags?.get(child.tagId),
            )
        }
    }

    inner class TagsBuilder {
        private val tags = SparseArray<IntArray>()

        /**
         * A repeated tagId replaces the earlier keys rather than merging them: add(2, 10,
         * 11).add(2, 12) leaves only [12].
         */
        fun add(tagId: Int, vararg tagKeys: Int): TagsBuilder {
            tags.put(tagId, tagKeys)
            return this
        }

        fun addDescriptions(
            out: MutableList<ThemeDescription>,
            parent: View,
            args: Any,
        ) {
            this@ThemeView.addDescriptions(out, parent, args, tags)
        }
    }

    fun withTags(): TagsBuilder =
        TagsBuilder()
    //endregion

    class Builder(
        private val viewClass: Class<*>,
        private val getArgs: (View) -> Any?,
    ) {
        // Insertion order decides which child getKey matches first when two getters return the
        // same view.
        private val children = arrayListOf<Child>()

        fun add(fieldName: String, getChild: GetChild, tagId: Int, flags: Int, getKey: GetKey?): Builder {
            children.add(Child(fieldName, getChild, tagId, flags, getKey))
            return this
        }

        fun build(): ThemeView =
            ThemeView(viewClass, getArgs, children.toList())
    }

    class Delegate {
        private val delegates = SparseArray<ThemeDescription.ThemeDescriptionDelegate>()

        /**
         * Runs block with KeyHolder(key) as receiver. A repeated key chains the old callback
         * before the new one, but only the new block runs right away. For example, add(k){A} then
         * add(k){B} calls A, then B, and a later theme update calls A then B.
         */
        fun add(key: Int, block: KeyHolder.() -> Unit) {
            val delegate = ThemeDescription.ThemeDescriptionDelegate { KeyHolder(key).block() }
            val i = delegates.indexOfKey(key)
            if (i >= 0) {
                val other = delegates.valueAt(i)
                val chainedDelegate = ThemeDescription.ThemeDescriptionDelegate {
                    other.didSetColor()
                    delegate.didSetColor()
                }
                delegates.setValueAt(i, chainedDelegate)
            } else
                delegates.put(key, delegate)
            delegate.didSetColor()
        }

        /**
         * Drops the callbacks without running them.
         */
        fun clear() {
            delegates.clear()
        }

        fun addDescriptions(out: MutableList<ThemeDescription>) {
            // Adds one description per key, in the SparseArray's ascending key order, with no view
            // and only the delegate and key.
            for (i in 0 until delegates.size()) {
                val key = delegates.keyAt(i)
                val delegate = delegates.valueAt(i)
                val description = ThemeDescription(null, 0, null, null, null, delegate, key)
                out.add(description)
            }
        }

        @JvmInline
        value class KeyHolder(val key: Int) {
            /**
             * Resolves through whichever ColorProvider is named, so a view can read its own themed
             * color for the bound key.
             */
            val ColorProvider.color: Int
                get() = getThemedColor(key)
        }
    }
}
