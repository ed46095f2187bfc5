/*
 * Builds its three text children in code in the order minus, count, plus, so child indexes 0, 1
 * and 2 refer to them. One click handler serves both buttons and redraws the count after every
 * click.
 */
package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * "-", the count, "+". The count starts at 1 and does not go below 0.
 */
public class CountConfigView extends LinearLayout implements View.OnClickListener {
    private int countValue = 1;
    private TextView minusView;
    private TextView countView;
    private TextView plusView;

    public CountConfigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        minusView = addText("-");
        countView = addText(String.valueOf(countValue));
        plusView = addText("+");
        minusView.setOnClickListener(this);
        plusView.setOnClickListener(this);
    }

    private TextView addText(String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(18);
        // Padding is given in pixels, not dp.
        textView.setPadding(24, 8, 24, 8);
        addView(textView);
        return textView;
    }

    @Override
    public void onClick(View v) {
        // Any click other than plus counts as minus.
        if (v == plusView) {
            countValue++;
        } else if (countValue > 0) {
            countValue--;
        }
        // Redrawn even when a minus at 0 left the value unchanged.
        countView.setText(String.valueOf(countValue));
    }

    public int getCountValue() {
        return countValue;
    }
}
