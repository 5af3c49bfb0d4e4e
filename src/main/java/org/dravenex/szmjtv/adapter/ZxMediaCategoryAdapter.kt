/*
 * Category list filled at construction; each row shows the category name.
 */
package org.dravenex.szmjtv.adapter

import android.content.Context
import model.ZxCategory

/**
 * 真相视频分类列表：每行显示分类名称
 */
class ZxMediaCategoryAdapter(context: Context, categories: List<ZxCategory>) :
    TextRowAdapter<ZxCategory>(context, { it.name }) {

    init {
        setData(categories)
    }
}
