/*
 * Base for a non-focusable frame view that sits in a parent layout and jumps onto the view it is
 * shown on. show() finds the target's centre in parent coordinates, sizes this view to the
 * enlarged target plus outset and padding, and places it by translation, either at once or
 * animated. Subclasses supply radius and enter animators that run in the same AnimatorSet, and
 * draw around mFrameRectF. The view stays invisible until the first show().
 */
package org.dravenex.szmjtv.focus;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 焦点边框的基类：一个挂在父布局里的 View，show() 时移到目标控件上并按 Options 放大。
 * 子类在 mFrameRectF（目标控件在边框里的位置）四周绘制，mPaddingRectF 是为此留出的边距。
 */
public abstract class AbsFocusBorder extends View implements FocusBorder {

    /**
     * Room that subclasses reserve around the frame for their drawing; show() adds it to this
     * view's size and offsets mFrameRectF by it.
     */
    protected final RectF mPaddingRectF = new RectF();
    protected final RectF mTempRectF = new RectF();
    /**
     * The frame in this view's own coordinates, rebuilt by every show() and used by onDraw.
     */
    protected final RectF mFrameRectF = new RectF();

    private final int mBorderColor;
    private final long mDuration;
    private final boolean mAnimated;
    private final long mMoveDuration;
    // Extra room around the target's rect, on each side (the builder's frameRectF).
    private final RectF mFrameOutsetRectF;

    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] mViewLocation = new int[2];
    private final int[] mParentLocation = new int[2];
    /**
     * The set started by the last show(); it is cancelled before a new one starts, so two moves
     * never compete for translation.
     */
    private AnimatorSet mAnimatorSet;

    public AbsFocusBorder(Context context, int borderColor, long duration, boolean animated,
                          long moveDuration, RectF frameRectF) {
        super(context);
        mBorderColor = borderColor;
        mDuration = duration;
        mAnimated = animated;
        mMoveDuration = moveDuration;
        // Copied, so later changes to the caller's RectF don't move the frame; null means no
        // outset.
        mFrameOutsetRectF = new RectF(frameRectF != null ? frameRectF : new RectF());
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(borderColor);
        // BlurMaskFilter (used by subclasses for the glow) needs a software layer before API 28.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setFocusable(false);
        setClickable(false);
        setVisibility(INVISIBLE);
    }

    public abstract float getRoundRadius();

    protected abstract List<Animator> createEnterAnimators(float cx, float cy, int duration,
                                                           int delay, Options options);

    protected abstract List<Animator> createRadiusAnimators(float cx, float cy, int duration,
                                                            int delay, Options options);

    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override
    public void show(View view, Options options) {
        ViewGroup parent = (ViewGroup) getParent();
        // Does nothing without a target or before this view is attached to a parent.
        if (view == null || parent == null) {
            return;
        }
        float scaleX = options != null ? options.scaleX : 1f;
        float scaleY = options != null ? options.scaleY : 1f;

        // The target's rect in the parent's coordinates (its own scale included).
        view.getLocationInWindow(mViewLocation);
        parent.getLocationInWindow(mParentLocation);
        float viewWidth = view.getWidth() * view.getScaleX();
        float viewHeight = view.getHeight() * view.getScaleY();
        // Window positions are subtracted so both share an origin; for example, a 100 x 50 view at
        // window (300, 200) in a parent at (0, 100) has its centre at (350, 125).
        float cx = mViewLocation[0] - mParentLocation[0] + viewWidth / 2f;
        float cy = mViewLocation[1] - mParentLocation[1] + viewHeight / 2f;

        // Enlarged around its centre, then the frame outset, then the drawing padding.
        float frameWidth = viewWidth * scaleX + mFrameOutsetRectF.left + mFrameOutsetRectF.right;
        float frameHeight = viewHeight * scaleY + mFrameOutsetRectF.top + mFrameOutsetRectF.bottom;
        // Continuing the example with scale 1.1, and outset 4 and padding 10 on each side: the
        // frame is 118 x 63, left = 350 - 55 - 4 - 10 = 281, and width = 138.
        float left = cx - viewWidth * scaleX / 2f - mFrameOutsetRectF.left - mPaddingRectF.left;
        float top = cy - viewHeight * scaleY / 2f - mFrameOutsetRectF.top - mPaddingRectF.top;
        int width = Math.round(frameWidth + mPaddingRectF.left + mPaddingRectF.right);
        int height = Math.round(frameHeight + mPaddingRectF.top + mPaddingRectF.bottom);

        mFrameRectF.set(mPaddingRectF.left, mPaddingRectF.top,
                mPaddingRectF.left + frameWidth, mPaddingRectF.top + frameHeight);

        ViewGroup.LayoutParams lp = getLayoutParams();
        // LayoutParams are set only when the size really changes, which spares a relayout when
        // moving between targets of equal size.
        if (lp.width != width || lp.height != height) {
            lp.width = width;
            lp.height = height;
            setLayoutParams(lp);
        }

        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        // Turns left and top into offsets from the layout position.
        float x = left - getLeft();
        float y = top - getTop();
        List<Animator> animators = new ArrayList<>();
        // Movement animates only when animation is on and the border is already showing; otherwise
        // it jumps, so it never slides in from a stale place.
        boolean move = mAnimated && isVisible();
        if (move) {
            animators.add(ObjectAnimator.ofFloat(this, TRANSLATION_X, x));
            animators.add(ObjectAnimator.ofFloat(this, TRANSLATION_Y, y));
        } else {
            setTranslationX(x);
            setTranslationY(y);
        }
        List<Animator> radius = createRadiusAnimators(cx, cy, (int) mDuration, 0, options);
        if (radius != null) {
            animators.addAll(radius);
        }
        List<Animator> enter = createEnterAnimators(cx, cy, (int) mDuration, 0, options);
        if (enter != null) {
            animators.addAll(enter);
        }
        if (!animators.isEmpty()) {
            mAnimatorSet = new AnimatorSet();
            mAnimatorSet.playTogether(animators);
            // One duration covers every animator in the set, so while moving, the subclass
            // animators also run for mMoveDuration.
            mAnimatorSet.setDuration(move ? mMoveDuration : mDuration);
            mAnimatorSet.start();
        }
        setVisibility(VISIBLE);
        invalidate();
    }

    /**
     * Draws a thin frame in the border colour when one was given (transparent draws nothing).
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The builder's default colour 0 has zero alpha, so by default no frame is drawn here.
        if (Color.alpha(mBorderColor) != 0) {
            float radius = getRoundRadius();
            canvas.drawRoundRect(mFrameRectF, radius, radius, mBorderPaint);
        }
    }

    /**
     * 放大倍数：scaleX 横向，scaleY 纵向
     */
    public static class Options {
        public float scaleX = 1f;
        public float scaleY = 1f;
    }

    /**
     * Defaults: no frame colour, a 300 ms effect, a 200 ms move that is not animated, and no
     * outset.
     */
    public abstract static class AbsBuilder {
        protected int borderColor = 0;
        protected long duration = 300;
        protected boolean animated = false;
        protected long moveDuration = 200;
        protected RectF frameRectF = new RectF();

        public abstract FocusBorder attachTo(Activity activity);

        public abstract FocusBorder attachTo(ViewGroup parent);
    }
}
