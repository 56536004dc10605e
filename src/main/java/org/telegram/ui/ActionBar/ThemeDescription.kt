/*
 * Binds one colour key to the places that show it. setColor picks the colour, either the one given
 * or the key's own, and can write it back into Theme. It then pushes the colour to the explicit
 * paints and drawables and to the objects that targets finds, and finally invalidates the root
 * view and calls the delegate. targets looks only at the view and its direct children, filtered by
 * class, and may go one step further into named fields found by reflection. Those field lookups
 * are cached per class and name.
 */
package org.telegram.ui.ActionBar

import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import java.lang.reflect.Field
import org.telegram.ui.Components.ContextProgressView

/**
 * Where one theme colour goes: a view (by [changeFlags]), its children of the given classes and
 * their named fields, paints, drawables and a delegate. [setColor] applies a colour to all of them.
 */
class ThemeDescription(
    private val viewToInvalidate: View?,
    private val changeFlags: Int,
    private val listClasses: Array<Class<*>>?,
    private val listClassesFieldName: Array<String>?,
    private val paintToUpdate: Array<Paint>?,
    private val drawablesToUpdate: Array<Drawable>?,
    private val delegate: ThemeDescriptionDelegate?,
    val currentKey: Int,
) {
    /**
     * A short form with one paint and no field names; a null paint means no explicit paints.
     */
    constructor(
        view: View?,
        flags: Int,
        classes: Array<Class<*>>?,
        paint: Paint?,
        drawables: Array<Drawable>?,
        delegate: ThemeDescriptionDelegate?,
        key: Int,
    ) : this(view, flags, classes, null, paint?.let { arrayOf(it) }, drawables, delegate, key)

    fun interface ThemeDescriptionDelegate {
        fun didSetColor()
    }

    /** Resolves [currentKey]; null means the current set. */
    var resourcesProvider: Theme.ResourcesProvider? = null

    /** The colour last applied, 0 before any. */
    var currentColor = 0
        private set

    /** The colour the key has now. */
    fun getSetColor(): Int = Theme.getColor(currentKey, resourcesProvider)

    /**
     * Applies [color], or the key's colour when [useDefault]; [save] also keeps it as the key's
     * colour in the current set.
     */
    fun setColor(color: Int, useDefault: Boolean, save: Boolean) {
        val value = if (useDefault) getSetColor() else color
        // Only an explicit colour is saved; with useDefault, nothing is written back.
        if (save && !useDefault) {
            // Theme.setColor ignores keys outside the set, so a provider-only key is never stored.
            Theme.setColor(currentKey, value)
        }
        currentColor = value
        paintToUpdate?.forEach { it.color = value }
        drawablesToUpdate?.forEach { it.setTint(value) }
        // Targets of any other type are skipped.
        for (target in targets()) {
            if (target is View) {
                applyToView(target, value)
            } else if (target is Paint) {
                target.color = value
            } else if (target is Drawable) {
                target.setTint(value)
            }
        }
        viewToInvalidate?.invalidate()
        delegate?.didSetColor()
    }

    private fun applyToView(view: View, color: Int) {
        // With FLAG_CHECKTAG, a view is left alone if it has no Int tag (so -1) or carries another
        // key's tag. The check applies only to views, not to paints or drawables.
        if (changeFlags and FLAG_CHECKTAG != 0 && getTag(view) != currentKey) {
            return
        }
        if (changeFlags and FLAG_BACKGROUND != 0) {
            view.setBackgroundColor(color)
        }
        // The action bar flags take effect only on ActionBar views; other views ignore them.
        if (view is ActionBar) {
            if (changeFlags and FLAG_AB_ITEMSCOLOR != 0) view.setItemsColor(color)
            if (changeFlags and FLAG_AB_TITLECOLOR != 0) view.setTitleColor(color)
            if (changeFlags and FLAG_AB_SELECTORCOLOR != 0) view.setItemsBackgroundColor(color)
        }
        if (view is ContextProgressView) {
            view.updateColors()
        }
        view.invalidate()
    }

    /** The view itself, or its children of [listClasses], or those objects' named fields. */
    private fun targets(): List<Any> {
        // With no view, only the explicit paints and drawables get the colour.
        val view = viewToInvalidate ?: return emptyList()
        // Without classes, the view itself is the only target, even when field names are given.
        val classes = listClasses ?: return listOf(view)
        val objects = ArrayList<Any>()
        if (classes.any { it.isInstance(view) }) {
            objects.add(view)
        }
        if (view is ViewGroup) {
            // Only direct children are checked, not deeper descendants.
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                if (classes.any { it.isInstance(child) }) {
                    objects.add(child)
                }
            }
        }
        val names = listClassesFieldName ?: return objects
        // Each field is looked up by name. Missing fields and null values are dropped, and values
        // of any type are returned for setColor to sort by type.
        return objects.flatMap { obj -> names.mapNotNull { name -> findField(obj.javaClass, name)?.get(obj) } }
    }

    companion object {
        const val FLAG_BACKGROUND = 1
        const val FLAG_AB_ITEMSCOLOR = 1 shl 6
        const val FLAG_AB_TITLECOLOR = 1 shl 7
        const val FLAG_AB_SELECTORCOLOR = 1 shl 8
        /** Only views whose tag is the description's key take the colour. */
        const val FLAG_CHECKTAG = 1 shl 18

        /** The colour key a view carries as its tag, -1 when it carries none. */
        @JvmStatic
        fun getTag(view: View): Int = view.tag as? Int ?: -1

        /**
         * Also records lookups that found nothing, stored as null. getOrPut treats a stored null
         * as absent, so a missing field is searched for again on each call.
         */
        private val fields = HashMap<Pair<Class<*>, String>, Field?>()

        private fun findField(cls: Class<*>, name: String): Field? = fields.getOrPut(cls to name) {
            // Walks the class and then its superclasses and takes the first match, so a subclass
            // field hides a parent field with the same name. declaredFields includes private
            // fields, and the match is made accessible before use.
            generateSequence(cls) { it.superclass }
                .firstNotNullOfOrNull { c -> c.declaredFields.firstOrNull { it.name == name } }
                ?.apply { isAccessible = true }
        }
    }
}
