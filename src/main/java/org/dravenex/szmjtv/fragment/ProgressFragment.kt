/*
 * Shows a progress dialog with a message line; touches outside it are ignored and the back key
 * closes it only while isCancelable is true. show first commits a removal of the fragment, then
 * adds it again, and prints any exception instead of throwing it.
 */
package org.dravenex.szmjtv.fragment

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import org.dravenex.szmjtv.databinding.FragmentProgressBinding

class ProgressFragment : DialogFragment() {
    private var binding: FragmentProgressBinding? = null
    private var isCancelable = true
    companion object {

        fun newInstance(): ProgressFragment {
            return ProgressFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentProgressBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onResume() {
        super.onResume()
        // Back is always consumed, so it never reaches the activity while the dialog is up; every
        // other key returns false and keeps default handling.
        dialog?.setOnKeyListener { _, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    if (isCancelable) {
                        this@ProgressFragment.dismiss()
                    }
                    return@setOnKeyListener true
                }
            }
            return@setOnKeyListener false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.setCanceledOnTouchOutside(false)
    }

    /**
     * The removal is committed in its own transaction before super.show adds the fragment; a
     * failure such as committing after state was saved is only printed, and the dialog does not
     * appear.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.remove(this@ProgressFragment)
            ft.commit()
            super.show(manager, tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Has no effect until onCreateView has inflated the binding.
     */
    fun setMessage(message: String) {
        binding?.let { it.messageText.text = message }
    }

}
