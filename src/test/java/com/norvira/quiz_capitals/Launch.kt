/*
 * main runs Launch through JUnitCore outside any test runner, prints each failure trace and exits
 * with 0 on success and 1 otherwise, so it can be run from a shell as a check.
 */
package com.norvira.quiz_capitals

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.system.exitProcess

// start: opens the manifest's launcher activity under Robolectric and prints what its screen shows
@RunWith(RobolectricTestRunner::class)
class Launch {
	@Test
	fun show() {
		val app = RuntimeEnvironment.getApplication()
		val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
		@Suppress("UNCHECKED_CAST")
		val cls = Class.forName(intent.component!!.className) as Class<Activity>
		// setup takes the activity through create, start and resume, so the screen is filled in
		// before it is read.
		val a = Robolectric.buildActivity(cls, intent).setup().get()
		println("title: " + a.title)
		val ht = a.findViewById<TextView>(R.id.levels_hardnesstitle)
		println("hardness line: " + (if (ht.visibility == View.VISIBLE) ht.text else "(hidden)"))
		// The rows are the siblings of the hardness line; children that are not ViewGroups are
		// skipped.
		val rows = ht.parent as ViewGroup
		for (i in 0 until rows.childCount) {
			val row = rows.getChildAt(i) as? ViewGroup ?: continue
			if (row.visibility != View.VISIBLE) continue
			// Each row is expected to hold its text at child 1, the check image at 2 and the score
			// at 3.
			val text = (row.getChildAt(1) as TextView).text
			val check = if ((row.getChildAt(2) as ImageView).drawable != null) "check" else "-"
			val score = (row.getChildAt(3) as TextView).text
			val outline = if (row.background != null) "outlined" else ""
			println("  $text | $check | $score | $outline")
		}
	}
}

fun main() {
	val r = JUnitCore.runClasses(Launch::class.java)
	for (f in r.failures) println(f.trace)
	exitProcess(if (r.wasSuccessful()) 0 else 1)
}
