/*
 * Holds one deal as plain fields, with one getter and one setter each. Nothing is checked or
 * converted, so each value reads back exactly as it was set. Because it is Serializable, a whole
 * Deal can go through Java serialization, which works here because every field is a primitive or a
 * String.
 */
package dvms.driverplus.model;

import java.io.Serializable;

/**
 * A deal from the app's server. Hot is "HOT" for a hot deal and "NONE" otherwise.
 * Image is the picture of the deal, avatar the picture of its map marker.
 */
public class Deal implements Serializable {

    /**
     * The String fields below stay null, and the numbers stay 0, until their setters run.
     */
    private int id;
    private String title;
    private String hotDescription;
    private String description;
    /**
     * Held as raw text; this class never compares it to "HOT" or "NONE".
     */
    private String hot;
    /**
     * Latitude and longitude are separate doubles, so a deal never given coordinates reads as 0,0.
     */
    private double latitude;
    private double longitude;
    /**
     * Both picture fields are Strings, and this class loads no image from them.
     */
    private String image;
    private String contact;
    private String address;
    private String phone;
    /**
     * Stored as given; nothing here checks that it is a valid URL.
     */
    private String link;
    private String avatar;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHotDescription() {
        return hotDescription;
    }

    public void setHotDescription(String hotDescription) {
        this.hotDescription = hotDescription;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHot() {
        return hot;
    }

    public void setHot(String hot) {
        this.hot = hot;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
