/*
 * The contract callers use to show, hide and move a focus frame; AbsFocusBorder implements it.
 */
package org.dravenex.szmjtv.focus;

import android.view.View;

/**
 * 焦点边框：一个浮在界面上的框，移动到获得焦点的控件上
 */
public interface FocusBorder {

    boolean isVisible();

    void setVisible(boolean visible);

    /**
     * 把边框移到 view 上，options 给出放大倍数
     */
    void show(View view, AbsFocusBorder.Options options);
}
