/*
 * Builds the settings screen: it inflates the layout, shows the stored map type and zoom level
 * from app, and then attaches listeners that write each change back to app and refresh the
 * matching views. Clearing favorites, clearing saved searches and logging out each go through a
 * Yes/No AlertDialog before anything changes. Every helper finds its views through fragment_view,
 * so it can only run after onCreateView has inflated that view. A top-level function places a new
 * instance in the activity's main frame.
 */
package com.daltalio.lottracker.settings

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.daltalio.lottracker.R
import com.daltalio.lottracker.basefragment.BaseFragment
import com.daltalio.lottracker.customcontrols.basecontrols.customheader.CustomHeader
import com.daltalio.lottracker.main.app
import com.daltalio.lottracker.main.hideSettings
import com.daltalio.lottracker.main.showLogin
import com.daltalio.lottracker.main.showSupport
import android.content.Context
import com.daltalio.lottracker.basefragment.loadFragment
import com.daltalio.lottracker.gsettings.GSettings
import com.daltalio.lottracker.main.activity
import com.daltalio.lottracker.main.searchFragment

class SettingsFragment : BaseFragment() {

    companion object {
        /**
         * An empty Bundle is still attached as arguments, so code reading arguments later gets a
         * bundle rather than null.
         */
        fun newInstance(): SettingsFragment {
            val args = Bundle()
            val fragment = SettingsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    var _this = this

    init {
        // onCreateView reads this id with !!, so it must be set here before the view is inflated.
        this.layoutResourceId = R.layout.fragment_settings
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)
        this._this = this

        //Load in the fragment's view and bind any variables
        this.fragment_view = inflater.inflate(this.layoutResourceId!!, container, false)
        // Both update calls run before bindListeners on purpose. Setting the seek bar progress
        // here does not reach the zoom listener, so stored settings are shown without being
        // written back.
        this.updateMapType()
        this.updateMapZoomLevel()
        this.bindListeners()

        return this.fragment_view
    }

    fun bindListeners() {
        (this.fragment_view!!.findViewById<LinearLayout>(R.id.SettingsSupport)).setOnClickListener {
            showSupport()
        }

        (this.fragment_view!!.findViewById<CustomHeader>(R.id.settings_header)).onBackButtonPressed = {
            hideSettings()
        }

        // Each map type tap stores the choice first and then redraws the checkmarks from the
        // stored value, so the screen always matches what app returns.
        this.fragment_view!!.findViewById<FrameLayout>(R.id.flRoad).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                app.setMapType("ROAD")
                updateMapType()
            }
        })

        this.fragment_view!!.findViewById<FrameLayout>(R.id.flSatellite).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                app.setMapType("SATELLITE")
                updateMapType()
            }
        })

        this.fragment_view!!.findViewById<Button>(R.id.bnClearFavorites).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clearFavoritesPrompt()
            }
        })

        this.fragment_view!!.findViewById<Button>(R.id.bnClearSearch).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clearSavedPrompt()
            }
        })

        this.fragment_view!!.findViewById<TextView>(R.id.tvLogout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                logoutPrompt()
            }
        })

        // The seek bar position is the zoom level minus 8, matching updateMapZoomLevel; a
        // position of 4 stores and shows zoom 12, whether the user or a state restore set it.
        this.fragment_view!!.findViewById<SeekBar>(R.id.sbMapZoom).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, pos: Int, fromUser: Boolean) {
                // Progress is offset by 8 to map onto the zoom level range
                app.setMapZoomLevel(pos + 8)
                // The label is refreshed on every progress change, including steps while dragging,
                // so the text follows the thumb.
                updateSeekLabel(pos + 8)

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    /**
     * Despite its name, pos receives the zoom level, not the bar position. For zoom 12 the text
     * reads "Zoom Level: 12.0 " followed by app's zoom description.
     */
    fun updateSeekLabel(pos: Int) {
        var textView = this.fragment_view!!.findViewById<TextView>(R.id.tvZoomLevel)
        textView.setText("Zoom Level: " + pos + ".0 " + app.returnZoomLevelText())
    }

    fun updateMapZoomLevel() {
        val mapzoomlevel = app.getMapZoomLevel()
        // This is the inverse of the listener's +8 offset.
        this.fragment_view!!.findViewById<SeekBar>(R.id.sbMapZoom).progress = app.getMapZoomLevel() - 8
        // The label is set directly because the listener is not attached yet on first load, so
        // setting progress cannot update the label.
        updateSeekLabel(mapzoomlevel)
    }

    fun updateMapType() {
        val maptype = app.getMapType()

        // Any stored value other than "SATELLITE" shows Road as selected. In each pair, one icon
        // is visible and the other is INVISIBLE, which keeps its layout space so the row does not
        // shift.
        when(maptype) {
            "SATELLITE" -> {
                this.fragment_view!!.findViewById<ImageView>(R.id.ivRoadYes).visibility = View.INVISIBLE
                this.fragment_view!!.findViewById<ImageView>(R.id.ivRoadNo).visibility = View.VISIBLE
                this.fragment_view!!.findViewById<ImageView>(R.id.ivSatelliteNo).visibility = View.INVISIBLE
                this.fragment_view!!.findViewById<ImageView>(R.id.ivSatelliteYes).visibility = View.VISIBLE
            }
            else -> {
                this.fragment_view!!.findViewById<ImageView>(R.id.ivRoadYes).visibility = View.VISIBLE
                this.fragment_view!!.findViewById<ImageView>(R.id.ivRoadNo).visibility = View.INVISIBLE
                this.fragment_view!!.findViewById<ImageView>(R.id.ivSatelliteNo).visibility = View.VISIBLE
                this.fragment_view!!.findViewById<ImageView>(R.id.ivSatelliteYes).visibility = View.INVISIBLE
            }
        }
    }

    fun clearFavoritesPrompt() {
        // This needs the fragment to be attached, or the !! throws.
        var builder = AlertDialog.Builder(this.activity!!)
        // Cancelable means the back button or a tap outside closes the dialog without clearing
        // anything.
        builder.setMessage("Are you sure you want to clear\nyour favorites?")
            .setCancelable(true)
            .setPositiveButton("Yes") {
                // The dialog is dismissed before the clear runs, so it closes even if the clear
                // call throws.
                dialog, id -> dialog.dismiss()
                app.clearFavoriteVehicles()
            }
            .setNegativeButton("No") {
                dialog, id -> dialog.dismiss()
            }

        var alert = builder.create()
        alert.setTitle("Clear Favorites?")
        alert.show()
    }

    fun clearSavedPrompt() {
        var builder = AlertDialog.Builder(this.activity!!)
        builder.setMessage("Are you sure you want to clear\nyour saved searches?")
            .setCancelable(true)
            .setPositiveButton("Yes") {
                    dialog, id -> dialog.dismiss()
                // Button callbacks already run on the UI thread, so runOnUiThread runs the clear
                // at once. The saved searches are gone before the spinner below reloads.
                this.activity!!.runOnUiThread {
                    app.clearSavedSearchs()
                }

                try {
                    // If searchFragment is null, the !! throws and the catch ignores it. The
                    // searches stay cleared, and the search spinner is just not refreshed.
                    searchFragment!!.updateSpinner()
                } catch(e: Exception) {

                }
            }
            .setNegativeButton("No") {
                    dialog, id -> dialog.dismiss()
            }

        var alert = builder.create()
        alert.setTitle("Clear Saved Searches?")
        alert.show()
    }

    fun logoutPrompt() {
        var builder = AlertDialog.Builder(this.activity!!)
        builder.setMessage("Are you sure you want to logout?")
            .setCancelable(true)
            .setPositiveButton("Yes") {
                    dialog, id -> dialog.dismiss()
                // Session state is cleared before the login screen is shown.
                app.logout()
                showLogin(true)
            }
            .setNegativeButton("No") {
                    dialog, id -> dialog.dismiss()
            }

        var alert = builder.create()
        alert.setTitle("Logout?")
        alert.show()
    }
}

fun loadSettingsFragment(context: Context): SettingsFragment {
    // The fragment is placed inside the activity's mainframe view, using the fragment manager held
    // by GSettings. The context parameter is not read.
    val parent_view: View = activity.findViewById(R.id.mainframe)
    val fragment = loadFragment(parent_view, GSettings.supportFragmentManager, SettingsFragment.newInstance(), false, "", true)
    // The cast throws ClassCastException if loadFragment returns anything other than a
    // SettingsFragment.
    return fragment as SettingsFragment
}
