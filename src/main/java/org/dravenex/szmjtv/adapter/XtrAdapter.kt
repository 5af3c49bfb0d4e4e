/*
 * Lists live channels by name. A channel without a name shows an empty row, and getItem returns
 * the raw Xtr.
 */
package org.dravenex.szmjtv.adapter

import android.content.Context
import org.dravenex.szmjtv.bean.szzd.Xtr

/**
 * 新唐人频道列表：每行显示频道名称
 *
 * flag is the caller's second argument; the rows look the same either way.
 */
class XtrAdapter(context: Context, @Suppress("UNUSED_PARAMETER") flag: Boolean) :
    TextRowAdapter<Xtr>(context, { it.channel ?: "" }) {

    fun getItem(position: Int): Any = items[position]
}
