package io.pellatro.mapwizeformapbox;

/**
 * Plain int constants instead of an enum, so any int can be passed wherever a mode is expected.
 */
public class FollowUserMode {

    /**
     * The camera does not follow the user position
     */
    public static final int NONE = 0;

    /**
     * The camera follows the user position
     */
    public static final int FOLLOW_USER = 1;

    /**
     * The camera follows both the user position and heading
     */
    public static final int FOLLOW_USER_AND_HEADING = 2;
}
