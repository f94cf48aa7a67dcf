/*
 * Holds four on/off flags plus pixel margins and paddings read from dimension resources. Both
 * constructors read the same twelve dimensions through the given context, so that context must be
 * non-null and able to resolve them. The Builder keeps only the context and the four flags, and
 * the dimensions are read when build calls the full constructor. Only the logo and compass flags
 * have public setters.
 */
package io.pellatro.mapwizeformapbox;

import android.content.Context;

public class UISettings {
    /**
     * Fields have package access, so code in the same package reads and writes them directly
     * without getters.
     */
    Context context;
    boolean logoEnabled;
    boolean pellatroCompassEnabled;
    boolean showUserPositionControl;
    boolean showFloorControl;
    int followUserModeButtonBottomMargin;
    int followUserModeButtonLeftMargin;
    int followUserModeButtonTopMargin;
    int followUserModeButtonRightMargin;
    int compassBottomMargin;
    int compassLeftMargin;
    int compassTopMargin;
    int compassRightMargin;
    int bottomPadding;
    int leftPadding;
    int topPadding;
    int rightPadding;

    /**
     * Sets all four flags to true, the same defaults the Builder starts from, then reads the
     * twelve dimensions.
     */
    public UISettings(Context context){
        this.context = context;
        this.logoEnabled = true;
        this.pellatroCompassEnabled = true;
        this.showUserPositionControl = true;
        this.showFloorControl = true;
        // getDimension returns a float already scaled for the display, and the int cast truncates
        // it, so 12.75 pixels becomes 12; every margin and padding below is rounded down this way.
        this.followUserModeButtonBottomMargin = (int) context.getResources().getDimension(R.dimen.pellatro_followusermode_button_bottom_margin);
        this.followUserModeButtonLeftMargin = (int) context.getResources().getDimension(R.dimen.pellatro_followusermode_button_left_margin);
        this.followUserModeButtonTopMargin = (int) context.getResources().getDimension(R.dimen.pellatro_followusermode_button_top_margin);
        this.followUserModeButtonRightMargin = (int) context.getResources().getDimension(R.dimen.pellatro_followusermode_button_right_margin);
        this.compassBottomMargin = (int) context.getResources().getDimension(R.dimen.pellatro_compass_bottom_margin);
        this.compassLeftMargin = (int) context.getResources().getDimension(R.dimen.pellatro_compass_left_margin);
        this.compassTopMargin = (int) context.getResources().getDimension(R.dimen.pellatro_compass_top_margin);
        this.compassRightMargin = (int) context.getResources().getDimension(R.dimen.pellatro_compass_right_margin);
        this.bottomPadding = (int) context.getResources().getDimension(R.dimen.pellatro_bottom_padding);
        this.leftPadding = (int) context.getResources().getDimension(R.dimen.pellatro_left_padding);
        this.topPadding = (int) context.getResources().getDimension(R.dimen.pellatro_top_padding);
        this.rightPadding = (int) context.getResources().getDimension(R.dimen.pellatro_right_padding);
    }

    /**
     * We need to pass the context to get the dimensions (intrisic size of ui elements)
     * @param context is used to read the dimensions
     * @param logoEnabled enable/disable the Pellatro logo
     * @param pellatroCompassEnabled enable/disable Pellatro compass
     * @param showUserPositionControl enable/disable user localisation control
     * @param showFloorControl enable/disable Floor control
     */
    public UISettings(Context context, boolean logoEnabled, boolean pellatroCompassEnabled, boolean showUserPositionControl, boolean showFloorControl) {
        // Takes the four flags from the arguments; the dimension reads below match the other
        // constructor line for line, so any added dimension has to be read in both constructors.
        this.context = context;
        this.logoEnabled = logoEnabled;
        this.pellatroCompassEnabled = pellatroCompassEnabled;
        this.showUserPositionControl = showUserPositionControl;
        this.showFloorControl = showFloorControl;
        this.followUserModeButtonBottomMargin = (int) context.getResources().getDimension(R.dimen.pellatro_followusermode_button_bottom_margin);
        this.followUserModeButtonLeftMargin = (int) context.getResources().getDimension(R.dimen.pellatro_followusermode_button_left_margin);
        this.followUserModeButtonTopMargin = (int) context.getResources().getDimension(R.dimen.pellatro_followusermode_button_top_margin);
        this.followUserModeButtonRightMargin = (int) context.getResources().getDimension(R.dimen.pellatro_followusermode_button_right_margin);
        this.compassBottomMargin = (int) context.getResources().getDimension(R.dimen.pellatro_compass_bottom_margin);
        this.compassLeftMargin = (int) context.getResources().getDimension(R.dimen.pellatro_compass_left_margin);
        this.compassTopMargin = (int) context.getResources().getDimension(R.dimen.pellatro_compass_top_margin);
        this.compassRightMargin = (int) context.getResources().getDimension(R.dimen.pellatro_compass_right_margin);
        this.bottomPadding = (int) context.getResources().getDimension(R.dimen.pellatro_bottom_padding);
        this.leftPadding = (int) context.getResources().getDimension(R.dimen.pellatro_left_padding);
        this.topPadding = (int) context.getResources().getDimension(R.dimen.pellatro_top_padding);
        this.rightPadding = (int) context.getResources().getDimension(R.dimen.pellatro_right_padding);
    }

    /**
     * Returns true if Pellatro logo is enabled, else false if it's disabled
     * @return Enable/Disable Pellatro logo
     */
    public boolean isLogoEnabled() {
        return logoEnabled;
    }

    /**
     * Returns true if Pellatro Compass is enabled, else false if it's disabled
     * @return Enable/Disable Pellatro compass
     */
    public boolean isPellatroCompassEnabled() {
        return pellatroCompassEnabled;
    }

    /**
     * Builder for UI settings.
     */
    public static class Builder {
        /**
         * The Builder carries only the four flags; margins and paddings cannot be set through it
         * and always come from resources at build time.
         */
        boolean logoEnabled;
        boolean pellatroCompassEnabled;
        boolean showUserPositionControl;
        boolean showFloorControl;
        /**
         * The context is only stored here; no resource is read until build.
         */
        Context context;

        /**
         * All flags start true, matching the one-argument UISettings constructor.
         */
        public Builder(Context context){
            this.context = context;
            this.logoEnabled = true;
            this.pellatroCompassEnabled = true;
            this.showUserPositionControl = true;
            this.showFloorControl = true;
        }

        /**
         * Each setter returns this same Builder so that calls can be chained.
         */
        public Builder logoEnabled (boolean value){
            logoEnabled = value;
            return this;
        }

        public Builder pellatroCompassEnabled (boolean value){
            pellatroCompassEnabled = value;
            return this;
        }

        public Builder showFloorControl (boolean value){
            showFloorControl = value;
            return this;
        }

        public Builder showUserPositionControl (boolean value){
            showUserPositionControl = value;
            return this;
        }

        /**
         * Each call creates a new UISettings and reads the dimensions again from the stored
         * context, so one Builder can produce several instances.
         */
        public UISettings build(){
            return new UISettings(context, logoEnabled, pellatroCompassEnabled, showUserPositionControl, showFloorControl);
        }

    }

    /**
     * Modifiers on UI elements.
     */

    public void setLogoEnabled(boolean logoEnabled) {
        this.logoEnabled = logoEnabled;
    }

    public void setPellatroCompassEnabled(boolean pellatroCompassEnabled) {
        this.pellatroCompassEnabled = pellatroCompassEnabled;
    }
}
