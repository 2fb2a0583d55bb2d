package com.daltalio.lottracker.commonmoduletest

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.daltalio.lottracker.R
import commonCode.application.PApplication
import commonCode.classes.Location
import commonCode.classes.Vehicle
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * Top-level instances created directly, outside the framework's normal lifecycle.
 */
var activity = Activity()
var app = PApplication()

class CommonModuleTestActivity : AppCompatActivity() {

    /**
     * Starts empty, so the handlers that index into it need btnMain to run successfully first.
     */
    var vehicles : List<Vehicle> = emptyList()

    fun getApp(): PApplication = app

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_module_test)

        //initialize() restores the saved login, dealer, searches and favorites and wires the SMS response event.
        getApp().initialize()

        //The below shows how to set up an event for when an SMS response is generated.
        getApp().onSMSResponse = { Log.i("commonApi", "SMS Response: $it") }

        //The below shows how to create an event for when a vehicle location is completed from an SMS request.
        getApp().onVehicleLocated = { addr: Location, commandId: Int ->
            Log.i("commonApi", addr.address!!)
            Log.i("commonApi", addr.timeSince!!)
            Log.i("commonApi", commandId.toString())
        }

        //locateVehicle() is the function you call to make a location request of the server.
        //onVehicleLocated(addr: Location, commandId: Int)
        //The commandId tells which request the addr response belongs to.
        //Below is an example of calling locateVehicle in a coroutine so the application does not get blocked while waiting for a server response:
        findViewById<Button>(R.id.location).setOnClickListener {
            // async is used as fire-and-forget; the Deferred is dropped, so a failure is logged
            // here or it would never be seen.
            GlobalScope.async {
                try {
                    getApp().locateVehicle(Vehicle("36009190"))
                } catch (e: Exception) {
                    Log.i("commonApi", "Locate failed: $e")
                }
            }
        }


        //The mapType is a string.
        Log.i("commonApi", getApp().getMapType())
        // Set after logging the current value, so the log shows the previous map type.
        getApp().setMapType("SATELLITE")

        //Tells the map how zoomed in to be.
        Log.i("commonApi", getApp().getMapZoomLevel().toString())
        // Likewise, the log above shows the zoom level before it becomes 20.
        getApp().setMapZoomLevel(20)


        //This shows how to set up an event for a console log.
        getApp().apiServices.commonApi.onConsoleEvent = {
                 x -> //This is an example of how to create an event for the CommonModuleApi onConsoleEvent
                Log.i("commonApi", x)
            }


        //This shows how you would call getFavoriteVehicles(), searching in this case using a string that is in the "textVehicle" EditText box.
        //getFavoriteVehicles is called in a coroutine since it retrieves data from the database.
        findViewById<Button>(R.id.favorites).setOnClickListener {
            // The EditText is read from this background coroutine rather than captured on the main
            // thread before launching.
            GlobalScope.async {
                val v = getApp().getFavoriteVehicles(findViewById<EditText>(R.id.textVehicle).text.toString())

                //UI objects MUST be changed within runOnUiThread().
                //You CANNOT modify anything in the UI from within a coroutine.
                runOnUiThread {
                    // Guards against an empty search result so index 0 is never read from an empty
                    // list.
                    if (v.size > 0) {
                        //Once you have a list of vehicles, you can use the vehicle properties however you wish.
                        findViewById<TextView>(R.id.textview).text = v[0].serialNumber
                    }
                }
            }
        }

        //This shows how you would call getVehicles(), searching in this case using a string that is in the "textVehicle" EditText box.
        //Unlike getFavoriteVehicles(), this will search the vehicles table.
        //getVehicles() is called in a coroutine since it retrieves data from the database.
        findViewById<Button>(R.id.btnvehicle).setOnClickListener {
            GlobalScope.async {
                val v = getApp().getVehicles(findViewById<EditText>(R.id.textVehicle).text.toString())

                //Once we have the list of vehicles, we can use that list however we wish.
                //In this case, we are just reverting back to the UI thread to output the first vehicle in the list to the UI.
                runOnUiThread {
                    // As in the favorites handler, an empty result leaves the text as it is.
                    if (v.size > 0) {
                        findViewById<TextView>(R.id.textview).text = v[0].serialNumber
                    }
                }
            }
        }

        //This is another example of getting vehicles - this time setting the vehicles attribute in this activity.
        //This will allow us to view / manipulate vehicle information later.
        findViewById<Button>(R.id.btnMain).setOnClickListener {
            GlobalScope.async {
                val v = getApp().getVehicles(findViewById<EditText>(R.id.textVehicle).text.toString())

                // Written from a background coroutine and read later by the click handlers for
                // button and button2 on the main thread.
                vehicles = v
                //Once we have the list of vehicles, we can use that list however we wish.
                //In this case, we are just reverting back to the UI thread to output the first vehicle in the list to the UI.
                runOnUiThread {
                    // Reads the property, not v, so it shows whatever list was last assigned; an
                    // empty result leaves the text as it is.
                    if (vehicles.size > 0) {
                        findViewById<TextView>(R.id.textview).text = vehicles[0].serialNumber
                    }
                }
            }
        }

        //This shows how to add a vehicle to the favorites from the vehicles list that is gotten from getVehicles().
        //You can access any of the favoriteVehicles' operations from an object called favoriteVehicles.
        findViewById<Button>(R.id.button).setOnClickListener {
            val fv = getApp().localObjects.favoriteVehicles
            // The text box is parsed as a list position here, not as a search string; text that
            // is not a position in vehicles adds nothing.
            val index = findViewById<EditText>(R.id.textVehicle).text.toString().toIntOrNull()

            //You can either insert or remove a favorite.
            //The serial number of the vehicle is passed, not the vehicle object.
            if (index != null && index in vehicles.indices) {
                fv.addFavorite(vehicles[index].serialNumber!!)
            }
        }

        //This is how you would remove the first vehicle retrieved from getVehicles() from the favorites.
        findViewById<Button>(R.id.button2).setOnClickListener {
            // Needs btnMain to have filled vehicles first; with the initial empty list, nothing
            // is removed.
            val fv = getApp().localObjects.favoriteVehicles
            //You can either insert or remove a favorite.
            //The serial number of the vehicle is passed, not the vehicle object.
            if (vehicles.size > 0) {
                fv.removeFavorite(vehicles[0].serialNumber!!)
            }
        }

        //This is how you would clear everything in the favoritedVehicles table.
        //In this case we are accessing the properties of the Application class.
        findViewById<Button>(R.id.button3).setOnClickListener {
            // Runs directly on the main thread, with no coroutine, unlike the search handlers.
            getApp().localObjects.favoriteVehicles.clearVehicleFavorites()
        }
    }
}
