@file:JvmName("BaseFragmentKt")

package com.daltalio.lottracker.basefragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.daltalio.lottracker.R
import com.daltalio.lottracker.gsettings.GSettings
import com.daltalio.lottracker.main.activity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

fun replaceFragmentWithAnimation(
    container: Int,
    newFragment: BaseFragment,
    reverse: Boolean = false,
    currentFragEnterAnimation: Int = R.anim.enter_from_right,
    currentFragExitAnimation: Int = R.anim.exit_to_left,
    newFragEnterAnimation: Int = R.anim.enter_from_left,
    newFragExitAnimation: Int = R.anim.exit_to_right
): BaseFragment {
    val transaction = GSettings.supportFragmentManager.beginTransaction()
    if (reverse) {
        // Reverse ignores the four animation parameters and uses the fixed left/right pairs.
        transaction.setCustomAnimations(
            R.anim.enter_from_left,
            R.anim.exit_to_right,
            R.anim.enter_from_right,
            R.anim.exit_to_left
        )
    } else {
        transaction.setCustomAnimations(
            currentFragEnterAnimation,
            currentFragExitAnimation,
            newFragEnterAnimation,
            newFragExitAnimation
        )
    }
    // replace drops every fragment currently in this container before adding the new one.
    transaction.replace(container, newFragment)
    transaction.commit()
    // commit is asynchronous, so the container is looked up from the activity rather than from the
    // fragment's view, which may not exist yet.
    newFragment._container = activity.findViewById(container) as ViewGroup?
    return newFragment
}

fun ViewGroup.inflate(
    layoutRes: Int,
    attachToRoot: Boolean = false
): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

fun loadFragment(
    view: View,
    supportFragmentManager: FragmentManager,
    _fragment: BaseFragment,
    createNewId: Boolean = true,
    tag: String? = "",
    showFragment:Boolean = false
): BaseFragment {
    // Without createNewId the view's existing id is used, which must be non-zero to host a
    // fragment.
    var id = view.id
    // builds a number from `count` random decimal digits
    val randomId: (count: Int) -> Int = { count: Int ->
        (1..count)
            .map { "0123456789".random() }
            .joinToString("")
            .toInt()
    }
    // Random ids can collide with existing view ids; nothing here checks for that.
    if (createNewId) {
        id = randomId(5)
        view.id =
            id // must set id before adding since our id is now dynamic and not resource based
    }
    supportFragmentManager.let {
        // The tag names both the fragment and the back-stack entry; an empty tag is accepted.
        it.beginTransaction().add(id, _fragment, tag).addToBackStack(tag)
            .commitAllowingStateLoss()
    }
    // A non-ViewGroup view throws ClassCastException here, after the transaction is already
    // committed.
    _fragment._container = view as ViewGroup?
    if (showFragment){
        // Fire-and-forget: the Deferred is not awaited, so loadFragment returns before the
        // fragment is shown.
        GlobalScope.async{
            _fragment.show()
        }
    }
    return _fragment
}
