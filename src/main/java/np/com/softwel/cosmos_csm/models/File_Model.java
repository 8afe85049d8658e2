/*
 * A mutable holder with a getter and setter for each field. form_id ties a file to its
 * observation, which Observation_List uses to find the files to delete with it.
 */
package np.com.softwel.cosmos_csm.models;

/**
 * One row of tbl_file: a photo, audio clip or video of an observation.
 */
public class File_Model {

    public int id;
    public String form_id;
    /**
     * Joined to the report folder path to locate the file on disk.
     */
    public String file_name;
    public String file_note;
    public String file_type;
    /**
     * getFile_b and setFile_b hand over the array itself, so a change through one reference shows
     * through the other.
     */
    public byte[] file_b;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getForm_id() {
        return form_id;
    }

    public void setForm_id(String form_id) {
        this.form_id = form_id;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getFile_note() {
        return file_note;
    }

    public void setFile_note(String file_note) {
        this.file_note = file_note;
    }

    public String getFile_type() {
        return file_type;
    }

    public void setFile_type(String file_type) {
        this.file_type = file_type;
    }

    public byte[] getFile_b() {
        return file_b;
    }

    public void setFile_b(byte[] file_b) {
        this.file_b = file_b;
    }
}
