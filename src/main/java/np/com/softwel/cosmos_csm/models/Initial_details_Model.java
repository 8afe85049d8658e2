/*
 * Data holder for the report header that InitialDetailsActivity writes. db_name is the report
 * folder name, and uuid is the key that the report's observation rows share.
 */
package np.com.softwel.cosmos_csm.models;

/**
 * One row of tbl_initial_details: the report's road and visit.
 */
public class Initial_details_Model {

    public int ini_id;
    public String uuid;
    public String db_name;
    public String username;
    public String observer_name;
    public String state;
    public String lga;
    public String road_code;
    public String road_name;
    public String visit_date;
    /**
     * Empty when no D-year was set at save time.
     */
    public String dyear;

    public int getIni_id() {
        return ini_id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getState() {
        return state;
    }

    public String getLga() {
        return lga;
    }

    public String getRoad_code() {
        return road_code;
    }

    public String getRoad_name() {
        return road_name;
    }

    public String getVisit_date() {
        return visit_date;
    }

    public String getDyear() {
        return dyear;
    }
}
