package np.com.softwel.cosmos_csm.models;

/**
 * A road of tbl_road_code. The text fields start as "" so a model that no row filled reads as
 * empty, not null.
 */
public class RoadCodeModel {

    public String state_code = "";
    public String lga_code = "";
    public String dcode = "";
    /**
     * Matched against the code spinner to keep the name spinner on the same road.
     */
    public String road_code = "";
    public String road_name = "";
    public String dyear = "";
    /**
     * Coordinates read 0.0 when unset, unlike the text fields, which read "".
     */
    public double latitude;
    public double longitude;

    public String getRoad_code() {
        return road_code;
    }

    public String getRoad_name() {
        return road_name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
