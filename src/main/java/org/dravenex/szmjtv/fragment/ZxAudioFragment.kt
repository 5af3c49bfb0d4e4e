/*
 * Audio list page. It copies the audio items from the programme data into a TV list and moves the
 * shared focus border onto the selected row. On click it records the position in IndexHolder and
 * opens MediaPlayerActivity with the trimmed title and URL.
 */
package org.dravenex.szmjtv.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.resources.SzzdHolder
import channel.IndexHolder
import com.owen.tvrecyclerview.widget.SimpleOnItemListener
import com.owen.tvrecyclerview.widget.TvRecyclerView
import data.PlaylistHolder
import extensions.isAlive
import model.PlaylistItem
import org.dravenex.szmjtv.activity.MediaPlayerActivity
import org.dravenex.szmjtv.adapter.ZxMediaAdapter
import org.dravenex.szmjtv.bean.szzd.SzzdData
import org.dravenex.szmjtv.databinding.FragmentZxAudioBinding
import util.AppLogger

/**
 * 在线收听页面：音频节目列表，点击一项后在 MediaPlayerActivity 中播放
 */
class ZxAudioFragment : BaseFragment() {
    companion object {
        fun newInstance(): ZxAudioFragment {
            return ZxAudioFragment()
        }
    }

    private lateinit var binding: FragmentZxAudioBinding
    /**
     * The fragment's own copy, so playAudio reads the same list the adapter was filled from.
     */
    private val items = mutableListOf<PlaylistItem>()

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        binding = FragmentZxAudioBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without loaded data the list gets no adapter or listeners.
        if (!SzzdHolder.isSzzdDataValid()) return

        items.addAll(PlaylistHolder.playlist())
        val adapter = ZxMediaAdapter(requireContext())
        adapter.setData(items)
        binding.rvZxAudio.setSpacingWithMargins(15, 0)
        binding.rvZxAudio.adapter = adapter

        binding.rvZxAudio.setOnItemListener(object : SimpleOnItemListener() {
            override fun onItemSelected(parent: TvRecyclerView, itemView: View, position: Int) {
                AppLogger.debug("rvZxAudio.onItemSelected::$position")
                showFocusBorder(itemView, 1.1f, 10f)
            }

            override fun onItemClick(parent: TvRecyclerView, itemView: View, position: Int) {
                AppLogger.debug("rvZxAudio.onItemClick::$position")
                // Marks the clicked row as activated before the player opens.
                parent.setItemActivated(position)
                playAudio(position)
            }
        })

        // Hides the border when focus leaves the list and shows it again when the list regains
        // focus.
        binding.rvZxAudio.setOnFocusChangeListener { _, hasFocus ->
            focusBorder?.isVisible = hasFocus
        }
    }

    private fun playAudio(position: Int) {
        // Starts no activity from a finishing or detached host.
        if (activity?.isAlive() != true) return
        // A position outside the list does nothing.
        val item = items.getOrNull(position) ?: return
        IndexHolder.index = position
        // Title and URL are trimmed; the subtitle is passed as it stands.
        val (title, url) = SzzdData.normalize(item.title to item.url)
        startActivity(
            MediaPlayerActivity.newIntent(
                requireContext(),
                MediaPlayerActivity.MediaType.MEDIA_TYPE_AUDIO,
                title,
                item.subtitle,
                url
            )
        )
    }

    /**
     * Hiding this page leaves the border alone; showing it hides the border until this list takes
     * focus.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        AppLogger.debug("onHiddenChanged: hidden=$hidden")
        super.onHiddenChanged(hidden)
        // The border still stands where the page shown before left it.
        if (!hidden) focusBorder?.isVisible = false
    }
}
