/*
 * Turns an EditText into a picker: a tap opens an AlertDialog titled with `title` that lists
 * `items`, and picking an entry closes the dialog and passes its index to the listener. The
 * setters only store values, and the click handler reads them on each tap, so changes show the
 * next time the dialog opens.
 */
package com.daltalio.lottracker.jrspinner

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * A field that, when tapped, offers its items under its title and reports the index picked.
 */
class JRSpinner(context: Context, attrs: AttributeSet) : AppCompatEditText(context, attrs) {

    interface OnItemClickListener {
        fun onItemClick(selectedIndex: Int)
    }

    private var items: Array<String> = arrayOf()
    private var title: String = ""
    private var onItemClickListener: OnItemClickListener? = null

    init {
        // Not focusable, so a tap brings up no keyboard and fires the click listener on the first
        // touch.
        isFocusable = false
        setOnClickListener {
            AlertDialog.Builder(context).setTitle(title)
                .setItems(items) { dialog, which ->
                    dialog.dismiss()
                    // With no listener set, a pick just closes the dialog.
                    onItemClickListener?.onItemClick(which)
                }.show()
        }
    }

    fun setItems(items: Array<String>) {
        this.items = items
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }
}
