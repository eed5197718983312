package dvms.driverplus.model;

/**
 * The reply of HttpPoster: code is the HTTP status, name the body.
 */
public class Category {

    private int code;
    private String name;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
