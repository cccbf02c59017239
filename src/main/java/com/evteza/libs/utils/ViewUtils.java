/*
 * Static helpers that convert between dp, sp and pixel units, set backgrounds and colors across
 * API levels, and find where a view sits in its view tree. Most helpers read display metrics from
 * the application context returned by XApp.self(), while dip2px and px2dip use the Context passed
 * in. getSpValue and getPxValue share the lazily filled DEVICE_DENSITY cache of densityDpi.
 * Whichever of them runs first fixes that value for both. getRectBlock and getPicBounds build on
 * getChildPos, which walks parent links and sums each view's left and top offsets.
 */
package com.evteza.libs.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evteza.libs.XApp;
import com.evteza.libs.activity.BaseActivity;

/**
 * View相关的工作类
 * 
 */
public class ViewUtils {

    /**
     * 获得X轴dpi
     */
    public static float getScreenXdpi() {
        return XApp.self().getResources().getDisplayMetrics().xdpi;
    }
    
    /**
     * 获得Y轴dpi
     */
    public static float getScreenYdpi() {
    	return XApp.self().getResources().getDisplayMetrics().ydpi;
    }
    
    /**
     * 获得屏幕dpi
     */
    public static int getScreenDPI() {
    	return XApp.self().getResources().getDisplayMetrics().densityDpi;
    }
    
    /**
     * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for non-negative results. For example,
        // 11dp at density 1.5 is 16.5, plus 0.5 is 17.0, which gives 17. For negative input the
        // cast truncates toward zero instead.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Uses the same rounding in reverse: 17px at density 1.5 is 11.33, plus 0.5 is 11.83,
        // which gives 11.
        return (int) (pxValue / scale + 0.5f);
    }
    
    /**
     * 根据手机的分辨率从默认dpi 160 的单位 转成为 px(像素)
     */
    private static float DEVICE_DENSITY = 0;
    
    /**
     * DEVICE_DENSITY uses 0 to mean "not read yet". Once filled it is never re-read here, so later
     * changes to densityDpi are not picked up.
     */
    public static float getSpValue(float dpValue) {
    	if (DEVICE_DENSITY == 0) {
    		DEVICE_DENSITY = XApp.self().getResources().getDisplayMetrics().densityDpi;
    	}
    	// Scales against the 160 dpi baseline. For example, 10 at densityDpi 480 gives 10*480/160
    	// = 30.
    	return dpValue*DEVICE_DENSITY/160;
    }
    
    /**
     * 根据手机的分辨率从默认dpi 160 的单位 转成为 px(像素) Integer
     */
    public static int getSpValueInt(float dpValue) {
    	// The cast truncates rather than rounds, so 10.9 becomes 10, unlike dip2px.
    	return (int)getSpValue(dpValue);
    }
    
    public static float getSpValueForFont(float value) {
        // scaledDensity includes the user's font scale. The +0.5 stays in the float result and
        // only becomes rounding when getSpValueForFontInt casts it: 14sp at scaledDensity 3.0
        // gives 42.5, then 42.
        return value * XApp.self().getResources().getDisplayMetrics().scaledDensity + 0.5f;
    }
    
    public static void setDarawable(View v,int resource_id) {
    	// API levels below JELLY_BEAN use setBackgroundDrawable. JELLY_BEAN through LOLLIPOP use
    	// the one-argument getDrawable, because the test is strictly greater than LOLLIPOP. Only
    	// newer levels pass a null theme to the two-argument overload.
    	if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN) {
    		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) { 
    			v.setBackground(v.getResources().getDrawable(resource_id, null));
    		} else {
    			v.setBackground(v.getResources().getDrawable(resource_id));
    		}
    	} else {
    		v.setBackgroundDrawable(v.getResources().getDrawable(resource_id));
    	}
    }
    
    public static int getColor(Context context, int color_id) {
    	// From M, Context.getColor resolves the color against the context's theme. Older levels
    	// fall back to Resources.getColor.
    	if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M) {
    		return  context.getColor(color_id);
    	}
    	return  context.getResources().getColor(color_id);
    }

    /**
     * 根据字体缩放从 sp 的单位 转成为 px(像素) Integer
     */
    public static int getSpValueForFontInt(float spValue) {
    	return (int)getSpValueForFont(spValue);
    }
    
    /**
     * 根据手机的分辨率从 px(像素) 转成为默认dpi 160 的单位
     */
    public static float getPxValue(float pxValue) {
    	// Shares the DEVICE_DENSITY cache with getSpValue. For example, 30px at densityDpi 480
    	// gives 30*160/480 = 10.
    	if (DEVICE_DENSITY == 0) {
    		DEVICE_DENSITY = XApp.self().getResources().getDisplayMetrics().densityDpi;
    	}
    	return pxValue*160/DEVICE_DENSITY;
    }
    
    /**
     * 根据手机的分辨率从 px(像素) 转成为默认dpi 160 的单位 Integer
     */
    public static int getPxValueInt(float pxValue) {
    	return (int)getPxValue(pxValue);
    }

    /**
     * 是否child是viewGroup的所属控件<br>
     * <p>
     * 当viewGroup等于child时，也返回true,即本身为自身的祖先。<br>
     * 验证时采用递归。
     * 
     * @param child
     *            需要检查的控件
     * @param viewGroup
     * @return 是就返回true，否则返回false
     */
    public static boolean isChildOf(View child, View viewGroup) {
	// Checks identity first, so a view counts as its own descendant.
	if (child == viewGroup) {
	    return true;
	} else if (viewGroup instanceof ViewGroup) {
	    final ViewGroup group = (ViewGroup) viewGroup;
	    final int count = group.getChildCount();
	    for (int i = 0; i < count; i++) {
		// Searches depth-first over every subtree until a match is found. A non-ViewGroup that is
		// not the child ends its branch with false.
		if (isChildOf(child, group.getChildAt(i))) {
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * 获取控件的block区域
     * 
     * @param child
     *            ||控件对象
     * @return 以父窗口为基点,区域Rect(left, top, right, bottom)
     */
    public static Rect getRectBlock(View child) {
	int[] p = new int[2];
	// A null viewGroup makes getChildPos sum offsets up to the topmost View ancestor. Width and
	// height then come from the current layout size, not the measured size.
	getChildPos(child, null, p);
	return new Rect(p[0], p[1], p[0] + child.getWidth(), p[1]
		+ child.getHeight());
    }

    /**
     * 获取控件child在viewGroup中的坐标，写入pos[0]、pos[1]；pos长度不少于4时，pos[2]、pos[3]写入测量宽高
     * 
     * @param child
     *            需要获得相对位置的view
     * @param viewGroup
     *            为null时取相对根视图的坐标；child不是其后代时不写入坐标
     */
    public static void getChildPos(View child, View viewGroup, int[] pos) {
	// Arrays shorter than 2 are left unchanged with no error.
	if (pos == null || pos.length < 2)
	    return;
	View temp = child;
	int x = 0;
	int y = 0;
	// getLeft and getTop are relative to each parent, so the running sums give the offset inside
	// the ancestor reached. For example, a child at (10,20) inside a parent at (5,5) gives
	// (15,25).
	while (temp.getParent() != null) {
	    x += temp.getLeft();
	    y += temp.getTop();
	    // A null viewGroup never equals a non-null parent, so the walk then continues until the
	    // loop stops by itself.
	    if (temp.getParent() == viewGroup) {
		pos[0] = x;
		pos[1] = y;
		if (pos.length >= 4) {
		    pos[2] = temp.getMeasuredWidth();
		    pos[3] = temp.getMeasuredHeight();
		}
		break;
	    } else {
		try {
		    temp = (View) temp.getParent();
		    if (pos.length >= 4) {
			// pos[2] and pos[3] are overwritten with each parent's measured size on the way up.
			// With a null viewGroup they end up holding the size of the last View reached, not the
			// child's size.
			pos[2] = temp.getMeasuredWidth();
			pos[3] = temp.getMeasuredHeight();
		    }
		} catch (java.lang.ClassCastException e) {
		    // The cast fails when a parent is a ViewParent that is not a View, as at a window
		    // root. The walk stops there and keeps the offsets summed so far.
		    break;
		}

	    }

	}

	// With a non-null viewGroup that is not an ancestor, pos[0] and pos[1] are never written,
	// though pos[2] and pos[3] may already hold a parent's size.
	if (viewGroup == null) {
	    pos[0] = x;
	    pos[1] = y;
	}
    }

    public static String getActivityName(Context ctx) {
	String className = null;
	// An Activity is itself a ContextWrapper, so it must be tested first. Other wrappers report
	// the class of their immediate base context, one level only.
	if (ctx instanceof Activity) {
	    className = ctx.getClass().getName();
	} else if (ctx instanceof ContextWrapper) {
	    Context baseContext = ((ContextWrapper) ctx).getBaseContext();
	    className = baseContext.getClass().getName();
	} else {
	    className = ctx.getClass().getName();
	}
	return className;
    }

    public static Drawable getDrawable(Context context, DisplayMetrics dm,
	    int id, int left, int top, int right, int bottom) {
	Drawable drawable = ContextCompat.getDrawable(context, id);
	if (drawable != null) {
	    // Each bound is converted from dp to pixels with dm and then truncated. The arguments are
	    // edges (left, top, right, bottom), not a width and height. A null drawable is returned as
	    // is.
	    drawable.setBounds((int) TypedValue.applyDimension(
		    TypedValue.COMPLEX_UNIT_DIP, left, dm),
		    (int) TypedValue.applyDimension(
			    TypedValue.COMPLEX_UNIT_DIP, top, dm),
		    (int) TypedValue.applyDimension(
			    TypedValue.COMPLEX_UNIT_DIP, right, dm),
		    (int) TypedValue.applyDimension(
			    TypedValue.COMPLEX_UNIT_DIP, bottom, dm));
	}
	return drawable;
    }

    protected int[] getPicBounds(View v) {
	int[] result = new int[4];
	// With a length of 4, getChildPos also fills slots 2 and 3, but the lines below replace them
	// with the width and height inside the padding. The first two slots are shifted by the padding
	// to the content area's top-left corner.
	ViewUtils.getChildPos(v, null, result);
	result[0] += v.getPaddingLeft();
	result[1] += v.getPaddingTop();
	result[2] = v.getWidth() - v.getPaddingLeft() - v.getPaddingRight();
	result[3] = v.getHeight() - v.getPaddingTop() - v.getPaddingBottom();
	return result;
    }

    public static int getStatusBarHeight() {
	int result = 0;
	int resourceId = 0;

	try {
	    // Reads the status bar height from an internal dimen through reflection. Any failure, such
	    // as a missing class or field, is caught and gives 0. Because the field is static, get
	    // ignores the instance it is given.
	    Class<?> clazz = Class.forName("com.android.internal.R$dimen");
	    Object object = clazz.newInstance();
	    resourceId = Integer.parseInt(clazz.getField("status_bar_height")
		    .get(object).toString());
	    result = XApp.self().getResources().getDimensionPixelSize(resourceId);
	} catch (Exception e1) {
	    e1.printStackTrace();
	}

	return result;
    }

    /**
     * @return 手机窗口的宽度
     */
    public static int getScreenWidth() {
		return XApp.self().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * @return 手机窗口的高度
     */
    public static int getScreenHeight() {
		return XApp.self().getResources().getDisplayMetrics().heightPixels;
    }

    public static void setText(TextView tx, String str) {
	// Does nothing if either argument is null. An empty string is still set.
	if (tx != null && str != null) {
	    tx.setText(str);
	}
    }
    
    /**
     * 设置字体颜色,id最好是color的id之值
     * 
     * @param context
     * @param tx
     * @param id
     */
    public static void setTextClor(Context context, TextView tx, int id) {
	// An id of 0 or less is skipped, so the text color stays as it was.
	if (tx != null && id > 0) {
	    tx.setTextColor(ContextCompat.getColor(context,id));
	}
    }
    
    public static Bitmap loadBitmapFromView(View v) {
        if (v == null) {
            return null;
        }
        Bitmap screenshot;
        // Bitmap.createBitmap throws if the view's width or height is 0, for example before
        // layout.
        screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(screenshot);
        // Shifting by the negative scroll lines up the scrolled content with the bitmap's origin,
        // so the visible part is captured.
        c.translate(-v.getScrollX(), -v.getScrollY());
        v.draw(c);
        return screenshot;
    }
    
    /**
     * 获取跳转场景
     * @param context
     * @param isSource 是否是来源，否则为跳转目标
     * @return 跳转场景
     */
    public static long getActivityScene(Context context, int defaultScene, boolean isSource) {
        long scene = defaultScene;
        // Any context that is not a BaseActivity, including a wrapper around one, gets
        // defaultScene widened to long.
        if (context instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity)context;
            if (isSource) {
                scene = activity.getActivityPrePageId();
            } else {
                scene = activity.getActivityPageId();
            }
        }
        return scene;
    }
    
    public static int  getDpValue(int size) {
        // Sizes of 0 or less give 0. Positive sizes are converted from dp and truncated.
        if (size > 0) {
            return  (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, size, XApp.self().getResources().getDisplayMetrics());
        }
        return  0;
    }
}
