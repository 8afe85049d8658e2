/*
 * A plain data holder whose public fields are read through getters; it has no setters and does no
 * checks, so each value is whatever was assigned to the field.
 */
package np.com.softwel.cosmos_csm.models;

/**
 * One row of tbl_construction_observation_details. The observation_item column is kept in
 * const_type and altitude in elevation.
 */
public class Construction_Observation_Model {

    public String cons_id;
    public String uuid;
    /**
     * Links the row to its files, which Observation_List looks up by form id.
     */
    public String form_id;
    public String observation_category;
    public String const_type;
    public String location;
    public String observation_notes;
    public String quality_rating;
    /**
     * Latitude, longitude and elevation are primitives, so they read 0.0 when nothing is assigned,
     * never null.
     */
    public double latitude;
    public double longitude;
    public double elevation;
    public String date;

    public String getCons_id() {
        return cons_id;
    }

    public String getForm_id() {
        return form_id;
    }

    public String getObservation_category() {
        return observation_category;
    }

    public String getConst_type() {
        return const_type;
    }

    public String getLocation() {
        return location;
    }

    public String getObservation_notes() {
        return observation_notes;
    }

    public String getQuality_rating() {
        return quality_rating;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getElevation() {
        return elevation;
    }

    public String getDate() {
        return date;
    }
}
