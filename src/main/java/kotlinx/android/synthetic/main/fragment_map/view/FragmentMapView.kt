package kotlinx.android.synthetic.main.fragment_map.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.daltalio.lottracker.R
import com.daltalio.lottracker.customcontrols.basecontrols.customheader.CustomHeader

/**
 * The fragment_map view accessors that MyMapFragment imports (the compiler plugin that would
 * generate them does not load here).
 */
val View.ivMapFavorite: ImageView get() = findViewById(R.id.ivMapFavorite)
/**
 * Each read calls findViewById again on the receiver; call these on the fragment's root view.
 */
val View.ivMapNoFavorite: ImageView get() = findViewById(R.id.ivMapNoFavorite)
val View.mapButtons: LinearLayout get() = findViewById(R.id.mapButtons)
val View.settings_customheader: CustomHeader get() = findViewById(R.id.settings_customheader)
