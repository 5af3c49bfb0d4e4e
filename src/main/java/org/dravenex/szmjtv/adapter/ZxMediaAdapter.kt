package org.dravenex.szmjtv.adapter

import android.content.Context
import model.ZxVideo

/**
 * 视频/音频节目列表：每行显示节目标题
 */
class ZxMediaAdapter(context: Context) : TextRowAdapter<ZxVideo>(context, { it.title })
