/*
 * Runs the vehicle search screen. Typing a query, picking a past query from the history spinner,
 * or flipping the favorites switch all end in doSearch, which fetches results in the background
 * and copies them into the list the adapter shows. The query, the mode, the results and the
 * history live in top-level variables from the main package, so they outlast this fragment:
 * onCreateView reruns the last search whenever vehicles is non-empty. listVisible chooses among
 * three panels (results list, prompt text, no-results) from the result count together with search
 * and searchDone. loadSearchFragment swaps any earlier instance for a new one in the main frame.
 */
package com.daltalio.lottracker.search

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aigestudio.wheelpicker.WheelPicker
import com.daltalio.lottracker.R
import com.daltalio.lottracker.basefragment.BaseFragment
import com.daltalio.lottracker.gsettings.GSettings
import com.daltalio.lottracker.gsettings.hideKeyboard
import com.daltalio.lottracker.jrspinner.JRSpinner
import com.daltalio.lottracker.main.app
import com.daltalio.lottracker.main.isFavorites
import com.daltalio.lottracker.main.location
import com.daltalio.lottracker.main.savedList
import com.daltalio.lottracker.main.search
import com.daltalio.lottracker.main.searchDone
import com.daltalio.lottracker.main.showSettings
import com.daltalio.lottracker.main.vehicle
import com.daltalio.lottracker.main.vehicles
import com.daltalio.lottracker.map.loadMapFragment
import commonCode.classes.Vehicle
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import com.daltalio.lottracker.basefragment.loadFragment
import com.daltalio.lottracker.gsettings.removeFragment
import com.daltalio.lottracker.main.activity
import com.daltalio.lottracker.main.searchFragment

class SearchFragment : BaseFragment(){

    var inClick = false
    val searchFragment = this
    /**
     * Declared before adapter on purpose: property initializers run in order, so the adapter
     * receives this exact list object, and every later update is a clear and refill of it.
     */
    var _vehicles: MutableList<Vehicle> = ArrayList()
    var _this = this
    var adapter = SearchAdapter(_vehicles)

    companion object {
        fun newInstance(): SearchFragment {
            val args = Bundle()

            val fragment = SearchFragment()
            fragment.arguments = args
            return fragment
        }
    }

    init {
        // onCreateView inflates with layoutResourceId!!, so it has to be set here before the view
        // is created.
        layoutResourceId = R.layout.fragment_search
    }

    /**
     * Blank saved searches are skipped, and savedList gets the same filtered strings as the
     * spinner, so spinner index i always matches savedList[i]. Example: saved ["abc", " ", "xyz"]
     * shows abc and xyz, and picking index 1 yields "xyz".
     */
    fun updateSpinner(){
        val _list = ArrayList<String>()
        for (search in app.localObjects.savedSearches.list)
            if (!search.search.isBlank())
                _list.add(search.search)

        val list = _list.toTypedArray()
        savedList = _list.toTypedArray()
        fragment_view!!.findViewById<JRSpinner>(R.id.spSearchHistory).setItems(list)
    }

    /**
     * INVISIBLE keeps the overlay's layout space. The background fetch calls this only through
     * runOnUiThread.
     */
    fun showLoading(visible: Boolean) {
        if (visible)
            fragment_view!!.findViewById<FrameLayout>(R.id.flLoading).visibility = View.VISIBLE
        else if (!visible)
            fragment_view!!.findViewById<FrameLayout>(R.id.flLoading).visibility = View.INVISIBLE
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
            ): View? {
        super.onCreate(savedInstanceState)

        _this = this
        GSettings.activity.findViewById<FrameLayout>(R.id.loginframe).visibility = View.VISIBLE
        fragment_view = inflater.inflate(layoutResourceId!!, container, false)

        fragment_view!!.findViewById<JRSpinner>(R.id.spSearchHistory).setText("Search History")
        fragment_view!!.findViewById<WheelPicker>(R.id.wheel_picker).visibleItemCount = 6
        val mLayoutManager = LinearLayoutManager(activity)
        fragment_view!!.findViewById<RecyclerView>(R.id.rvList).layoutManager = mLayoutManager
        fragment_view!!.findViewById<RecyclerView>(R.id.rvList).adapter = adapter
        hideKeyboard(fragment_view!!)

        // Listeners are bound before the restore branch below, because bindListeners unchecks the
        // favorites switch and the restore has to check it again afterwards.
        bindListeners()

        // With no stored results, only the prompt and the history are shown. Otherwise the last
        // query and favorites state are put back and the search is rerun.
        if (vehicles.size == 0){
            listVisible(false)
            updateSpinner()

        }else{
            val field = fragment_view!!.findViewById<EditText>(R.id.tvVehicleSearch)
            // Setting the text fires the TextWatcher from bindListeners, which updates the search
            // icon and panels before doSearch runs.
            field.text = Editable.Factory.getInstance().newEditable(search)

            if (isFavorites){
                val favorites = fragment_view!!.findViewById<Switch>(R.id.svFavorites)
                favorites.isChecked = true
                favorites.trackTintList = ColorStateList.valueOf(resources.getColor(R.color.alerts_color))
            }

            // isLoading is negated before it reaches the app fetch, so this restore passes false
            // while user-started searches pass true.
            doSearch(search, true)
        }

        return fragment_view

    }

    /**
     * search and searchDone are set first so that every listVisible call from here on judges
     * panels by this query. An empty query outside favorites mode fetches nothing and falls back
     * to the prompt panel. In favorites mode even an empty query fetches, which is how the switch
     * lists all favorites.
     */
    fun doSearch(text: String, isLoading: Boolean = false) {
        searchDone = true
        search = text
        if ( (text == "" && !isFavorites) ){
            listVisible(false)

        }else{
            // New results start at the top instead of at the old scroll position.
            fragment_view!!.findViewById<FrameLayout>(R.id.flList).scrollTo(0,0)
            adapter.isFavorites = isFavorites
            updateSpinner()
            val imm =
                context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Closes the soft keyboard so the results are not covered.
            imm.hideSoftInputFromWindow(fragment_view!!.findViewById<EditText>(R.id.tvVehicleSearch).windowToken, 0)

            // Load the results in the background, then refill the list on the UI thread. A fetch
            // that fails lists nothing; once the fragment is detached no view is touched.
            GlobalScope.async {
                if (!isFavorites) {
                    activity?.runOnUiThread { showLoading(true) }
                    // The result goes into the shared vehicles variable, not just this fragment,
                    // so a later onCreateView sees it and reruns the search.
                    vehicles = try { app.getVehicles(text, !isLoading) } catch (e: Exception) { listOf() }
                    activity?.runOnUiThread { showLoading(false) }
                } else {
                    activity?.runOnUiThread { showLoading(true) }
                    vehicles = try { app.getFavoriteVehicles(text, !isLoading) } catch (e: Exception) { listOf() }
                    activity?.runOnUiThread { showLoading(false) }
                }
                // The list is cleared and refilled on the UI thread; the adapter keeps this same
                // list object, so it is cleared and refilled in place rather than replaced.
                activity?.runOnUiThread {
                    _vehicles.clear()
                    // When nothing comes back, listVisible(false) shows no-results for a non-blank
                    // query. For the blank favorites query it shows the prompt and clears the
                    // list.
                    if (vehicles != null && vehicles.size > 0) {
                        for (item in vehicles) {
                            _vehicles.add(item)
                        }
                        listVisible(true)
                    }else
                        listVisible(false)
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    fun bindListeners() {
        fragment_view!!.findViewById<JRSpinner>(R.id.spSearchHistory)
                .setOnItemClickListener(object: JRSpinner.OnItemClickListener {
                    override fun onItemClick(selectedIndex: Int) {
                        // Relies on savedList having been filled by updateSpinner in the same
                        // order as the spinner items.
                        val value = savedList[selectedIndex]
                        if (!value.isBlank()){
                            val field = fragment_view!!.findViewById<EditText>(R.id.tvVehicleSearch)
                            field.text = Editable.Factory.getInstance().newEditable(value)

                            doSearch(value)
                        }
                        // The spinner label is reset to its placeholder whether or not a search
                        // ran, so the picked entry does not stay shown as the title.
                        fragment_view!!.findViewById<JRSpinner>(R.id.spSearchHistory)
                            .setTitle("Search History")
                        fragment_view!!.findViewById<JRSpinner>(R.id.spSearchHistory)
                            .setText("Search History")
                    }
                })

        fragment_view!!.findViewById<ImageView>(R.id.ivSearchSettings).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                hideKeyboard(fragment_view!!)
                showSettings()
            }
        })

        fragment_view!!.findViewById<TextView>(R.id.tvClose).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                fragment_view!!.findViewById<FrameLayout>(R.id.flSpinner).visibility = View.GONE
            }
        })

        // The picked vehicle and location are stored in shared variables before the map fragment
        // is loaded on the UI thread.
        adapter.onVehicleClick = { _vehicle, _location ->
            vehicle = _vehicle
            location = _location
            activity!!.runOnUiThread { loadMapFragment() }
        }

        // The IME action is set so the keyboard offers a search key. The handler returns false, so
        // the event is not consumed.
        fragment_view!!.findViewById<EditText>(R.id.tvVehicleSearch).imeOptions = EditorInfo.IME_ACTION_SEARCH
        fragment_view!!.findViewById<EditText>(R.id.tvVehicleSearch).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    doSearch(getView()!!.findViewById<EditText>(R.id.tvVehicleSearch).text.toString())
                }
                return false
            }
        })

        fragment_view!!.findViewById<ImageView>(R.id.ivSearchBlue).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                doSearch(getView()!!.findViewById<EditText>(R.id.tvVehicleSearch).text.toString())
            }
        })

        // Always starts unchecked. onCreateView checks it again afterwards when isFavorites is
        // set.
        fragment_view!!.findViewById<Switch>(R.id.svFavorites).isChecked = false
        fragment_view!!.findViewById<Switch>(R.id.svFavorites).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // isChecked already holds the new state when onClick runs.
                isFavorites = fragment_view!!.findViewById<Switch>(R.id.svFavorites).isChecked
                adapter.isFavorites = fragment_view!!.findViewById<Switch>(R.id.svFavorites).isChecked

                if (isFavorites){
                    fragment_view!!.findViewById<Switch>(R.id.svFavorites).trackTintList = ColorStateList.valueOf(resources.getColor(R.color.alerts_color))
                    // The favorites fetch starts first. Clearing the field next fires the
                    // TextWatcher, which resets searchDone and empties the list, so the list shows
                    // only once the fetch posts its results. listVisible(true) below leaves the
                    // panels as they are while the list is still empty.
                    doSearch("")
                    fragment_view!!.findViewById<EditText>(R.id.tvVehicleSearch).text = Editable.Factory.getInstance().newEditable("")
                    listVisible(true)
                }else if (!isFavorites){
                    fragment_view!!.findViewById<Switch>(R.id.svFavorites).trackTintList = ColorStateList.valueOf(resources.getColor(R.color.gray187))
                    // Leaving favorites reruns a normal search only when the field holds text.
                    // Otherwise the prompt panel returns, since the last query was the empty
                    // favorites one.
                    if (!fragment_view!!.findViewById<EditText>(R.id.tvVehicleSearch).text.toString().isBlank()){
                        doSearch(getView()!!.findViewById<EditText>(R.id.tvVehicleSearch).text.toString())
                        listVisible(true)
                    }else
                        listVisible(false)
                }
            }
        })

        fragment_view!!.findViewById<EditText>(R.id.tvVehicleSearch).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // A single space counts as input even though it is blank. So "" and "  " take the
                // else branch, while " " shows the blue icon.
                if (s.toString().equals(" ") or s.toString().isNotBlank()){
                    showBlueSearch(true)
                    listVisible(true)
                }else{
                    // Clearing searchDone makes listVisible show the prompt rather than
                    // no-results.
                    searchDone = false
                    showBlueSearch(false)
                    listVisible(false)
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
    }

    /**
     * Without items, visible=true changes a panel only when a non-blank search has been done, and
     * then shows no-results. Otherwise it leaves the panels as they are. visible=false shows
     * no-results in that same case, and otherwise shows the prompt and also empties the adapter
     * list.
     */
    fun listVisible(visible: Boolean, showNoResults: Boolean = false) {
        if (visible) {
            if (_vehicles.size > 0) {
                fragment_view!!.findViewById<FrameLayout>(R.id.flList).visibility = View.VISIBLE
                fragment_view!!.findViewById<FrameLayout>(R.id.flText).visibility = View.INVISIBLE
                fragment_view!!.findViewById<FrameLayout>(R.id.flNoResults).visibility = View.INVISIBLE
            }else{
                if (searchDone && !search.isBlank()) {
                    fragment_view!!.findViewById<FrameLayout>(R.id.flList).visibility = View.INVISIBLE
                    fragment_view!!.findViewById<FrameLayout>(R.id.flText).visibility = View.INVISIBLE
                    fragment_view!!.findViewById<FrameLayout>(R.id.flNoResults).visibility = View.VISIBLE
                }
            }
        }else if (!visible){
            if (searchDone && !search.isBlank()) {
                fragment_view!!.findViewById<FrameLayout>(R.id.flList).visibility = View.INVISIBLE
                fragment_view!!.findViewById<FrameLayout>(R.id.flText).visibility = View.INVISIBLE
                fragment_view!!.findViewById<FrameLayout>(R.id.flNoResults).visibility = View.VISIBLE
            }else {
                fragment_view!!.findViewById<FrameLayout>(R.id.flList).visibility = View.INVISIBLE
                fragment_view!!.findViewById<FrameLayout>(R.id.flText).visibility = View.VISIBLE
                fragment_view!!.findViewById<FrameLayout>(R.id.flNoResults).visibility = View.INVISIBLE
                _vehicles.clear()
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Swaps two icons: blue when the field holds input, gray when it is empty.
     */
    fun showBlueSearch(visible: Boolean) {
        if (visible) {
            fragment_view!!.findViewById<ImageView>(R.id.ivSearchBlue).visibility = View.VISIBLE
            fragment_view!!.findViewById<ImageView>(R.id.ivSearchGray).visibility = View.INVISIBLE
        }else if (!visible){
            fragment_view!!.findViewById<ImageView>(R.id.ivSearchBlue).visibility = View.INVISIBLE
            fragment_view!!.findViewById<ImageView>(R.id.ivSearchGray).visibility = View.VISIBLE
        }
    }

}

fun loadSearchFragment(context: Context):SearchFragment
{
  // searchFragment!! throws when no fragment has been loaded yet, and the catch then simply skips
  // the removal.
  try {
    removeFragment(GSettings.supportFragmentManager, searchFragment!!)
  } catch (e:Exception) { }

  var mainFrame = activity.findViewById(R.id.mainframe) as View
  // The new instance is stored in the top-level searchFragment so that the next call can remove
  // it.
  searchFragment = loadFragment(mainFrame, GSettings.supportFragmentManager, SearchFragment.newInstance(), false, "", true) as SearchFragment

  return searchFragment!!

}
