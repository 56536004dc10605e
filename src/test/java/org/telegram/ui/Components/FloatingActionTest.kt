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
        json.getString("nm") + if (d.isRunning) " playing" else ""
    } ?: context.resources.getResourceEntryName(shadowOf(drawable).createdFromResId)

    @Test
    fun imageOrAnimationPerActionAndTarget() {
        val cases = listOf(
            Triple(WRITE, Target.CONTACTS, true to true) to "write_contacts_fab_icon playing 500",
            Triple(WRITE, Target.CONTACTS, false to true) to "write_contacts_fab_icon_reverse playing 500",
            Triple(STORIES, Target.CONTACTS, true to false) to "write_contacts_fab_icon_reverse_camera 700",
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
        for ((frame, expected) in listOf(10 to "write_contacts_fab_icon_reverse playing 10", 29 to "write_contacts_fab_icon_reverse 29")) {
            previous.animatedDrawable!!.setCurrentFrame(frame)
            WRITE.setImageParentEnd(view, previous, Target.CONTACTS)
            assertEquals(expected, "${view.shown()} ${view.animatedDrawable!!.currentFrame}")
            view.setImageDrawable(null)
        }
        // After a still image there is no frame to continue from.
        DONE.setImageChild(previous, Target.CONTACTS, false, false)
        WRITE.setImageParentEnd(view, previous, Target.CONTACTS)
        assertEquals("write_contacts_fab_icon", view.shown())
    }

    @Test
    fun bounceScalesAndSettlesBackToOne() {
        val view = View(context)
        val animator = FloatingAction.Bounce.create(true, 470, view)
        animator.start()
        val a2 = android.animation.ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.5f).setDuration(100); a2.start(); println("DBG0 ${a2.isStarted} ${a2.isRunning} ${view.scaleY} " + android.os.Looper.myLooper()); settle(50); println("DBG a2 ${view.scaleY} ${a2.isRunning}"); a2.end()
        println("DBG ${animator.isRunning} ${animator.isStarted} " + (animator as android.animation.AnimatorSet).childAnimations.map { (it as android.animation.AnimatorSet).let { c -> "${c.isStarted} ${c.startDelay} ${c.duration} ${c.childAnimations.size}" } })
        val scales = generateSequence { settle(5); view.scaleX.also { assertEquals(it, view.scaleY) } }.take(100).toList()
        println("SCALES $scales ${android.animation.ValueAnimator.getDurationScale()} ${animator.totalDuration}")
        assertEquals(0.9f, scales.min(), 0.01f)
        assertEquals(1.06f, scales.max(), 0.01f)
        assertEquals(listOf(1f, false), listOf(view.scaleX, animator.isRunning))

        FloatingAction.Bounce.create(false, 470, view).apply { start(); settle(100); cancel() }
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

        bounce.start(true, 200, view)
        bounce.start(false, 200, view)
        post()
        assertEquals(0, received.size)
        settle(300)
        assertEquals(1, received.size)

        bounce.start(true, 200, view)
        post()
        bounce.onFragmentDestroy()
        assertEquals(2, received.size)
    }

    @Test
    fun previousFragmentIsTheTopOrTheOneBelow() {
        val app = launch()
        val root = app.stack.lastFragment!!
        assertNull(FloatingAction.getPreviousFragment(root))
        val top = app.open(object : BaseFragment() {})
        assertSame(root, FloatingAction.getPreviousFragment(top))
        assertSame(top, FloatingAction.getPreviousFragment(root))
        assertNull(FloatingAction.getPreviousFragment(object : BaseFragment() {}))
    }
}
