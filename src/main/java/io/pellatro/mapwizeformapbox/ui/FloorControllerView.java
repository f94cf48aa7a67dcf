/*
 * Shows a scrollable vertical column of floor buttons, highlights the selected one, colours the
 * floors in the direction list and reports taps to a listener. setFloors builds the buttons and
 * marks the initial selection without notifying anyone. refresh and setDirectionFloors repaint the
 * existing buttons, and a tap goes through selectFloor, which repaints and then notifies the
 * listener. Each button's label is the only record of its floor, and every repaint and tap parses
 * it back into a Double. initView, which each constructor runs, creates the container that every
 * other method uses.
 */
package io.pellatro.mapwizeformapbox.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.pellatro.mapwizeformapbox.R;

import java.util.ArrayList;
import java.util.List;

public class FloorControllerView extends ScrollView {

    /**
     * Adds the single LinearLayout that is the ScrollView's only child; its width is fixed to one
     * button and its height grows with the buttons.
     */
    private void initView() {
        this.setVerticalScrollBarEnabled(false);
        int buttonSize = (int)getContext().getResources().getDimension(R.dimen.pellatro_floor_button_size);
        container = new LinearLayout(getContext());
        container.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.TRANSPARENT);
        this.addView(container);
    }

    /**
     * Removes every button but keeps floors, selectedFloor and directionFloors, so buttons come
     * back only through setFloors.
     */
    public void reset() {
        container.removeAllViews();
    }

    private FloorControllerListener listener;

    private LinearLayout container;
    private Double selectedFloor;
    private List<Double> floors;
    /**
     * Starts empty, so repaints done before setDirectionFloors colour every label black.
     */
    private List<Double> directionFloors = new ArrayList<>();

    public static int WITHOUT_MAX_HEIGHT_VALUE = -1;
    private int maxHeight = WITHOUT_MAX_HEIGHT_VALUE;



    public FloorControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public FloorControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FloorControllerView(Context context) {
        super(context);
        initView();
    }

    public void setFloorControllerListener(FloorControllerListener listener) {
        this.listener = listener;
    }


    /**
     * Repaints right away with the current selection, so the new colouring shows without a tap;
     * the listener is not called.
     */
    public void setDirectionFloors(List<Double> directionFloors) {
        this.directionFloors = directionFloors;
        refresh(selectedFloor);
    }

    /**
     * Repaints without notifying the listener, and a null floor matches no button. Labels are
     * parsed back, so a button labelled "2" yields 2.0 and matches a floor of 2.0; indexOf below
     * also uses Double.equals.
     */
    public void refresh(Double floor) {
        this.selectedFloor = floor;
        for (int i=0; i<container.getChildCount(); i++) {
            TextView tv = (TextView)container.getChildAt(i);
            Double f = Double.parseDouble(tv.getText().toString());
            if (floor != null && floor.equals(f)) {
                tv.setBackgroundResource(R.drawable.rounded_button_selected);
            } else {
                tv.setBackgroundResource(R.drawable.rounded_button);
            }

            if (directionFloors.indexOf(f) != -1) {
                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.pellatro_main_color));
            } else {
                tv.setTextColor(Color.BLACK);
            }
        }
    }

    public void setFloors(List<Double> floors, Double selectedFloor) {
        int buttonSize = (int)getContext().getResources().getDimension(R.dimen.pellatro_floor_button_size);
        container.removeAllViews();
        this.floors = floors;
        for (final Double floor: this.floors) {
            TextView tv = new TextView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize, buttonSize);
            params.setMargins(0,5,0,5);
            tv.setElevation(4);
            tv.setLayoutParams(params);
            // Whole floors drop the decimal, so 2.0 shows as "2" while 1.5 stays "1.5"; both parse
            // back to the same Double when matched.
            if (floor % 1 != 0) {
                tv.setText(floor+"");
            } else {
                tv.setText(Math.round(floor)+"");
            }
            tv.setGravity(Gravity.CENTER);
            tv.setBackgroundResource(R.drawable.rounded_button);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Double f = Double.parseDouble(((TextView)v).getText().toString());
                    selectFloor(f, false);
                }
            });
            container.addView(tv);
        }

        selectFloor(selectedFloor, true);
    }

    /**
     * Repaints like refresh and then calls the listener only for taps; setFloors passes true so
     * that building the buttons stays silent.
     */
    private void selectFloor(Double currentFloor, boolean calledFromSet) {
        this.selectedFloor = currentFloor;
        for (int i=0; i<container.getChildCount(); i++) {
            TextView tv = (TextView)container.getChildAt(i);
            Double f = Double.parseDouble(tv.getText().toString());
            if (currentFloor != null && currentFloor.equals(f)) {
                tv.setBackgroundResource(R.drawable.rounded_button_selected);
            } else {
                tv.setBackgroundResource(R.drawable.rounded_button);
            }
            if (directionFloors.indexOf(f) != -1) {
                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.pellatro_main_color));
            } else {
                tv.setTextColor(Color.BLACK);
            }
        }
        if (listener != null && !calledFromSet) {
            listener.onFloorClick(currentFloor);
        }
    }


    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }


    /**
     * Modify the height if a max height has been set
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        try {
            // Example: with maxHeight 300 and an offered size of 800, newHeight becomes 300, and
            // with no cap it stays 800. The mode becomes AT_MOST either way, so the view may end
            // up shorter.
            int newHeight = MeasureSpec.getSize(heightMeasureSpec);
            if (maxHeight != WITHOUT_MAX_HEIGHT_VALUE && newHeight > this.maxHeight) {
                newHeight = maxHeight;
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.AT_MOST);
            // heightMeasureSpec is already replaced at this point, so if this write throws,
            // super.onMeasure in finally still uses the capped spec.
            getLayoutParams().height = newHeight;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }


    public interface FloorControllerListener {
        void onFloorClick(Double floor);
    }
}
