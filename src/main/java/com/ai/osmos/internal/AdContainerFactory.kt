/*
 * Builds the shared parts of the ad layouts in code: px sizes from dp, a FrameLayout that stacks a
 * media view under a label, square icon buttons and the label TextView. create relies on
 * createLabel returning a view whose layout params are already FrameLayout.LayoutParams.
 * ViewStateChecker tells whether a view is actually on screen.
 */
package com.ai.osmos.internal

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

/**
 * A media view with the ad label drawn over it.
 */
internal class AdContainerResult(val view: View, val labelView: View)

/**
 * Builds the small views the ads share: labels, buttons and labelled containers.
 */
internal object AdContainerFactory {
    /**
     * Converts dp to whole px for the current display and drops the fraction, so 4 dp at density
     * 2.625 gives 10.5 and then 10.
     */
    fun dimension(context: Context, dp: Int) = dimension(context, dp.toFloat())

    fun dimension(context: Context, dp: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    /**
     * Wraps the image or video view (width and height in px) with a label at its top-start corner,
     * or at its bottom-start corner with [labelAtBottom].
     */
    fun create(
        context: Context,
        labelText: String,
        labelValue: Int?,
        width: Int,
        height: Int,
        imageView: View?,
        videoView: ViewGroup?,
        labelAtBottom: Boolean
    ): AdContainerResult {
        // The media view goes in before the label, so the label draws on top of it. When both
        // views are given the image is used, and with neither the container holds only the label.
        val container = FrameLayout(context)
        (imageView ?: videoView)?.let { container.addView(it, FrameLayout.LayoutParams(width, height)) }
        // The cast holds because createLabel always sets FrameLayout.LayoutParams; only the
        // vertical edge of the gravity changes here.
        val label = createLabel(context, labelText, labelValue)
        (label.layoutParams as FrameLayout.LayoutParams).gravity =
            (if (labelAtBottom) Gravity.BOTTOM else Gravity.TOP) or Gravity.START
        container.addView(label)
        return AdContainerResult(container, label)
    }

    /**
     * A square button of [size] px; an [iconRes] of 0 (a missing drawable) leaves it without icon.
     */
    fun createButton(
        context: Context,
        iconRes: Int,
        size: Int,
        gravity: Int,
        rightMargin: Int = 0,
        topMargin: Int = 0,
        bottomMargin: Int = 0,
        listener: () -> Unit
    ) = ImageButton(context).apply {
        if (iconRes != 0) setImageResource(iconRes)
        setPadding(0, 0, 0, 0)
        scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
        // The left margin is never set, so the margins only inset buttons placed against the top,
        // bottom or right edges.
        layoutParams = FrameLayout.LayoutParams(size, size, gravity).also {
            it.rightMargin = rightMargin
            it.topMargin = topMargin
            it.bottomMargin = bottomMargin
        }
        setOnClickListener { listener() }
    }

    /**
     * The ad label: white text on a dark strip, styled with the [style] text appearance if given.
     */
    fun createLabel(context: Context, text: String, style: Int?) = TextView(context).apply {
        this.text = text
        style?.let { setTextAppearance(it) }
        // This is set after the text appearance, so white overrides any text color the style
        // carries.
        setTextColor(Color.WHITE)
        // An alpha of 153 out of 255 makes the black strip about 60 percent opaque.
        setBackgroundColor(Color.argb(153, 0, 0, 0))
        val padding = dimension(context, 4)
        setPadding(padding, 0, padding, 0)
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.START
        )
    }
}

/**
 * A view fails if it is attached and visible but laid out at zero size, or if parents clip it
 * entirely. Only the result of getGlobalVisibleRect counts; the Rect it fills is thrown away.
 */
internal object ViewStateChecker {
    /**
     * Shown: the view and its parents are visible and part of it is on screen.
     */
    fun isShown(view: View) = view.isShown && view.width > 0 && view.height > 0 &&
        view.getGlobalVisibleRect(android.graphics.Rect())
}
