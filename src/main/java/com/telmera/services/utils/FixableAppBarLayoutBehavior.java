/*
 * Lets an AppBarLayout be locked against or opened to dragging. Each constructor installs a drag
 * callback that returns one static flag, so setCanDrag or the boolean constructor changes the
 * answer for every instance at once.
 */
package com.telmera.services.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;

public class FixableAppBarLayoutBehavior extends AppBarLayout.Behavior {

    /**
     * Static, so it is shared by all instances; the XML constructor leaves it at whatever value
     * was last set.
     */
    private static boolean sCanDrag = false;


    public  FixableAppBarLayoutBehavior ( boolean canDrag){
        FixableAppBarLayoutBehavior.sCanDrag = canDrag;
        initDragCallback();
    }

    // Constructor necessary for inflation via XML
    public FixableAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDragCallback();
    }

    private void initDragCallback() {
        setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return sCanDrag;
            }
        });
    }

    public void setCanDrag(boolean canDrag){
        sCanDrag=canDrag;
    }
}
