/*
 * Holds the app-wide activity, context and fragment manager in one singleton, plus small helpers
 * built on them: reading the package info, hiding the soft keyboard, removing a fragment, checking
 * a password, validating an EditText as it changes, and showing or hiding the splash and location
 * progress views. The lateinit handles must be assigned before `versionInfo` or any animator
 * function runs, or reading them throws UninitializedPropertyAccessException. The animator
 * functions post their work to the UI thread, so background code can call them.
 */
package com.daltalio.lottracker.gsettings

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.daltalio.lottracker.R

/**
 * The activity, context and fragment manager that MainActivity sets up for the whole app.
 */
object GSettings {
    /**
     * `showAnimator` reads this on every call.
     */
    lateinit var activity: Activity
    /**
     * `versionInfo` reads this on every access.
     */
    lateinit var context: Context
    lateinit var supportFragmentManager: FragmentManager
}

/**
 * The getter runs on each access and asks the package manager for this app's own package with
 * flags 0, so no extra package details are filled in.
 */
val versionInfo: PackageInfo?
    get() = GSettings.context.packageManager.getPackageInfo(GSettings.context.packageName, 0)

fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Uses the view's window token, so the view must be attached to a window for the keyboard to
    // close.
    imm.hideSoftInputFromWindow(windowToken, 0)
}

fun Fragment.hideKeyboard(view: View) {
    view.hideKeyboard()
}

fun removeFragment(fragmentManager: FragmentManager, fragment: Fragment) {
    // Committing with state loss allowed avoids an IllegalStateException after the activity has
    // saved its state, but the removal may then be lost if that state is restored.
    fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
}

fun String.isValidPassword(): Boolean {
    // A password counts as valid only if it has at least one non-whitespace character, so "   "
    // gives false.
    return isNotBlank()
}

// shows message as the field's error while check fails, and reports each change of validity
fun EditText.validate(check: (String) -> Boolean, message: String, onValidStatusChange: (Boolean) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            // Runs after every edit, including text set from code, and calls onValidStatusChange
            // each time, even when validity did not change.
            val valid = check(s.toString())
            error = if (valid) null else message
            onValidStatusChange(valid)
        }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    })
}

private fun showAnimator(id: Int, show: Boolean) {
    GSettings.activity.runOnUiThread {
        // GONE also takes the view out of the layout, rather than only hiding it.
        GSettings.activity.findViewById<View>(id).visibility = if (show) View.VISIBLE else View.GONE
    }
}

fun showSplashAnimator() = showAnimator(R.id.splash_view, true)

fun hideSplashAnimator() = showAnimator(R.id.splash_view, false)

fun showLocationAnimator() = showAnimator(R.id.location_progress, true)

fun hideLocationAnimator() = showAnimator(R.id.location_progress, false)
