package np.com.softwel.cosmos_csm.models;

/**
 * One entry of a report's observation list: its form id, category and item (type).
 */
public class Observation_Model {

    public int id;
    public String form_id;
    /**
     * A row inserted by Add has no category until NewConstructionObservation saves it.
     */
    public String observation_category;
    public String type;
}
