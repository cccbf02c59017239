/*
 * Draws a horizontal pill-shaped progress bar with a percentage label above the end of its filled
 * part and tick bitmaps at its right end. Colours, sizes, max and start value come from XML
 * attributes in the constructor, and onMeasure caches the padding. onDraw renders from
 * mCurrentProgress and mMaxProgress on every frame. setCurrentCount clamps and rounds the new
 * value, then a ValueAnimator moves mCurrentProgress toward it and invalidates the view on each
 * update.
 */
package com.evteza.lights.component;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evteza.lights.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 百分比进度条
 * <p/>
 * 如果外界设置的当前值大于最大值 ｜ 则把最大值和当前值均设为最大值显示。
 */
public class PercentageProgress extends View {

    private Bitmap mBgTick;
    private Bitmap mFrontTick;

    /**
     * Animation duration in milliseconds, passed to ValueAnimator.setDuration.
     */
    private int aniSpeed = 1000;

    /**
     * US symbols force "." as the decimal separator, so Float.parseFloat can read the formatted
     * ratio in any device locale.
     */
    DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    private float mProgressMarginLeft;
    private int mStartTextColor;
    private int mEndTextColor;
    private float mProgressMarginRight;
    /**
     * Holds the value the latest animation started from.
     */
    private float mLastProgress = 0;
    private float mProgressWidth;
    private int mProgressBgColor;
    private int mProgressFrontColor;
    private float mCurrentProgress;
    private float mMaxProgress;
    private float mPaddingLeft;
    private float mPaddingTop;
    private float mPaddingRight;
    private float mPaddingBottom;
    private float mPaddingCenter;
    private float mTextSize;
    private int mCenterTextColor;
    private ValueAnimator mProgressAnimator;
    private Paint mTextPaint = new Paint();
    private Paint mRectPaint = new Paint();

    public PercentageProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initData(context, attrs, defStyleAttr);
    }

    public PercentageProgress(Context context) {
        // The constructors chain down to the three-argument one with defStyleAttr 0.
        this(context, null);
    }

    public PercentageProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initData(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PercentageProgress, defStyleAttr, 0);
        Resources res = getResources();

        mPaddingCenter = typedArray.getDimension(R.styleable.PercentageProgress_paddingCenter, res.getDimension(R.dimen.dp_4));
        mProgressMarginLeft = typedArray.getDimension(R.styleable.PercentageProgress_progressMarginLeft, res.getDimension(R.dimen.dp_8));
        mProgressMarginRight = typedArray.getDimension(R.styleable.PercentageProgress_progressMarginRight, res.getDimension(R.dimen.dp_8));
        mTextSize = typedArray.getDimension(R.styleable.PercentageProgress_textSize, res.getDimension(R.dimen.text_size_12));
        mStartTextColor = typedArray.getColor(R.styleable.PercentageProgress_startTextColor, res.getColor(R.color.editor_hint));
        mEndTextColor = typedArray.getColor(R.styleable.PercentageProgress_endTextColor, res.getColor(R.color.theme_red));
        // 中间文字颜色默认与结束文字颜色相同
        mCenterTextColor = typedArray.getColor(R.styleable.PercentageProgress_centerTextColor, mEndTextColor);
        mProgressBgColor = typedArray.getColor(R.styleable.PercentageProgress_progressBgColor, res.getColor(R.color.theme_disable_red));
        mProgressFrontColor = typedArray.getColor(R.styleable.PercentageProgress_progressFrontColor, res.getColor(R.color.theme_red));
        mProgressWidth = typedArray.getDimension(R.styleable.PercentageProgress_progressWidth, res.getDimension(R.dimen.dp_5));
        // With no attributes set, max is 100 and the bar starts at 0.
        mMaxProgress = typedArray.getFloat(R.styleable.PercentageProgress_maxProgress, 100);
        mCurrentProgress = typedArray.getFloat(R.styleable.PercentageProgress_currentProgress, 0);
        typedArray.recycle();

        // Both bitmaps are decoded once and drawn on every frame, scaled into rects at the bar's
        // right end.
        mBgTick = BitmapFactory.decodeResource(getResources(), R.mipmap.tick_bg);
        mFrontTick = BitmapFactory.decodeResource(getResources(), R.mipmap.tick_front);
    }

    private void initPaint() {
        //文字画笔的属性
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setStrokeWidth(1);
        // The label colour is recomputed on every draw with exact float comparisons. With max 100,
        // a value of 0 uses the start colour, 100 the end colour, and 37.2 the centre colour.
        if (mCurrentProgress == 0) {
            mTextPaint.setColor(mStartTextColor);
        } else if (mCurrentProgress == mMaxProgress) {
            mTextPaint.setColor(mEndTextColor);
        } else {
            mTextPaint.setColor(mCenterTextColor);
        }
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        //底部的画笔属性
        mRectPaint.setAntiAlias(true);
        // The bar paint is reset to the background colour on each draw, because the previous draw
        // left it set to the front or white colour.
        mRectPaint.setColor(mProgressBgColor);
        mRectPaint.setStrokeWidth(1);
        mRectPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Padding is cached here and read by onDraw, so a padding change takes effect at the next
        // measure.
        mPaddingLeft = getPaddingLeft();
        mPaddingTop = getPaddingTop();
        mPaddingRight = getPaddingRight();
        mPaddingBottom = getPaddingBottom();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        initPaint();

        int height = getHeight();
        int width = getWidth();
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        //文字的高度
        float textHeight = fontMetrics.descent - fontMetrics.ascent;

        //绘制百分比进度条区域的宽度
        float rectWidth = width - mPaddingLeft - mProgressMarginLeft - mPaddingRight - mProgressMarginRight;

        // setCurrentCount never sets mMaxProgress to 0. For example, width 300 with no padding and
        // 8 px margins gives rectWidth 284, and progress 40 of 100 gives a filled width of 113.6.
        float proportion = mCurrentProgress / mMaxProgress;

        float rectFrontWidth = rectWidth * proportion; //前景的宽度  rectWidth * mCurrentCount / mTotal

        //在原始坐标系上，画布发生平移 先绘制文字，再绘制底部的进度条
        canvas.save();
        // After this translate, y = 0 is the text baseline, placed one text height below the top
        // padding, and x = 0 is the bar's left edge.
        canvas.translate(mPaddingLeft + mProgressMarginLeft, mPaddingTop + textHeight);

        // The percentage is truncated, so a ratio of 0.456 shows "45%".
        String progressStr = (int) (proportion * 100) + "%";
        //绘制文字的位置
        float textX = proportion > 0.09 ? (rectFrontWidth - dipToPx(6)) : rectFrontWidth;
        // The text is centre-aligned at textX. Above 9% it is moved 6 dp left of the filled end,
        // and at or below 9% it is centred on the end itself.
        canvas.drawText(progressStr, textX, 0, mTextPaint);

        //绘制底部进度条的位置
        canvas.translate(0, mPaddingCenter);

        //绘制底部项目条 就是底色条
        RectF bgRect = new RectF();
        // The rect is relative to the translated origin. A corner radius of half the thickness
        // rounds both ends into semicircles.
        bgRect.left = 0; //左边进度条的开始边际
        bgRect.top = 0;
        bgRect.right = (int) (rectWidth);
        bgRect.bottom = (int) mProgressWidth;
        canvas.drawRoundRect(bgRect, mProgressWidth / 2, mProgressWidth / 2, mRectPaint);

        //在canvas上画图片，就相当于在rect中画
        //bgTick
        canvas.drawBitmap(mBgTick, null, new RectF(rectWidth - mBgTick.getWidth(), mProgressWidth / 2 - mBgTick.getHeight() / 2, rectWidth, mProgressWidth / 2 + mBgTick.getHeight() / 2), null);

        //绘制前景条 //不区分有无进度
        RectF frontRect = new RectF();
        frontRect.left = 0;
        frontRect.top = 0;
        frontRect.right = (int) (rectFrontWidth);
        frontRect.bottom = (int) mProgressWidth;
        // The same paint switches to the front colour for the filled part, drawn over the
        // background bar and its tick.
        mRectPaint.setColor(mProgressFrontColor);
        canvas.drawRoundRect(frontRect, mProgressWidth / 2, mProgressWidth / 2, mRectPaint);
        //白色小圆点覆在frontRect末端
        if (proportion != 0.0) {
            // The white dot sits 3 dp back from the filled end, with a 1 dp radius, centred on the
            // bar's height.
            mRectPaint.setColor(getResources().getColor(R.color.white));
            canvas.drawCircle(rectFrontWidth - dipToPx(3), mProgressWidth / 2, dipToPx(1), mRectPaint);
        }
        //最后的小对勾解决圆角矩形痕迹
        if (proportion == 1.0) {
            //frontTick
            canvas.drawBitmap(mFrontTick, null, new RectF(rectWidth - mFrontTick.getWidth(), mProgressWidth / 2 - mFrontTick.getHeight() / 2, rectWidth, mProgressWidth / 2 + mFrontTick.getHeight() / 2), null);
        }

        /**
         * 恢复到原始坐标系，后续绘制基于原始坐标系
         */
        canvas.restore();
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    private int dipToPx(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds half away from zero. At density 1.5, 3 dp gives 4.5 + 0.5 = 5 px, and -3 dp gives
        // -5 px.
        return (int) (dpValue * scale + (dpValue >= 0 ? 0.5f : -0.5f));
    }

    public void setCurrentCount(float currentCount) {
        // Keeps the current max.
        setCurrentCount(currentCount, mMaxProgress);
    }

    /**
     * 设置总进度 ｜ 当前进度 还有动画执行方法
     *
     * @param current
     * @param max
     */
    public void setCurrentCount(float current, float max) {
        // A max of 0 keeps the previous max, so the division below never uses a 0 passed in here.
        if (max != 0) {
            this.mMaxProgress = max;
        }
        // The ratio is rounded to two decimals through a string and capped at 1. Current 37 with
        // max 120 gives 0.3083, then "0.31", then 37.2; current 150 with max 100 gives 1.5, capped
        // to 100. Negative values are not capped.
        float progress = Float.parseFloat(df.format(current / mMaxProgress));
        if(progress > 1){
            progress = 1;
        }
        progress = mMaxProgress * progress;
        // The animation starts from the value currently shown, which may be a mid-animation value.
        mLastProgress = mCurrentProgress;
        setAnimation(mLastProgress, progress, aniSpeed);

    }

    /**
     * 启动动画
     *
     * @param last
     * @param current
     * @param length
     */

    private void setAnimation(float last, float current, int length) {
        // Each call builds a new animator. Every update writes mCurrentProgress and calls
        // postInvalidate, so onDraw renders the in-between values.
        mProgressAnimator = ValueAnimator.ofFloat(last, current);
        mProgressAnimator.setDuration(length);
        mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurrentProgress = (float) animation.getAnimatedValue();
                postInvalidate();
            }
        });
        mProgressAnimator.start();
    }

}
