/*
 * Tracks each card's progress per table. CardFlags unpacks and repacks one Int of flags, and
 * TableStats stores those Ints in an array whose setter marks the table dirty. Loading first seeds
 * the states from the card index, then overlays a saved string. Edits go through a shared
 * CardFlags object: load the Int, change the fields, write the Int back.
 */
package com.norvira.quiz_capitals

/**
 * One card's flags packed in one Int: the state in the low 3 bits (0 empty or deleted, 1 solved,
 * 2 new or lost, 3 retried after a miss, 4 stuck), then the level, run and ever misses and deleted.
 */
class CardFlags(v: Int) {
	var state = 0
	var ismissed_level = false
	var ismissed_run = false
	var ismissed_ever = false
	var isdeleted = false
	init {
		loadfromint(v)
	}
	fun loadfromint(v: Int) {
		state = v and 7
		ismissed_level = (v and 8) != 0
		ismissed_run = (v and 16) != 0
		ismissed_ever = (v and 32) != 0
		isdeleted = (v and 64) != 0
	}
	fun backtoint(): Int {
		var v = state
		if (ismissed_level) v = v or 8
		if (ismissed_run) v = v or 16
		if (ismissed_ever) v = v or 32
		if (isdeleted) v = v or 64
		return v
	}
	fun resetlevel() {
		ismissed_level = false
	}
}

// flags of one table's cards, indexed 1..highest; any write marks the table dirty for save_sequence
class TableStats(val tid: Int, val highest: Int) {
	/**
	 * Writes through set always turn isdirty on; loadcardindex and loadcardstring write the raw
	 * array a directly, so loading does not count as a change.
	 */
	inner class Flagarray(n: Int) {
		val a = IntArray(n)
		operator fun get(i: Int) = a[i]
		operator fun set(i: Int, v: Int) {
			a[i] = v
			isdirty = true
		}
	}
	val cardflags = Flagarray(highest + 1)
	var isactive = true
	var isdirty = false
	/**
	 * Scratch decoder shared by hitcard and flattenstatus, reloaded from the array before each
	 * use.
	 */
	private val cf = CardFlags(0)
	fun getcardflags(cid: Int) = cardflags[cid]
	fun setcardflags(cid: Int, v: Int) {
		cardflags[cid] = v
	}
	// a miss sets the level, run and ever misses
	fun hitcard(cid: Int, ishit: Boolean) {
		if (ishit) return
		cf.loadfromint(cardflags[cid])
		cf.ismissed_level = true
		cf.ismissed_run = true
		cf.ismissed_ever = true
		cardflags[cid] = cf.backtoint()
	}
	fun resetlevel() = clearbit(8)
	fun resetrun() = clearbit(16)
	fun resetever() = clearbit(32)
	private fun clearbit(bit: Int) {
		for (i in 1..highest)
			// Clears one bit on every card: 26 (16+8+2) with bit 8 becomes 18. Every write goes
			// through the setter, so the table turns dirty even when no bit was set.
			cardflags[i] = cardflags[i] and bit.inv()
	}
	// cards left mid-repeat go back to new or lost
	fun flattenstatus() {
		for (i in 1..highest) {
			cf.loadfromint(cardflags[i])
			if (cf.state == 3 || cf.state == 4) {
				cf.state = 2
				cardflags[i] = cf.backtoint()
			}
		}
	}
	// every card the table holds starts new, empty slots stay 0
	fun loadcardindex(cardindex: Array<OneCard?>) {
		for (i in 1..highest)
			cardflags.a[i] = if (cardindex[i] != null) 2 else 0
	}
	fun fetchcardstring(): String {
		val ts = Textsquish()
		for (i in 1..highest)
			ts.add(cardflags[i])
		return ts.getstring()
	}
	// "" keeps what loadcardindex set
	fun loadcardstring(s: String) {
		val it = Textsquish().getiterator(s)
		var i = 1
		while (it.hasNext() && i <= highest)
			cardflags.a[i++] = it.next()
	}
}
