/*
 * Checks that the launcher opens Levels and that, once the application exists, its Globals is
 * already loaded with the bundled data: 60 quizzes, table 1290 up to cid 8, and card 1452/15
 * present.
 */
package com.norvira.quiz_capitals

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
	@Test
	fun launcherstartslevelswithglobalssetup() {
		val app = RuntimeEnvironment.getApplication()
		val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
		assertEquals(Levels::class.java.name, intent.component!!.className)
		val g = (app.applicationContext as Globalcontainer).fetchglobals()
		assertTrue(g.isloaded)
		assertEquals(60, g.quizes.list.size)
		assertEquals(8, g.get_highestcid(1290))
		assertNotNull(g.fetchcard(1452, 15))
	}
}
