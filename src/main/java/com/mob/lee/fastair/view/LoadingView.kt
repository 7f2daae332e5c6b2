/*
 * Animates up to 256 teardrops that fall from above the view, burst into a widening, fading oval
 * near the bottom, and then restart. Each Rain runs a state machine stepped by update: 0 idle, 1
 * falling, 2 landing, 3 splashing and 4 finished. activateRain launches and recycles drops, then
 * drawRain steps each non-idle drop again and paints it at its offset. Each frame schedules the
 * next about 32 ms later.
 */
package com.mob.lee.fastair.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.mob.lee.fastair.R
import kotlin.random.Random

class LoadingView : View {
    companion object {
        @JvmStatic
        val DEFAULT_SIZE = 96f
        private const val TAG = "LoadingView"
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    val mRandom = Random(System.currentTimeMillis())

    val mPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.colorPrimary)
        }
    }

    var mCurrentActive = 1

    /**
     * Built before layout, when width is still 0, so each starting x lies in [0, 2) until onLayout
     * resets every drop.
     */
    val mRain = Array(256) {
        resetRain()
    }

    fun activateRain() {
        if (++mCurrentActive > mRain.size) {
            mCurrentActive = mRain.size
        }
        // Counts only launches made in this pass, so up to mCurrentActive idle drops can start per
        // frame.
        var activated = 0
        mRain.forEach { rain ->
            when {
                rain.state == 0 && activated < mCurrentActive -> {
                    rain.state = 1
                    ++activated
                    return@forEach
                }
                // A recycled drop then falls through to update, which moves it straight from 0 to
                // 1 and rebuilds its teardrop without counting it as a launch.
                rain.state == 4 && activated < mCurrentActive -> {
                    resetRain(rain)
                    rain.state = 0
                }
                // All other drops are updated here and again in drawRain, so moving drops advance
                // twice per frame.
                rain.state <= 0 -> return@forEach
            }
            rain.update(width, height)
        }
    }

    fun drawRain(canvas: Canvas) {
        activateRain()
        mRain.forEach { rain ->
            if (rain.state == 0) return@forEach
            rain.update(width, height)
            canvas.save()
            canvas.translate(rain.x, rain.y)
            mPaint.alpha = rain.alpha
            canvas.drawPath(rain.path, mPaint)
            canvas.restore()
        }
        postDelayed({ invalidate() }, 32)
    }

    /**
     * Velocity lies in [0, 50), quality in [0, 20) and y in [-100, -20), which starts drops above
     * the top edge. An existing drop keeps its state, alpha and path.
     */
    fun resetRain(rain: Rain? = null): Rain {
        val velocity = mRandom.nextFloat() * 50
        val quality = mRandom.nextFloat() * 20
        val x = mRandom.nextInt(if (width == 0) 2 else width).toFloat()
        val y = mRandom.nextInt(-100, -20).toFloat()
        return rain?.apply {
            this.velocity = velocity
            this.quality = quality
            this.x = x
            this.y = y
        } ?: Rain(
            velocity, quality, x, y
        ).apply {
            this.state = 0
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas == null) return
        drawRain(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        mRain.forEach {
            resetRain(it)
        }
        setLayerType(LAYER_TYPE_SOFTWARE, mPaint)
    }

    data class Rain(var velocity: Float, var quality: Float, var x: Float, var y: Float, val width: Int = 16, val height: Int = 24) {
        var alpha = 255
        var stepSize = 1f
        var state = 0
        lateinit var bound: RectF
        val path = Path()


        init {
            buildPath()
        }

        /**
         * Traces from the bottom middle up the left side to a point at the top centre, then back
         * down the right side, in coordinates local to the drop.
         */
        private fun buildPath() {
            path.moveTo(width / 2f, height.toFloat())

            path.quadTo(width / 18f, height * 11 / 12f, width * 3 / 10f, height * 3 / 7f)
            path.quadTo(width * 9 / 20f, height * 3 / 14f, width / 2f, 0f)
            path.quadTo(width * 11 / 20f, height * 3 / 14f, width * 7 / 10f, height * 3 / 7f)
            path.quadTo(width * 17 / 18f, height * 11 / 12f, width / 2f, height.toFloat())
        }

        override fun toString(): String {
            return "Rain(velocity=$velocity, quality=$quality, x=$x, y=$y, width=$width, height=$height)"
        }

        fun update(viewWidth: Int, viewHeight: Int) {
            when (state) {
                0 -> {
                    state = 1
                }
                1 -> {
                    alpha = 255
                    velocity += 0.013f * velocity
                    y += velocity
                    // The drop lands when its bottom reaches 90% of the view height.
                    if (y + height >= 9 * viewHeight / 10) {
                        state = 2
                    }
                    return
                }
                2 -> {
                    //落地后变为椭圆水花
                    state = 3
                    path.reset()
                    stepSize = quality / 10
                    // The default 16 × 24 size gives a strip from y 21.6 to 24; bound must be set
                    // here before state 3 grows it.
                    bound = RectF(0f, 9 * height / 10f, width.toFloat(), height.toFloat())
                    path.addOval(bound, Path.Direction.CW)
                    return
                }
                3 -> {
                    // stepSize rises 9.8% on each update. Starting from 255, alpha reaches -5 on
                    // the 13th splash update, is clamped to 0, and the drop is marked finished.
                    stepSize += 0.098f * stepSize
                    alpha -= 20
                    bound.left -= stepSize
                    bound.top -= stepSize
                    bound.right += stepSize
                    bound.bottom += stepSize
                    path.reset()
                    path.addOval(bound, Path.Direction.CW)
                    if (alpha <= 0) {
                        alpha = 0
                        state = 4
                    }
                    return
                }
                4 -> {
                    // 水花结束后恢复水滴形状
                }
                else -> return
            }
            // Only states 0 and 4 reach this point.
            path.reset()
            buildPath()
        }
    }
}
