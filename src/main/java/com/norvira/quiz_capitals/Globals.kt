/*
 * Keeps the quiz app's shared state in one object: the quiz catalog, the loaded card tables,
 * per-table card flags cached as TableStats, the ordered card sequence with its cursor, and the
 * user options mirrored in SharedPreferences. setup() must run first, after context is set: it
 * fills the catalog, opens the preferences, loads the tables and restores the saved sequence,
 * cursor and options. build_quiz or review_sequence then fill the sequence from the flags of the
 * active tables. _markcard rewrites a card's flags after each answer and may queue the card again
 * further ahead. save_sequence writes the sequence and changed flags back when anything is dirty.
 * One scratch CardFlags, cf_temp, is decoded into and re-encoded by most methods, so their calls
 * must not interleave.
 */
package com.norvira.quiz_capitals

import android.content.Context
import android.content.SharedPreferences

// Globals:
//  - holds global constants
//  - controls global variables
//  - holds Tables in memory
//  - holds global variables
class Globals {
	/**
	 * Name of the SharedPreferences file that setup opens in private mode.
	 */
	val defshared = "DEF"
	val DBG = "DEBUG"
	/**
	 * Catalog filled by setup. A "quiz index" anywhere in this class is a position in quizes.list,
	 * while only the uid is persisted.
	 */
	val quizes = Quizes()
	/**
	 * Encoder shared by save_sequence and load_sequence; save_sequence resets it before each
	 * encode.
	 */
	val textsquish = Textsquish()
	/**
	 * Must be assigned before setup, otherwise no preferences or tables are loaded and setup
	 * returns early.
	 */
	var context: Context? = null
	var sharedprefs: SharedPreferences? = null
	var tables: Tables? = null
	/**
	 * Cache of card flags keyed by table id, filled lazily by fetchtablestats.
	 */
	val tablestats = mutableMapOf<Int, TableStats>()
	/**
	 * The same ref can occur more than once, since _markcard inserts the current card again
	 * further ahead.
	 */
	var cardsequence = mutableListOf<OneCardRef>() // sequence of {tid, cid} (to be kept in sync)
	/**
	 * May equal cardsequence.size after right_cursor steps off the end; fetchcard_sequence then
	 * returns null.
	 */
	var cursor_cardsequence = 0 // points into cardsequence
	/**
	 * Entries before this index have been reached; insertsequence and _markcard only insert at or
	 * after it, so the order already seen is kept.
	 */
	var furthest_cardsequence = 0 // marks furthest position the cursor has reached in the cardsequence
	/**
	 * Copy of the sequence built on entry to review mode 1, used to rebuild that review later.
	 */
	var sequencebackup = mutableListOf<OneCardRef>()
	val hardmodestring = "Hard mode: names and locations, including smaller countries"
	val mediummodestring = "Medium mode: capital names and locations"
	/**
	 * findmatchingquiz tests these bits with "and", so a quiz whose hardness is 6 matches both
	 * medium (2) and hard (4).
	 */
	var hardnessmode_option = 1 // bit flags: 1 = easy, 2 = medium, 4 = hard
	var isnoanimations_option = false // hide animations
	var ishints_option = true // show hints by default, option can override
	var istimer_option = false // track your time
	var istips_option = true // show quiz tips on application start
	var israndom_option = true // randomise list order
	/**
	 * getrepoff turns 1, 2 and 3 into gaps of 3, 5 and 10; any other value gives -1, which turns
	 * off re-queuing of missed cards.
	 */
	var repeatrate_option = 2 // number of steps in-between repeated recent misses
	var autofliptime_option = 0 // 0 is off
	/**
	 * Last nonzero flip time, restored by enable_autofliptime_option when auto flip is switched
	 * back on.
	 */
	var backup_autofliptime_option = 10
	/**
	 * Persisted as the quiz uid under "quizuid" and mapped back to an index in setup.
	 */
	var quizindex_option = -1  // prefer to use this: -1 is nothing selected
	var mode_option = 0 // 0 = learn mode, 1 = review missed mode, 2 = review quiz
	/**
	 * Reports isfirst, which turns false after the first save_sequence and is reloaded from
	 * preferences by setup.
	 */
	fun isstart() = isfirst
	var isfirst = true // while yet to be initialised
	var isloaded = false
	/**
	 * Set by any change to the sequence or cursor; save_sequence writes nothing unless this or
	 * some table's isdirty is set.
	 */
	var save_dirty = false
	/**
	 * Checked only when a table has no saved flags string, in loadtablestats.
	 */
	val inactive_map = mapOf<Int, Boolean>() // tables listed here start inactive
	/**
	 * Single shared scratch decoder: methods load a card's int flags into it, change fields and
	 * encode them back with backtoint.
	 */
	val cf_temp = CardFlags(0)
	var tableid_catalog = -1
	var cursor_catalog = 0
	/**
	 * Filled in full by setscore from countsuccess, then raised step by step in _markcard as
	 * answers come in.
	 */
	var total_score = 0
	var done1_score = 0
	var done2_score = 0
	var missed1_score = 0
	/**
	 * Assigns a new empty list rather than clearing in place, zeroes both cursors and marks the
	 * state dirty so the next save writes an empty sequence.
	 */
	fun clear_sequence() {
		save_dirty = true
		cardsequence = mutableListOf()
		cursor_cardsequence = 0
		furthest_cardsequence = 0
	}
	/**
	 * Reaches only tables already in the cache; a table loaded later gets whatever isactive value
	 * loadtablestats leaves it with.
	 */
	fun inactivate_tablestats() {
		for (tts in tablestats)
			tts.value.isactive = false
	}
	/**
	 * Loads the table's stats first when they are not cached; an unknown table is ignored.
	 */
	fun activate_tablestats(tid: Int) {
		val ts = fetchtablestats(tid) ?: return
		ts.isactive = true
	}
	fun reset_tablestats(tid: Int) {
		val ts = fetchtablestats(tid) ?: return
		ts.resetlevel()
	}
	/**
	 * The inverse of copytoshadow: for each card 1..highest that names a shadow table and card
	 * (both nonzero), its flags are replaced by the flags of that shadow card. Cards the tables
	 * cannot fetch, and shadows whose table stats cannot load, are skipped.
	 */
	fun copyfromshadows_tablestats(tid: Int) {
		// copy card info from the shadow tables into this table, based on table index
		val t = tables ?: return
		val dest = fetchtablestats(tid) ?: return
		for (i in 1..dest.highest) {
			val oc = t.fetchcard(tid, i) ?: continue
			if (oc.tid_shadow == 0 || oc.cid_shadow == 0) continue
			val dest2 = fetchtablestats(oc.tid_shadow) ?: continue
			dest.setcardflags(i, dest2.getcardflags(oc.cid_shadow))
		}
	}

	/**
	 * Only the first furthest_cardsequence entries go in, i.e. the part of the sequence already
	 * reached; entries queued beyond it are not in the map.
	 */
	fun buildexistingmap(): Map<OneCardRef, Boolean> {
		// build ref from cardsequence
		val existing = mutableMapOf<OneCardRef, Boolean>()
		for (i in 0 until furthest_cardsequence) {
			existing[cardsequence[i]] = true
		}
		return existing
	}
	/**
	 * Adds every qualifying card of one table at random positions in the part of the sequence not
	 * yet reached. flattenstatus runs before the flags are read, and the existing map is built
	 * once before the loop, so cards added in this call are not in it.
	 */
	fun insertsequence(ts : TableStats) {
		val tid = ts.tid
		// insert table entries into cardsequence
		save_dirty = true
		ts.flattenstatus()
		val existing = buildexistingmap()
		for (i in 1..ts.highest) {
			cf_temp.loadfromint(ts.cardflags[i])
			// State 0 marks an empty card in every scan in this class.
			if (cf_temp.state == 0) continue
			when (mode_option) { // 0: skip solved cards without level misses, 1: only cards ever missed, other: all
				0 -> { // skip cards solved without a miss in this level
					if (cf_temp.state == 1 && !cf_temp.ismissed_level)
						continue
				}
				1 -> { // only cards ever missed
					if (!cf_temp.ismissed_ever)
						continue
				}
			}
			val cref = OneCardRef(tid, i)
			if (existing.containsKey(cref)) continue
			// The range includes size, which add() accepts as an append. Example: furthest 3 and
			// size 8 give a position from 3 to 8, never before the cards already reached.
			val idx = (furthest_cardsequence..cardsequence.size).random()
			cardsequence.add(idx, cref)
		}
	}
	/**
	 * A negative argument means "the card at the cursor". Null comes back when the index is at or
	 * past the end, or when the tables are not loaded.
	 */
	fun fetchcard_sequence(idx_in : Int): OneCard? {
		val idx = if (idx_in >= 0) idx_in else cursor_cardsequence
		if (idx >= cardsequence.size) return null
		val ref = cardsequence[idx]
		val t = tables ?: return null
		return t.fetchcard(ref.tid, ref.cid)
	}
	/**
	 * -1 when the tables are not loaded or the table id is unknown to them.
	 */
	fun get_highestcid(tid: Int): Int {
		val t = tables ?: return -1
		val ti = t.fetchtableindex(tid) ?: return -1
		return ti.highestcid
	}
	fun fetchcard(tid: Int, cid: Int): OneCard? {
		val t = tables ?: return null
		return t.fetchcard(tid, cid)
	}
	fun save_sequence() {
		// Nothing is written unless the sequence, cursor or a table's flags changed since the last save.
		if (!save_dirty && tablestats.values.none { it.isdirty }) return;
		val sp = sharedprefs ?: return
		// The sequence is stored as a flat run of tid, cid pairs, which load_sequence reads back
		// two values at a time.
		textsquish.reset()
		for (v in cardsequence) {
			textsquish.add(v.tid)
			textsquish.add(v.cid)
		}
		with (sp.edit()) {
			// Cleared on the first save, so isstart reports false after the next setup.
			isfirst = false
			putBoolean("isfirst", isfirst)
			putString("sequence", textsquish.getstring())
			putInt("cursor", cursor_cardsequence)
			putInt("furthest", furthest_cardsequence)
			// scan and save all table cardsflags
			for (ts in tablestats) {
				val ts2 = ts.value
				if (ts2.isdirty) {
					// The flag is cleared while the edit is being built; apply() updates the
					// in-memory preferences at once and writes to disk in the background.
					ts2.isdirty = false
					val tid = ts2.tid
					// One key per table, "cfs_<tid>", which loadtablestats reads back.
					putString("cfs_${tid}", ts2.fetchcardstring())
				}
			}
			apply()
		}
		save_dirty = false
	}
	/**
	 * Appends the decoded refs to the current cardsequence rather than replacing it, except that
	 * an empty string empties the list. With no tables the cursors are zeroed and the list is left
	 * alone. cursor_cardsequence and furthest_cardsequence must already hold their saved values,
	 * because dropped entries shift them.
	 */
	fun load_sequence(s: String) {
		// build the sequence from a string
		// ignore card entries that do not exist
		val t = tables
		if (t == null) {
			cursor_cardsequence = 0
			furthest_cardsequence = 0
			return
		} else if (s == "") {
			cursor_cardsequence = 0
			furthest_cardsequence = 0
			cardsequence = mutableListOf()
			return
		}
		var cnt = 0
		val it = textsquish.getiterator(s)
		// share one ref object per {tid, cid}
		val refs = mutableMapOf<Int, OneCardRef>()
		while (it.hasNext()) {
			val tid = it.next()
			// An odd trailing value is dropped.
			if (!it.hasNext()) break
			val cid = it.next()
			// A length of 0 is taken to mean the card no longer exists in the tables.
			val len = t.fetchcardlength(tid, cid)
			// skip missing cards
			if (len == 0) {
				// cursor needs adjusting, skip this
				if (cnt < cursor_cardsequence) {
					cursor_cardsequence--
					furthest_cardsequence--
				}
				continue
			}
			// Packs tid into the upper bits and cid into the low 16, which keeps keys distinct
			// while cid stays below 65536.
			val key = (tid shl 16) or cid
			var ref = refs[key]
			if (ref == null) {
				ref = OneCardRef(tid, cid)
				refs[key] = ref
			}
			// Repeated pairs reuse the one ref object from refs.
			cardsequence.add(ref)
			cnt++
		}
	}
	/**
	 * Two paths: if already in mode 1, the level state of active tables is reset and the sequence
	 * is rebuilt from sequencebackup. Otherwise mode 1 is set and the sequence becomes every card
	 * with a level miss in the active tables; each non-empty card's level state is reset and
	 * written back, and the result is copied to sequencebackup. Both paths zero the cursors and
	 * may shuffle.
	 */
	fun review_sequence(q : Quiz?) {
		// prepare for missed review
		val t = tables ?: return
		val q2 = q ?: return
		cursor_cardsequence = 0
		furthest_cardsequence = 0
		if (mode_option == 1) { // already in 'missed' state? rebuild sequence from the backup
			// reset level flags of the active tables
			for (ts in tablestats) {
				val ts2 = ts.value
				if (!ts2.isactive) continue
				ts2.resetlevel()
			}
			cardsequence = mutableListOf<OneCardRef>()
			cardsequence.addAll(sequencebackup)
		} else {
			// set_mode_option changes mode_option only when preferences are loaded.
			set_mode_option(1)
			if (cardsequence.size != 0)
				cardsequence = mutableListOf()
			// scan as per learn regime, but copy any with level misses
			for (ts in tablestats) {
				val tid = ts.key
				val ts2 = ts.value
				if (!ts2.isactive) continue
				for (i in 1..ts2.highest) {
					cf_temp.loadfromint(ts2.cardflags[i])
					if (cf_temp.state == 0) continue
					// The miss test reads the flags before resetlevel runs and the result is
					// written back, so the choice uses the flags as they were before the reset.
					if (cf_temp.ismissed_level)
						cardsequence.add(OneCardRef(tid, i))
					cf_temp.resetlevel()
					ts2.cardflags[i] = cf_temp.backtoint()
				}
			}
			// A separate list, so later insertions into cardsequence by _markcard do not reach the
			// backup.
			sequencebackup = mutableListOf<OneCardRef>()
			sequencebackup.addAll(cardsequence)
		}
		// randomise?
		if (israndom_option && !q2.isnonrandom)
			cardsequence.shuffle()
		save_dirty = true
	}
	/**
	 * Returns the first quiz in list order with this levelid that shares at least one hardness
	 * bit. Example: levelid 10 with hardness 4 skips uid 10 (hardness 1, 1 and 4 = 0) and returns
	 * uid 11 (hardness 6, 6 and 4 = 4). A levelid of 0 never matches.
	 */
	fun findmatchingquiz(levelid: Int, hardness: Int): Quiz? {
		if (levelid == 0) return null
		for (n in 0 until quizes.list.size) {
			val q = quizes.list[n]
			if (q.levelid == levelid && (q.hardness and hardness) != 0) {
				return q
			}
		}
		return null
	}
	/**
	 * Switches to the sibling quiz of the selected level that matches the current hardness bits,
	 * then rebuilds it. Nothing happens with no quiz selected, in mode 1, or when no sibling
	 * matches.
	 */
	fun hardness_rebuild() {
		// change to another mode of the same quiz
		if (quizindex_option < 0) return
		if (mode_option == 1) return
		val q = findmatchingquiz(quizes.list[quizindex_option].levelid, hardnessmode_option) ?: return
		// set_quizindex_option also sets mode_option (2 for a review quiz, 0 otherwise) before
		// build_quiz reads it.
		set_quizindex_option(get_quizindex(q.uid))
		build_quiz(q)
	}
	/**
	 * Makes the quiz's tables the only active ones among the cached stats, then builds the
	 * sequence. For each table the order is activate, copy from shadows, reset the level, so the
	 * level reset also applies to flags just copied in.
	 */
	fun build_quiz(q: Quiz?) {
		if (q == null) return
		inactivate_tablestats()
		for (tid in q.tidlist) {
			activate_tablestats(tid)
			copyfromshadows_tablestats(tid)
			reset_tablestats(tid)
		}
		build_sequence(q)
	}
	/**
	 * Walks the quiz's tables through fetchtablestats, which loads missing stats into the cache;
	 * it stops at the first table that cannot be loaded.
	 */
	fun build_catalog(q: Quiz?) {
		if (q == null) return
		for (tid in q.tidlist) {
			val ts = fetchtablestats(tid) ?: return
			ts.tid
			ts.highest
		}
	}
	fun build_sequence(quiz: Quiz) {
		// regular learn regime
		val t = tables ?: return
		cursor_cardsequence = 0
		furthest_cardsequence = 0
		if (cardsequence.size != 0)
			cardsequence = mutableListOf()
		// Mode 0 takes every non-empty card and mode 2 only cards with a run miss. Any other mode,
		// including 1, leaves the sequence empty.
		// scan and take all the entries that are not empty
		if (mode_option == 0) {
			for (ts in tablestats) {
				val tid = ts.key
				val ts2 = ts.value
				if (!ts2.isactive) continue
				for (i in 1..ts2.highest) {
					cf_temp.loadfromint(ts2.cardflags[i])
					if (cf_temp.state == 0) continue
					cardsequence.add(OneCardRef(tid, i))
				}
			}
		} else if (mode_option == 2) {
			// review regime, take all stuck unsolved
			for (ts in tablestats) {
				val tid = ts.key
				val ts2 = ts.value
				if (!ts2.isactive) continue
				for (i in 1..ts2.highest) {
					cf_temp.loadfromint(ts2.cardflags[i])
					if (cf_temp.state == 0) continue
					// A card counts if it has a miss in the current run, whatever its other level
					// state.
					if (cf_temp.ismissed_run)
						cardsequence.add(OneCardRef(tid, i))
				}
			}
		}
		// randomise?
		if (israndom_option && !quiz.isnonrandom)
			cardsequence.shuffle() // prevent randomise for a few special areas
		save_dirty = true
	}
	fun is_hassequence() : Boolean {
		return cardsequence.size != 0
	}
	/**
	 * False for a non-review quiz. For a review quiz, true unless some non-empty card in its
	 * tables has a run miss; tables that cannot load are skipped. qidx must be a valid index into
	 * quizes.list.
	 */
	fun is_emptyreview(qidx : Int) : Boolean {
		val q = quizes.list[qidx]
		if (!q.isreview) return false
		for (tid in q.tidlist) {
			val ts = fetchtablestats(tid) ?: continue
			for (i in 1..ts.highest) {
				cf_temp.loadfromint(ts.cardflags[i])
				if (cf_temp.state == 0) continue
				if (cf_temp.ismissed_run) return false  // at least one found
			}
		}
		return true
	}
	/**
	 * Counts the card at the cursor too: size 10 with cursor 3 gives 7, and a cursor past the end
	 * gives 0.
	 */
	fun count_cardsleft() : Int {
		return cardsequence.size - cursor_cardsequence
	}
	/**
	 * Never moves below 0 and never changes furthest_cardsequence.
	 */
	fun left_cursor() {
		if (cursor_cardsequence == 0) return
		save_dirty = true
		cursor_cardsequence--
	}
	/**
	 * From the last card, or past it, the cursor goes to size (past the end) without marking the
	 * state dirty or moving furthest. Example: size 5 and cursor 4 give cursor 5. Otherwise it
	 * advances by one and raises furthest when it passes it.
	 */
	fun right_cursor() {
		if (cursor_cardsequence + 1 >= cardsequence.size) {
			cursor_cardsequence = cardsequence.size
			return
		}
		save_dirty = true
		cursor_cardsequence++
		if (cursor_cardsequence > furthest_cardsequence)
			furthest_cardsequence = cursor_cardsequence
	}
	/**
	 * True only while on the final entry; false once right_cursor has moved past the end.
	 */
	fun islastcard_cursor() : Boolean {
		return cursor_cardsequence + 1 == cardsequence.size
	}
	/**
	 * Builds a table's stats from the table index and its saved flags string, then caches them.
	 * Null comes back, and nothing is cached, when the tables, the table id or the preferences are
	 * missing.
	 */
	private fun loadtablestats(tid: Int): TableStats? {
		val t = tables ?: return null
		val ti = t.fetchtableindex(tid) ?: return null
		val rv = TableStats(tid, ti.highestcid)
		rv.loadcardindex(ti.cardindex)
		// now reload stats
		val sp = sharedprefs ?: return null
		val cfs = sp.getString("cfs_${tid}", "") ?: return null
		rv.loadcardstring(cfs)
		// An empty string means this table has never been saved.
		if (cfs.length == 0) { // either need create empty or check if its active
			// ensure active ones are not default active!
			if (inactive_map.containsKey(tid))
				rv.isactive = false
		}
		tablestats[tid] = rv
		return rv
	}
	/**
	 * A cache hit is returned as is; otherwise the stats are loaded and cached.
	 */
	private fun fetchtablestats(tid: Int): TableStats? {
		return tablestats[tid] ?: loadtablestats(tid)
	}
	data class SuccessStats(val total : Int, val done1: Int, val done2: Int, val missed1: Int)
	/**
	 * Runs its body once: isloaded is set only at the end, after every step has been reached.
	 * Options not found in preferences keep their current field values as defaults.
	 */
	fun setup() {
		if (isloaded) return
		/**
		 * List order matters: quiz indexes are positions in this list, and findmatchingquiz
		 * returns the first match.
		 */
		quizes.add(Quiz(10, 10, 1, 0, 0, "1.", "Level 1", "namerica_icon", "namerica_med", "1290", "North America, easy mode", "Select capitals of countries. There are more questions in harder modes.", "North America", "Repeat level, harder"))
		quizes.add(Quiz(11, 10, 6, 0, 0, "1.", "Level 1", "namerica_icon", "namerica_med", "1290,1291,1490", "North America, medium difficulty", "Select the names and locations of country capitals", "North America (M)", ""))
		quizes.add(Quiz(20, 20, 1, 0, 0, "2.", "Level 2", "camerica_icon", "camerica_med", "1250", "Central America, easy mode", "Select capitals of countries. There are more questions in harder modes.", "Central America", "Repeat level, harder"))
		quizes.add(Quiz(21, 20, 2, 0, 0, "2.", "Level 2", "camerica_icon", "camerica_med", "1250,1251,1450", "Central America, medium difficulty", "Select the names and locations of country capitals. Smaller countries are only in Hard Mode.", "Central America (M)", "Repeat level, harder"))
		quizes.add(Quiz(22, 20, 4, 0, 0, "2.", "Level 2", "camerica_icon", "camerica_med", "1252,1253,1452", "Central America, hard mode", "Select the names and locations of country capitals, including smaller countries", "Central America (H)", ""))
		quizes.add(Quiz(30, 30, 1, 0, 0, "3.", "Level 3", "samerica_icon", "samerica_med", "1295", "South America, easy mode", "Select capitals of countries. There are more questions in harder modes.", "South America", "Repeat level, harder"))
		quizes.add(Quiz(31, 30, 6, 0, 0, "3.", "Level 3", "samerica_icon", "samerica_med", "1295,1296,1495", "South America, medium difficulty", "Select the names and locations of country capitals", "South America (M)", ""))
		quizes.add(Quiz(40, 40, 1, 2, 0, "4.", "Level 4", "americas_icon", "americas_med", "1290,1250,1295", "Review missed questions in levels 1 to 3", "Review any missed names in the Americas", "Review missed questions in levels 1 to 3", ""))
		quizes.add(Quiz(41, 40, 2, 2, 0, "4.", "Level 4", "americas_icon", "americas_med", "1290,1291,1490,1250,1251,1450,1295,1296,1495", "Review missed questions in levels 1 to 3", "Review any missed names and locations in the Americas", "Review missed questions in levels 1 to 3 (M)", ""))
		quizes.add(Quiz(42, 40, 4, 2, 0, "4.", "Level 4", "americas_icon", "americas_med", "1290,1291,1490,1252,1253,1452,1295,1296,1495", "Review missed questions in levels 1 to 3", "Review any missed names and locations in the Americas, including smaller countries", "Review missed questions in levels 1 to 3 (H)", ""))
		quizes.add(Quiz(50, 50, 1, 0, 0, "5.", "Level 5", "africa1_icon", "africa1_med", "1205", "Africa, part 1, easy mode", "Select capitals of countries. There are more questions in harder modes.", "Africa, part 1", "Repeat level, harder"))
		quizes.add(Quiz(51, 50, 2, 0, 0, "5.", "Level 5", "africa1_icon", "africa1_med", "1205,1206,1405", "Africa, part 1, medium difficulty", "Select the names and locations of country capitals. Smaller countries are only in Hard Mode.", "Africa, part 1 (M)", "Repeat level, harder"))
		quizes.add(Quiz(52, 50, 4, 0, 0, "5.", "Level 5", "africa1_icon", "africa1_med", "1207,1208,1407", "Africa, part 1, hard mode", "Select the names and locations of country capitals, including smaller countries", "Africa, part 1 (H)", ""))
		quizes.add(Quiz(60, 60, 1, 0, 0, "6.", "Level 6", "africa2_icon", "africa2_med", "1210", "Africa, part 2, easy mode", "Select capitals of countries. There are more questions in harder modes.", "Africa, part 2", "Repeat level, harder"))
		quizes.add(Quiz(61, 60, 2, 0, 0, "6.", "Level 6", "africa2_icon", "africa2_med", "1210,1211,1410", "Africa, part 2, medium difficulty", "Select the names and locations of country capitals. Smaller countries are only in Hard Mode.", "Africa, part 2 (M)", "Repeat level, harder"))
		quizes.add(Quiz(62, 60, 4, 0, 0, "6.", "Level 6", "africa2_icon", "africa2_med", "1212,1213,1412", "Africa, part 2, hard mode", "Select the names and locations of country capitals, including smaller countries", "Africa, part 2 (H)", ""))
		quizes.add(Quiz(70, 70, 1, 0, 0, "7.", "Level 7", "africa3_icon", "africa3_med", "1215", "Africa, part 3, easy mode", "Select capitals of countries. There are more questions in harder modes.", "Africa, part 3", "Repeat level, harder"))
		quizes.add(Quiz(71, 70, 2, 0, 0, "7.", "Level 7", "africa3_icon", "africa3_med", "1215,1216,1415", "Africa, part 3, medium difficulty", "Select the names and locations of country capitals. Smaller countries are only in Hard Mode.", "Africa, part 3 (M)", "Repeat level, harder"))
		quizes.add(Quiz(72, 70, 4, 0, 0, "7.", "Level 7", "africa3_icon", "africa3_med", "1217,1218,1417", "Africa, part 3, hard mode", "Select the names and locations of country capitals, including smaller countries", "Africa, part 3 (H)", ""))
		quizes.add(Quiz(80, 80, 1, 0, 0, "8.", "Level 8", "africa4_icon", "africa4_med", "1220", "Africa, part 4, easy mode", "Select capitals of countries. There are more questions in harder modes.", "Africa, part 4", "Repeat level, harder"))
		quizes.add(Quiz(81, 80, 6, 0, 0, "8.", "Level 8", "africa4_icon", "africa4_med", "1220,1221,1420", "Africa, part 4, medium difficulty", "Select the names and locations of country capitals", "Africa, part 4 (M)", ""))
		quizes.add(Quiz(90, 90, 1, 0, 0, "9.", "Level 9", "africa5_icon", "africa5_med", "1225", "Africa, part 5, easy mode", "Select capitals of countries. There are more questions in harder modes.", "Africa, part 5", "Repeat level, harder"))
		quizes.add(Quiz(91, 90, 6, 0, 0, "9.", "Level 9", "africa5_icon", "africa5_med", "1225,1226,1425", "Africa, part 5, medium difficulty", "Select the names and locations of country capitals", "Africa, part 5 (M)", ""))
		quizes.add(Quiz(100, 100, 1, 2, 0, "10.", "Level 10", "africa_icon", "africa_med", "1205,1210,1215,1220,1225", "Review missed questions in levels 6 to 9", "Review any missed names in Africa", "Review missed questions in levels 6 to 9", ""))
		quizes.add(Quiz(101, 100, 2, 2, 0, "10.", "Level 10", "africa_icon", "africa_med", "1205,1206,1405,1210,1211,1410,1215,1216,1415,1220,1221,1420,1225,1226,1425", "Review missed questions in levels 6 to 9", "Review any missed names and locations in Africa", "Review missed questions in levels 6 to 9 (M)", ""))
		quizes.add(Quiz(102, 100, 4, 2, 0, "10.", "Level 10", "africa_icon", "africa_med", "1207,1208,1407,1212,1213,1412,1217,1218,1417,1220,1221,1420,1225,1226,1425", "Review missed questions in levels 6 to 9", "Review any missed names and locations in Africa, including smaller countries", "Review missed questions in levels 6 to 9 (H)", ""))
		quizes.add(Quiz(110, 110, 1, 0, 0, "11.", "Level 11", "europe1_icon", "europe1_med", "1255", "Europe, part 1, easy mode", "Select capitals of countries. There are more questions in harder modes.", "Europe, part 1", "Repeat level, harder"))
		quizes.add(Quiz(111, 110, 2, 0, 0, "11.", "Level 11", "europe1_icon", "europe1_med", "1255,1256,1455", "Europe, part 1, medium difficulty", "Select the names and locations of country capitals. Smaller countries are only in Hard Mode.", "Europe, part 1 (M)", "Repeat level, harder"))
		quizes.add(Quiz(112, 110, 4, 0, 0, "11.", "Level 11", "europe1_icon", "europe1_med", "1257,1258,1457", "Europe, part 1, hard mode", "Select the names and locations of country capitals, including smaller countries", "Europe, part 1 (H)", ""))
		quizes.add(Quiz(120, 120, 1, 0, 0, "12.", "Level 12", "europe2_icon", "europe2_med", "1260", "Europe, part 2, easy mode", "Select capitals of countries. There are more questions in harder modes.", "Europe, part 2", "Repeat level, harder"))
		quizes.add(Quiz(121, 120, 2, 0, 0, "12.", "Level 12", "europe2_icon", "europe2_med", "1260,1261,1460", "Europe, part 2, medium difficulty", "Select the names and locations of country capitals. Smaller countries are only in Hard Mode.", "Europe, part 2 (M)", "Repeat level, harder"))
		quizes.add(Quiz(122, 120, 4, 0, 0, "12.", "Level 12", "europe2_icon", "europe2_med", "1262,1263,1462", "Europe, part 2, hard mode", "Select the names and locations of country capitals, including smaller countries", "Europe, part 2 (H)", ""))
		quizes.add(Quiz(130, 130, 1, 0, 0, "13.", "Level 13", "europe3_icon", "europe3_med", "1265", "Europe, part 3, easy mode", "Select capitals of countries. There are more questions in harder modes.", "Europe, part 3", "Repeat level, harder"))
		quizes.add(Quiz(131, 130, 6, 0, 0, "13.", "Level 13", "europe3_icon", "europe3_med", "1265,1266,1465", "Europe, part 3, medium difficulty", "Select the names and locations of country capitals", "Europe, part 3 (M)", ""))
		quizes.add(Quiz(140, 140, 1, 0, 0, "14.", "Level 14", "europe4_icon", "europe4_med", "1270", "Europe, part 4, easy mode", "Select capitals of countries. There are more questions in harder modes.", "Europe, part 4", "Repeat level, harder"))
		quizes.add(Quiz(141, 140, 6, 0, 0, "14.", "Level 14", "europe4_icon", "europe4_med", "1270,1271,1470", "Europe, part 4, medium difficulty", "Select the names and locations of country capitals", "Europe, part 4 (M)", ""))
		quizes.add(Quiz(150, 150, 1, 2, 0, "15.", "Level 15", "europe_icon", "europe_med", "1255,1260,1265,1270", "Review missed questions in levels 11 to 14", "Review any missed names in Europe", "Review missed questions in levels 11 to 14", ""))
		quizes.add(Quiz(151, 150, 2, 2, 0, "15.", "Level 15", "europe_icon", "europe_med", "1255,1256,1455,1260,1261,1460,1265,1266,1465,1270,1271,1470", "Review missed questions in levels 11 to 14", "Review any missed names and locations in Europe", "Review missed questions in levels 11 to 14 (M)", ""))
		quizes.add(Quiz(152, 150, 4, 2, 0, "15.", "Level 15", "europe_icon", "europe_med", "1257,1258,1457,1262,1263,1462,1265,1266,1465,1270,1271,1470", "Review missed questions in levels 11 to 14", "Review any missed names and locations in Europe, including smaller countries", "Review missed questions in levels 11 to 14 (H)", ""))
		quizes.add(Quiz(160, 160, 1, 0, 0, "16.", "Level 16", "meast1_icon", "meast1_med", "1275", "Middle East Area, part 1, easy mode", "Select capitals of countries. There are more questions in harder modes.", "Middle East Area, part 1", "Repeat level, harder"))
		quizes.add(Quiz(161, 160, 6, 0, 0, "16.", "Level 16", "meast1_icon", "meast1_med", "1275,1276,1475", "Middle East Area, part 1, medium difficulty", "Select the names and locations of country capitals", "Middle East Area, part 1 (M)", ""))
		quizes.add(Quiz(170, 170, 1, 0, 0, "17.", "Level 17", "meast2_icon", "meast2_med", "1280", "Middle East Area, part 2, easy mode", "Select capitals of countries. There are more questions in harder modes.", "Middle East Area, part 2", "Repeat level, harder"))
		quizes.add(Quiz(171, 170, 6, 0, 0, "17.", "Level 17", "meast2_icon", "meast2_med", "1280,1281,1480", "Middle East Area, part 2, medium difficulty", "Select the names and locations of country capitals", "Middle East Area, part 2 (M)", ""))
		quizes.add(Quiz(180, 180, 1, 0, 0, "18.", "Level 18", "meast3_icon", "meast3_med", "1285", "Middle East Area and Central Asia, part 3, easy mode", "Select capitals of countries. There are more questions in harder modes.", "Middle East Area and Central Asia, part 3", "Repeat level, harder"))
		quizes.add(Quiz(181, 180, 6, 0, 0, "18.", "Level 18", "meast3_icon", "meast3_med", "1285,1286,1485", "Middle East Area and Central Asia, part 3, medium difficulty", "Select the names and locations of country capitals", "Middle East Area and Central Asia, part 3 (M)", ""))
		quizes.add(Quiz(190, 190, 1, 2, 0, "19.", "Level 19", "meast_icon", "meast_med", "1275,1280,1285", "Review missed questions in levels 16 to 18", "Review any missed names in the Middle East and Central Asia Areas", "Review missed questions in levels 16 to 18", ""))
		quizes.add(Quiz(191, 190, 6, 2, 0, "19.", "Level 19", "meast_icon", "meast_med", "1275,1276,1475,1280,1281,1480,1285,1286,1485", "Review missed questions in levels 16 to 18", "Review any missed names and locations in the Middle East and Central Asia Areas", "Review missed questions in levels 16 to 18 (M)", ""))
		quizes.add(Quiz(200, 200, 1, 0, 0, "20.", "Level 20", "asia1_icon", "asia1_med", "1230", "Asia Area, part 1, easy mode", "Select capitals of countries. There are more questions in harder modes.", "Asia Area, part 1", "Repeat level, harder"))
		quizes.add(Quiz(201, 200, 6, 0, 0, "20.", "Level 20", "asia1_icon", "asia1_med", "1230,1231,1430", "Asia Area, part 1, medium difficulty", "Select the names and locations of country capitals", "Asia Area, part 1 (M)", ""))
		quizes.add(Quiz(210, 210, 1, 0, 0, "21.", "Level 21", "asia2_icon", "asia2_med", "1235", "Asia Area, part 2, easy mode", "Select capitals of countries. There are more questions in harder modes.", "Asia Area, part 2", "Repeat level, harder"))
		quizes.add(Quiz(211, 210, 2, 0, 0, "21.", "Level 21", "asia2_icon", "asia2_med", "1235,1236,1435", "Asia Area, part 2, medium difficulty", "Select the names and locations of country capitals. Smaller countries are only in Hard Mode.", "Asia Area, part 2 (M)", "Repeat level, harder"))
		quizes.add(Quiz(212, 210, 4, 0, 0, "21.", "Level 21", "asia2_icon", "asia2_med", "1237,1238,1437", "Asia Area, part 2, hard mode", "Select the names and locations of country capitals, including smaller countries", "Asia Area, part 2 (H)", ""))
		quizes.add(Quiz(220, 220, 1, 0, 0, "22.", "Level 22", "asia3_icon", "asia3_med", "1240", "Asia Area, part 3, easy mode", "Select capitals of countries. There are more questions in harder modes.", "Asia Area, part 3", "Repeat level, harder"))
		quizes.add(Quiz(221, 220, 6, 0, 0, "22.", "Level 22", "asia3_icon", "asia3_med", "1240,1241,1440", "Asia Area, part 3, medium difficulty", "Select the names and locations of country capitals", "Asia Area, part 3 (M)", ""))
		quizes.add(Quiz(230, 230, 1, 0, 0, "23.", "Level 23", "aust_icon", "aust_med", "1245", "Australia Area, easy mode", "Select capitals of countries. There are more questions in harder modes.", "Australia Area", "Repeat level, harder"))
		quizes.add(Quiz(231, 230, 2, 0, 0, "23.", "Level 23", "aust_icon", "aust_med", "1245,1246,1445", "Australia Area, medium difficulty", "Select the names and locations of country capitals. Smaller countries are only in Hard Mode.", "Australia Area (M)", "Repeat level, harder"))
		quizes.add(Quiz(232, 230, 4, 0, 0, "23.", "Level 23", "aust_icon", "aust_med", "1247,1248,1447", "Australia Area, hard mode", "Select the names and locations of country capitals, including smaller countries", "Australia Area (H)", ""))
		quizes.add(Quiz(240, 240, 1, 2, 0, "24.", "Level 24", "asiaplus_icon", "asiaplus_med", "1230,1235,1240,1245", "Review missed questions in levels 20 to 23", "Review any missed names in Asia and Australia Area", "Review missed questions in levels 20 to 23", ""))
		quizes.add(Quiz(241, 240, 2, 2, 0, "24.", "Level 24", "asiaplus_icon", "asiaplus_med", "1230,1231,1430,1235,1236,1435,1240,1241,1440,1245,1246,1445", "Review missed questions in levels 20 to 23", "Review any missed names and locations in Asia and Australia Area", "Review missed questions in levels 20 to 23 (M)", ""))
		quizes.add(Quiz(242, 240, 4, 2, 0, "24.", "Level 24", "asiaplus_icon", "asiaplus_med", "1230,1231,1430,1237,1238,1437,1240,1241,1440,1247,1248,1447", "Review missed questions in levels 20 to 23", "Review any missed names and locations in Asia and Australia Area, including smaller countries", "Review missed questions in levels 20 to 23 (H)", ""))

		val sp = context?.getSharedPreferences(defshared, Context.MODE_PRIVATE)
		sharedprefs = sp
		if (sp == null) return
		/**
		 * The table data is read from the raw resource through the given opener as soon as
		 * loadfromfile is called.
		 */
		val t = Tables { context?.resources?.openRawResource(R.raw.tables) }
		tables = t
		t.loadfromfile()
		quizes.loadStats(sp.getString("quizprefs", ""))
		isfirst = sp.getBoolean("isfirst", true)
		val quizuid = sp.getInt("quizuid", -1)
		quizindex_option = quizes.getquizindexbyuid(quizuid)
		/**
		 * Read before load_sequence, because that call shifts both values when it drops missing
		 * cards.
		 */
		cursor_cardsequence = sp.getInt("cursor", 0)
		furthest_cardsequence = sp.getInt("furthest", 0)
		/**
		 * If getString yields null, setup returns here, before the options are read and before
		 * isloaded is set.
		 */
		load_sequence(sp.getString("sequence", "") ?: return)
		hardnessmode_option = sp.getInt("hardnessmode", hardnessmode_option)
		isnoanimations_option = sp.getBoolean("isnoanimations", isnoanimations_option)
		ishints_option = sp.getBoolean("ishints", ishints_option)
		istimer_option = sp.getBoolean("istimer", istimer_option)
		istips_option = sp.getBoolean("istips", istips_option)
		israndom_option = sp.getBoolean("israndom", israndom_option)
		repeatrate_option = sp.getInt("repeatrate", repeatrate_option)
		autofliptime_option = sp.getInt("autofliptime", autofliptime_option)
		backup_autofliptime_option = sp.getInt("autofliptime2", backup_autofliptime_option)
		mode_option = sp.getInt("mode", mode_option)
		/**
		 * Loading does not count as a change, so the next save_sequence only writes after real
		 * edits.
		 */
		save_dirty = false
		isloaded = true
	}
	// enable assignment of catalog view so it's easy to remember where we were
	fun set_catalogcursor (tid: Int, cid: Int) {
		tableid_catalog = tid
		cursor_catalog = cid
	}
	// store hardness mode
	fun set_hardnessmode_option(h: Int) {
		// Every setter of this kind returns early on an unchanged value and, when preferences are
		// missing, leaves the field unchanged as well.
		if (hardnessmode_option == h) return
		val sp = sharedprefs ?: return
		with(sp.edit()) {
			putInt("hardnessmode", h)
			apply()
		}
		hardnessmode_option = h
	}
	// store isnoanimations option
	fun set_isnoanimations_option(b: Boolean) {
		if (isnoanimations_option == b) return
		val sp = sharedprefs ?: return
		with(sp.edit()) {
			putBoolean("isnoanimations", b)
			apply()
		}
		isnoanimations_option = b
	}
	// store ishints option
	fun set_ishints_option(b: Boolean) {
		if (ishints_option == b) return
		val sp = sharedprefs ?: return
		with(sp.edit()) {
			putBoolean("ishints", b)
			apply()
		}
		ishints_option = b
	}
	// store istimer option
	fun set_istimer_option(b: Boolean) {
		if (istimer_option == b) return
		val sp = sharedprefs ?: return
		with(sp.edit()) {
			putBoolean("istimer", b)
			apply()
		}
		istimer_option = b
	}
	// store istips option
	fun set_istips_option(b: Boolean) {
		if (istips_option == b) return
		val sp = sharedprefs ?: return
		with(sp.edit()) {
			putBoolean("istips", b)
			apply()
		}
		istips_option = b
	}
	// store israndom option
	fun set_israndom_option(b: Boolean) {
		if (israndom_option == b) return
		val sp = sharedprefs ?: return
		with(sp.edit()) {
			putBoolean("israndom", b)
			apply()
		}
		israndom_option = b
	}
	// store repeat rate option
	fun set_repeatrate_option(r: Int) {
		if (repeatrate_option == r) return
		val sp = sharedprefs ?: return
		with(sp.edit()) {
			putInt("repeatrate", r)
			apply()
		}
		repeatrate_option = r
	}
	// store auto flip display time option
	fun set_autofliptime_option(tsec: Int) {
		if (autofliptime_option == tsec) return
		// 1) store fliptime option
		// 2) store backup fliptime option, to recover last fliptime option, preserve on zero
		val sp = sharedprefs ?: return
		with(sp.edit()) {
			putInt("autofliptime", tsec)
			putInt("autofliptime2", backup_autofliptime_option)
			apply()
		}
		autofliptime_option = tsec
	}
	/**
	 * Turning off stores the current time as the backup before setting 0, so the save that follows
	 * persists that backup. Turning on restores the backup, using 10 when it is 0. Example: time
	 * 15, disable gives time 0 with backup 15; enable gives 15 again.
	 */
	fun enable_autofliptime_option(b: Boolean) {
		// simplifies some caller logic (the 10 is a magic number)
		if (b) {
			if (autofliptime_option == 0) {
				if (backup_autofliptime_option == 0)
					backup_autofliptime_option = 10
				set_autofliptime_option(backup_autofliptime_option)
			}
		} else {
			if (autofliptime_option != 0) {
				backup_autofliptime_option = autofliptime_option
				set_autofliptime_option(0)
			}
		}
	}
	fun set_mode_option(mode: Int) {
		if (mode_option == mode) return
		val sp = sharedprefs ?: return
		with(sp.edit()) {
			putInt("mode", mode)
			apply()
		}
		mode_option = mode
	}
	// set quiz index option
	fun set_quizindex_option(quizidx: Int) {
		if (quizindex_option == quizidx) return
		val sp = sharedprefs ?: return
		// save uid though
		with(sp.edit()) {
			putInt("quizuid", quizes.getquizuidbyindex(quizidx))
			apply()
		}
		quizindex_option = quizidx
		// override mode option according to quizidx
		if (quizidx < 0)
			set_mode_option(0)
		else {
			val q = quizes.list[quizidx]
			if (q.isreview) {
				// missed mode
				set_mode_option(2)
			} else
				set_mode_option(0)
		}
	}
	private fun save_quizprefs() {
		val sp = sharedprefs ?: return
		with(sp.edit()) {
			putString("quizprefs", quizes.getStats())
			apply()
		}
	}
	// mark quiz as skipped unless it has a completion state already
	fun skipquiz(qidx : Int) {
		if (qidx < 0) return
		val q = quizes.list[qidx]
		if (q.completion == 0)
			q.completion = 2
		save_quizprefs()
	}
	// complete quiz - called when quiz is complete
	fun finishquiz(pct : Int) {
		if (quizindex_option < 0) return
		val q = quizes.list[quizindex_option]
		if (pct > q.highscore)
			q.highscore = pct
		q.completion = 1
		save_quizprefs()
	}
	/**
	 * Counts each distinct ref in the sequence once. A state 1 card adds to done1, or to done2 and
	 * missed1 if it has a level miss; any other non-empty state adds only to total and, with a
	 * level miss, to missed1. Example: [A, B, A] with A in state 1 and no miss and B in state 3
	 * with a level miss gives total 2, done1 1, done2 0, missed1 1.
	 */
	fun countsuccess() : SuccessStats {
		// build initial counts
		var done1 = 0
		var done2 = 0
		var missed1 = 0
		var total = 0
		val existing = mutableMapOf<OneCardRef, Boolean>()
		for (i in 0 until cardsequence.size) {
			val ref = cardsequence[i]
			if (existing.containsKey(ref)) continue
			existing[ref] = true
			val ts = fetchtablestats(ref.tid) ?: continue
			cf_temp.loadfromint(ts.getcardflags(ref.cid))
			if (cf_temp.state == 0) continue
			if (cf_temp.state == 1) {
				total++
				if (cf_temp.ismissed_level) {
					done2++
					missed1++
				} else
					done1++
			} else {
				total++
				if (cf_temp.ismissed_level)
					missed1++
			}
		}
		return SuccessStats(total, done1, done2, missed1)
	}
	/**
	 * Takes a full count; _markcard then adjusts these fields one answer at a time.
	 */
	fun setscore() {
		val x = countsuccess()
		total_score = x.total
		done1_score = x.done1
		done2_score = x.done2
		missed1_score = x.missed1
	}
	fun getscore() = SuccessStats(total_score, done1_score, done2_score, missed1_score)
	fun getrepoff() : Int {
		// we want to skip some number of items, since we don't want to get them repeated too immediately
		var repoff = -1 // ensure no-repeat
		when (repeatrate_option) {
			1 -> { // high
				repoff = 3
			}
			2 -> { // medium
				repoff = 5
			}
			3 -> { // low
				repoff = 10
			}
		}
		return repoff
	}
	/**
	 * The source stats must already be cached, since they are not loaded here; the destination is
	 * loaded if needed.
	 */
	fun copytoshadow(tid_dest: Int, cid_dest: Int, tid: Int, cid: Int) {
		val src = tablestats[tid] ?: return
		val dest = fetchtablestats(tid_dest) ?: return
		// based on card info, copy information from regular tracking to this shadow
		dest.setcardflags(cid_dest, src.getcardflags(cid))
	}
	/**
	 * Updates the card and then copies its new flags to its shadow. Returns true when the card was
	 * queued again, or when its table stats could not be loaded.
	 */
	fun markcard(oc: OneCard, isdone: Boolean, isstrong: Boolean): Boolean {
		val rv = _markcard(oc.tid, oc.cid, isdone, isstrong)
		copytoshadow(oc.tid_shadow, oc.cid_shadow, oc.tid, oc.cid)
		return rv
	}
	/**
	 * Works out a new state and a repeat delay from the answer and the card's current state (0
	 * new, 1 good, 2 lost, 3 retried miss, 4 stuck), then writes the flags back. When repeats are
	 * on and the delay is positive, the ref at the cursor is inserted at furthest plus delay,
	 * clamped to the end, so the cursor must point at a valid entry, which is expected to be this
	 * card.
	 */
	fun _markcard(tid: Int, cid: Int, isdone: Boolean, isstrong: Boolean): Boolean {
		val ts = fetchtablestats(tid) ?: return true
		val delay = when (isdone) {
			true -> {
				when (isstrong) {
					true -> { // strong done
						// The hit is recorded before the flags are read, so cf_temp sees the flags
						// after hitcard.
						ts.hitcard(cid, true) // hit card
						cf_temp.loadfromint(ts.getcardflags(cid))
						when (cf_temp.state) {
							0, 2 -> { // new card or lost card
								cf_temp.state = 1
								done1_score++
								0
							}
							3 -> { // retried missed item
								cf_temp.state = 1 // card is now good
								done2_score++
								0 // strong removal of missed item
							}
							// A strong answer on a stuck card only steps it back to state 3 and
							// queues it again after twice the gap plus 0 to 5.
							4 -> { // stuck missed item
								cf_temp.state = 3
								(getrepoff() * 2) + (0..5).random()
							}
							else -> 0
						}
					}
					false -> { // regular done - get it done to change the status bits
						ts.hitcard(cid, false)
						cf_temp.loadfromint(ts.getcardflags(cid))
						when (cf_temp.state) {
							0 -> { // new card
								// A first weak answer on a new card still counts as a miss.
								missed1_score++
								if (getrepoff() < 0) {
									cf_temp.state = 1 // card is now good
									done2_score++
									0
								} else {
									cf_temp.state = 3 // retried missed item
									(getrepoff() * 2) + (0..10).random()
								}
							}
							1 -> { // valid card, success after miss
								cf_temp.state = 3 // retried missed item
								(getrepoff() * 2) + (0..10).random()
							}
							2 -> { // lost card: WEAK
								missed1_score++
								if (getrepoff() < 0) {
									cf_temp.state = 1 // card is now good
									done2_score++
									0
								} else {
									cf_temp.state = 3 // retried missed item
									(getrepoff() * 2) + (0..10).random()
								}
							}
							3 -> { // retried missed item
								cf_temp.state = 4 // stuck missed item
								// A second weak answer makes the card stuck, with a shorter delay
								// (the gap plus 0 to 10) than the 2x gap used when it first enters
								// state 3.
								getrepoff() + (0..10).random()
							}
							4 -> { // stuck missed item
								getrepoff() + (0..10).random()
							}
							else -> 0
						}
					}
				}
			}
			// A strong miss records no hit, empties the state, marks the card deleted and returns
			// delay 0, so it is never queued again.
			false -> { // miss it
				when (isstrong) {
					true -> { // more brutal way
						cf_temp.loadfromint(ts.getcardflags(cid))
						cf_temp.state = 0 // empty the bits
						cf_temp.isdeleted = true // card is deleted
						0
					}
					false -> { // soften the bits
						ts.hitcard(cid, false)
						cf_temp.loadfromint(ts.getcardflags(cid))
						when (cf_temp.state) {
							0 -> {
								// getrepoff negative -> dont repeat any missed item
								missed1_score++
								if (getrepoff() < 0) {
									cf_temp.state = 1 // card is now good
									done2_score++
									0
								} else {
									// Example with repeat rate 2 (gap 5): a new card missed goes
									// to state 4 and comes back after 5 to 10 more positions.
									cf_temp.state = 4 // card now has a lost level - does not clear with re-repeats
									(0..5).random() + getrepoff()
								}
							}
							1 -> {
								// card is lost
								cf_temp.state = 4
								(0..5).random() + getrepoff()
							}
							2 -> {
								missed1_score++
								if (getrepoff() < 0) {
									cf_temp.state = 1 // card is now good
									done2_score++
									0
								} else {
									cf_temp.state = 4 // card now has a lost level - does not clear with re-repeats
									(0..5).random() + getrepoff()
								}
							}
							3 -> {
								// stuck
								cf_temp.state = 4
								(0..5).random() + getrepoff()
							}
							4 -> {
								(0..5).random() + getrepoff()
							}
							else -> 0
						}
					}
				}
			}
		}
		ts.setcardflags(cid, cf_temp.backtoint())
		// Both checks are needed: with repeats off getrepoff is -1, and 2 * -1 plus a random 0 to
		// 5 can still be positive.
		if (getrepoff() > 0 && delay > 0) {
			// add an entry back into the the sequence
			val ref = cardsequence[cursor_cardsequence]
			val idx = furthest_cardsequence + delay
			// Example: furthest 7, delay 12 and size 15 give position 15, an append.
			cardsequence.add(if (idx > cardsequence.size) cardsequence.size else idx, ref)
			save_dirty = true
			return true
		}
		return false
	}
	/**
	 * This and the next two wrappers load the table's stats when needed and ignore unknown tables.
	 */
	fun levelreset_stack(tid: Int) {
		val ts = fetchtablestats(tid) ?: return
		ts.resetlevel()
	}
	fun runreset_stack(tid: Int) {
		val ts = fetchtablestats(tid) ?: return
		ts.resetrun()
	}
	fun everreset_stack(tid: Int) {
		val ts = fetchtablestats(tid) ?: return
		ts.resetever()
	}
	/**
	 * Runs resetever on every table id in allstacktids; tables that cannot load are skipped.
	 */
	fun allreset_allstacks() {
		for (tid in allstacktids) {
			everreset_stack(tid)
		}
	}
	/**
	 * Only tables listed here are reset by allreset_allstacks; any other table keeps its flags.
	 */
	val allstacktids = intArrayOf(
		804, 1200, 1201, 1400, 1205, 1206, 1207, 1208, 1210, 1211, 1212, 1213, 1215, 1216,
		1217, 1218, 1220, 1221, 1225, 1226, 1230, 1231, 1235, 1236, 1237, 1238, 1240, 1241, 1245, 1246, 1247,
		1248, 1250, 1251, 1252, 1253, 1255, 1256, 1257, 1258, 1260, 1261, 1262, 1263, 1265, 1266, 1270, 1271,
		1275, 1276, 1280, 1281, 1285, 1286, 1290, 1291, 1295, 1296, 1405, 1407, 1410, 1412, 1415, 1417, 1420,
		1425, 1430, 1435, 1437, 1440, 1445, 1447, 1450, 1452, 1455, 1457, 1460, 1462, 1465, 1470, 1475, 1480,
		1485, 1490, 1495)
	/**
	 * Resets the catalog's stats and saves them at once.
	 */
	fun reset_quizprefs() {
		quizes.reset()
		save_quizprefs()
	}
	/**
	 * Linear search over the catalog; -1 when no quiz has the uid.
	 */
	fun get_quizindex(uid: Int): Int {
		val lim = quizes.list.size
		for (i in 0 until lim) {
			val q = quizes.list[i]
			if (q.uid == uid) return i
		}
		return -1
	}
	/**
	 * A cid above highest gives false, and an unknown table gives false.
	 */
	fun ismissed_run(tid: Int, cid: Int) : Boolean {
		// wrapper to make code read ok
		val ts = fetchtablestats(tid) ?: return false
		if (cid > ts.highest) return false
		cf_temp.loadfromint(ts.cardflags[cid])
		return cf_temp.ismissed_run
	}
	/**
	 * Picks the hardness bits for the next harder mode: 4 when the medium bit is set, 6 when only
	 * the easy bit is, and 4 otherwise. Example: 1 gives 6, which findmatchingquiz matches against
	 * quizzes with bit 2 or 4; 3 gives 4 because medium is checked first.
	 */
	fun nexthardestbits(h: Int): Int {
		if ((h and 2) != 0) return 4;
		if ((h and 1) != 0) return 6;
		return 4;
	}
}
