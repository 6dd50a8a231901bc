/*
 * Opens the Levels activity under Robolectric and checks how it shows the quizzes held in Globals:
 * which rows appear for the hardness option and the current quiz, each row's check, score and
 * strike-through, and that a tap selects a quiz and closes the screen. Each test first changes the
 * shared Globals, then opens a fresh activity to read the result.
 */
package com.norvira.quiz_capitals

import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LevelsTest {
	val g = (RuntimeEnvironment.getApplication() as Globalcontainer).fetchglobals()
	fun open() = Robolectric.buildActivity(Levels::class.java).setup().get()
	fun qidx(uid: Int) = g.get_quizindex(uid)

	@Test
	fun rowsfollowhardnessandcurrentlevel() {
		var a = open()
		// With the starting hardness, the hardness line is hidden and row 10 shows while row 11
		// does not.
		assertEquals(View.GONE, a.findViewById<View>(R.id.levels_hardnesstitle).visibility)
		assertEquals(View.VISIBLE, a.findViewById<View>(R.id.levels_ll10).visibility)
		assertEquals(View.GONE, a.findViewById<View>(R.id.levels_ll11).visibility)
		g.set_hardnessmode_option(4)
		g.set_quizindex_option(qidx(21))
		a = open()
		// Hardness 4 with quiz 21 current shows the hardness line and swaps the shown rows: 11
		// instead of 10, and 22 instead of 21.
		assertEquals("(H): Hard mode, (M): Medium mode", a.findViewById<TextView>(R.id.levels_hardnesstitle).text.toString())
		assertEquals(View.GONE, a.findViewById<View>(R.id.levels_ll10).visibility)
		assertEquals(View.VISIBLE, a.findViewById<View>(R.id.levels_ll11).visibility)
		assertEquals(View.GONE, a.findViewById<View>(R.id.levels_ll21).visibility)
		// the shown row of the current level is outlined, the hidden one and other levels are not
		assertNotNull(a.findViewById<View>(R.id.levels_ll22).background)
		assertNull(a.findViewById<View>(R.id.levels_ll21).background)
		assertNull(a.findViewById<View>(R.id.levels_ll11).background)
	}

	@Test
	fun checksscoresandemptyreviews() {
		g.quizes.list[qidx(10)].completion = 1
		g.quizes.list[qidx(10)].highscore = 85
		g.skipquiz(qidx(20))
		val a = open()
		assertNotNull(a.findViewById<ImageView>(R.id.levels_check10).drawable)
		// A high score of 85 shows as "85 %"; a skipped quiz shows "skipped" with no check.
		assertEquals("85 %", a.findViewById<TextView>(R.id.levels_score10).text.toString())
		assertNull(a.findViewById<ImageView>(R.id.levels_check20).drawable)
		assertEquals("skipped", a.findViewById<TextView>(R.id.levels_score20).text.toString())
		// Review 40, with no run misses yet, shows n/a and struck-through text.
		assertEquals("n/a", a.findViewById<TextView>(R.id.levels_score40).text.toString())
		assertTrue((a.findViewById<TextView>(R.id.levels_text40).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG) != 0)
		// a run miss in level 1 makes its review available
		g.build_quiz(g.quizes.list[qidx(10)])
		g.markcard(g.fetchcard_sequence(-1)!!, false, false)
		val b = open()
		assertEquals("", b.findViewById<TextView>(R.id.levels_score40).text.toString())
		assertEquals(0, b.findViewById<TextView>(R.id.levels_text40).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG)
	}

	@Test
	fun tapselectsquizandexitcloses() {
		var a = open()
		// an empty review has no click
		assertFalse(a.findViewById<View>(R.id.levels_icon40).performClick())
		assertFalse(a.isFinishing)
		a.findViewById<View>(R.id.levels_text20).performClick()
		assertTrue(a.isFinishing)
		assertEquals(qidx(20), g.quizindex_option)
		// The choice is also stored in the shared preferences as the quiz uid, 20, under quizuid.
		assertEquals(20, g.sharedprefs!!.getInt("quizuid", -1))
		a = open()
		a.findViewById<View>(R.id.levels_exit).performClick()
		assertTrue(a.isFinishing)
	}
}
