/*
 * A header bar built on LinearLayout that inflates its own layout, reads background, title and
 * back-arrow visibility from XML attributes, and forwards back-arrow taps to a caller-supplied
 * callback. The property setters write straight into the inflated child views, so the layout must
 * be inflated before any property is assigned.
 */
package com.daltalio.lottracker.customcontrols.basecontrols.customheader

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.daltalio.lottracker.R

class CustomHeader(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    var text : String = ""
        set(value) {
            setTextView(value)
            field = value
        }

    var backArrowVisible : Boolean = false
        set(value) {
            setBackArrow(value)
            field = value
        }

    lateinit var view: View
    var onBackButtonPressed: (() -> Unit)? = null

    fun initializeViews() {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        view = inflater.inflate(R.layout.fragment_header, this)
    }

    init {
        // Runs before the attributes are read, because assigning text and backArrowVisible below
        // calls findViewById on view.
        initializeViews()
        var ta = context.theme.obtainStyledAttributes(attrs,
            R.styleable.CustomHeader, 0, 0)

        try {
            //Read Custom Attributes
            setBackground(ta.getDrawable(R.styleable.CustomHeader_customHeaderBGDrawable))
            // The !! throws if the XML omits customHeaderText, so the attribute is effectively
            // required.
            text = ta.getString(R.styleable.CustomHeader_customHeaderText)!!
            backArrowVisible = ta.getBoolean(R.styleable.CustomHeader_customHeaderBackArrowVisible, false)
        } finally {
            // The finally block recycles the typed array even when reading an attribute throws.
            ta.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        setTextView(text)
        if (backArrowVisible) setBackArrow(backArrowVisible)
        // If onBackButtonPressed is still null, a tap does nothing.
        view.findViewById<ImageView>(R.id.back_arrow).setOnClickListener {
            onBackButtonPressed?.invoke()
        }
    }

    //Setters
    fun setTextView(text: String) {
        val tv = view.findViewById<TextView>(R.id.header_text_view)
        tv.text = text
    }

    fun setBackArrow(visible: Boolean) {
        val ba = view.findViewById<ImageView>(R.id.back_arrow)
        // GONE also releases the arrow's space in the row.
        if (visible) ba.visibility = VISIBLE
        else ba.visibility = GONE
    }
}
