package np.com.softwel.cosmos_csm.models;

/**
 * One report folder in the report lists.
 */
public class ReportListviewModel {

    /**
     * A folder name, road code_date_time, which the lists split on "_".
     */
    private String report_name;

    public String getReport_name() {
        return report_name;
    }

    public void setReport_name(String report_name) {
        this.report_name = report_name;
    }
}
