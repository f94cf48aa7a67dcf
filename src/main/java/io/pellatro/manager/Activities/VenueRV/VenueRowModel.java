package io.pellatro.manager.Activities.VenueRV;

/**
 * One row of the venue list: the venue's name.
 */
public class VenueRowModel {
    private String name;

    public VenueRowModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
