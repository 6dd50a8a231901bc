/*
 * Exercises Globals against the bundled quiz and table data under Robolectric: building sequences,
 * marking cards, cursor moves, scoring, saving and restoring progress, options and quiz stats.
 * Each test uses the application's Globals with random order turned off. Persistence is checked by
 * building a second Globals on the same context, which reads back what the first one stored.
 */
package com.norvira.quiz_capitals

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GlobalsTest {
	val app = RuntimeEnvironment.getApplication()
	/**
	 * With random order off, the sequence positions asserted below stay the same from run to run.
	 */
	val g = (app as Globalcontainer).fetchglobals().apply { set_israndom_option(false) }
	fun quiz(uid: Int) = g.quizes.list[g.get_quizindex(uid)]
	fun flags(tid: Int, cid: Int) = CardFlags(g.tablestats[tid]!!.getcardflags(cid))
	fun ref(tid: Int, cid: Int) = OneCardRef(tid, cid)
	/**
	 * Builds a separate Globals on the same context and runs setup, so its state comes only from
	 * what was saved.
	 */
	fun restart() = Globals().apply { context = app; setup() }

	@Test
	fun buildquizqueuesitstables() {
		g.build_quiz(quiz(11))
		// Quiz 11 queues the cards of three tables, 24 in all.
		assertEquals(24, g.cardsequence.size)
		assertEquals(setOf(1290, 1291, 1490), g.cardsequence.map { it.tid }.toSet())
		// another quiz deactivates the earlier tables
		g.build_quiz(quiz(20))
		assertEquals(7, g.cardsequence.size)
		assertFalse(g.tablestats[1290]!!.isactive)
	}

	@Test
	fun reviewqueuesmissedcardsandrepeats() {
		g.build_quiz(quiz(10))
		// A soft miss gives 1290/1 a level miss; the review then queues that card and clears the
		// level miss.
		g.markcard(g.fetchcard(1290, 1)!!, false, false)
		g.review_sequence(quiz(10))
		assertEquals(1, g.mode_option)
		assertEquals(listOf(ref(1290, 1)), g.cardsequence)
		assertFalse(flags(1290, 1).ismissed_level)
		// A second review queues the same card again, even though the first review cleared its
		// level miss.
		g.review_sequence(quiz(10))
		assertEquals(listOf(ref(1290, 1)), g.cardsequence)
	}

	@Test
	fun markcardstatesrequeueandshadow() {
		g.build_quiz(quiz(11))
		// strong done: solved, no repeat
		assertFalse(g.markcard(g.fetchcard_sequence(-1)!!, true, true))
		assertEquals(1, flags(1290, 1).state)
		assertEquals(1, g.done1_score)
		// soft miss: stuck, all misses set, repeated at furthest + 5..10
		g.right_cursor()
		assertTrue(g.markcard(g.fetchcard_sequence(-1)!!, false, false))
		val f = flags(1290, 2)
		assertEquals(4, f.state)
		assertTrue(f.ismissed_level && f.ismissed_run && f.ismissed_ever)
		assertEquals(25, g.cardsequence.size)
		// furthest is 1 after one right_cursor, so the repeat lands between 6 and 11.
		assertTrue(g.cardsequence.lastIndexOf(ref(1290, 2)) in 6..11)
		// almost: retried, repeated
		g.right_cursor()
		assertTrue(g.markcard(g.fetchcard_sequence(-1)!!, true, false))
		assertEquals(3, flags(1290, 3).state)
		// The soft miss and this almost both count, giving 2.
		assertEquals(2, g.missed1_score)
		// delete reaches the shadow card too
		assertFalse(g.markcard(g.fetchcard(1291, 4)!!, false, true))
		assertEquals(0, flags(1290, 4).state)
		assertTrue(flags(1290, 4).isdeleted)
		// without repeats a soft miss counts the card as solved after a miss
		g.set_repeatrate_option(0)
		assertFalse(g.markcard(g.fetchcard(1290, 5)!!, false, false))
		assertEquals(1, flags(1290, 5).state)
		assertEquals(1, g.done2_score)
	}

	@Test
	fun cursormoves() {
		g.build_quiz(quiz(10))
		g.left_cursor()
		assertEquals(0, g.cursor_cardsequence)
		g.right_cursor()
		g.right_cursor()
		g.left_cursor()
		assertEquals(1, g.cursor_cardsequence)
		assertEquals(2, g.furthest_cardsequence)
		// Quiz 10 holds 8 cards; with the cursor at 1 this leaves 7, counted from the cursor
		// rather than from furthest.
		assertEquals(7, g.count_cardsleft())
		assertEquals(2, g.fetchcard_sequence(-1)!!.cid)
		repeat(6) { g.right_cursor() }
		// Cursor 7 is the last of the 8 cards; one more step passes the end, leaving no card.
		assertTrue(g.islastcard_cursor())
		g.right_cursor()
		assertEquals(0, g.count_cardsleft())
		assertNull(g.fetchcard_sequence(-1))
	}

	@Test
	fun scorescounteachcardonce() {
		g.build_quiz(quiz(10))
		g.markcard(g.fetchcard(1290, 1)!!, true, true)
		g.markcard(g.fetchcard(1290, 2)!!, false, false)
		g.set_repeatrate_option(0)
		g.markcard(g.fetchcard(1290, 3)!!, false, false)
		// The 8 cards plus one repeat for the soft miss on 1290/2; with repeats off, 1290/3 is not
		// queued again.
		assertEquals(9, g.cardsequence.size)
		g.setscore()
		// The 8 here matches the distinct cards, not the 9 queued entries.
		assertEquals(Globals.SuccessStats(8, 1, 1, 2), g.getscore())
	}

	@Test
	fun progressrestoresafterrestart() {
		g.build_quiz(quiz(11))
		g.right_cursor()
		g.right_cursor()
		g.markcard(g.fetchcard_sequence(-1)!!, false, false)
		// Writing the flags clears isdirty.
		g.save_sequence()
		assertFalse(g.tablestats[1290]!!.isdirty)
		val g2 = restart()
		assertFalse(g2.isfirst)
		assertEquals(g.cardsequence, g2.cardsequence)
		assertEquals(2, g2.cursor_cardsequence)
		assertEquals(2, g2.furthest_cardsequence)
		// Only 1290/3, the card at cursor 2, was missed, so only it keeps a run miss after the
		// restart.
		assertTrue(g2.ismissed_run(1290, 3))
		assertFalse(g2.ismissed_run(1290, 4))
		// flags changed with no sequence change are saved too
		g.runreset_stack(1290)
		g.save_sequence()
		assertFalse(restart().ismissed_run(1290, 3))
	}

	@Test
	fun loadsequencedropsunknowncards() {
		g.cursor_cardsequence = 2
		g.furthest_cardsequence = 2
		// The 9999 pair is dropped, and the cursor and furthest, both 2 before, come back as 1.
		g.load_sequence("1290,1,9999,1,1290,2,1290,3")
		assertEquals(listOf(ref(1290, 1), ref(1290, 2), ref(1290, 3)), g.cardsequence)
		assertEquals(1, g.cursor_cardsequence)
		assertEquals(1, g.furthest_cardsequence)
	}

	@Test
	fun optionsarestored() {
		g.set_hardnessmode_option(6)
		g.set_isnoanimations_option(true)
		g.set_ishints_option(false)
		g.set_istimer_option(true)
		g.set_istips_option(false)
		g.set_repeatrate_option(3)
		g.enable_autofliptime_option(true)
		// Enabling auto flip with no stored time gives 10; after setting 15 and disabling, a
		// restart reads 0 until it is enabled again, which brings 15 back.
		assertEquals(10, g.autofliptime_option)
		g.set_autofliptime_option(15)
		g.enable_autofliptime_option(false)
		val g2 = restart()
		assertEquals(6, g2.hardnessmode_option)
		assertTrue(g2.isnoanimations_option && !g2.ishints_option && g2.istimer_option && !g2.istips_option)
		// The random option turned off in construction is kept as well.
		assertFalse(g2.israndom_option)
		assertEquals(3, g2.repeatrate_option)
		assertEquals(0, g2.autofliptime_option)
		g2.enable_autofliptime_option(true)
		assertEquals(15, g2.autofliptime_option)
	}

	@Test
	fun finishskipandresetquizprefs() {
		g.set_quizindex_option(g.get_quizindex(20))
		g.finishquiz(80)
		// A lower later score leaves the high score at 80.
		g.finishquiz(60)
		g.skipquiz(g.get_quizindex(20))
		g.skipquiz(g.get_quizindex(30))
		var q = restart().quizes
		assertEquals(1, q.list[q.getquizindexbyuid(20)].completion)
		assertEquals(80, q.list[q.getquizindexbyuid(20)].highscore)
		assertEquals(2, q.list[q.getquizindexbyuid(30)].completion)
		g.reset_quizprefs()
		q = restart().quizes
		assertEquals(0, q.list[q.getquizindexbyuid(20)].completion)
		assertEquals(0, q.list[q.getquizindexbyuid(20)].highscore)
	}

	@Test
	fun stackresetsclearonemisseach() {
		g.build_quiz(quiz(10))
		g.markcard(g.fetchcard_sequence(-1)!!, false, false)
		g.levelreset_stack(1290)
		assertFalse(flags(1290, 1).ismissed_level)
		assertTrue(g.ismissed_run(1290, 1))
		g.runreset_stack(1290)
		assertFalse(g.ismissed_run(1290, 1))
		assertTrue(flags(1290, 1).ismissed_ever)
		g.allreset_allstacks()
		assertFalse(flags(1290, 1).ismissed_ever)
	}

	@Test
	fun hardnessrebuildpicksmatchingquiz() {
		g.set_quizindex_option(g.get_quizindex(10))
		g.set_hardnessmode_option(4)
		g.hardness_rebuild()
		// Hardness 4 moves quiz 10 on to quiz 11, whose 24 cards are rebuilt.
		assertEquals(g.get_quizindex(11), g.quizindex_option)
		assertEquals(24, g.cardsequence.size)
		// review-missed mode keeps its sequence
		g.set_mode_option(1)
		g.set_hardnessmode_option(1)
		g.hardness_rebuild()
		assertEquals(g.get_quizindex(11), g.quizindex_option)
	}

	@Test
	fun reviewquizonlyqueuesrunmisses() {
		assertTrue(g.is_emptyreview(g.get_quizindex(40)))
		assertFalse(g.is_emptyreview(g.get_quizindex(10)))
		g.build_quiz(quiz(10))
		g.markcard(g.fetchcard(1290, 6)!!, false, false)
		g.set_quizindex_option(g.get_quizindex(40))
		// Selecting review quiz 40 switches the mode to 2.
		assertEquals(2, g.mode_option)
		g.build_quiz(quiz(40))
		assertEquals(listOf(ref(1290, 6)), g.cardsequence)
	}

	@Test
	fun insertsequenceskipssolvedandreachedcards() {
		g.build_quiz(quiz(10))
		g.markcard(g.fetchcard_sequence(-1)!!, true, false) // 1290/1 retried
		g.markcard(g.fetchcard(1290, 2)!!, true, true) // solved
		g.right_cursor()
		g.insertsequence(g.tablestats[1290]!!)
		// the retried card goes back to new but is already reached, the solved one stays out, 3..8 come again
		assertEquals(2, flags(1290, 1).state)
		assertEquals(ref(1290, 1), g.cardsequence[0])
		assertEquals(2, g.cardsequence.count { it == ref(1290, 1) })
		assertEquals(1, g.cardsequence.count { it == ref(1290, 2) })
		// The 8 cards plus the repeat of 1290/1 make 9, and cards 3 to 8 add 6 more.
		assertEquals(9 + 6, g.cardsequence.size)
	}
}
