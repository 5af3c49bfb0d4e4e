package org.dravenex.szmjtv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import model.ZxVideo
import org.t401.szmjtv.R

/**
 * 视频/音频节目列表：每行显示节目标题
 */
class ZxMediaAdapter(context: Context) : RecyclerView.Adapter<ZxMediaAdapter.Holder>() {

    private val inflater = LayoutInflater.from(context)
    private val items = mutableListOf<ZxVideo>()

    @Suppress("NotifyDataSetChanged")
    fun setData(list: List<ZxVideo>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(inflater.inflate(R.layout.item_text, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = items[position].title
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.tvItemText)
    }
}
