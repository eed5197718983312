package dvms.driverplus.model;

/**
 * A row of the drawer menus. Type 2 is the language header row of the left menu, 1 a normal row.
 */
public class MenuItem2 {

    private String title;
    private int type;

    public MenuItem2(String title, int type) {
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }
}
