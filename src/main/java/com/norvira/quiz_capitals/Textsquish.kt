/*
 * Joins Ints with commas and splits them back, dropping empty pieces, so "" yields no values and
 * "1,,2" yields 1 and 2.
 */
package com.norvira.quiz_capitals

// Textsquish: packs a run of Ints into one stored string (comma separated) and back
class Textsquish {
	val sb = StringBuilder()
	fun reset() {
		sb.setLength(0)
	}
	fun add(v: Int) {
		if (sb.length != 0) sb.append(',')
		sb.append(v)
	}
	fun getstring() = sb.toString()
	fun getiterator(s: String): Iterator<Int> {
		return s.split(',').filter { it.length != 0 }.map { it.toInt() }.iterator()
	}
}
