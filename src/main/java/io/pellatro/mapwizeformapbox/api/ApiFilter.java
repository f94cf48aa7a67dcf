package io.pellatro.mapwizeformapbox.api;

import okhttp3.HttpUrl;

/**
 * Filter appended as query parameters to API requests
 */
public class ApiFilter {
    /**
     * Every filter field is optional. A null field leaves its query parameter out of the URL, so a
     * filter built with no values adds nothing.
     */
    private final String venueId;
    private final String universeId;
    private final Boolean visible;
    private final String alias;
    private final String name;
    private final String organizationId;
    private final Double latitudeMin, latitudeMax, longitudeMin, longitudeMax;

    /**
     * Constructor
     * @param venueId Filter on the venue id
     * @param universeId Filter on the universe id
     * @param visible Filter on the visibility
     * @param alias Filter on the alias
     * @param name Filter on the name
     * @param organizationId Filter on the organization id
     * @param latMin Minimum latitude
     * @param latMax Maximum latitude
     * @param lonMin Minimum longitude
     * @param lonMax Maximum longitude
     */
    public ApiFilter(String venueId, String universeId, Boolean visible, String alias, String name, String organizationId, Double latMin, Double latMax, Double lonMin, Double lonMax) {
        this.venueId = venueId;
        this.universeId = universeId;
        this.visible = visible;
        this.alias = alias;
        this.name = name;
        this.organizationId = organizationId;
        this.latitudeMin = latMin;
        this.latitudeMax = latMax;
        this.longitudeMin = lonMin;
        this.longitudeMax = lonMax;
    }

    /**
     * Booleans are sent as the lowercase literals "true" and "false".
     */
    private String formatBoolean(boolean b) {
        return b ? "true" : "false";
    }

    /**
     * Adds one query parameter for each non-null field, in a fixed order, and returns the same
     * builder. OkHttp's addQueryParameter appends rather than replaces, so applying one filter
     * twice to the same builder sends each parameter twice.
     */
    public HttpUrl.Builder appendTo(HttpUrl.Builder httpUrl) {
        if (this.venueId != null) {
            httpUrl = httpUrl.addQueryParameter("venueId", this.venueId);
        }
        if (this.universeId != null) {
            httpUrl = httpUrl.addQueryParameter("universeId", this.universeId);
        }
        // The parameter name is "isVisible", not the field name. Boolean.FALSE is sent as
        // isVisible=false, while null leaves the parameter out entirely.
        if (this.visible != null) {
            httpUrl = httpUrl.addQueryParameter("isVisible", this.formatBoolean(this.visible));
        }
        if (this.alias != null) {
            httpUrl = httpUrl.addQueryParameter("alias", this.alias);
        }
        if (this.name != null) {
            httpUrl = httpUrl.addQueryParameter("name", this.name);
        }
        if (this.organizationId != null) {
            httpUrl = httpUrl.addQueryParameter("organizationId", this.organizationId);
        }
        // Double.toString gives "48.85" for 48.85, but uses exponent form for very small or large
        // values, such as "1.0E-4" for 0.0001.
        if (this.latitudeMin != null) {
            httpUrl = httpUrl.addQueryParameter("latitudeMin", this.latitudeMin.toString());
        }
        if (this.latitudeMax != null) {
            httpUrl = httpUrl.addQueryParameter("latitudeMax", this.latitudeMax.toString());
        }
        if (this.longitudeMin != null) {
            httpUrl = httpUrl.addQueryParameter("longitudeMin", this.longitudeMin.toString());
        }
        if (this.longitudeMax != null) {
            httpUrl = httpUrl.addQueryParameter("longitudeMax", this.longitudeMax.toString());
        }
        return httpUrl;
    }

    /**
     * Returns the filter alias
     * @return the filter alias
     */
    public String getAlias() {
        return this.alias;
    }
    public Double getLatitudeMax() {
        return this.latitudeMax;
    }

    public Double getLatitudeMin() {
        return this.latitudeMin;
    }
    public Double getLongitudeMax() {
        return this.longitudeMax;
    }

    public Double getLongitudeMin() {
        return this.longitudeMin;
    }

    /**
     * Returns the filter name
     * @return the filter name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns the filter organization id
     * @return the filter organization id
     */
    public String getOrganizationId() {
        return this.organizationId;
    }

    /**
     * Returns the filter universe id
     * @return the filter universe id
     */
    public String getUniverseId() {
        return this.universeId;
    }

    /**
     * Returns the filter venue id
     * @return the filter venue id
     */
    public String getVenueId() {
        return this.venueId;
    }

    /**
     * Returns the filter visible flag
     * @return the filter visible flag
     */
    public Boolean getVisible() {
        return this.visible;
    }

    /**
     * Class used to build the filter according to the Builder pattern.
     */
    public static class Builder {
        /**
         * Every field starts as null, so any setter that is never called leaves that filter out of
         * the request.
         */
        private String venueId, universeId, organizationId, alias, name;
        private Boolean visible;
        private Double latitudeMin, latitudeMax, longitudeMin, longitudeMax;

        public Builder alias(String alias) {
            this.alias = alias;
            return this;
        }

        /**
         * Returns a new instance of the ApiFilter class.
         *
         * @return a new instance of the ApiFilter class
         */
        public ApiFilter build() {
            // The argument order must match the constructor: venueId, universeId, visible, alias,
            // name, organizationId, then latitude min and max, then longitude min and max.
            // Swapping two String or Double arguments still compiles.
            return new ApiFilter(this.venueId, this.universeId, this.visible, this.alias, this.name, this.organizationId, this.latitudeMin, this.latitudeMax, this.longitudeMin, this.longitudeMax);
        }

        /**
         * The place visibility
         *
         * @param isVisible the place visibility
         * @return the builder
         */
        public Builder isVisible(Boolean isVisible) {
            // Passing null clears a visibility filter that was set earlier.
            this.visible = isVisible;
            return this;
        }

        public Builder latitudeMax(Double latitudeMax) {
            this.latitudeMax = latitudeMax;
            return this;
        }

        public Builder latitudeMin(Double latitudeMin) {
            this.latitudeMin = latitudeMin;
            return this;
        }
        public Builder longitudeMax(Double longitudeMax) {
            this.longitudeMax = longitudeMax;
            return this;
        }

        public Builder longitudeMin(Double longitudeMin) {
            this.longitudeMin = longitudeMin;
            return this;
        }

        /**
         * The place name
         *
         * @param name the place name
         * @return the builder
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder organizationId(String organizationId) {
            this.organizationId = organizationId;
            return this;
        }

        /**
         * The universe ID of places
         *
         * @param universeId the universe ID of places
         * @return the builder
         */
        public Builder universeId(String universeId) {
            this.universeId = universeId;
            return this;
        }

        /**
         * The venue ID of places
         *
         * @param venueId the venue ID of places
         * @return the builder
         */
        public Builder venueId(String venueId) {
            this.venueId = venueId;
            return this;
        }
    }
}
