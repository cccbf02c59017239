/*
 * Abstract base for clickable card views built on a relative layout; its constructor stores the
 * context and then runs the subclass hooks initView and initData, in that order.
 */
package com.evteza.lights.component.card;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class BaseCard extends RelativeLayout implements View.OnClickListener{
    protected Context mContext;

    //根据cardKind获取对应的卡片，暂未实现任何类型
    public static BaseCard obtain(Context context,CardInfo cardInfo){

        switch (cardInfo.cardKind){
            case 1:

                break;
            case 2:

                break;
            case 3:

                break;
        }
        return null;
    }


    protected abstract void initView();
    protected abstract void initData();

    /**
     * Both hooks run inside this constructor, so a subclass's own field initializers and
     * constructor body have not run yet when they are called.
     */
    protected BaseCard(Context context){
        super(context);
        mContext=context;
        initView();
        initData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

}
