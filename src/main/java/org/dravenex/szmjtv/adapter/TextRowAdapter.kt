/*
 * Base RecyclerView adapter for one-line text rows. Subclasses only supply textOf, which turns an
 * item into its row text, and callers replace the whole list through setData.
 */
package org.dravenex.szmjtv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.t401.szmjtv.R

/**
 * 列表适配器的共同部分：每行（item_text）显示一项的文字
 */
abstract class TextRowAdapter<T>(context: Context, private val textOf: (T) -> String) :
    RecyclerView.Adapter<TextRowAdapter.Holder>() {

    private val inflater = LayoutInflater.from(context)
    protected val items = mutableListOf<T>()

    @Suppress("NotifyDataSetChanged")
    fun setData(list: List<T>) {
        // Copies the elements, so later changes to the caller's list don't reach the adapter until
        // setData runs again.
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(inflater.inflate(R.layout.item_text, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = textOf(items[position])
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Looked up once per created row rather than on every bind.
         */
        val text: TextView = view.findViewById(R.id.tvItemText)
    }
}
