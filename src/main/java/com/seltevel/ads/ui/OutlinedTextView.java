/*
 * Draws its text three times per frame to give it an outline: first as a stroke in the outline
 * color, then that stroke again shifted down by a larger top padding, then as normal filled text
 * in the original color on top. Outline width and bottom offset come from layout attributes,
 * default 3, scaled by the scaled density, so 3 at a density of 2.0 gives 6 pixels; the color
 * defaults to transparent.
 */
package com.seltevel.ads.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatTextView;

import com.seltevel.R;

public class OutlinedTextView extends AppCompatTextView {
    private final int outline_color;
    private final int outline_width;
    private final int outline_bottom_offset;

    public OutlinedTextView(Context context, AttributeSet attributes) {
        super(context, attributes);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        TypedArray ta = context.obtainStyledAttributes(attributes, R.styleable.OutlinedTextView);

        try {
            outline_color = ta.getColor(R.styleable.OutlinedTextView_outline_color, Color.TRANSPARENT);
            outline_width = (int) (ta.getInt(R.styleable.OutlinedTextView_outline_width, 3) * displayMetrics.scaledDensity);
            outline_bottom_offset = (int) (ta.getInt(R.styleable.OutlinedTextView_outline_bottom_offset, 3) * displayMetrics.scaledDensity);
        } finally {
            ta.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saved here because the outline passes overwrite the text color, and the fill pass must
        // use the original one.
        int currentTextColor = this.getTextColors().getDefaultColor();

        this.setTextColor(this.outline_color);

        getPaint().setStrokeWidth(this.outline_width);
        getPaint().setStyle(Paint.Style.STROKE);
        super.onDraw(canvas);

        int left = getPaddingLeft(), top = getPaddingTop(), right = getPaddingRight(), bottom = getPaddingBottom();
        this.setPadding(left, top + this.outline_bottom_offset, right, bottom);
        super.onDraw(canvas);
        // Padding is restored before the fill pass so the filled text sits at its normal position
        // above the shifted outline.
        this.setPadding(left, top, right, bottom);

        this.setTextColor(currentTextColor);

        getPaint().setStrokeWidth(0);
        getPaint().setStyle(Paint.Style.FILL);

        super.onDraw(canvas);
    }
}
