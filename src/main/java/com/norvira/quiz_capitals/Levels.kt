/*
 * Shows the level-selection screen of the capitals quiz. It has one row per quiz, filtered by the
 * current hardness mode, and each row shows an icon, a check mark and a score; a tap picks the
 * quiz to play. All state lives in the shared Globals object taken from the application context.
 * The screen reads quizes, hardnessmode_option and quizindex_option from it and writes back only
 * the chosen quiz index. onCreate builds the rows once, setting visibility, highlight, icons and
 * tap handlers, while onResume refreshes the hardness legend and the completion marks every time
 * the screen returns to the foreground. Rows are addressed through four parallel 60-entry id lists
 * and through numeric uids that get_quizindex turns into list positions.
 */
package com.norvira.quiz_capitals

import android.app.Activity
import android.graphics.Color
import android.os.Bundle

class Levels : Activity() {
    /**
     * Assigned in onCreate before any other method runs. walkquizes, seticons, settitle, setchecks
     * and the tap handlers all dereference it, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var globals: Globals

    /**
     * Order matters here: globals must be set before walkquizes and seticons read it, and the
     * layout must be inflated before any row, icon or button is looked up by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    	// The application object must implement Globalcontainer, otherwise this cast throws
    	// ClassCastException and the screen never opens.
    	globals = (applicationContext as Globalcontainer).fetchglobals()
        title = "NorviRa: Country Capitals"
        setContentView(R.layout.levels)
        // Row visibility and the current-level highlight are set only here, once per creation. A
        // change to hardnessmode_option or quizindex_option while this screen is paused is not
        // reflected until the activity is recreated.
        walkquizes()
        setviewclick(this, R.id.levels_exit,              { click_exitbutton() })
        // Attaches the icon images and the per-row tap handlers. This has to run after
        // setContentView because every call resolves a view by its id.
        seticons()
    }

    /**
     * Runs on first display and again each time the screen comes back to the foreground, so the
     * legend and the per-row marks always reflect the current contents of globals.
     */
    override fun onResume() {
        super.onResume()
        settitle()
        // Recomputes the check marks, scores and "n/a" markers from each quiz's completion and
        // review state. Changes made while this screen was hidden therefore show up without
        // recreating the activity.
        setchecks()
    }

    /**
     * Holds no state of its own to save. Everything this screen shows is read again from globals
     * in onCreate or onResume.
     */
    override fun onPause() {
        super.onPause()
    }

    /**
     * Closes the screen without touching quizindex_option, so the previously selected quiz stays
     * selected.
     */
    fun click_exitbutton() = finish()

    /**
     * Shows or hides each row by hardness mode and draws a border around the rows of the currently
     * selected level. It walks quizes.list by position and uses hlist at the same position to find
     * the row view.
     */
    private fun walkquizes () {
        // hlist has 60 ids and is indexed by the position in quizes.list. A list with more than 60
        // quizzes throws IndexOutOfBoundsException at hlist[i]. Adding a quiz means adding its row
        // id here at the same position.
        val hlist = listOf(R.id.levels_ll10, R.id.levels_ll11,
                          R.id.levels_ll20, R.id.levels_ll21, R.id.levels_ll22,
                          R.id.levels_ll30, R.id.levels_ll31,
                          R.id.levels_ll40, R.id.levels_ll41, R.id.levels_ll42,
                          R.id.levels_ll50, R.id.levels_ll51, R.id.levels_ll52,
                          R.id.levels_ll60, R.id.levels_ll61, R.id.levels_ll62,
                          R.id.levels_ll70, R.id.levels_ll71, R.id.levels_ll72,
                          R.id.levels_ll80, R.id.levels_ll81,
                          R.id.levels_ll90, R.id.levels_ll91,
                          R.id.levels_ll100, R.id.levels_ll101, R.id.levels_ll102,
                          R.id.levels_ll110, R.id.levels_ll111, R.id.levels_ll112,
                          R.id.levels_ll120, R.id.levels_ll121, R.id.levels_ll122,
                          R.id.levels_ll130, R.id.levels_ll131,
                          R.id.levels_ll140, R.id.levels_ll141,
                          R.id.levels_ll150, R.id.levels_ll151, R.id.levels_ll152,
                          R.id.levels_ll160, R.id.levels_ll161,
                          R.id.levels_ll170, R.id.levels_ll171,
                          R.id.levels_ll180, R.id.levels_ll181,
                          R.id.levels_ll190, R.id.levels_ll191,
                          R.id.levels_ll200, R.id.levels_ll201,
                          R.id.levels_ll210, R.id.levels_ll211, R.id.levels_ll212,
                          R.id.levels_ll220, R.id.levels_ll221,
                          R.id.levels_ll230, R.id.levels_ll231, R.id.levels_ll232,
                          R.id.levels_ll240, R.id.levels_ll241, R.id.levels_ll242)
        // Used as a bitmask. A quiz is shown only when its hardness shares at least one bit with
        // this value.
        val hardnessmode = globals.hardnessmode_option
        val quizes = globals.quizes
        var index = globals.quizindex_option
        // An out-of-range stored index falls back to the first quiz. quizes.list must not be empty,
        // because quizes.list[0] would still throw.
        if ((index < 0) || (index >= quizes.list.size)) {
            index = 0
        }
        // The border is chosen by levelid, not by index. Every visible quiz whose levelid equals
        // the selected quiz's levelid is bordered, so more than one row can be highlighted.
        val this_lastlevel = quizes.list[index].levelid
        for (i in 0..< quizes.list.size) {
            val this_quiz = quizes.list[i]
            // Example: hardness 4 with mode 2 gives 4 and 2 = 0, so the row is hidden. Hardness 6
            // with mode 4 gives 4, so the row is shown. A quiz whose hardness is 0 is hidden in
            // every mode.
            if ((this_quiz.hardness and hardnessmode) == 0) {          // extra quizes for higher-hardness-modes only
                setvisibility(this, hlist[i], false)
            } else {
                // Visibility is set explicitly in both branches, so each row ends up in a defined
                // state whatever the layout declared.
                setvisibility(this, hlist[i], true)
                // Rows that are hidden never get the border, even when their levelid matches the
                // selected level.
                if (this_quiz.levelid == this_lastlevel) {
                    setbackground(this, hlist[i], R.drawable.twoborder, false)
                }
            }
        }
    }

    /**
     * Handles a tap on a row's icon or text. luid is the row's uid from seticons, and llid is the
     * row container that receives the grey tap feedback.
     */
    private fun click_level(luid: Int, llid: Int) {
        // The feedback is applied before the empty-review check, so a tap that then returns early
        // still leaves the row grey.
        setbackground(this, llid, Color.LTGRAY, true)
        // The sequence is cleared before the lookup and before the empty-review check. An early
        // return below has therefore already reset it.
        globals.clear_sequence()
        // Converts the uid into a position in quizes.list. The position, not the uid, is what gets
        // stored and what is_emptyreview expects.
        val quizindex = globals.get_quizindex(luid)
        // This is checked again at tap time, although trysetclicks already skipped such rows. A
        // row whose review became empty after onCreate still has its handler and ends up here,
        // where the screen stays open.
        if (globals.is_emptyreview(quizindex)) {
            return
        }
        // Stores the chosen position as the new selection. Code that runs after this screen closes
        // reads the quiz to start from this option.
        globals.set_quizindex_option(quizindex)
        // Closes the level list. Nothing is returned through an activity result; the selection
        // travels only through globals.
        finish()
    }

    /**
     * Wires the icon (iid) and the name text (textid) of one row to click_level. The row container
     * llid is passed along only for the tap feedback and is not made clickable itself.
     */
    private fun trysetclicks(iid: Int, textid: Int, luid: Int, llid: Int) {
        val quizindex = globals.get_quizindex(luid)
        // Rows whose quiz has nothing to review get no tap handler, so tapping them does nothing.
        // This is decided once, when onCreate calls seticons.
        if (!globals.is_emptyreview (quizindex)) {
            // The icon and the text share one handler, so a tap on either behaves the same.
            setviewclick(this, iid,       { click_level(luid, llid) })
            setviewclick(this, textid,    { click_level(luid, llid) })
        }
    }

    /**
     * For each of the 60 rows this sets the icon image by drawable name and then calls
     * trysetclicks with that row's view ids and uid. Each call is keyed by ids and uid, not by
     * list position, so the order of these blocks does not affect which quiz a row opens.
     */
    private fun seticons () {
        if ("namerica_icon".length == 0) {
            setvisibility(this, R.id.levels_icon10, false)
        } else {
            // setivimage takes the drawable as a name string rather than an R.drawable id.
            setivimage(this, R.id.levels_icon10, "namerica_icon")
        }
        // The uid 10 here is the value get_quizindex maps to a position in quizes.list. It is not a
        // list index.
        trysetclicks (R.id.levels_icon10, R.id.levels_text10, 10, R.id.levels_ll10)

        if ("namerica_icon".length == 0) {
            setvisibility(this, R.id.levels_icon11, false)
        } else {
            setivimage(this, R.id.levels_icon11, "namerica_icon")
        }
        // The uid always matches the numeric suffix of the row's view ids: icon11, text11 and ll11
        // go with uid 11. Breaking that pairing makes a tap open a different quiz from the row
        // that was tapped.
        trysetclicks (R.id.levels_icon11, R.id.levels_text11, 11, R.id.levels_ll11)

        if ("camerica_icon".length == 0) {
            setvisibility(this, R.id.levels_icon20, false)
        } else {
            setivimage(this, R.id.levels_icon20, "camerica_icon")
        }
        // The rows 20, 21 and 22 share the icon name "camerica_icon" and differ only in their view
        // ids and uid.
        trysetclicks (R.id.levels_icon20, R.id.levels_text20, 20, R.id.levels_ll20)

        if ("camerica_icon".length == 0) {
            setvisibility(this, R.id.levels_icon21, false)
        } else {
            setivimage(this, R.id.levels_icon21, "camerica_icon")
        }
        trysetclicks (R.id.levels_icon21, R.id.levels_text21, 21, R.id.levels_ll21)

        if ("camerica_icon".length == 0) {
            setvisibility(this, R.id.levels_icon22, false)
        } else {
            setivimage(this, R.id.levels_icon22, "camerica_icon")
        }
        trysetclicks (R.id.levels_icon22, R.id.levels_text22, 22, R.id.levels_ll22)

        // The group of uids 30 and 31 has two rows, while the groups at 20 and 40 have three.
        // Every row present in hlist needs its own block here, or it stays without an image and a
        // tap handler.
        if ("samerica_icon".length == 0) {
            setvisibility(this, R.id.levels_icon30, false)
        } else {
            setivimage(this, R.id.levels_icon30, "samerica_icon")
        }
        trysetclicks (R.id.levels_icon30, R.id.levels_text30, 30, R.id.levels_ll30)

        if ("samerica_icon".length == 0) {
            setvisibility(this, R.id.levels_icon31, false)
        } else {
            setivimage(this, R.id.levels_icon31, "samerica_icon")
        }
        trysetclicks (R.id.levels_icon31, R.id.levels_text31, 31, R.id.levels_ll31)

        // The uids 40, 41 and 42 all use "americas_icon". The uid's tens digits identify the group
        // and the last digit the row within it.
        if ("americas_icon".length == 0) {
            setvisibility(this, R.id.levels_icon40, false)
        } else {
            setivimage(this, R.id.levels_icon40, "americas_icon")
        }
        trysetclicks (R.id.levels_icon40, R.id.levels_text40, 40, R.id.levels_ll40)

        if ("americas_icon".length == 0) {
            setvisibility(this, R.id.levels_icon41, false)
        } else {
            setivimage(this, R.id.levels_icon41, "americas_icon")
        }
        trysetclicks (R.id.levels_icon41, R.id.levels_text41, 41, R.id.levels_ll41)

        if ("americas_icon".length == 0) {
            setvisibility(this, R.id.levels_icon42, false)
        } else {
            setivimage(this, R.id.levels_icon42, "americas_icon")
        }
        trysetclicks (R.id.levels_icon42, R.id.levels_text42, 42, R.id.levels_ll42)

        // From here on the uids pass 50, 60, 70 and so on. They are never list indices;
        // get_quizindex alone turns each one into the position used by hlist and the setchecks
        // lists.
        if ("africa1_icon".length == 0) {
            setvisibility(this, R.id.levels_icon50, false)
        } else {
            setivimage(this, R.id.levels_icon50, "africa1_icon")
        }
        trysetclicks (R.id.levels_icon50, R.id.levels_text50, 50, R.id.levels_ll50)

        if ("africa1_icon".length == 0) {
            setvisibility(this, R.id.levels_icon51, false)
        } else {
            setivimage(this, R.id.levels_icon51, "africa1_icon")
        }
        trysetclicks (R.id.levels_icon51, R.id.levels_text51, 51, R.id.levels_ll51)

        if ("africa1_icon".length == 0) {
            setvisibility(this, R.id.levels_icon52, false)
        } else {
            setivimage(this, R.id.levels_icon52, "africa1_icon")
        }
        trysetclicks (R.id.levels_icon52, R.id.levels_text52, 52, R.id.levels_ll52)

        if ("africa2_icon".length == 0) {
            setvisibility(this, R.id.levels_icon60, false)
        } else {
            setivimage(this, R.id.levels_icon60, "africa2_icon")
        }
        trysetclicks (R.id.levels_icon60, R.id.levels_text60, 60, R.id.levels_ll60)

        if ("africa2_icon".length == 0) {
            setvisibility(this, R.id.levels_icon61, false)
        } else {
            setivimage(this, R.id.levels_icon61, "africa2_icon")
        }
        trysetclicks (R.id.levels_icon61, R.id.levels_text61, 61, R.id.levels_ll61)

        if ("africa2_icon".length == 0) {
            setvisibility(this, R.id.levels_icon62, false)
        } else {
            setivimage(this, R.id.levels_icon62, "africa2_icon")
        }
        trysetclicks (R.id.levels_icon62, R.id.levels_text62, 62, R.id.levels_ll62)

        if ("africa3_icon".length == 0) {
            setvisibility(this, R.id.levels_icon70, false)
        } else {
            setivimage(this, R.id.levels_icon70, "africa3_icon")
        }
        trysetclicks (R.id.levels_icon70, R.id.levels_text70, 70, R.id.levels_ll70)

        if ("africa3_icon".length == 0) {
            setvisibility(this, R.id.levels_icon71, false)
        } else {
            setivimage(this, R.id.levels_icon71, "africa3_icon")
        }
        trysetclicks (R.id.levels_icon71, R.id.levels_text71, 71, R.id.levels_ll71)

        if ("africa3_icon".length == 0) {
            setvisibility(this, R.id.levels_icon72, false)
        } else {
            setivimage(this, R.id.levels_icon72, "africa3_icon")
        }
        trysetclicks (R.id.levels_icon72, R.id.levels_text72, 72, R.id.levels_ll72)

        if ("africa4_icon".length == 0) {
            setvisibility(this, R.id.levels_icon80, false)
        } else {
            setivimage(this, R.id.levels_icon80, "africa4_icon")
        }
        trysetclicks (R.id.levels_icon80, R.id.levels_text80, 80, R.id.levels_ll80)

        if ("africa4_icon".length == 0) {
            setvisibility(this, R.id.levels_icon81, false)
        } else {
            setivimage(this, R.id.levels_icon81, "africa4_icon")
        }
        trysetclicks (R.id.levels_icon81, R.id.levels_text81, 81, R.id.levels_ll81)

        if ("africa5_icon".length == 0) {
            setvisibility(this, R.id.levels_icon90, false)
        } else {
            setivimage(this, R.id.levels_icon90, "africa5_icon")
        }
        trysetclicks (R.id.levels_icon90, R.id.levels_text90, 90, R.id.levels_ll90)

        if ("africa5_icon".length == 0) {
            setvisibility(this, R.id.levels_icon91, false)
        } else {
            setivimage(this, R.id.levels_icon91, "africa5_icon")
        }
        trysetclicks (R.id.levels_icon91, R.id.levels_text91, 91, R.id.levels_ll91)

        // Uids 100 to 102 are three-digit values, but the scheme is unchanged. The row suffix is
        // still the uid, as in levels_icon100 and levels_ll100.
        if ("africa_icon".length == 0) {
            setvisibility(this, R.id.levels_icon100, false)
        } else {
            setivimage(this, R.id.levels_icon100, "africa_icon")
        }
        trysetclicks (R.id.levels_icon100, R.id.levels_text100, 100, R.id.levels_ll100)

        if ("africa_icon".length == 0) {
            setvisibility(this, R.id.levels_icon101, false)
        } else {
            setivimage(this, R.id.levels_icon101, "africa_icon")
        }
        trysetclicks (R.id.levels_icon101, R.id.levels_text101, 101, R.id.levels_ll101)

        if ("africa_icon".length == 0) {
            setvisibility(this, R.id.levels_icon102, false)
        } else {
            setivimage(this, R.id.levels_icon102, "africa_icon")
        }
        trysetclicks (R.id.levels_icon102, R.id.levels_text102, 102, R.id.levels_ll102)

        // The rows 110, 111 and 112 all show "europe1_icon". A row added to this group needs
        // matching icon, text, check, score and ll ids in the layout.
        if ("europe1_icon".length == 0) {
            setvisibility(this, R.id.levels_icon110, false)
        } else {
            setivimage(this, R.id.levels_icon110, "europe1_icon")
        }
        trysetclicks (R.id.levels_icon110, R.id.levels_text110, 110, R.id.levels_ll110)

        if ("europe1_icon".length == 0) {
            setvisibility(this, R.id.levels_icon111, false)
        } else {
            setivimage(this, R.id.levels_icon111, "europe1_icon")
        }
        trysetclicks (R.id.levels_icon111, R.id.levels_text111, 111, R.id.levels_ll111)

        if ("europe1_icon".length == 0) {
            setvisibility(this, R.id.levels_icon112, false)
        } else {
            setivimage(this, R.id.levels_icon112, "europe1_icon")
        }
        trysetclicks (R.id.levels_icon112, R.id.levels_text112, 112, R.id.levels_ll112)

        if ("europe2_icon".length == 0) {
            setvisibility(this, R.id.levels_icon120, false)
        } else {
            setivimage(this, R.id.levels_icon120, "europe2_icon")
        }
        trysetclicks (R.id.levels_icon120, R.id.levels_text120, 120, R.id.levels_ll120)

        if ("europe2_icon".length == 0) {
            setvisibility(this, R.id.levels_icon121, false)
        } else {
            setivimage(this, R.id.levels_icon121, "europe2_icon")
        }
        trysetclicks (R.id.levels_icon121, R.id.levels_text121, 121, R.id.levels_ll121)

        if ("europe2_icon".length == 0) {
            setvisibility(this, R.id.levels_icon122, false)
        } else {
            setivimage(this, R.id.levels_icon122, "europe2_icon")
        }
        trysetclicks (R.id.levels_icon122, R.id.levels_text122, 122, R.id.levels_ll122)

        if ("europe3_icon".length == 0) {
            setvisibility(this, R.id.levels_icon130, false)
        } else {
            setivimage(this, R.id.levels_icon130, "europe3_icon")
        }
        trysetclicks (R.id.levels_icon130, R.id.levels_text130, 130, R.id.levels_ll130)

        if ("europe3_icon".length == 0) {
            setvisibility(this, R.id.levels_icon131, false)
        } else {
            setivimage(this, R.id.levels_icon131, "europe3_icon")
        }
        trysetclicks (R.id.levels_icon131, R.id.levels_text131, 131, R.id.levels_ll131)

        if ("europe4_icon".length == 0) {
            setvisibility(this, R.id.levels_icon140, false)
        } else {
            setivimage(this, R.id.levels_icon140, "europe4_icon")
        }
        trysetclicks (R.id.levels_icon140, R.id.levels_text140, 140, R.id.levels_ll140)

        if ("europe4_icon".length == 0) {
            setvisibility(this, R.id.levels_icon141, false)
        } else {
            setivimage(this, R.id.levels_icon141, "europe4_icon")
        }
        trysetclicks (R.id.levels_icon141, R.id.levels_text141, 141, R.id.levels_ll141)

        // The "europe_icon" group has three rows, 150 to 152, each wired with its own uid.
        if ("europe_icon".length == 0) {
            setvisibility(this, R.id.levels_icon150, false)
        } else {
            setivimage(this, R.id.levels_icon150, "europe_icon")
        }
        trysetclicks (R.id.levels_icon150, R.id.levels_text150, 150, R.id.levels_ll150)

        if ("europe_icon".length == 0) {
            setvisibility(this, R.id.levels_icon151, false)
        } else {
            setivimage(this, R.id.levels_icon151, "europe_icon")
        }
        trysetclicks (R.id.levels_icon151, R.id.levels_text151, 151, R.id.levels_ll151)

        if ("europe_icon".length == 0) {
            setvisibility(this, R.id.levels_icon152, false)
        } else {
            setivimage(this, R.id.levels_icon152, "europe_icon")
        }
        trysetclicks (R.id.levels_icon152, R.id.levels_text152, 152, R.id.levels_ll152)

        // The rows 160 and 161 follow the same pattern with "meast1_icon".
        if ("meast1_icon".length == 0) {
            setvisibility(this, R.id.levels_icon160, false)
        } else {
            setivimage(this, R.id.levels_icon160, "meast1_icon")
        }
        trysetclicks (R.id.levels_icon160, R.id.levels_text160, 160, R.id.levels_ll160)

        if ("meast1_icon".length == 0) {
            setvisibility(this, R.id.levels_icon161, false)
        } else {
            setivimage(this, R.id.levels_icon161, "meast1_icon")
        }
        trysetclicks (R.id.levels_icon161, R.id.levels_text161, 161, R.id.levels_ll161)

        if ("meast2_icon".length == 0) {
            setvisibility(this, R.id.levels_icon170, false)
        } else {
            setivimage(this, R.id.levels_icon170, "meast2_icon")
        }
        trysetclicks (R.id.levels_icon170, R.id.levels_text170, 170, R.id.levels_ll170)

        if ("meast2_icon".length == 0) {
            setvisibility(this, R.id.levels_icon171, false)
        } else {
            setivimage(this, R.id.levels_icon171, "meast2_icon")
        }
        trysetclicks (R.id.levels_icon171, R.id.levels_text171, 171, R.id.levels_ll171)

        if ("meast3_icon".length == 0) {
            setvisibility(this, R.id.levels_icon180, false)
        } else {
            setivimage(this, R.id.levels_icon180, "meast3_icon")
        }
        trysetclicks (R.id.levels_icon180, R.id.levels_text180, 180, R.id.levels_ll180)

        if ("meast3_icon".length == 0) {
            setvisibility(this, R.id.levels_icon181, false)
        } else {
            setivimage(this, R.id.levels_icon181, "meast3_icon")
        }
        trysetclicks (R.id.levels_icon181, R.id.levels_text181, 181, R.id.levels_ll181)

        // The rows 190 and 191 use "meast_icon", which is a separate name from the numbered meast1
        // to meast3 icons.
        if ("meast_icon".length == 0) {
            setvisibility(this, R.id.levels_icon190, false)
        } else {
            setivimage(this, R.id.levels_icon190, "meast_icon")
        }
        trysetclicks (R.id.levels_icon190, R.id.levels_text190, 190, R.id.levels_ll190)

        if ("meast_icon".length == 0) {
            setvisibility(this, R.id.levels_icon191, false)
        } else {
            setivimage(this, R.id.levels_icon191, "meast_icon")
        }
        trysetclicks (R.id.levels_icon191, R.id.levels_text191, 191, R.id.levels_ll191)

        // The asia groups start at uid 200. Here too the uid and the suffix of the view ids must
        // stay identical for each row.
        if ("asia1_icon".length == 0) {
            setvisibility(this, R.id.levels_icon200, false)
        } else {
            setivimage(this, R.id.levels_icon200, "asia1_icon")
        }
        trysetclicks (R.id.levels_icon200, R.id.levels_text200, 200, R.id.levels_ll200)

        if ("asia1_icon".length == 0) {
            setvisibility(this, R.id.levels_icon201, false)
        } else {
            setivimage(this, R.id.levels_icon201, "asia1_icon")
        }
        trysetclicks (R.id.levels_icon201, R.id.levels_text201, 201, R.id.levels_ll201)

        if ("asia2_icon".length == 0) {
            setvisibility(this, R.id.levels_icon210, false)
        } else {
            setivimage(this, R.id.levels_icon210, "asia2_icon")
        }
        trysetclicks (R.id.levels_icon210, R.id.levels_text210, 210, R.id.levels_ll210)

        if ("asia2_icon".length == 0) {
            setvisibility(this, R.id.levels_icon211, false)
        } else {
            setivimage(this, R.id.levels_icon211, "asia2_icon")
        }
        trysetclicks (R.id.levels_icon211, R.id.levels_text211, 211, R.id.levels_ll211)

        if ("asia2_icon".length == 0) {
            setvisibility(this, R.id.levels_icon212, false)
        } else {
            setivimage(this, R.id.levels_icon212, "asia2_icon")
        }
        trysetclicks (R.id.levels_icon212, R.id.levels_text212, 212, R.id.levels_ll212)

        if ("asia3_icon".length == 0) {
            setvisibility(this, R.id.levels_icon220, false)
        } else {
            setivimage(this, R.id.levels_icon220, "asia3_icon")
        }
        trysetclicks (R.id.levels_icon220, R.id.levels_text220, 220, R.id.levels_ll220)

        if ("asia3_icon".length == 0) {
            setvisibility(this, R.id.levels_icon221, false)
        } else {
            setivimage(this, R.id.levels_icon221, "asia3_icon")
        }
        trysetclicks (R.id.levels_icon221, R.id.levels_text221, 221, R.id.levels_ll221)

        // The "aust_icon" group has three rows, 230 to 232.
        if ("aust_icon".length == 0) {
            setvisibility(this, R.id.levels_icon230, false)
        } else {
            setivimage(this, R.id.levels_icon230, "aust_icon")
        }
        trysetclicks (R.id.levels_icon230, R.id.levels_text230, 230, R.id.levels_ll230)

        if ("aust_icon".length == 0) {
            setvisibility(this, R.id.levels_icon231, false)
        } else {
            setivimage(this, R.id.levels_icon231, "aust_icon")
        }
        trysetclicks (R.id.levels_icon231, R.id.levels_text231, 231, R.id.levels_ll231)

        if ("aust_icon".length == 0) {
            setvisibility(this, R.id.levels_icon232, false)
        } else {
            setivimage(this, R.id.levels_icon232, "aust_icon")
        }
        trysetclicks (R.id.levels_icon232, R.id.levels_text232, 232, R.id.levels_ll232)

        // The last group has uids 240 to 242, which matches the last three entries of hlist and of
        // the setchecks lists.
        if ("asiaplus_icon".length == 0) {
            setvisibility(this, R.id.levels_icon240, false)
        } else {
            setivimage(this, R.id.levels_icon240, "asiaplus_icon")
        }
        trysetclicks (R.id.levels_icon240, R.id.levels_text240, 240, R.id.levels_ll240)

        if ("asiaplus_icon".length == 0) {
            setvisibility(this, R.id.levels_icon241, false)
        } else {
            setivimage(this, R.id.levels_icon241, "asiaplus_icon")
        }
        trysetclicks (R.id.levels_icon241, R.id.levels_text241, 241, R.id.levels_ll241)

        if ("asiaplus_icon".length == 0) {
            setvisibility(this, R.id.levels_icon242, false)
        } else {
            setivimage(this, R.id.levels_icon242, "asiaplus_icon")
        }
        trysetclicks (R.id.levels_icon242, R.id.levels_text242, 242, R.id.levels_ll242)
    }

    /**
     * Shows a hardness legend above the list, or hides that text view when the current mode has
     * none.
     */
    private fun settitle () {
        var s = ""
        // Only modes 2 and 4 have a legend. Any other value, such as 0 or 1, falls to the empty
        // string.
        when (globals.hardnessmode_option) {
            2                         -> { s = "(M): Medium difficulty" }
            4                         -> { s = "(H): Hard mode, (M): Medium mode" }
            else                      -> {s = "" }
        }
        // An empty legend hides the view instead of showing blank text. Example: mode 4 shows
        // "(H): Hard mode, (M): Medium mode", while mode 1 hides the title.
        if (s.length == 0) {
            setvisibility(this, R.id.levels_hardnesstitle, false)
        } else {
            // The text is set before the view is made visible, so a previously hidden title never
            // shows stale text.
            settvtext(this, R.id.levels_hardnesstitle, s)
            setvisibility(this, R.id.levels_hardnesstitle, true)
        }
    }

    /**
     * Fills each row's check mark and score from the current completion state. checkid_list,
     * scoreid_list and textid_list each hold 60 ids in the same order as hlist and quizes.list,
     * so position i in every list refers to the same quiz.
     */
    private fun setchecks() {
        // Each list is indexed by list position i, like hlist. A list with more than 60 quizzes
        // throws IndexOutOfBoundsException in the lookups below.
        val checkid_list = listOf(R.id.levels_check10, R.id.levels_check11,
                                  R.id.levels_check20, R.id.levels_check21, R.id.levels_check22,
                                  R.id.levels_check30, R.id.levels_check31,
                                  R.id.levels_check40, R.id.levels_check41, R.id.levels_check42,
                                  R.id.levels_check50, R.id.levels_check51, R.id.levels_check52,
                                  R.id.levels_check60, R.id.levels_check61, R.id.levels_check62,
                                  R.id.levels_check70, R.id.levels_check71, R.id.levels_check72,
                                  R.id.levels_check80, R.id.levels_check81,
                                  R.id.levels_check90, R.id.levels_check91,
                                  R.id.levels_check100, R.id.levels_check101, R.id.levels_check102,
                                  R.id.levels_check110, R.id.levels_check111, R.id.levels_check112,
                                  R.id.levels_check120, R.id.levels_check121, R.id.levels_check122,
                                  R.id.levels_check130, R.id.levels_check131,
                                  R.id.levels_check140, R.id.levels_check141,
                                  R.id.levels_check150, R.id.levels_check151, R.id.levels_check152,
                                  R.id.levels_check160, R.id.levels_check161,
                                  R.id.levels_check170, R.id.levels_check171,
                                  R.id.levels_check180, R.id.levels_check181,
                                  R.id.levels_check190, R.id.levels_check191,
                                  R.id.levels_check200, R.id.levels_check201,
                                  R.id.levels_check210, R.id.levels_check211, R.id.levels_check212,
                                  R.id.levels_check220, R.id.levels_check221,
                                  R.id.levels_check230, R.id.levels_check231, R.id.levels_check232,
                                  R.id.levels_check240, R.id.levels_check241, R.id.levels_check242)
        val scoreid_list = listOf(R.id.levels_score10, R.id.levels_score11,
                                  R.id.levels_score20, R.id.levels_score21, R.id.levels_score22,
                                  R.id.levels_score30, R.id.levels_score31,
                                  R.id.levels_score40, R.id.levels_score41, R.id.levels_score42,
                                  R.id.levels_score50, R.id.levels_score51, R.id.levels_score52,
                                  R.id.levels_score60, R.id.levels_score61, R.id.levels_score62,
                                  R.id.levels_score70, R.id.levels_score71, R.id.levels_score72,
                                  R.id.levels_score80, R.id.levels_score81,
                                  R.id.levels_score90, R.id.levels_score91,
                                  R.id.levels_score100, R.id.levels_score101, R.id.levels_score102,
                                  R.id.levels_score110, R.id.levels_score111, R.id.levels_score112,
                                  R.id.levels_score120, R.id.levels_score121, R.id.levels_score122,
                                  R.id.levels_score130, R.id.levels_score131,
                                  R.id.levels_score140, R.id.levels_score141,
                                  R.id.levels_score150, R.id.levels_score151, R.id.levels_score152,
                                  R.id.levels_score160, R.id.levels_score161,
                                  R.id.levels_score170, R.id.levels_score171,
                                  R.id.levels_score180, R.id.levels_score181,
                                  R.id.levels_score190, R.id.levels_score191,
                                  R.id.levels_score200, R.id.levels_score201,
                                  R.id.levels_score210, R.id.levels_score211, R.id.levels_score212,
                                  R.id.levels_score220, R.id.levels_score221,
                                  R.id.levels_score230, R.id.levels_score231, R.id.levels_score232,
                                  R.id.levels_score240, R.id.levels_score241, R.id.levels_score242)
        val textid_list = listOf(R.id.levels_text10, R.id.levels_text11,
                                 R.id.levels_text20, R.id.levels_text21, R.id.levels_text22,
                                 R.id.levels_text30, R.id.levels_text31,
                                 R.id.levels_text40, R.id.levels_text41, R.id.levels_text42,
                                 R.id.levels_text50, R.id.levels_text51, R.id.levels_text52,
                                 R.id.levels_text60, R.id.levels_text61, R.id.levels_text62,
                                 R.id.levels_text70, R.id.levels_text71, R.id.levels_text72,
                                 R.id.levels_text80, R.id.levels_text81,
                                 R.id.levels_text90, R.id.levels_text91,
                                 R.id.levels_text100, R.id.levels_text101, R.id.levels_text102,
                                 R.id.levels_text110, R.id.levels_text111, R.id.levels_text112,
                                 R.id.levels_text120, R.id.levels_text121, R.id.levels_text122,
                                 R.id.levels_text130, R.id.levels_text131,
                                 R.id.levels_text140, R.id.levels_text141,
                                 R.id.levels_text150, R.id.levels_text151, R.id.levels_text152,
                                 R.id.levels_text160, R.id.levels_text161,
                                 R.id.levels_text170, R.id.levels_text171,
                                 R.id.levels_text180, R.id.levels_text181,
                                 R.id.levels_text190, R.id.levels_text191,
                                 R.id.levels_text200, R.id.levels_text201,
                                 R.id.levels_text210, R.id.levels_text211, R.id.levels_text212,
                                 R.id.levels_text220, R.id.levels_text221,
                                 R.id.levels_text230, R.id.levels_text231, R.id.levels_text232,
                                 R.id.levels_text240, R.id.levels_text241, R.id.levels_text242)
        // Every quiz is updated, including rows that walkquizes hid for the current hardness mode.
        val quizes = globals.quizes
        for (i in 0..< quizes.list.size) {
            val this_quiz = quizes.list[i]
            // completion 1 shows a green check and the high score followed by " %"; for example,
            // highscore 85 gives "85 %".
            if (this_quiz.completion == 1) {
                setivimage2(this, checkid_list[i], R.drawable.greencheck)
                settvtext(this, scoreid_list[i], this_quiz.highscore.toString() + " %")
            } else if (this_quiz.completion == 2) {
                // Passing 0 as the image resource clears any check left from an earlier resume.
                // "skipped" replaces the score.
                setivimage2(this, checkid_list[i], 0)
                settvtext(this, scoreid_list[i], "skipped")
            } else {
                // Any other completion value clears both the check and the score, so a quiz reset
                // since the last visit loses its old mark.
                setivimage2(this, checkid_list[i], 0)
                settvtext(this, scoreid_list[i], "")
            }
            // Here the list position i goes straight to is_emptyreview. click_level and
            // trysetclicks pass the result of get_quizindex, which is a position of the same kind.
            if (globals.is_emptyreview(i)) {                                   // nothing to review: mark as unavailable
                // This runs after the completion branch, so "n/a" overwrites any score or
                // "skipped" text. The check image chosen above is left as it was.
                settvtext(this, scoreid_list[i], "n/a")
                strikethrough_settvtext(this, textid_list[i], true)
            }
        }
    }
}
