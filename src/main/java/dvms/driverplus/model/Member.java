/*
 * Describes one vehicle with plain fields. Its identity rests on id alone, since equals and
 * hashCode read nothing else. Both date getters format through one helper that turns a missing
 * date into an empty string. loadAvatar decodes the photo at a reduced sample and then scales it,
 * or draws the app icon instead.
 */
package dvms.driverplus.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import dvms.driverplus.R;
import dvms.driverplus.util.DriverUtils;

import java.io.File;
import java.util.Calendar;

/**
 * A vehicle, one row of tab_vehicle. Distances are in km. Position 1 marks the "add" tile that
 * ends the vehicle list.
 */
public class Member {

    /**
     * Set only by Member(int); the no-argument constructor leaves it 0.
     */
    private int position;
    private int id;
    private String name;
    private String regNumber;
    private String manufacturer;
    /** path of the photo file */
    private String avatar;
    /** purchase date */
    private Calendar date;
    private double kmBuy;
    /** current odometer reading */
    private double milestone;
    /** null when there is no date reminder */
    private Calendar remindDate;
    /** 0 when there is no km reminder */
    private double remindKm;
    private String note;
    /** 0 motorbike, 1 car */
    private int type;
    /**
     * The three due flags are stored as set; nothing in this class derives them from milestone,
     * remindKm or remindDate.
     */
    private boolean maintenanceDue;
    private boolean oilDue;
    private boolean partDue;

    public Member() {
    }

    public Member(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegNumber() {
        return regNumber;
    }

    public void setRegNumber(String regNumber) {
        this.regNumber = regNumber;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    /** the purchase date as d-M-yyyy, the form of the date pickers */
    public String getDateString() {
        // An unset purchase date gives an empty string, not an exception.
        return format(date);
    }

    public double getKmBuy() {
        return kmBuy;
    }

    public void setKmBuy(double kmBuy) {
        this.kmBuy = kmBuy;
    }

    public double getMilestone() {
        return milestone;
    }

    public void setMilestone(double milestone) {
        this.milestone = milestone;
    }

    public Calendar getRemindDate() {
        return remindDate;
    }

    public void setRemindDate(Calendar remindDate) {
        this.remindDate = remindDate;
    }

    /**
     * Gives the remind date in the same d-M-yyyy form, or "" when there is none.
     */
    public String formatExpiry() {
        return format(remindDate);
    }

    public double getRemindKm() {
        return remindKm;
    }

    public void setRemindKm(double remindKm) {
        this.remindKm = remindKm;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isMaintenanceDue() {
        return maintenanceDue;
    }

    public void setMaintenanceDue(boolean maintenanceDue) {
        this.maintenanceDue = maintenanceDue;
    }

    public boolean isOilDue() {
        return oilDue;
    }

    public void setOilDue(boolean oilDue) {
        this.oilDue = oilDue;
    }

    public boolean isPartDue() {
        return partDue;
    }

    public void setPartDue(boolean partDue) {
        this.partDue = partDue;
    }

    /**
     * Single d and M give no zero padding, so day 5 of month 3 begins "5-3-". A null calendar
     * returns "" before getTime could throw.
     */
    private static String format(Calendar calendar) {
        if (calendar == null) {
            return "";
        }
        return DriverUtils.formatDate(calendar.getTime(), "d-M-yyyy");
    }

    /**
     * The photo scaled to width x height, or the app icon when there is no readable photo.
     */
    public Bitmap loadAvatar(Context context, int width, int height) {
        Bitmap bitmap = null;
        if (avatar != null && new File(avatar).exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first decode reads only the image size, not its pixels, so measuring a large
            // photo costs little memory.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(avatar, options);
            // Doubles the sample while the halved size still covers the target on both sides. For
            // example, a 2000x1500 photo asked for at 300x300 stops at 4 (500x375), because 2000/8
            // falls below 300.
            int sample = 1;
            while (options.outWidth / (sample * 2) >= width
                    && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            // Fresh options turn inJustDecodeBounds off, so this decode returns pixels at the
            // chosen sample.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            // For data that is not an image this is null, and the code falls through to the icon
            // below.
            bitmap = BitmapFactory.decodeFile(avatar, options);
        }
        if (bitmap == null) {
            // The icon is stretched to fill a new width x height bitmap, which already has the
            // asked size and so skips scaling.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Drawable icon = context.getResources().getDrawable(R.drawable.ic_launcher);
            icon.setBounds(0, 0, width, height);
            icon.draw(new Canvas(bitmap));
            return bitmap;
        }
        // Only a decoded photo reaches here; scaleBitmap receives the height first, then the
        // width.
        return DriverUtils.scaleBitmap(bitmap, height, width);
    }

    /** Vehicles are the same when their ids are (the list's indexOf relies on it). */
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) gives false.
        return o instanceof Member && ((Member) o).id == id;
    }

    @Override
    public int hashCode() {
        // This matches equals, so Members work as hash keys. Changing the id while a Member sits
        // in a HashSet or HashMap would strand it there.
        return id;
    }
}
