package com.daltalio.lottracker.main

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.review.ReviewManagerFactory
import com.daltalio.lottracker.R
import com.daltalio.lottracker.gsettings.GSettings
import com.daltalio.lottracker.gsettings.hideKeyboard
import com.daltalio.lottracker.gsettings.hideSplashAnimator
import com.daltalio.lottracker.gsettings.showSplashAnimator
import com.daltalio.lottracker.search.loadSearchFragment

class MainActivity : AppCompatActivity()
{
    /**
     * Back never calls super, so the activity is not finished here; with no map fragment a back
     * press does nothing.
     */
    override fun onBackPressed()
    {
        gMapFragment?.goBack()
    }

    override fun onStart()
    {
        super.onStart()
        val frameLayout = findViewById<FrameLayout>(R.id.mainframe)
        frameLayout.hideKeyboard()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // The globals are set before super.onCreate so fragments restored during super.onCreate
        // can already reach the activity, context and fragment manager.
        activity = this
        GSettings.activity = this
        GSettings.context = this
        GSettings.supportFragmentManager = supportFragmentManager

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        showSplashAnimator()

        app.apiServices.commonApi.onConsoleEvent = { message: String? -> Log.i("commonApi", message) }

        // The callback may arrive off the main thread, so view and fragment changes are posted to
        // the UI thread; 0 means success, any other value shows the invalid-user toast.
        app.onLoginResponse = { result: Long ->

            runOnUiThread {
                if (result == 0L)
                {
                    showLogin(false)
                    loadSearchFragment(this)
                }
                else
                {
                    Toast.makeText(GSettings.context,resources.getString(R.string.login_invalid_user), Toast.LENGTH_LONG).show()
                }
            }

        }

        // The splash is hidden on both paths; the saved login state only chooses between the login
        // frame and the search fragment.
        if (!app.localObjects.passTimeUser.loggedIn)
        {
            showLogin(true)
            hideSplashAnimator()
        }
        else {
            showLogin(false)
            hideSplashAnimator()
            loadSearchFragment(this)
        }

        // Error, exception, no-data and timeout all show the same dialog, so the error code and
        // status are not shown to the user.
        app.apiServices.commonApi.onRequestError = { error: Int, status: String? ->

            showNetworkErrorToast()

        }

        app.apiServices.commonApi.onRequestException = {

            showNetworkErrorToast()

        }

        app.apiServices.commonApi.onRequestNoData = {

            showNetworkErrorToast()

        }

        app.apiServices.commonApi.onRequestTimeout = {

            showNetworkErrorToast()

        }

    }

    override fun onResume()
    {
        super.onResume()

        val googleFlowManager = ReviewManagerFactory.create(this)
        val request = googleFlowManager.requestReviewFlow()
        // The review flow result is only read, never launched, so no review prompt is shown.
        request.addOnCompleteListener {
                request ->
            if (request.isSuccessful)
            {
                val reviewInfo = request.result
            }
        }
    }

    fun showNetworkErrorToast()
    {
        // The request callbacks arrive off the main thread; the dialog and views need the UI thread.
        runOnUiThread {
            try
            {
                // The search fragment may be null or not attached; any failure here is ignored so the
                // dialog still appears.
                searchFragment!!.showLoading(false)
            }
            catch (e: Exception)
            {
            }

            val builder = AlertDialog.Builder(activity)
            builder.setMessage("There appears to be a network problem,\nplease check your network settings\nand try again.")
                .setCancelable(true).setPositiveButton("Ok") {
                        dialog, id -> dialog.dismiss()
                }

            val alert = builder.create()
            alert.setTitle("Potential Network Issue")
            alert.show()

        }
    }
}
