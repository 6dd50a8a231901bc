/*
 * Each helper does its own findViewById on every call and then changes one property of that view;
 * the activity's layout must hold a view of the expected type under that id.
 */
package com.norvira.quiz_capitals

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import android.widget.TextView

// small view helpers, each taking the activity and a view id

fun setviewclick(a: Activity, id: Int, action: () -> Unit) {
	a.findViewById<View>(id).setOnClickListener { action() }
}

// hidden views take no room
fun setvisibility(a: Activity, id: Int, shown: Boolean) {
	a.findViewById<View>(id).visibility = if (shown) View.VISIBLE else View.GONE
}

// value is a colour when iscolor, else a drawable resource
fun setbackground(a: Activity, id: Int, value: Int, iscolor: Boolean) {
	val v = a.findViewById<View>(id)
	if (iscolor) v.setBackgroundColor(value) else v.setBackgroundResource(value)
}

// shows the raw image that rrawlookup finds for name
fun setivimage(a: Activity, id: Int, name: String) {
	val resid = rrawlookup(name)
	// A resource id of 0 leaves the current image untouched rather than opening a resource.
	if (resid == 0) return
	// use closes the raw stream once the bitmap has been decoded.
	val bm = a.resources.openRawResource(resid).use { BitmapFactory.decodeStream(it) }
	a.findViewById<ImageView>(id).setImageBitmap(bm)
}

// shows a drawable resource, 0 clears the image
fun setivimage2(a: Activity, id: Int, resid: Int) {
	a.findViewById<ImageView>(id).setImageResource(resid)
}

fun settvtext(a: Activity, id: Int, text: String) {
	a.findViewById<TextView>(id).text = text
}

fun strikethrough_settvtext(a: Activity, id: Int, on: Boolean) {
	val tv = a.findViewById<TextView>(id)
	// Only the strike-through bit is set or cleared; the other paint flags keep their values.
	tv.paintFlags = if (on) tv.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG else tv.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
}
