/*
 * Keeps one Globals per app process: onCreate gives it the context, then runs setup, and
 * fetchglobals always returns that same instance.
 */
package com.norvira.quiz_capitals

import android.app.Application

// whoever holds the one Globals hands it out through this
interface Globalcontainer {
	fun fetchglobals(): Globals
}

// the app's start: creates the one Globals, sets its context and runs setup
class Quizapp : Application(), Globalcontainer {
	val globals = Globals()
	override fun onCreate() {
		super.onCreate()
		globals.context = this
		globals.setup()
	}
	override fun fetchglobals() = globals
}
