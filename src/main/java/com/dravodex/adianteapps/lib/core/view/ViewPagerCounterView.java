/*
 * Shows a centred white "current / total" counter in a full-width strip whose height the caller
 * gives. The constructor builds the single TextView, and each setCurrentViewPagerItem call
 * rewrites its text.
 */
package com.dravodex.adianteapps.lib.core.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewPagerCounterView extends RelativeLayout
{
    private TextView counterTextView = null;

    /**
     * The height goes straight into the layout params, so it is in pixels. The text view is built
     * here, so setCurrentViewPagerItem can be called right after construction.
     */
    public ViewPagerCounterView(Context context, int height) {
        super(context);
        this.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height
        ));
        buildUi();
    }

    private void buildUi()
    {
        // ViewPager counter
        //---------------------
        counterTextView = new TextView(getContext());
        counterTextView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        counterTextView.setGravity(Gravity.CENTER);
        // Text size is given in density-independent units, so it scales with screen density.
        counterTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        counterTextView.setTextColor(Color.WHITE);
        addView(counterTextView);
    }

    /**
     * current is clamped down to total, so (5, 3) shows "3 / 3". A total of 0 or below clears the
     * text, and a negative current is shown as given.
     */
    public void setCurrentViewPagerItem(int current, int total)
    {
        // Do not allow wrong hypothesis, just make sure current will
        // always be less or equal than total
        //---------------------------------------------------------
        if(current > total) current = total;

        // Display
        //------------------
        if(total > 0)
        {
            counterTextView.setText(current+" / "+total);
        }
        else
        {
            counterTextView.setText("");
        }
    }
}
