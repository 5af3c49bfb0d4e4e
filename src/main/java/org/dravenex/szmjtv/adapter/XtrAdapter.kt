package org.dravenex.szmjtv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.dravenex.szmjtv.bean.szzd.Xtr
import org.t401.szmjtv.R

/**
 * 新唐人频道列表：每行显示频道名称
 *
 * flag is the caller's second argument; the rows look the same either way.
 */
class XtrAdapter(context: Context, @Suppress("UNUSED_PARAMETER") flag: Boolean) :
    RecyclerView.Adapter<XtrAdapter.Holder>() {

    private val inflater = LayoutInflater.from(context)
    private val items = mutableListOf<Xtr>()

    @Suppress("NotifyDataSetChanged")
    fun setData(list: List<Xtr>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Any = items[position]

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(inflater.inflate(R.layout.item_text, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = items[position].channel ?: ""
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.tvItemText)
    }
}
