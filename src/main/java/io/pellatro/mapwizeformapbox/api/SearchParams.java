/*
 * Carries the parameters of a search (query text, optional venue, organization and universe ids,
 * and object classes) and turns them into a JSON body through getJSONObject. The Builder starts
 * the query as an empty string and every other field as null, while the no-argument constructor
 * leaves all fields null. Optional fields that are null are left out of the JSON.
 */
package io.pellatro.mapwizeformapbox.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchParams {

    private String query;
    private String venueId;
    private String organizationId;
    private String universeId;
    /**
     * Sent as a JSON array under the singular key "objectClass"; there is no getter for it.
     */
    private String[] objectClasses;

    public SearchParams() {
    }

    public SearchParams(String query, String venueId, String organizationId, String universeId, String[] objectClasses) {
        this.query = query;
        this.venueId = venueId;
        this.organizationId = organizationId;
        this.universeId = universeId;
        this.objectClasses = objectClasses;
    }

    /**
     * Any JSONException while filling the object is caught and an empty JSONObject is returned
     * instead, so callers always get an object and never an exception.
     */
    public JSONObject getJSONObject() {
        JSONObject object;
        try {
            object = new JSONObject();
            // Written without a null check; org.json removes the key for a null value, so only a
            // null query drops "query" from the body.
            object.put("query", query);
            if (venueId != null) {
                object.put("venueId", venueId);
            }
            if (organizationId != null) {
                object.put("organizationId", organizationId);
            }
            if (universeId != null) {
                object.put("universeId", universeId);
            }

            if(objectClasses != null) {
                // Each array entry becomes one element, in order; an empty array still sends an
                // empty list under "objectClass".
                JSONArray classes = new JSONArray(objectClasses);
                object.put("objectClass", classes);
            }
        } catch (JSONException e) {
            object = new JSONObject();
        }
        return object;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getQuery() {
        return query;
    }

    public String getUniverseId() {
        return universeId;
    }

    public String getVenueId() {
        return venueId;
    }

    public static class Builder {

        /**
         * Defaults to "", so a built SearchParams sends a "query" key even when setQuery is never
         * called, unless setQuery is given null.
         */
        private String query = "";
        private String venueId = null;
        private String organizationId = null;
        private String universeId = null;
        private String[] objectClasses = null;

        public SearchParams build() {
            return new SearchParams (this.query,this.venueId,this.organizationId,this.universeId,this.objectClasses);
        }

        /**
         * The array is stored as passed, and getJSONObject reads it at call time, so changes made
         * to it before that call show up in the JSON.
         */
        public Builder setObjectClass(String[] objectClass) {
            this.objectClasses = objectClass;
            return this;
        }

        /**
         * Set the search's organization id
         * @param organizationId the organization id
         * @return the search param builder
         */
        public Builder setOrganizationId(String organizationId) {
            this.organizationId = organizationId;
            return this;
        }

        /**
         * Set the search's query
         * @param query the search query
         * @return the search param builder
         */
        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        /**
         * Set the search's universe id
         * @param universeId the universe id
         * @return the search param builder
         */
        public Builder setUniverseId(String universeId) {
            this.universeId = universeId;
            return this;
        }

        /**
         * Set the search's venue id
         * @param venueId the venue id
         * @return the search param builder
         */
        public Builder setVenueId(String venueId) {
            this.venueId = venueId;
            return this;
        }
    }

}
