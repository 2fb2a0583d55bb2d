package com.daltalio.lottracker.support

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.daltalio.lottracker.R
import com.daltalio.lottracker.basefragment.BaseFragment
import com.daltalio.lottracker.customcontrols.basecontrols.customheader.CustomHeader
import com.daltalio.lottracker.gsettings.versionInfo
import com.daltalio.lottracker.main.showSettings

/**
 * Support screen showing the app name and version and opening the dialer or an email chooser for
 * the support contacts.
 */
class SupportFragment : BaseFragment() {
    var _this = this

    init{
        layoutResourceId = R.layout.fragment_support
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)

        _this = this

        // fragment_view must be set before updateVersion and bindListeners, which both read it
        // with !! and would throw if it were null.
        fragment_view = inflater.inflate(this.layoutResourceId!!, container, false)

        updateVersion()

        bindListeners()

        return fragment_view
    }

    /**
     * Builds "<app_name> v<versionName>"; throws if versionInfo is null or the fragment is not
     * attached to an activity.
     */
    fun updateVersion(){
        val tvVersion = fragment_view!!.findViewById<TextView>(R.id.tvApplicationVersion)
        val str = StringBuilder()
        str.append(activity!!.resources.getString(R.string.app_name))
        str.append(" v")
        str.append(versionInfo!!.versionName)
        tvVersion.text = str.toString()
    }

    fun bindListeners(){
        val settingsHeader: CustomHeader = fragment_view!!.findViewById(R.id.settings_header)
        settingsHeader.onBackButtonPressed = { showSettings() }

        var btn: LinearLayout = fragment_view!!.findViewById(R.id.tvSupportEmail)
        btn.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                sendEmail("support@example.com")
            }
        })

        btn = fragment_view!!.findViewById(R.id.tvSupportPhone)
        btn.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                makeCall("15555550100")
            }
        })
    }

    /**
     * ACTION_DIAL only fills the number into the dialer, so no call permission is needed; the user
     * still places the call. With no dialer on the device the tap does nothing.
     */
    fun makeCall(number: String){
        var phone_intent = Intent(Intent.ACTION_DIAL);
        // fromParts encodes the number as the scheme-specific part, giving a tel: URI.
        phone_intent.data = Uri.fromParts("tel", number, null);
        try {
            startActivity(phone_intent);
        }
        catch (e: ActivityNotFoundException){
        }
    }

    fun sendEmail(recipient: String) {
        /* ACTION_SEND lets the user pick an email client through a chooser. */
        val mIntent = Intent(Intent.ACTION_SEND)
        // Setting type afterwards clears this data, because Intent.setType resets the URI; the
        // recipient comes from EXTRA_EMAIL instead.
        mIntent.data = Uri.parse("mailto:")
        mIntent.type = "text/plain"
        // put recipient email in intent
        mIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
        //put the Subject in the intent
        mIntent.putExtra(Intent.EXTRA_SUBJECT, "Support For Lot Tracker")
        //put the message in the intent
        mIntent.putExtra(Intent.EXTRA_TEXT, "")


        // If no activity can handle the chooser, the exception is swallowed and the tap does
        // nothing.
        try {
            //start email intent
            startActivity(Intent.createChooser(mIntent, "Choose Email Client..."))
        }
        catch (e: Exception){
            // failures to start the chooser are ignored
        }
    }

    companion object {
        /**
         * Arguments are empty; the fragment needs no input.
         */
        fun newInstance() : SupportFragment{
            val args = Bundle()
            val fragment = SupportFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
