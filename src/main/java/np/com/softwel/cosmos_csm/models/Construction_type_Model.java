package np.com.softwel.cosmos_csm.models;

/**
 * One row of tbl_construction_type: an observation category and one of its types.
 */
public class Construction_type_Model {

    /**
     * Reads 0 when no row has set it.
     */
    public int id;
    public String observation_category;
    public String type;

    public String getObservation_category() {
        return observation_category;
    }

    public String getType() {
        return type;
    }
}
