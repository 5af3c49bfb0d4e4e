/*
 * Gives subclasses a focus border shared from the host activity, a progress dialog and helpers for
 * alerts, toasts and delayed work. The border is looked up in onAttach only when the activity
 * implements FocusBorderProvider; otherwise it stays null and every border call does nothing. The
 * progress dialog is created in onCreateView and dismissed and dropped in onDestroyView, so
 * showProgressDialog has a dialog only between those two. Dialog and toast helpers return early
 * when there is no activity, otherwise post to the UI thread and choose behavior from a status
 * code of 0 or 1; other codes do nothing.
 */
package org.dravenex.szmjtv.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.dravenex.szmjtv.focus.FocusBorder
import org.dravenex.szmjtv.focus.RoundedFocusBorder
import util.showAlertDialog
import util.showConfirmDialog
import util.showToast

abstract class BaseFragment : Fragment() {

    /**
     * Implemented by a host activity that owns the one focus border its fragments share.
     */
    interface FocusBorderProvider {
        fun getFocusBorder(): FocusBorder?
    }

    private var progressFragment: ProgressFragment? = null

    protected var focusBorder: FocusBorder? = null
        private set

    /**
     * The same inflateSize scales both axes, e.g. 1.1f with 12f enlarges the border by 10% with 12
     * px corners; the options come from the shared instance in Options.get, so a later call
     * overwrites them.
     */
    protected fun showFocusBorder(view: View, inflateSize: Float, cornerRadius: Float) {
        focusBorder?.show(view, RoundedFocusBorder.Options.get(inflateSize, inflateSize, cornerRadius))
    }

    private fun hideBorder(view: RecyclerView) {
        focusBorder?.isVisible = false
    }

    /**
     * Hides the border for every state and shows it again only when idle; e.g.
     * SCROLL_STATE_DRAGGING or SCROLL_STATE_SETTLING leaves it hidden.
     */
    private fun updateBorderForState(newState: Int) {
        focusBorder?.isVisible = false
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            focusBorder?.isVisible = true
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (activity as? FocusBorderProvider)?.let { provider ->
            focusBorder = provider.getFocusBorder()
        }
    }

    abstract fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A new dialog each time a view is created, replacing the one dropped in onDestroyView.
        progressFragment = ProgressFragment.newInstance()
        return createView(inflater, container)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        progressFragment?.let { fragment ->
            if (fragment.isAdded && fragment.isVisible) {
                fragment.dismiss()
            }
        }
        progressFragment = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Makes the border visible each time a view is created, in case a scroll left it hidden.
        updateBorderForState(RecyclerView.SCROLL_STATE_IDLE)
    }

    /**
     * Posts to the main thread even when called from another thread; the action still runs after
     * the delay if the fragment's view is gone by then.
     */
    fun runDelayed(delayInMs: Long, action: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(action, delayInMs)
    }

    /**
     * Code 0 shows an alert and code 1 a confirm dialog, both running action on confirm.
     */
    fun showInfoDialog(statusCode: Int, message: String = "", action: () -> Unit = {}) {
        val activity = activity ?: return
        activity.runOnUiThread {
            when (statusCode) {
                0 -> {
                    activity.showAlertDialog(
                        message = message,
                        onConfirm = action
                    )
                }

                1 -> {
                    activity.showConfirmDialog(
                        message = message,
                        onConfirm = action
                    )
                }
            }
        }
    }

    fun showProgressDialog(statusCode: Int, message: String = "") {
        val activity = activity ?: return
        activity.runOnUiThread {
            when (statusCode) {
                0 -> {
                    progressFragment?.let { fragment ->
                        fragment.setMessage(message)
                        // Shown only once; a repeat call with code 0 just updates the message.
                        if (fragment.isAdded.not()) {
                            fragment.show(activity.supportFragmentManager, "BA")
                        }
                    }
                }
                1 -> {
                    progressFragment?.let { fragment ->
                        // A show still queued is carried out first, so a quick reply closes it too.
                        activity.supportFragmentManager.executePendingTransactions()
                        if (fragment.isAdded) {
                            fragment.dismiss()
                        }
                    }
                }
            }
        }
    }

    /**
     * Code 0 passes false and code 1 passes true to the activity-level showToast.
     */
    fun showToast(
        statusCode: Int,
        message: String
    ) {
        val activity = activity ?: return
        activity.runOnUiThread {
            when (statusCode) {
                0 -> {
                    activity.showToast(message, false)
                }
                1 -> {
                    activity.showToast(message, true)
                }
            }
        }
    }

    /**
     * Hides the border while a list moves and restores it once scrolling settles to idle.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    updateBorderForState(newState)
                }
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    hideBorder(recyclerView)
                }
            }
}
