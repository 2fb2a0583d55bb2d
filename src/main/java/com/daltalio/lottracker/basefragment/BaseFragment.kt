/*
 * Base fragment that shows and hides the view group hosting it, optionally animated, plus
 * top-level helpers that attach fragments to containers. The helpers run a fragment transaction
 * and then store the host view group in _container, and show and hide act only when it is set.
 * Both hop onto the UI thread through GSettings.activity and suspend until the visibility change
 * is done, which is after the animation's onAnimationEnd when useAnimations is true. The hide path
 * can also remove the fragment once it is hidden.
 */
package com.daltalio.lottracker.basefragment

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment
import com.daltalio.lottracker.R
import com.daltalio.lottracker.gsettings.GSettings
import com.daltalio.lottracker.gsettings.removeFragment
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import android.view.LayoutInflater
import androidx.fragment.app.FragmentManager
import com.daltalio.lottracker.main.activity

abstract class BaseFragment : Fragment(){
    val thisFragment: BaseFragment = this

    var _container: ViewGroup? = null
    var fragment_view: View? = null
    var layoutResourceId: Int? = null
    var onAfterViewsInflated : ((View)->Unit)? = null
    var myTag: String = ""
    var useAnimations = false
    var showAnimationResource : Int = R.anim.slide_in_bottom
    var hideAnimationResource : Int = R.anim.slide_out_bottom

    /**
     * Sets VISIBLE only when the show animation ends, so the content animates in before the
     * container is marked visible, and the caller resumes after that.
     */
    suspend fun show(): Boolean = suspendCoroutine {
        GSettings.activity.runOnUiThread {
            if (_container != null) {
                if (useAnimations) {
                    val listener = object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {

                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            _container!!.visibility = View.VISIBLE
                            it.resume(true)
                        }

                        override fun onAnimationStart(animation: Animation?) {

                        }

                    }
                    animateLayout(animationId = showAnimationResource, listener = listener)
                } else {
                    _container!!.visibility = View.VISIBLE
                    it.resume(true)
                }
            }
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the container keeps its layout space. Removal always
     * follows the visibility change, and with no container the fragment is still removed and the
     * call resumes at once.
     */
    suspend fun hide(removeFragment: Boolean = false): Boolean = suspendCoroutine {
        GSettings.activity.runOnUiThread {
            if (_container != null) {
                if (useAnimations) {
                    val listener = object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {

                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            _container!!.visibility = View.INVISIBLE
                            if (removeFragment){
                                removeFragment(GSettings.supportFragmentManager, thisFragment)
                            }
                            it.resume(true)
                        }

                        override fun onAnimationStart(animation: Animation?) {

                        }

                    }
                    animateLayout(animationId = hideAnimationResource, listener = listener)
                } else {
                    _container!!.visibility = View.INVISIBLE
                    if (removeFragment){
                        removeFragment(GSettings.supportFragmentManager, thisFragment)
                    }
                    it.resume(true)
                }
            } else {
                if (removeFragment){
                    removeFragment(GSettings.supportFragmentManager, thisFragment)
                }
                it.resume(true)
            }
        }
    }
    /**
     * Runs hide with removal in GlobalScope and awaits it, so the caller resumes after the
     * fragment is hidden and removed.
     */
    open suspend fun remove(){
        GlobalScope.async {
                hide(true)
        }.await()
    }
    /**
     * The default view is read from _container when the call is made. What happens after the
     * animation is decided entirely by the listener, which is how show and hide learn it has
     * finished.
     */
    fun animateLayout(animationId: Int, view: View = _container!!, listener: Animation.AnimationListener){
        GSettings.activity.runOnUiThread {
            if (_container != null) {
                val animation = AnimationUtils.loadAnimation(GSettings.context, animationId)
                animation.setAnimationListener(listener)
                view.startAnimation(animation)
            }
        }
    }
}

/**
 * When reverse is true, the four animation arguments are ignored and a fixed set is used in their
 * place. Otherwise they are passed in enter, exit, popEnter, popExit order.
 */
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
    transaction.replace(container, newFragment)
    transaction.commit()
    // The container is looked up on the activity by its id, not through the fragment's own view,
    // so show and hide can toggle it right after commit returns.
    newFragment._container = activity.findViewById(container) as ViewGroup?
    return newFragment
}

/**
 * With the default attachToRoot false, the inflated view is not added to this group, which only
 * supplies layout parameters.
 */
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
    var id = view.id
    // builds a number from `count` random decimal digits
    val randomId: (count: Int) -> Int = { count: Int ->
        (1..count)
            .map { "0123456789".random() }
            .joinToString("")
            .toInt()
    }
    // The random id has at most five digits and may be shorter, since digits "00421" parse to 421,
    // so it falls between 0 and 99999. It is assigned to the view before the transaction so the
    // add can find the container by that id.
    if (createNewId) {
        id = randomId(5)
        view.id =
            id // must set id before adding since our id is now dynamic and not resource based
    }
    // The transaction is put on the back stack under the same tag. commitAllowingStateLoss also
    // lets it commit after the activity state has been saved.
    supportFragmentManager.let {
        it.beginTransaction().add(id, _fragment, tag).addToBackStack(tag)
            .commitAllowingStateLoss()
    }
    _fragment._container = view as ViewGroup?
    if (showFragment){
        // show is started without being awaited, so this function returns before the fragment is
        // visible.
        GlobalScope.async{
            _fragment.show()
        }
    }
    return _fragment
}
