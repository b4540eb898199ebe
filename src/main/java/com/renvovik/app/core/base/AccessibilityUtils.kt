package com.renvovik.app.core.base

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import android.widget.TextView

/**
 * 无障碍辅助工具类
 *
 * 为盲人用户提供无障碍相关的辅助方法：
 * - 设置组件的 contentDescription
 * - 扩大小组件的触控区域
 */
object AccessibilityUtils {

    /**
     * 为视图设置无障碍描述
     *
     * @param view 目标视图
     * @param desc 描述文本
     */
    fun setDescription(view: View, desc: String) {
        view.contentDescription = desc
    }

    /**
     * 设置带无障碍描述的文字视图
     *
     * 同时设置 TextView 的文本内容和 contentDescription。
     * 无障碍描述用于告知屏幕阅读器该元素的语义含义。
     *
     * @param tv 目标 TextView
     * @param text 显示文本
     * @param desc 无障碍描述（通常与 text 相同，但可以更详细）
     */
    fun setTextWithDesc(tv: TextView, text: String, desc: String) {
        tv.text = text
        tv.contentDescription = desc
    }

    /**
     * 扩大触控区域
     *
     * 通过 TouchDelegate 在父容器中扩大点击区域。
     *
     * @param view 需要扩大触控区域的视图
     * @param dp 每个方向扩展的 dp 值（默认 48dp）
     */
    fun expandTouchArea(view: View, dp: Int = 48) {
        // Posted so the hit rect is read after layout; read earlier, the view has no size yet and
        // the rect would sit at zero.
        view.post {
            val density = view.resources.displayMetrics.density
            // Example: 48dp at density 3.0 adds 144px on each side, so a 30px button gets a 318px
            // square target.
            val extra = (dp * density).toInt()
            val r = Rect()
            view.getHitRect(r)
            r.left -= extra
            r.top -= extra
            r.right += extra
            r.bottom += extra
            (view.parent as? View)?.touchDelegate = TouchDelegate(r, view)
        }
    }
}
