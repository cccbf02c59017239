/*
 * Draws a circular progress view: a background ring, an optional centred percentage, and the
 * progress either as an arc starting at the top (style 0) or a filled sector (style 1). progress
 * is shared between the UI thread and a worker started by progressChangeWithAnim, which runs this
 * class's run() loop. That loop steps progress toward targetProgress and waits on this object's
 * monitor between steps. release() or an outside setProgress call with a different value clears
 * onAnim and calls notifyAll to end the loop early. A TextView passed to progressChangeWithAnim
 * mirrors each value through posted runnables.
 */
package com.evteza.lights.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evteza.libs.XLog;
import com.evteza.libs.utils.TemporaryThreadManager;
import com.evteza.lights.R;

public class RoundProgressBar extends View implements Runnable {
    /**
     * 画笔对象
     */
    private Paint paint = new Paint();
    /**
     * 圆环颜色
     */
    private int roundColor;
    /**
     * 圆环进度颜色
     */
    private int roundProgressColor;
    /**
     * 中间进度百分比的字符串的颜色
     */
    private int textColor;
    /**
     * 中间进度百分比的字符串的字体
     */
    private float textSize;
    /**
     * 圆环的宽度
     */
    private float roundWidth;
    /**
     * 最大进度
     */
    private int max;
    /**
     * 当前进度
     */
    private volatile int progress;
    /**
     * 目标进度
     */
    private volatile int targetProgress;
    /**
     * True while run() is stepping. Clearing it, then notifying, makes the loop stop at its next
     * check.
     */
    private volatile boolean onAnim = false;
    /**
     * Set from progressChangeWithAnim's duration. run() waits time_anim * 15 ms per step.
     */
    private int time_anim;
    private boolean textIsDisplayable;
    /**
     * Set by progressChangeWithAnim. Text updates are posted to this view's thread, not set
     * directly.
     */
    private TextView tx;
    /**
     * 0：圆弧进度（可带圆角），1：实心扇形进度，2：不显示百分比文字
     */
    private int style;
    /**
     * Degrees trimmed from the arc's start in style 0 and covered by round caps.
     */
    private int corner;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        /**
         * 获取自定义属性
         */
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.RoundProgressBar);
        if (mTypedArray != null) {
            // Defaults apply when attributes are missing: red ring, green progress and text, max
            // 100, style 0, corner 0.
            roundColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor, 0xFFFF0000);
            roundProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, 0xFF00FF00);
            textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textColor, 0xFF00FF00);
            textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_textSize, 15F);
            roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 5F);
            max = mTypedArray.getInteger(R.styleable.RoundProgressBar_max, 100);
            textIsDisplayable = mTypedArray.getBoolean(
                    R.styleable.RoundProgressBar_textIsDisplayable, true);
            // Style 2 hides the text, and since the switch below has no case for 2, it also draws
            // no progress.
            style = mTypedArray.getInt(R.styleable.RoundProgressBar_style, 0);
            corner = mTypedArray.getInt(R.styleable.RoundProgressBar_round_corner, 0);

            //释放TypedArray
            mTypedArray.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        /**
         * 画最外层的大圆环
         */
        float angle = (progress * 360 / max);
        // The angle above is computed in int arithmetic before widening, so progress 1 of max 7
        // gives 51 degrees, not 51.43.
        int centre = getWidth() / 2; // 获取圆心的x坐标
        float centreF = (float) centre;
        // The radius is inset by half the stroke so the ring fits inside the width. The same
        // centre is used for y, so the ring is vertically centred only when height equals width.
        int radius = (int) (centre - roundWidth / 2); // 圆环的半径
        paint.setColor(roundColor); // 设置圆环的颜色
        paint.setStyle(Paint.Style.STROKE); // 设置空心
        paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
        paint.setAntiAlias(true); // 消除锯齿
        canvas.drawCircle(centreF, centreF, radius, paint); // 画出圆环


        /**
         * 画进度百分比
         */
        if (textIsDisplayable) {
            paint.setStrokeWidth(0);
            paint.setColor(textColor);
            paint.setTextSize(textSize);
            paint.setTypeface(Typeface.DEFAULT_BOLD); //设置字体
            // Float division avoids integer truncation to 0; progress 33 of max 200 gives 16.
            int percent = (int) (((float) progress / (float) max) * 100);  //中间的进度百分比，先转换成float在进行除法运算，不然都为0
            float textWidth = paint.measureText(percent + "%");   //测量字体宽度，我们需要根据字体的宽度设置在圆环中间
            if (percent != 0 && style != 2) {
                // Adding half the text size to the baseline roughly centres the digits vertically.
                canvas.drawText(percent + "%", centreF - textWidth / 2, centreF + textSize / 2, paint);        //画出进度百分比
            }
        }

        /**
         * 画圆弧 ，画圆环的进度
         */
        paint.setStrokeWidth(roundWidth); //设置圆环的宽度
        paint.setColor(roundProgressColor);  //设置进度的颜色
        RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius); //float left, float top, float right, float bottom  用于定义的圆弧的形状和大小的界限

        switch (style) {
            case 0:
                double swing;
                // Caps are used only when the arc exceeds three corners and is not a full circle.
                // With corner 10 and angle 180, the stroke starts at 280 and sweeps 170 degrees.
                if (angle > corner * 3 && angle < 360) {
                    swing = corner;
                } else {
                    swing = 0;
                }
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawArc(oval, (float) (270 + swing), (float) (angle - swing), false, paint);  //根据进度画圆弧
                if (swing > 0) {
                    paint.setStyle(Paint.Style.FILL);
                    // Each cap is a filled circle of half the stroke width on the ring, at swing
                    // and at angle - swing degrees clockwise from the top: x uses sin and y uses
                    // -cos.
                    canvas.drawCircle((float) (centre + (radius * Math.sin(Math.toRadians(swing)))),
                            (float) (centre - (radius * Math.cos(Math.toRadians(swing)))), roundWidth / 2, paint);
                    canvas.drawCircle((float) (centre + (radius * Math.sin(Math.toRadians(angle - swing)))),
                            (float) (centre - (radius * Math.cos(Math.toRadians(angle - swing)))), roundWidth / 2, paint);
                }
                break;
            case 1:
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                if (progress != 0) {
                    // Unlike style 0, the sector starts at 0 degrees, the 3 o'clock position, and
                    // is drawn with its centre so it fills like a pie.
                    canvas.drawArc(oval, 0, ((progress) * 360 / max), true, paint);  //根据进度画圆弧
                }
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Wakes and stops any running run() loop when the view leaves the window.
        release();
    }

    public synchronized int getMax() {
        return max;
    }

    /**
     * 设置进度的最大值
     *
     * @param max
     */
    public synchronized void setMax(int max) {
        // A negative max throws, and 0 is replaced by 100, so onDraw never divides by zero.
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max == 0 ? 100 : max;
    }

    /**
     * 获取进度.需要同步
     *
     * @return
     */
    public synchronized int getProgress() {
        return progress;
    }

    /**
     * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步 刷新界面调用postInvalidate()能在非UI线程刷新
     *
     * @param progress
     */
    public void setProgress(int progress) {
        synchronized (this) {
            // Negative values throw, and values above max are clamped to max.
            if (progress < 0) {
                throw new IllegalArgumentException(
                        "progress not less than 0");
            }
            if (progress > max) {
                progress = max;
            }
            if (progress <= max) {
                // Only a real change cancels an animation: onAnim is cleared and waiters are
                // woken, so a running run() loop exits and jumps to its target.
                if (this.progress != progress) {
                    onAnim = false;
                    synchronized (this) {
                        notifyAll();
                    }//唤醒
                }
                this.progress = progress;
                if (tx != null) {
                    // The runnable reads the field when it runs, so the text shows the latest
                    // progress even if several posts queue up.
                    tx.post(new Runnable() {
                        @Override
                        public void run() {
                            setTxtProgress(RoundProgressBar.this.progress);
                        }
                    });
                }
                // postInvalidate lets this be called from the worker thread.
                postInvalidate();
            }
        }
    }

    /**
     * 停止
     */
    public void release() {
        onAnim = false;
        synchronized (this) {
            notifyAll();
        }//唤醒
    }

    /**
     * 带动画的数值改变，原理就是起线程逐步改变setProgress数值进而触发进度条更新显示
     *
     * @param tx       进度改变的同时数值也跟着改变，只需传入要显示的数值控件
     * @param progress 要显示的数值
     * @param duration 动画时长(s)，1-3s为宜
     */
    public synchronized void progressChangeWithAnim(TextView tx, int progress, int duration) {
        // A call during an animation first jumps to the pending target through setProgress, which
        // ends the running loop, and then sets up the new one.
        if (onAnim) {
            XLog.d("progressChangeWithAnim " + targetProgress + " :" + progress + "> " + this.progress);
            setProgress(targetProgress);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.tx = tx;
        targetProgress = progress;
        time_anim = duration;
        XLog.d("progressChangeWithAnim:" + progress);
        // A worker starts only when the target differs from the current value; otherwise only the
        // text is refreshed.
        if (targetProgress != this.progress) {
            TemporaryThreadManager.get().start(this);
        } else if (this.tx != null) {
            tx.post(new Runnable() {
                @Override
                public void run() {
                    setTxtProgress(RoundProgressBar.this.progress);
                }
            });
        }
    }

    public int getCircleColor() {
        return roundColor;
    }

    public void setCircleColor(int circleColor) {
        this.roundColor = circleColor;
    }

    public int getCircleProgressColor() {
        return roundProgressColor;
    }

    public void setCircleProgressColor(int circleProgressColor) {
        this.roundProgressColor = circleProgressColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }

    @Override
    public void run() {
        onAnim = true;
        // Each step adds diff * 15 / 1000 to progress, about 1/67 of the distance, and waits
        // time_anim * 15 ms, so the whole run takes about time_anim seconds. Example: from 0 to
        // 200 with duration 2, steps of 3 come every 30 ms.
        int diff = targetProgress - progress;
        int step = 15;
        int next;
        int anim = 1000;
        for (int i = 0; i <= anim; i++) {
            next = progress + i * diff * step / anim;
            synchronized (this) {
                try {
                    wait(time_anim * step);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }//循环等待
            // release() or an outside progress change clears onAnim and notifies, so the wait
            // returns early and the loop ends.
            if (!onAnim) {
                break;
            }
            // When a step is non-zero, i resets so the next increment is again diff * 15 / 1000.
            // When the distance is small and that truncates to 0, i keeps growing until i * diff *
            // 15 / 1000 reaches 1; for diff 10 that is i = 7.
            i = next == progress ? i : 0;
            // Overshooting or reaching the target ends the loop, and the lines after it set the
            // exact target.
            if (diff > 0 && next > targetProgress
                    || diff < 0 && next < targetProgress
                    || next == targetProgress) {
                break;
            }
            // The field is set before setProgress, so its change check sees no difference and the
            // loop does not cancel itself.
            progress = next;
            setProgress(progress);
        }
        // Runs after every exit, including one caused by release(), so progress always ends on
        // targetProgress.
        progress = targetProgress;
        setProgress(progress);
        onAnim = false;
    }

    private void setTxtProgress(int progress) {
        if (tx == null) {
            return;
        }
        // Positive values show as whole numbers, for example "42", while 0 shows "0.00".
        if (progress > 0) {
            tx.setText(String.valueOf(progress));
        } else {
            tx.setText("0.00");
        }
    }

}
