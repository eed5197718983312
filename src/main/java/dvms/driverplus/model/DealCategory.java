package dvms.driverplus.model;

/**
 * A deal category: its name, its id on the app's server and the URL of its icon.
 */
public class DealCategory {

    private String label;
    private String code;
    private String value;

    public DealCategory(String label, String code, String value) {
        this.label = label;
        this.code = code;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }
}
