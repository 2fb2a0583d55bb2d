/*
 * Runs the login screen: it shows the activity's login frame, inflates the form and ties
 * validation of the username, password and dealer-number fields to whether the login button is
 * enabled. Tapping the button first asks Google Play for an in-app review and then logs in
 * whatever the result. The Done key on the password field logs in directly, but only while the
 * button is enabled. doLogIn reads the three fields and passes them to app.login in a coroutine.
 * loadLoginFragment puts a new instance into the login frame and stores it in the shared
 * loginFragment.
 */
package com.daltalio.lottracker.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.play.core.review.ReviewManagerFactory
import com.daltalio.lottracker.R
import com.daltalio.lottracker.basefragment.BaseFragment
import com.daltalio.lottracker.gsettings.GSettings
import com.daltalio.lottracker.gsettings.hideKeyboard
import com.daltalio.lottracker.gsettings.isValidPassword
import com.daltalio.lottracker.gsettings.validate
import com.daltalio.lottracker.main.app
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import android.content.Context
import com.daltalio.lottracker.basefragment.loadFragment
import com.daltalio.lottracker.main.activity
import com.daltalio.lottracker.main.loginFragment

class LoginFragment : BaseFragment() {
    companion object {
        fun newInstance(): LoginFragment {
            val args = Bundle()
            val fragment = LoginFragment()
            fragment.arguments = args
            return fragment
        }
    }
    init {
        // Set in init so that onCreateView can inflate with layoutResourceId!! without a null
        // check failing.
        layoutResourceId = R.layout.fragment_login
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreate(savedInstanceState)
        // The container frame in the activity is made visible before the form is inflated into it.
        val v = GSettings.activity.findViewById<FrameLayout>(R.id.loginframe)
        v.visibility = View.VISIBLE
        // fragment_view must be assigned before bindListeners, because every listener and helper
        // below looks views up through it.
        fragment_view = inflater.inflate(layoutResourceId!!, container, false)
        bindListeners()
        return fragment_view
    }
    fun bindListeners() {
        // Returning false leaves the default editor action handling in place after the optional
        // login.
        fragment_view!!.findViewById<EditText>(R.id.login_password).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val b = view!!.findViewById<Button>(R.id.login_login)
                if (b.isEnabled)
                    doLogIn()
            }
            false
        }
        // The Boolean from each field is ignored; the button state is recomputed from all relevant
        // fields on every change.
        val onValidStatusChange: (Boolean) -> Unit = {checkButtonEnable()}
        var et = fragment_view!!.findViewById<EditText>(R.id.login_username)
        et.validate( {a->!a.isBlank()}, "Enter username", onValidStatusChange)
        et = fragment_view!!.findViewById(R.id.login_password)
        et.validate( {a->a.isValidPassword()}, "Password required", onValidStatusChange)
        et = fragment_view!!.findViewById(R.id.login_dealernumber)
        et.validate( {a->!a.isBlank()}, "Dealer Number required", onValidStatusChange)
        fragment_view!!.findViewById<Button>(R.id.login_login).setOnClickListener {
            val b = fragment_view!!.findViewById<Button>(R.id.login_login)
            // Disabled at once so that repeated taps cannot start a second review request while
            // the first is pending.
            b.isEnabled = false
            val manager = ReviewManagerFactory.create(activity!!)
            val request = manager.requestReviewFlow()
            // Both branches end in doLogIn: on success only after the review flow completes, and
            // on failure immediately.
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // We got the ReviewInfo object
                    val reviewInfo = task.result
                    val flow = manager.launchReviewFlow(activity!!, reviewInfo)
                    flow.addOnCompleteListener {
                        doLogIn()
                    }
                } else {
                    // There was some problem, continue regardless of the result.
                    doLogIn()
                }
            }
        }
    }
    fun doLogIn() {
        hideKeyboard(fragment_view!!)
        val b = fragment_view!!.findViewById<Button>(R.id.login_login)
        b.isEnabled = false
        // Field text is copied to strings here, so the coroutine below works on plain values
        // rather than views.
        val un = fragment_view!!.findViewById<EditText>(R.id.login_username).text.toString()
        val pw = fragment_view!!.findViewById<EditText>(R.id.login_password).text.toString()
        val dn = fragment_view!!.findViewById<EditText>(R.id.login_dealernumber).text.toString()
        // GlobalScope runs the login outside the fragment's lifecycle, and the returned Deferred
        // is not kept.
        GlobalScope.async { app.login(un, pw, dn) }
    }
    fun checkButtonEnable() {
        val nameEt = fragment_view!!.findViewById<EditText>(R.id.login_username)
        // The button is enabled only when the username shows no error and the password is
        // non-blank; for example, an empty password keeps it disabled.
        if (nameEt.error != null || fragment_view!!.findViewById<EditText>(R.id.login_password).text.isBlank()) {
            fragment_view!!.findViewById<Button>(R.id.login_login).isEnabled = false
            return
        }
        fragment_view!!.findViewById<Button>(R.id.login_login).isEnabled = true
    }

}

fun loadLoginFragment(context: Context): LoginFragment {
    // The result is cast to LoginFragment and kept in the shared loginFragment, which is then
    // returned non-null.
    loginFragment = loadFragment(activity.findViewById(R.id.loginframe) , GSettings.supportFragmentManager, LoginFragment.newInstance(),
        false, "", true) as LoginFragment

    return loginFragment!!
}
