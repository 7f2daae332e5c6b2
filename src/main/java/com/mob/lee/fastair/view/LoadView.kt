/*
 * Draws a loading spinner of up to 13 dots circling the view's centre. onLayout sizes each dot and
 * its orbit, and onDraw reveals the dots one at a time by how far the newest has moved. Each drawn
 * dot's Circle advances one step before it is painted, and onDraw ends by invalidating, so frames
 * follow each other without pause.
 */
package com.mob.lee.fastair.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.mob.lee.fastair.R
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class LoadView : View {
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Dots 0 through this index are drawn, so the first dot shows from the first frame; the index
     * stops growing at mCircleCount - 1.
     */
    var mLastIndex = 0
    var mCircleCount = 13
    var minSize = 48f
    val mCircles: Array<Circle>
    val mPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.colorPrimary)
        }
    }

    init {
        mCircles = Array(mCircleCount) {
            Circle(0f, 0f)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        val centerX = width / 2f
        val centerY = height / 2f
        if (mLastIndex < mCircleCount - 1) {
            val last = mCircles[mLastIndex]
            //最后一个小球转过的角度超过自身所占角度的5倍时,显示下一个小球
            val angle = sin(last.radius / 2 / last.bigRadius) * 180 / Math.PI
            // The test uses the dot's linear step angle, not its eased position. With radius 10
            // and orbit 90, angle is about 3.18, so the next dot appears on the last one's sixth
            // advance (6 × 3.14 = 18.84 > 15.9).
            if ((last.angle + 90) > (5 * angle)) {
                ++mLastIndex
            }
        }
        if (mLastIndex >= 0) {
            for (index in 0..mLastIndex) {
                val circle = mCircles[index]
                circle.advance()
                val x = centerX + circle.x
                val y = centerY + circle.y
                canvas?.drawCircle(x, y, circle.radius, mPaint)
            }
        }
        invalidate()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val centerX = width / 2f
        val centerY = height / 2f
        val min = min(centerX - paddingLeft, centerY - paddingTop)

        val radius = min / 10
        // Subtracting one dot radius keeps each dot inside that space: a 200 × 200 view without
        // padding gives dots of radius 10 on an orbit of 90.
        val orbitRadius = min - radius
        mCircles.forEach {
            it.radius = radius
            it.bigRadius = orbitRadius
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // Any mode other than EXACTLY falls back to minSize in dp, converted to pixels.
        val defaultSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minSize, context.resources.displayMetrics).toInt()
        setMeasuredDimension(
                if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) defaultSize
                else widthSize,
                if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) defaultSize
                else heightSize
        )
    }

    data class Circle(var radius: Float, var bigRadius: Float) {
        var x = 0f
        var y = 0f
        var angle = -90f
        var angleStep = 3.14f
        fun advance() {
            angle = when {
                angle >= 270f -> -90f
                else -> angle + angleStep
            }
            // With t = (angle + 90) / 360, the drawn angle is 360 × (1 - cos(πt)) / 2 - 90
            // degrees, so a dot eases out of the top and back into it. For example, t = 0.5 gives
            // 90 degrees, which places the dot straight below the centre.
            val radian = ((360f * (cos(Math.PI.toFloat() * ((angle + 90) / 360 + 1)) / 2 + 0.5f) - 90f)) * (Math.PI / 180).toFloat()
            x = bigRadius * cos(radian)
            y = bigRadius * sin(radian)
        }
    }
}
