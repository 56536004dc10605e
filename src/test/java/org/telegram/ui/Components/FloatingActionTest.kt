/*
 * Tests FloatingAction, whose action constants set a still image or a Lottie animation on an
 * RLottieImageView per Target, plus its bounce animators and fragment helpers. shown reads the
 * animation's name from RLottieDrawable's private json field by reflection, or else the still
 * drawable's resource name. Each case compares what is displayed, whether it plays and the
 * duration returned. Further tests cover continuing from a previous view's frame, the bounce scale
 * curve, notifications held during a fragment bounce and the neighbouring fragment on the stack.
 */
package org.telegram.ui.Components

import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.telegram.messenger.NotificationCenter
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.Components.FloatingAction.DONE
import org.telegram.ui.Components.FloatingAction.SOCIAL
import org.telegram.ui.Components.FloatingAction.STORIES
import org.telegram.ui.Components.FloatingAction.Target
import org.telegram.ui.Components.FloatingAction.WRITE
import org.telegram.ui.MiniApps.launch
import org.telegram.ui.MiniApps.open
import org.telegram.ui.MiniApps.settle
import org.telegram.ui.MiniApps.stack

@RunWith(RobolectricTestRunner::class)
class FloatingActionTest {
    private val context = RuntimeEnvironment.getApplication()

    /** The raw animation (and whether it plays) or the drawable the view shows. */
    private fun RLottieImageView.shown(): String = animatedDrawable?.let { d ->
        val json = RLottieDrawable::class.java.getDeclaredField("json").apply { isAccessible = true }.get(d) as JSONObject
        // The Lottie "nm" entry gives the animation's name, and " playing" is added only while the
        // drawable runs.
        json.getString("nm") + if (d.isRunning) " playing" else ""
    } ?: context.resources.getResourceEntryName(shadowOf(drawable).createdFromResId)

    @Test
    fun imageOrAnimationPerActionAndTarget() {
        // Each case is an action, a target and the two booleans passed to setImageChild, mapped to
        // the expected name, playing state and returned duration.
        val cases = listOf(
            Triple(WRITE, Target.CONTACTS, true to true) to "write_contacts_fab_icon playing 500",
            Triple(WRITE, Target.CONTACTS, false to true) to "write_contacts_fab_icon_reverse playing 500",
            Triple(DONE, Target.CONTACTS, true to true) to "write_contacts_fab_icon_reverse 700",
            Triple(DONE, Target.CONTACTS, false to true) to "floating_check 700",
            Triple(STORIES, Target.SOCIAL, true to true) to "floating_pencil 700",
            Triple(WRITE, Target.SOCIAL, false to true) to "write_contacts_fab_icon 700",
        )
        for ((case, expected) in cases) {
            val view = RLottieImageView(context)
            val duration = case.first.setImageChild(view, case.second, case.third.first, case.third.second)
            assertEquals(case.toString(), expected, "${view.shown()} $duration")
        }
        val view = RLottieImageView(context)
        SOCIAL.setImageParent(view)
        // setImageParent shows a still image and also sets the view's content description.
        assertEquals("floating_social Feed", "${view.shown()} ${view.contentDescription}")
        // The start state never plays: closed with animations on, else open.
        STORIES.setImageChildStart(view, Target.CONTACTS, true)
        assertEquals("write_contacts_fab_icon_camera", view.shown())
        STORIES.setImageChildStart(view, Target.CONTACTS, false)
        assertEquals("write_contacts_fab_icon_reverse_camera", view.shown())
    }

    @Test
    fun parentEndContinuesFromThePreviousFrame() {
        val previous = RLottieImageView(context)
        val view = RLottieImageView(context)
        WRITE.setImageChild(previous, Target.CONTACTS, false, true)
        // From frame 10 the new view plays on from the same frame; from frame 29 it holds that
        // frame without playing.
        for ((frame, expected) in listOf(10 to "write_contacts_fab_icon_reverse playing 10", 29 to "write_contacts_fab_icon_reverse 29")) {
            previous.animatedDrawable!!.setCurrentFrame(frame)
            WRITE.setImageParentEnd(view, previous, Target.CONTACTS)
            assertEquals(expected, "${view.shown()} ${view.animatedDrawable!!.currentFrame}")
            // Cleared so the next round starts with no animation already on the view.
            view.setImageDrawable(null)
        }
        // After a still image there is no frame to continue from.
        DONE.setImageChild(previous, Target.CONTACTS, false, false)
        WRITE.setImageParentEnd(view, previous, Target.CONTACTS)
        assertEquals("write_contacts_fab_icon", view.shown())
    }

    @Test
    fun bounceScalesAndSettlesBackToOne() {
        val scales = mutableListOf<Float>()
        val view = object : View(context) {
            // Records every scaleX the animator sets, including the final reset.
            override fun setScaleX(scaleX: Float) = super.setScaleX(scaleX).also { scales += scaleX }
        }
        FloatingAction.Bounce.create(true, 470, view).start()
        settle(1000)
        // The curve dips to 0.9 and overshoots to 1.06, then ends at exactly 1 on both axes.
        assertEquals(0.9f, scales.min(), 0.005f)
        assertEquals(1.06f, scales.max(), 0.005f)
        assertEquals(listOf(1f, 1f), listOf(view.scaleX, view.scaleY))

        // Cancelled midway, the views are set back to 1 as well.
        FloatingAction.Bounce.create(false, 470, view).apply { start(); view.scaleX = 0.5f; cancel() }
        assertEquals(1f, view.scaleX)
    }

    @Test
    fun fragmentBounceHoldsNotificationsUntilItEnds() {
        val fragment = object : BaseFragment() {}
        val received = mutableListOf<Int>()
        fragment.notificationCenter.addObserver({ id, _, _ -> received += id }, NotificationCenter.diceStickersDidLoad)
        val bounce = FloatingAction.FragmentBounce(fragment)
        val view = View(context)
        fun post() = fragment.notificationCenter.postNotificationName(NotificationCenter.diceStickersDidLoad)

        // Two overlapping bounces hold the posted notification; it is delivered once, after they
        // end within 300 ms.
        bounce.start(true, 200, view)
        bounce.start(false, 200, view)
        post()
        assertEquals(0, received.size)
        settle(300)
        assertEquals(1, received.size)

        bounce.start(true, 200, view)
        post()
        // Destroying the fragment mid-bounce releases the held notification at once.
        bounce.onFragmentDestroy()
        assertEquals(2, received.size)
    }

    @Test
    fun previousFragmentIsTheTopOrTheOneBelow() {
        val app = launch()
        val root = app.stack.lastFragment!!
        // A lone root has no neighbour; with two screens each one's neighbour is the other, and a
        // fragment outside the stack gets null.
        assertNull(FloatingAction.getPreviousFragment(root))
        val top = app.open(object : BaseFragment() {})
        assertSame(root, FloatingAction.getPreviousFragment(top))
        assertSame(top, FloatingAction.getPreviousFragment(root))
        assertNull(FloatingAction.getPreviousFragment(object : BaseFragment() {}))
    }
}
