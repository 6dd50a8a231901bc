/*
 * Holds the quiz catalogue. Each Quiz parses its fixed fields once. Quizes keeps the quizzes in
 * list order and saves and restores each quiz's completion and high score as a Textsquish string
 * keyed by uid, so saved stats still land on the right quiz if the list order changes.
 */
package com.norvira.quiz_capitals

// one quiz: type 2 marks a review quiz, tids is a comma list of table ids
class Quiz(val uid: Int, val levelid: Int, val hardness: Int, type: Int, nonrandom: Int,
		levelnumber: String, levelname: String, iconname: String, imagename: String, tids: String,
		title: String, instructions: String, shorttitle: String, repeatlabel: String) {
	val isreview = type == 2
	val isnonrandom = nonrandom != 0
	/**
	 * Each entry is trimmed and then parsed, so "1290, 1291" gives [1290, 1291]; an empty or
	 * non-number entry makes toInt throw.
	 */
	val tidlist = tids.split(',').map { it.trim().toInt() }
	var completion = 0 // 0 none, 1 done, 2 skipped
	var highscore = 0
}

// all quizes in list order
class Quizes {
	val list = mutableListOf<Quiz>()
	fun add(q: Quiz) {
		list.add(q)
	}
	fun getquizindexbyuid(uid: Int) = list.indexOfFirst { it.uid == uid }
	fun getquizuidbyindex(idx: Int) = if (idx < 0) -1 else list[idx].uid
	// completion and high score of every quiz, as uid, completion, highscore triples
	fun getStats(): String {
		val ts = Textsquish()
		for (q in list) {
			ts.add(q.uid)
			ts.add(q.completion)
			ts.add(q.highscore)
		}
		return ts.getstring()
	}
	/**
	 * Reads uid, completion and highscore triples: "20,1,80,99,1,50" sets quiz 20 and skips 99 if
	 * no quiz has that uid, while a trailing "7" or "7,1" is ignored.
	 */
	fun loadStats(s: String?) {
		if (s == null || s == "") return
		val it = Textsquish().getiterator(s)
		while (it.hasNext()) {
			val uid = it.next()
			if (!it.hasNext()) break
			val completion = it.next()
			if (!it.hasNext()) break
			val highscore = it.next()
			val idx = getquizindexbyuid(uid)
			if (idx < 0) continue
			list[idx].completion = completion
			list[idx].highscore = highscore
		}
	}
	fun reset() {
		for (q in list) {
			q.completion = 0
			q.highscore = 0
		}
	}
}
