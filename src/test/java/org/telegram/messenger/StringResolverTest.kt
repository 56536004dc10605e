/*
 * Checks StringResolver's expansion of `${...}` references and conditions in text, using a lookup
 * backed by the app's string resources. A reference that cannot be resolved is kept as its inner
 * text in brackets. Condition sets given through `withConditions` decide which conditional pieces
 * survive, with the innermost set deciding alone.
 */
package org.telegram.messenger

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StringResolverTest {
    private val context = ApplicationLoader.applicationContext
    /**
     * `lateinit` because the lookup built in `init` calls back into `resolver` itself.
     */
    private lateinit var resolver: StringResolver

    /**
     * The lookup returns null when getIdentifier gives 0, that is, when no string by that name
     * exists. "Loop" instead re-enters `process` on text that names Loop again.
     */
    init {
        // The app's strings by name; "Loop" refers to itself.
        resolver = StringResolver { name ->
            if (name == "Loop") resolver.process("x\${@string/Loop}")
            else context.resources.getIdentifier(name, "string", context.packageName).takeIf { it != 0 }?.let(context::getString)
        }
    }

    @Test
    fun expandsResourceStringsAndMarksUnknownNames() {
        // `${@string/Loop}` expands to "x[@string/Loop]": the reference nested in Loop's own value
        // is marked, not expanded again. `${a${b}}` marks the inner reference first, then the
        // outer one, giving "[a[b]]". Non-string types and plain names are marked too, and the
        // unclosed "${open" stays as written.
        assertEquals(
            "Mini Apps: Cancel OK Cancel [@string/NoSuchName] [@drawable/x] [other] [a[b]] x[@string/Loop] \${open",
            resolver.process(
                "\${@string/AppNameShort}: \${@string/Cancel} \${@android:string/ok} \${@${context.packageName}:string/Cancel} " +
                    "\${@string/NoSuchName} \${@drawable/x} \${other} \${a\${b}} \${@string/Loop} \${open"
            )
        )
    }

    /**
     * The feature is enabled for the provider `on` itself, or whenever Feature's default isEnabled
     * says so.
     */
    private fun feature(id: String, on: Feature.Provider) = object : Feature {
        override val name = id
        override fun isEnabled(provider: Feature.Provider) = provider === on || super.isEnabled(provider)
    }

    @Test
    fun conditionsKeepTextWhenTheInnermostCheckAccepts() {
        val on = object : Feature.Provider {}
        val off = object : Feature.Provider {}
        val text = "\${:camera:C}\${:video:V}\${:beta:B}\${:x:X}\${:bad}"
        // With no conditions set, every conditional piece is dropped, and `${:bad}`, which has no
        // text part, is marked.
        assertEquals("[:bad]", resolver.process(text))
        val outer = resolver.arrayConditions(arrayOf(feature("Camera", on), off + on, feature("Video", on), off, "beta", false, "x"))
        val inner = resolver.arrayConditions(arrayOf("beta"))
        // Under `outer`, only the camera and x pieces are kept; video and beta are dropped.
        assertEquals("CX[:bad]", resolver.withConditions({ resolver.process(text)!! }, outer))
        // Inside `inner`, only beta is kept. C and X, which `outer` accepted, drop out as well, so
        // the innermost set alone decides.
        assertEquals("B[:bad]", resolver.withConditions({ resolver.withConditions({ resolver.process(text)!! }, inner) }, outer))
    }
}
