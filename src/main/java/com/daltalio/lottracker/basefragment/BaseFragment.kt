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
     * Suspends until the container is visible. If _container is null the continuation is never
     * resumed, so the caller stays suspended forever.
     */
    suspend fun show(): Boolean = suspendCoroutine {
        GSettings.activity.runOnUiThread {
            if (_container != null) {
                if (useAnimations) {
                    val listener = object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {

                        }

                        // Visibility flips only after the slide-in finishes, so the coroutine
                        // resumes once the animation has ended.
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
     * Unlike show, a null container still resumes (and removes if asked), so hide never leaves the
     * caller waiting on that path.
     */
    suspend fun hide(removeFragment: Boolean = false): Boolean = suspendCoroutine {
        GSettings.activity.runOnUiThread {
            if (_container != null) {
                if (useAnimations) {
                    val listener = object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {

                        }

                        // Removal waits for the hide animation to end so the view is not torn down
                        // mid-animation.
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
     * Awaits hide(true) in GlobalScope, so the call returns only after the fragment is hidden and
     * removed.
     */
    open suspend fun remove(){
        GlobalScope.async {
                hide(true)
        }.await()
    }
    /**
     * The default view reads _container!! at call time and throws if it is null, before the null
     * check inside runs.
     */
    fun animateLayout(animationId: Int, view: View = _container!!, listener: Animation.AnimationListener){
        GSettings.activity.runOnUiThread {
            if (_container != null) {
                // Loaded at call time, so a missing animation resource fails here rather than at
                // start.
                val animation = AnimationUtils.loadAnimation(GSettings.context, animationId)
                animation.setAnimationListener(listener)
                view.startAnimation(animation)
            }
        }
    }
}
