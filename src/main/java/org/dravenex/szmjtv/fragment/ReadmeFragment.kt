/*
 * Shows the app's version text and keeps the shared focus border hidden while this screen is in
 * front, hiding it on resume and whenever the fragment is unhidden.
 */
package org.dravenex.szmjtv.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.t401.szmjtv.R
import org.dravenex.szmjtv.databinding.FragmentReadmeBinding
import util.AppLogger

class ReadmeFragment : BaseFragment() {
    /**
     * Set in createView; reading it before then throws.
     */
    private lateinit var binding: FragmentReadmeBinding

    companion object {
        fun newInstance(): ReadmeFragment {
            return ReadmeFragment()
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        binding = FragmentReadmeBinding.inflate(inflater, container, false)
        return binding.root
    }

    private fun hideBorder() {
        focusBorder?.isVisible = false
    }

    override fun onResume() {
        super.onResume()
        // Runs after BaseFragment.onViewCreated has made the border visible, so the border ends up
        // hidden on this screen.
        hideBorder()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindVersion(view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        AppLogger.log("onHiddenChanged: hidden=$hidden")
        super.onHiddenChanged(hidden)
        if (hidden.not()) {
            hideBorder()
        }
    }

    private fun bindVersion(view: View) {
        // Joins the two string resources with a "V" between them.
        val displayVersionName = getString(R.string.app_version_pure) + "V" +
                getString(R.string.version_name)
        binding.versionText.setText(displayVersionName)
    }

    fun doNothing() {
    }

}
