/*
 * Draws a focus highlight as a rounded rectangle: a blurred glow ("flare") outside the frame edge,
 * then a thin stroke on the frame, then whatever AbsFocusBorder draws. The Builder converts sizes
 * to pixels and adds the border as a 1×1 child of a parent ViewGroup. An ObjectAnimator drives the
 * corner radius under the name "roundRadius", so every value it sets goes through setRoundRadius
 * and schedules a redraw. Callers pass the target radius in RoundedFocusBorder.Options, which
 * createRadiusAnimators reads. The flare and the stroke are each skipped when their size is 0 or
 * less.
 */
package org.dravenex.szmjtv.focus

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Region
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.annotation.IntRange
import androidx.core.view.ViewCompat

/**
 * 带圆角的焦点边框
 *
 */
class RoundedFocusBorder private constructor(
    context: Context,
    borderColor: Int,
    @IntRange(from = 0)
    duration: Long,
    animated: Boolean,
    @IntRange(from = 0)
    moveDuration: Long,
    frameRectF: RectF,
    @ColorInt
    private var flareColor: Int,
    private var flareRadius: Float,
    @ColorInt
    private var strokeColor: Int,
    private var strokeWidth: Float
) : AbsFocusBorder(
    context,
    borderColor, duration, animated, moveDuration, frameRectF
) {

    /**
     * Built once in init from the constructor's stroke color and width.
     */
    private val strokePaint: Paint
    private val flarePaint: Paint

    /**
     * Current corner radius in pixels, read by both draw methods and by getRoundRadius; 0 gives
     * square corners and skips the flare's center clip.
     */
    private var roundRadius = 0f

    /**
     * Created on first use and then reused, so each focus move retargets the same animator instead
     * of allocating a new one.
     */
    private var radiusAnimator: ObjectAnimator? = null

    init {
        // The glow and the stroke both reach past the frame, so each side gets their sum as
        // padding, e.g. flareRadius 8 px + strokeWidth 2 px = 10 px.
        val padding = flareRadius + strokeWidth
        mPaddingRectF.set(padding, padding, padding, padding)
        strokePaint = Paint().apply {
            color = strokeColor
            this.strokeWidth = this@RoundedFocusBorder.strokeWidth
            style = Paint.Style.STROKE
            // A half-pixel NORMAL blur softens the stroke's edges.
            maskFilter = BlurMaskFilter(.5f, BlurMaskFilter.Blur.NORMAL)
        }
        flarePaint = Paint().apply {
            color = flareColor
            // OUTER blur paints only outside the shape's edge, fading over flareRadius pixels. A blur
            // needs a radius above 0; without one drawFlare draws nothing.
            if (flareRadius > 0) maskFilter = BlurMaskFilter(flareRadius, BlurMaskFilter.Blur.OUTER)
        }
    }

    /**
     * Start and end values are the same radius, so the animator sets roundRadius to that value
     * through setRoundRadius rather than stepping between two different radii.
     */
    private fun getRadiusAnimator(radius: Float): ObjectAnimator {
        if (radiusAnimator == null) {
            radiusAnimator = ObjectAnimator.ofFloat(this, "roundRadius", radius, radius)
        } else {
            radiusAnimator?.setFloatValues(radius, radius)
        }
        return radiusAnimator!!
    }

    private fun drawFlare(canvas: Canvas) {
        if (flareRadius <= 0) {
            return
        }
        canvas.save()
        // With rounded corners the middle of the frame is cut out of the clip, leaving only a band
        // near the edge; for a 200×100 frame and radius 20 the inset is 10 per side, so the 180×80
        // center is excluded.
        if (roundRadius > 0) {
            // Starts from the view's bounds so the DIFFERENCE op below has a region to subtract
            // from.
            canvas.clipRect(0, 0, width, height)
            mTempRectF.set(mFrameRectF)
            mTempRectF.inset(roundRadius / 2, roundRadius / 2)
            canvas.clipRect(mTempRectF, Region.Op.DIFFERENCE) // 裁剪掉中间区域
        }
        canvas.drawRoundRect(mFrameRectF, roundRadius, roundRadius, flarePaint)
        // Restores the clip so the stroke drawn next is not limited by it.
        canvas.restore()
    }

    private fun drawRoundStroke(canvas: Canvas) {
        if (strokeWidth <= 0) {
            return
        }
        canvas.save()
        mTempRectF.set(mFrameRectF)
        canvas.drawRoundRect(mTempRectF, roundRadius, roundRadius, strokePaint)
        canvas.restore()
    }

    override fun getRoundRadius(): Float {
        return roundRadius
    }

    /**
     * Order matters: the glow goes first so the stroke is painted over it, and the base class's
     * drawing lands on top of both.
     */
    override fun onDraw(canvas: Canvas) {
        drawFlare(canvas)
        drawRoundStroke(canvas)
        super.onDraw(canvas)
    }

    /**
     * Keeps this name and a Float parameter because the radius animator finds it by the property
     * name "roundRadius". A redraw is scheduled for the next animation frame only when the value
     * actually changes.
     */
    fun setRoundRadius(radius: Float) {
        if (roundRadius != radius) {
            roundRadius = radius
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    /**
     * Contributes no enter animators from this class.
     */
    override fun createEnterAnimators(
        cx: Float,
        cy: Float,
        @IntRange(from = 0)
        duration: Int,
        @IntRange(from = 0)
        delay: Int,
        options: AbsFocusBorder.Options?
    ): List<Animator>? {
        return null
    }

    override fun createRadiusAnimators(
        cx: Float,
        cy: Float,
        @IntRange(from = 0)
        duration: Int,
        @IntRange(from = 0)
        delay: Int,
        options: AbsFocusBorder.Options?
    ): List<Animator>? {
        // Only this class's own Options carry a radius; any other options, or null, give no radius
        // animator.
        if (options is Options) {
            val animators: MutableList<Animator> = mutableListOf()
            animators.add(getRadiusAnimator(options.radius))
            return animators
        }
        return null
    }

    class Options : AbsFocusBorder.Options() {
        companion object Factory {

            /**
             * Returns one shared instance, overwritten on every call, so a result held from an
             * earlier call changes when get is called again.
             */
            fun get(scaleX: Float, scaleY: Float, radius: Float): Options {
                return Holder.INSTANCE.apply {
                    this.scaleX = scaleX
                    this.scaleY = scaleY
                    this.radius = radius
                }
            }

        }

        private object Holder {
            val INSTANCE = Options()
        }

        /**
         * Target corner radius in pixels, read by createRadiusAnimators.
         */
        var radius = 0f

    }

    class Builder : AbsFocusBorder.AbsBuilder() {

        /**
         * Colors default to 0 and sizes to 0f; a size left at 0 makes the matching draw method
         * return without drawing.
         */
        @ColorInt
        private var strokeColor = 0
        private var strokeWidth = 0f

        @ColorInt
        private var flareColor = 0
        private var flareRadius = 0f

        /**
         * 设置流光颜色
         */
        fun setFlareColor(@ColorInt color: Int): Builder {
            flareColor = color
            return this
        }

        /**
         * 设置流光半径，unit 为 TypedValue 中的单位
         */
        fun setFlareRadius(unit: Int, radius: Float): Builder {
            // Converts with the system display metrics, not the parent's context; e.g. 4 in
            // TypedValue.COMPLEX_UNIT_DIP at a density of 2.0 gives 8 px.
            this.flareRadius = TypedValue.applyDimension(
                unit,
                radius,
                Resources.getSystem().displayMetrics
            )
            return this
        }

        /**
         * 设置描边颜色
         */
        fun setStrokeColor(@ColorInt color: Int): Builder {
            this.strokeColor = color
            return this
        }

        /**
         * 设置描边宽度，unit 为 TypedValue 中的单位
         */
        fun setStrokeWidth(unit: Int, width: Float): Builder {
            this.strokeWidth = TypedValue.applyDimension(
                unit,
                width,
                Resources.getSystem().displayMetrics
            )
            return this
        }

        /**
         * 通过Activity对象挂载到根View上
         *
         * @param activity Activity对象
         * @return FocusBorder对象
         */
        override fun attachTo(activity: Activity?): FocusBorder {
            if (activity == null) {
                throw NullPointerException("The activity cannot be null")
            }
            // Uses the content frame that holds the activity's layout as the parent.
            return attachTo(activity.findViewById<View>(android.R.id.content) as ViewGroup)
        }

        /**
         * 通过ViewGroup对象挂载到根View上
         *
         * @param parent ViewGroup对象
         * @return FocusBorder对象
         */
        override fun attachTo(parent: ViewGroup?): FocusBorder {
            if (parent == null) {
                throw NullPointerException("The FocusBorder parent cannot be null")
            }
            val border = RoundedFocusBorder(
                parent.context,
                borderColor, duration, animated, moveDuration,
                frameRectF,
                flareColor, flareRadius,
                strokeColor, strokeWidth
            )
            // Added last with a 1×1 size, so it draws above the children already in parent.
            parent.addView(
                border,
                ViewGroup.LayoutParams(1, 1)
            )
            return border
        }

    }

}
