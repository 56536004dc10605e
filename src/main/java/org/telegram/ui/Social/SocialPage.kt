/*
 * Maps mini-app URLs to social page kinds and groups the resulting pages into a set the user can
 * switch between. A reference URL is made relative to the description's base URL, split into path
 * segments, and matched against path patterns in which null slots capture numeric ids. The set is
 * built once from a description and reference. It holds either the two default pages (feed and own
 * posts) or a single page for any other URL. It also derives one shared send target and exposes
 * the pages' current bindings.
 */
package org.telegram.ui.Social

import android.net.Uri
import org.telegram.messenger.MiniApp
import org.telegram.messenger.R
import org.telegram.messenger.SocialController

class SocialPage(val data: SocialPage.Data?, val reference: MiniApp.Reference) {

    interface Data {

        companion object {

            /**
             * Instances built with zero ids serve only as patterns for matching. They are tried in
             * this order and the first match wins.
             */
            private val entries by lazy { listOf(Feed, SelfPosts, UserPosts(0L), Comments(0L, 0L)) }

            fun match(description: MiniApp.Description, reference: MiniApp.Reference): Data? {
                val url = reference.url ?: return null
                // Returns null when the URL is not under the description's base URL. Unmatched
                // paths also give null.
                val relativeUrl = description.baseUrl.getRelativeUrl(url) ?: return null
                val segments = Uri.parse(relativeUrl).pathSegments
                return entries.firstNotNullOfOrNull { data -> data.match(segments) }
            }

        }

        // Path pattern; null entries stand for the variable parts filled by serialize()
        val segments: List<String?>

        /**
         * Zero means no title of its own, and callers fall back to a default.
         */
        val titleRes: Int get() = 0

        val target: SocialController.SendTarget? get() = null

        /**
         * Receives only the values captured by null pattern slots, in path order, and builds a
         * concrete page from them.
         */
        fun List<String>.describe(): Data

        fun serialize(): List<String>

        fun match(segments: List<String>): Data? {
            // The pattern and the path must have the same length, so "posts/extra" does not match
            // Feed.
            if (segments.isEmpty() || this.segments.size != segments.size) return null

            val pairs = this.segments.asSequence().zip(segments.asSequence())
            for ((expectedValue, value) in pairs) {
                if (expectedValue != null && expectedValue != value) return null
            }

            // For example, ["users","42","posts","7","comments"] against the Comments pattern
            // collects ["42","7"].
            val variables = pairs.mapNotNullTo(ArrayList<String>(this.segments.count { it == null })) { (expectedValue, value) ->
                value.takeIf { expectedValue == null }
            }

            // Non-numeric ids make toLong throw, and that becomes null. For example,
            // "users/self/posts" cannot become UserPosts.
            return runCatching {
                variables.describe()
            }.getOrNull()
        }

        fun toUrl(): String {
            val values = serialize().iterator()
            // Fills null slots in order from serialize(). For example, Comments(42, 7) gives
            // "users/42/posts/7/comments". The value count must equal the null-slot count.
            return segments.joinToString("/") { segment -> segment ?: values.next() }
        }

        object Feed : Data {

            override val segments get() = listOf("posts")

            override fun List<String>.describe() = Feed

            override val titleRes get() = R.string.SocialFeed

            override val target get() = SocialController.SendTarget.Post

            override fun serialize() = emptyList<String>()

        }

        data class Comments(
            private val userId: Long,
            private val postId: Long,
        ) : Data {

            override val segments = listOf("users", null, "posts", null, "comments")

            override val titleRes = R.string.CommentsTitle

            override val target get() = SocialController.SendTarget.Comment(userId, postId)

            override fun List<String>.describe() = Comments(
                userId = this[0].toLong(),
                postId = this[1].toLong(),
            )

            override fun serialize() = listOf(userId.toString(), postId.toString())

        }

        object SelfPosts : Data {

            override val segments get() = listOf("users", "self", "posts")

            override fun List<String>.describe() = SelfPosts

            override val titleRes get() = R.string.SocialMyPosts

            override val target get() = SocialController.SendTarget.Post

            override fun serialize() = emptyList<String>()

        }

        data class UserPosts(
            private val userId: Long,
        ) : Data {

            override val segments = listOf("users", null, "posts")

            override fun List<String>.describe() = UserPosts(
                userId = this[0].toLong(),
            )

            override fun serialize() = listOf(userId.toString())

        }

    }

    /**
     * Null arguments are dropped, so first and second refer to positions among the non-null items.
     * An absent first argument makes the second one first.
     */
    private class Switch<out T : Any> private constructor(private val items: List<T>) : Collection<T> by items {

        constructor(first: T?, second: T?) : this(listOfNotNull(first, second))

        val first: T? get() = items.getOrNull(0)

        val second: T? get() = items.getOrNull(1)

    }

    class Set(description: MiniApp.Description?, reference: MiniApp.Reference?) : Iterable<SocialPage> {

        companion object {

            private val defaultSwitch = Switch<Data>(Data.Feed, Data.SelfPosts)

        }

        private val switch: Switch<SocialPage>

        private var isSecond: Boolean

        fun getCurrent() = if (isSecond) switch.second else switch.first

        private val target: SocialController.SendTarget?
        private val bindings: Iterable<Binding>

        fun getTarget() = target

        fun getBindings() = bindings

        fun getCurrentTitleRes(): Int =
            getCurrent()?.data?.titleRes?.takeIf { it != 0 } ?: R.string.AppNameShort

        init {
            // Without a description the set is empty.
            switch = if (description != null) {
                val data = reference?.let { r -> Data.match(description, r) }

                // A missing reference, or one that matches a default page, yields both defaults. A
                // reference that matches nothing falls to the single-page branch with null data.
                if (reference == null || data in defaultSwitch) {
                    Switch(
                        defaultSwitch.first?.let { default ->
                            SocialPage(default, if (default == data && reference != null) reference else MiniApp.Reference(default.toUrl()))
                        },
                        defaultSwitch.second?.let { default ->
                            SocialPage(default, if (default == data && reference != null) reference else MiniApp.Reference(default.toUrl()))
                        },
                    )
                } else {
                    Switch(SocialPage(data, reference), null)
                }
            } else {
                Switch(null, null)
            }

            // Starts on the second page only when the given reference is that page's reference.
            isSecond = reference != null && switch.second?.reference == reference

            val targets = hashSetOf<SocialController.SendTarget>()
            for (page in this) {
                page.data?.target?.let(targets::add)
            }

            // Set only when every page that declares a target shares one equal target. Feed and
            // SelfPosts both give Post, so the default pair yields Post.
            this.target = targets.singleOrNull()
            // The sequence is re-read on each iteration, so it reflects bindings attached after
            // construction.
            bindings = asSequence().mapNotNull { it.binding }.asIterable()
        }

        /**
         * Toggles between the pages and returns true only when the second page is now current.
         * Without a second page it stays on the first and returns false.
         */
        fun switch() = if (!isSecond && switch.second != null) {
            isSecond = true
            true
        } else {
            isSecond = false
            false
        }

        override fun iterator() = switch.iterator()

    }

    interface Binding {

        fun destroy()

    }

    var binding: Binding? = null
        set(value) {
            if (value == null) {
                // Clearing destroys the old binding and is a no-op when none is set.
                field?.destroy() ?: return
            } else {
                // A new binding may be set only after the previous one has been cleared.
                if (field != null) throw IllegalStateException()
            }

            field = value
        }

}
