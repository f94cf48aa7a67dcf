/*
 * Immutable holder of a floor, a language, a venue id and an organization id, filled only through
 * Builder; any value not given to the Builder stays null.
 */
package io.pellatro.mapwizeformapbox;

public class MapOptions {

    private Double floor;

    private String language;

    private String venueId;

    private String organizationId;


    /**
     * Leaves every field null, and since there are no setters the object stays that way.
     */
    public MapOptions() {

    }
    /**
     * Private, so callers who want values must go through Builder, whose build passes all four
     * fields here.
     */
    private MapOptions(Double floor, String language, String venueId, String organizationId) {
        this.floor = floor;
        this.language = language;
        this.venueId = venueId;
        this.organizationId = organizationId;
    }

    public static class Builder {
        private Double floor;

        private String language;

        private String venueId;

        private String organizationId;

        public Builder() {

        }

        public MapOptions build() {
            return new MapOptions(floor, language, venueId, organizationId);
        }

        /**
         * Floor is a Double, so null means no floor was chosen, which is distinct from floor 0.
         */
        public Builder floor(Double floor) {
            this.floor = floor;
            return this;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        public Builder organizationId(String organizationId) {
            this.organizationId = organizationId;
            return this;
        }

        public Builder venueId(String venueId) {
            this.venueId = venueId;
            return this;
        }
    }

    public Double getFloor() {
        return floor;
    }

    public String getLanguage() {
        return language;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getVenueId() {
        return venueId;
    }
}
