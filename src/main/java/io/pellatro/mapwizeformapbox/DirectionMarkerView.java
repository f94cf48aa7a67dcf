/*
 * Builds a rounded badge holding an icon chosen by type and, for intermediate floor changes, an up
 * or down arrow and the target floor, then renders it to a bitmap. initialization must run before
 * getBitmap, because the view starts with no children, padding or background.
 */
package io.pellatro.mapwizeformapbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DirectionMarkerView extends LinearLayout {
    public DirectionMarkerView(Context context) {
        super(context);
    }

    public DirectionMarkerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DirectionMarkerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Renders offscreen at a fixed 60-pixel height and whatever width the children need. With no
     * children and no padding the measured width is 0, and Bitmap.createBitmap rejects a zero
     * width.
     */
    public Bitmap getBitmap() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY);

        measure(widthSpec, heightSpec);
        layout(0, 0, getMeasuredWidth(), 60);

        Bitmap bitmap = Bitmap.createBitmap(getMeasuredWidth(),
                60, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        return bitmap;
    }

    /**
     * Adds child views each time it runs, so a second call appends another icon set instead of
     * replacing the first.
     */
    public void initialization(boolean isIntermediateFloorChange, Double toFloor, boolean isFloorUpChange, String type) {
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(8);
        bg.setColor(ContextCompat.getColor(getContext(), R.color.pellatro_main_color));
        this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.pellatro_main_color));
        this.setBackground(bg);
        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setPadding(4,4,4,4);

        ImageView iconImageView = new ImageView(getContext());

        // type must be non-null, since a switch on a null String throws NullPointerException; any
        // value outside the four cases leaves the icon view empty but still sized.
        switch (type) {
            case "RAMP":
                iconImageView.setImageResource(R.drawable.ramp);
                break;
            case "ESCALATOR":
                iconImageView.setImageResource(R.drawable.escalator);
                break;
            case "ELEVATOR":
                iconImageView.setImageResource(R.drawable.elevator);
                break;
            case "STAIRS":
                iconImageView.setImageResource(R.drawable.stairs);
        }

        // Sizes are raw pixels; 4 pixels of padding top and bottom leave 52 of the 60-pixel bitmap
        // height for this 50-pixel icon.
        LayoutParams iconLayoutParams = new LayoutParams(45, 50);
        iconImageView.setLayoutParams(iconLayoutParams);
        this.addView(iconImageView);

        // toFloor is read only in this branch, so it may be null for a non-intermediate change but
        // not here.
        if (isIntermediateFloorChange) {
            ImageView arrowImageView = new ImageView(getContext());
            if (isFloorUpChange) {
                arrowImageView.setImageResource(R.drawable.arrow_up);
            } else {
                arrowImageView.setImageResource(R.drawable.arrow_down);
            }
            LayoutParams arrowLayoutParams = new LayoutParams(25, 40);
            arrowImageView.setLayoutParams(arrowLayoutParams);
            this.addView(arrowImageView);


            TextView floorTextView = new TextView(getContext());
            // Fractional floors keep their decimal, so 1.5 shows "1.5", while whole floors go
            // through Math.round, so 2.0 shows "2" rather than "2.0".
            if (toFloor % 1 != 0 ) {
                floorTextView.setText(""+toFloor);
            } else {
                floorTextView.setText(""+Math.round(toFloor));
            }
            floorTextView.setTextColor(Color.WHITE);
            LayoutParams floorLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 50);
            floorTextView.setLayoutParams(floorLayoutParams);
            floorTextView.setGravity(Gravity.CENTER);
            floorTextView.setPadding(8,0,8,0);
            this.addView(floorTextView);
        }
    }

}
