/*
 * Loads the raw card file once into per-table arrays indexed by cid, so lookups are direct array
 * reads; a missing table or cid gives null, and a length of 0.
 */
package com.norvira.quiz_capitals

import java.io.InputStream

// one card of a table; a zero tid_shadow or cid_shadow means no shadow
class OneCard(val tid: Int, val cid: Int, val tid_shadow: Int, val cid_shadow: Int, val text: String)

// a card reference, equal by value
data class OneCardRef(val tid: Int, val cid: Int)

// one table's index: cards by cid from 1 to highestcid, empty slots null
class TableIndex(val highestcid: Int, val cardindex: Array<OneCard?>)

// Tables: the cards of the raw tables file, one line a card: tid,cid,tid_shadow,cid_shadow,text
class Tables(val opener: () -> InputStream?) {
	val tableindex = mutableMapOf<Int, TableIndex>()
	fun loadfromfile() {
		// read once
		if (tableindex.size != 0) return
		val ins = opener() ?: return
		val cards = mutableMapOf<Int, MutableList<OneCard>>()
		ins.bufferedReader().useLines { lines ->
			for (line in lines) {
				// limit = 5 keeps commas inside the card text, so "1,2,0,0,a,b" gives the text
				// "a,b"; lines with fewer than five fields are skipped.
				val f = line.split(',', limit = 5)
				if (f.size < 5) continue
				val oc = OneCard(f[0].toInt(), f[1].toInt(), f[2].toInt(), f[3].toInt(), f[4])
				cards.getOrPut(oc.tid) { mutableListOf() }.add(oc)
			}
		}
		for ((tid, l) in cards) {
			// The array size follows the largest cid, so cids 1 and 3 give a size-4 array with
			// slots 0 and 2 null.
			val highest = l.maxOf { it.cid }
			val ci = arrayOfNulls<OneCard>(highest + 1)
			for (oc in l) ci[oc.cid] = oc
			tableindex[tid] = TableIndex(highest, ci)
		}
	}
	fun fetchtableindex(tid: Int) = tableindex[tid]
	fun fetchcard(tid: Int, cid: Int) = tableindex[tid]?.cardindex?.getOrNull(cid)
	fun fetchcardlength(tid: Int, cid: Int) = fetchcard(tid, cid)?.text?.length ?: 0
}
