package org.dravenex.szmjtv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import model.ZxCategory
import org.t401.szmjtv.R

/**
 * 真相视频分类列表：每行显示分类名称
 */
class ZxMediaCategoryAdapter(context: Context, private val categories: List<ZxCategory>) :
    RecyclerView.Adapter<ZxMediaCategoryAdapter.Holder>() {

    private val inflater = LayoutInflater.from(context)

    override fun getItemCount(): Int = categories.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(inflater.inflate(R.layout.item_text, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = categories[position].name
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.tvItemText)
    }
}
