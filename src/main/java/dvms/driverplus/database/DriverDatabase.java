/*
 * Keeps vehicles, their petrol, oil and parts bills, and their reminder schedule in one SQLite
 * database, created and seeded by the nested open helper. Most methods open the static connection,
 * run their statements and close it again through the helper, so callers don't open or close
 * anything; getPartName is the one method that uses the connection without opening it. Schedule
 * rows carry a type code: 1 for general maintenance (created with the vehicle), 2 for oil (created
 * or moved forward by updateMaintenanceOil) and 3 for one part bill each (insertMaintenancePart).
 * The check methods report a row as due when a date lies within three days before its date or a km
 * lies within 500 km below its km. The done setters mute a row until one of the update methods
 * re-arms it.
 */
package dvms.driverplus.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dvms.driverplus.R;
import dvms.driverplus.model.Fare;
import dvms.driverplus.model.Member;
import dvms.driverplus.model.Ride;
import dvms.driverplus.model.Trip;
import dvms.driverplus.util.DriverUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Each instance builds its own helper, but all instances share the static connection field, so an
 * open or close through any instance changes what the others see.
 */
public class DriverDatabase {

    /**
     * Owns the database file; close() goes through it, and the next open gets a new connection
     * from it.
     */
    private DriverDatabaseHelper helper;
    /**
     * Static, so it is shared across instances and is replaced on each openRead or openWrite; it
     * holds no usable connection between a close and the next open.
     */
    static SQLiteDatabase database;

    /**
     * Readers of tab_bill_petrol fetch columns by position: 0 _id, 1 price, 2 capacity, 3
     * milestone, 4 station, 5 date, 6 vehicle, 7 note. Changing the column order changes those
     * indexes.
     */
    private static String createPetrolTableSql = "CREATE TABLE tab_bill_petrol (" + "_id INTEGER PRIMARY KEY autoincrement, "
            + "price REAL NOT NULL, "
            + "col_capacity INTEGER NOT NULL, "
            + "col_milestone REAL NOT NULL, "
            + "col_petrolstation TEXT, "
            + "col_date INTEGER, "
            + "col_vehicle INTEGER,"
            + "col_note TEXT );";

    /**
     * Positions used by the oil readers: 0 _id, 1 price, 2 oil type, 3 milestone, 4 date, 5
     * vehicle, 6 note, 7 state. Dates are epoch milliseconds.
     */
    private static String createOilTableSql = "CREATE TABLE tab_bill_oil ("
            + "_id INTEGER PRIMARY KEY autoincrement, "
            + "price REAL NOT NULL, "
            + "col_oil_type TEXT NOT NULL, "
            + "col_milestone REAL NOT NULL, "
            + "col_date INTEGER, "
            + "col_vehicle INTEGER,"
            + "col_note TEXT,"
            + "col_state INTEGER);";

    /**
     * Positions: 0 _id, 1 price, 2 part name, 3 quantity, 4 date, 5 vehicle, 6 note, 7 milestone,
     * 8 state. updateRemindParts compares the current odometer against col_milestone and writes
     * the 0/1/2 result into col_state.
     */
    private static String createPartsTableSql = "CREATE TABLE tab_bill_parts ("
            + "_id INTEGER PRIMARY KEY autoincrement, "
            + "price REAL NOT NULL, "
            + "col_partsname TEXT NOT NULL, "
            + "col_partsnumof INTEGER NOT NULL, "
            + "col_date INTEGER, "
            + "col_vehicle INTEGER,"
            + "col_note TEXT, col_milestone REAL,col_state INTEGER);";

    /**
     * _id has no autoincrement because insertVehicle assigns it. Readers fetch by position 0 to 17
     * in this order, with 5 purchase date, 6 km at purchase, 7 current odometer, 8 and 9 remind
     * date and km, 17 vehicle type. col_vec_km_oil and col_vec_km_parts hold the highest km seen
     * on an oil or parts bill.
     */
    private static String createVehicleTableSql = "CREATE TABLE tab_vehicle ("
            + "_id INTEGER PRIMARY KEY, "
            + "col_name TEXT NOT NULL, "
            + "col_regnum TEXT NOT NULL, "
            + "col_manufact TEXT NOT NULL, "
            + "col_avatar TEXT, " + "col_date INTEGER,"
            + "col_kmbuy REAL, "
            + "col_milestone REAL, "
            + "col_remind_date INTEGER, "
            + "col_remind_km REAL, "
            + "col_note TEXT,"
            + "col_vec_date_oil INTEGER,"
            + "col_vec_km_oil REAL,"
            + "col_vec_date_parts INTEGER,"
            + "col_vec_km_parts REAL,"
            + "col_state INTEGER, col_oil_state INTEGER, col_vec_type INTEGER"
            + ");";

    private static String createManufactTableSql = "CREATE TABLE tab_manufact ("
            + "_id INTEGER PRIMARY KEY autoincrement, "
            + "col_manufact TEXT NOT NULL"
            + ");";

    private static String createTypeOilTableSql = "CREATE TABLE tab_typeoil("
            + "_id INTEGER PRIMARY KEY autoincrement,"
            + "col_typeoil TEXT NOT NULL"
            + ");";

    /**
     * One row per reminder. col_type_state is 1 for maintenance, 2 for oil or 3 for a part, and
     * col_id_parts links a type-3 row to a tab_bill_parts _id. col_date and col_milestone are the
     * due date and due km. col_state_ok 1 mutes the row. Positions 0 to 7 in this order are used
     * by getDuePartIds and printScheduleStates.
     */
    private static String createScheduleTableSql = "CREATE TABLE tab_schedule_state("
            + "_id INTEGER PRIMARY KEY autoincrement,"
            + "col_vehicle INTEGER,"
            + "col_id_parts INTEGER,"
            + "col_type_state INTEGER, col_date INTEGER, col_milestone REAL, col_state_ok INTEGER, col_count_notice INTEGER"
            + ");";

    /**
     * Creating the helper does not touch the file; the database is created on the first open,
     * which runs onCreate.
     */
    public DriverDatabase(Context context) {
        helper = new DriverDatabaseHelper(context);

    }

    /**
     * Stores the writable connection in the shared static field, so any later call in the same
     * method uses it until close().
     */
    public void openWrite() {
        DriverUtils.logDebug("Open write");
        database = helper.getWritableDatabase();
    }

    public void openRead() {
        DriverUtils.logDebug("Open read");
        database = helper.getReadableDatabase();
    }

    /**
     * Closes every connection opened through this instance's helper; a method that still holds a
     * cursor on the shared field must not call another method that closes first.
     */
    public void close() {
        DriverUtils.logDebug("close connect");
        helper.close();

    }

    /**
     * Adds an armed schedule row (state_ok 0, notice count 0) with the given type code.
     * insertVehicle uses type 1 and updateMaintenanceOil uses type 2. Nothing checks for an
     * existing row of the same type, so a second call for one vehicle adds a second row.
     */
    private void insertSchedule(long vecID, long vecDate, double kmMilestone,
            int type) {
        ContentValues cvSchedule = new ContentValues();
        cvSchedule.put("col_vehicle", vecID);
        cvSchedule.put("col_type_state", type);
        cvSchedule.put("col_date", vecDate);
        cvSchedule.put("col_milestone", kmMilestone);
        cvSchedule.put("col_state_ok", 0);
        cvSchedule.put("col_count_notice", 0);

        openWrite();

        // insert returns the new row id, or -1 if SQLite rejects the row; only the log sees it.
        long idSchedule = database.insert("tab_schedule_state", null, cvSchedule);

        DriverUtils.logError("result insert Schedule " + idSchedule);
        close();
    }

    /**
     * Recomputes col_state on every parts bill of the vehicle by comparing the given odometer with
     * that bill's own km, using the same 500 km band as the vehicle states. It runs on a read
     * connection and updates each row as it walks the cursor.
     */
    private void updateRemindParts(long vecID, double kmMilestone) {
        
    	DriverUtils.logError("update Remind Parts km = [" + kmMilestone + "]");
        openRead();
        ContentValues cv;
        Cursor cursor = database.rawQuery(
                "select _id,col_milestone from tab_bill_parts where col_vehicle=?;",
                new String[]{"" + vecID});
        while (cursor.moveToNext()) {

            // Worked case for a bill at 10000 km: odometer 9400 is at or below 9500, so state 0;
            // 9700 gives 1; 10000 or more gives 2.
            double kmParts = cursor.getDouble(1);
            
            DriverUtils.logError("kmParts[" + kmParts + "]");
        
            cv = new ContentValues();

            // 0 = not due yet, 1 = due within 500 km, 2 = overdue
            if (kmMilestone <= kmParts - 500) {
                cv.put("col_state", 0);
            } else if (kmMilestone >= kmParts) {
                cv.put("col_state", 2);
            } else {
                cv.put("col_state", 1);
            }

            DriverUtils.logInfo("cv.toString()[" + cv.toString() + "]");
            
            // Matching on both vehicle and _id means only the row under the cursor changes, even
            // if _id values were shared across vehicles.
            long result = database.update("tab_bill_parts", cv,
                    "col_vehicle=? and _id=?", new String[]{"" + vecID,
                        "" + cursor.getInt(0)});
        }
        cursor.close();
        close();
    }

    /**
     * Replaces only the note column and returns the number of vehicle rows changed, 0 when the id
     * is unknown.
     */
    public int updateVehicleNote(int idVec, String note) {
        ContentValues cv = new ContentValues();
        cv.put("col_note", note);
        openWrite();
        int count = database.update("tab_vehicle", cv, "_id=?",
                new String[]{"" + idVec});
        close();
        
        return count;
    }

    /**
     * Stores the new odometer and, only if a vehicle row was changed, recomputes three things from
     * it: the maintenance state against col_remind_km, the oil state against col_vec_km_oil, and
     * every part bill's state through updateRemindParts. It returns the update count from the
     * first write, so 0 means no vehicle had that id and nothing else was touched.
     */
    public int updateVehicleMilestone(long vecID, double kmMilestone) {

        ContentValues cv = new ContentValues();
        cv.put("col_milestone", kmMilestone);
        openWrite();
        int result = database.update("tab_vehicle", cv, "_id=?",
                new String[]{"" + vecID});

       
        DriverUtils.logInfo("ket qua cap nhat [" + result + "]");
        
        // An unknown id leaves result 0 and skips every derived state, so stale states remain only
        // for vehicles that exist.
        if (result > 0) {
            Cursor cursor = database.rawQuery(
                    "select col_remind_km,col_vec_km_oil from tab_vehicle where _id=?;",
                    new String[]{"" + vecID});

            // Both values stay 0 if the select finds no row, and then any non-negative odometer
            // compares as overdue (state 2).
            double vec_kmMaintenance = 0, vec_km_Oil = 0;
            while (cursor.moveToNext()) {
                vec_kmMaintenance = cursor.getDouble(0);
                vec_km_Oil = cursor.getDouble(1);
            }
            cursor.close();

            // Example with remind km 10000 and oil km 6000: odometer 9600 gives col_state 1
            // (inside the last 500 km) and col_oil_state 2 (already past 6000).
            cv = new ContentValues();

            // 0 = not due yet, 1 = due within 500 km, 2 = overdue
            if (kmMilestone <= vec_kmMaintenance - 500) {
                cv.put("col_state", 0);
            } else if (kmMilestone >= vec_kmMaintenance) {
                cv.put("col_state", 2);
            } else {
                cv.put("col_state", 1);
            }
            DriverUtils.logError("km de so sanh [" + kmMilestone + "]");
            DriverUtils.logError("kmOil de so sanh [" + vec_km_Oil + "]");
            // Uses the same thresholds as above, but against the km of the latest oil bill
            // recorded on the vehicle.
            if (kmMilestone <= vec_km_Oil - 500) {
                cv.put("col_oil_state", 0);
            } else if (kmMilestone >= vec_km_Oil) {
                cv.put("col_oil_state", 2);
            } else {
                cv.put("col_oil_state", 1);
            }
            database.update("tab_vehicle", cv, "_id=?",
                    new String[]{"" + vecID});

            // Runs after the vehicle states are written; it reopens the connection itself, so the
            // outer close below follows its own close.
            updateRemindParts(vecID, kmMilestone);
        }
        close();
        return result;

    }

    /**
     * Raises the vehicle's last-oil km and last-oil date separately, each only when the new value
     * is larger, so an older bill entered later cannot move them back. It returns the update
     * count, or 0 when neither value is newer. Example: stored 8000 km and a later date; a bill at
     * 8200 km with an earlier date updates only the km.
     */
    public int updateLastOilRecord(long idVechicle, double kmMilestone,
            long date) {
        int result = 0;

        double vec_kmOil = 0;
        long vec_dateOil = 0;
        openRead();
        Cursor vecCursor = database.rawQuery(
                "select col_vec_km_oil,col_vec_date_oil from tab_vehicle where _id=?;",
                new String[]{"" + idVechicle});

        while (vecCursor.moveToNext()) {
            vec_kmOil = vecCursor.getDouble(0);
            vec_dateOil = vecCursor.getLong(1);
        }
        vecCursor.close();
        close();
        
        ContentValues vec_cv = new ContentValues();
        // A vehicle with no stored oil km reads as 0, so any positive km is written.
        if (kmMilestone > vec_kmOil) {
            vec_cv.put("col_vec_km_oil", kmMilestone);
        }
        if (date > vec_dateOil) {
            vec_cv.put("col_vec_date_oil", date);
        }

        // Skips the write when nothing is newer, which is why the result can be 0 even for an
        // existing vehicle.
        if (vec_cv.size() > 0) {
            openWrite();
            result = database.update("tab_vehicle", vec_cv, "_id = ?",
                    new String[]{"" + idVechicle});
            close();
        }

        return result;
    }

    /**
     * Same max-keeping logic as updateLastOilRecord, applied to the parts km and date columns of
     * the vehicle.
     */
    public int updateLastPartsRecord(long idVec, double kmMilestone, long date) {
        int result = 0;
        double vec_kmParts = 0;
        long vec_dateParts = 0;
        openRead();
        Cursor vecCursor = database.rawQuery(
                "select col_vec_km_parts,col_vec_date_parts from tab_vehicle where _id=?;",
                new String[]{"" + idVec});

        while (vecCursor.moveToNext()) {
            vec_kmParts = vecCursor.getDouble(0);
            vec_dateParts = vecCursor.getLong(1);
        }
        vecCursor.close();
        close();
        
        ContentValues vec_cv = new ContentValues();
        // Each field is compared on its own, so km and date may come from different bills.
        if (kmMilestone > vec_kmParts) {
            vec_cv.put("col_vec_km_parts", kmMilestone);
        }
        if (date > vec_dateParts) {
            vec_cv.put("col_vec_date_parts", date);
        }

        if (vec_cv.size() > 0) {
            openWrite();
            result = database.update("tab_vehicle", vec_cv, "_id = ?",
                    new String[]{"" + idVec});
            close();
        }

        

        return result;
    }

    /**
     * Deletes rows of the named table whose _id, compared as text, is one of the given strings,
     * and returns the number deleted from that table. For tab_bill_parts it also deletes the
     * schedule rows linked to those bills through col_id_parts. The array must not be empty: a
     * length of 0 makes new char[-1] throw NegativeArraySizeException.
     */
    public int deleteRows(String tableName, String[] listIDs) {
        int rowCount = 0;

        // one "?" placeholder per id: "?,?,...,?"
        String selection = "";
        // The table name goes into the delete call directly rather than as a bound argument, so it
        // must be one of the table names in the schema.
        if (tableName.equals("tab_bill_parts")) {

            DriverUtils.logError("CAST(_id AS TEXT) IN ("
                    + new String(new char[listIDs.length - 1]).replace("\0",
                            "?,") + "?)");

            // Building the placeholders: for 3 ids, new char[2] is two NUL characters, each
            // replaced by "?,", giving "?,?," plus the final "?" for IN (?,?,?).
            selection = "CAST(_id AS TEXT) IN ("
                    + new String(new char[listIDs.length - 1]).replace("\0",
                            "?,") + "?)";
            openWrite();
            rowCount = database.delete(tableName, selection, listIDs);
            
            // Removes the type-3 reminders of the deleted bills so that no schedule row points at
            // a missing part; its count is not added to the result.
            database.delete("tab_schedule_state",
                    "CAST(col_id_parts AS TEXT) IN ("
                    + new String(new char[listIDs.length - 1]).replace("\0",
                            "?,") + "?)", listIDs);
        } else {
            DriverUtils.logError("CAST(_id AS TEXT) IN ("
                    + new String(new char[listIDs.length - 1]).replace("\0",
                            "?,") + "?)");

            // Same placeholder string as the parts branch. CAST to TEXT makes the comparison match
            // the string arguments, such as "12", exactly.
            selection = "CAST(_id AS TEXT) IN ("
                    + new String(new char[listIDs.length - 1]).replace("\0",
                            "?,") + "?)";
            openWrite();
            rowCount = database.delete(tableName, selection, listIDs);
        }
        close();

        return rowCount;
    }

    /**
     * Stores an oil bill for the given vehicle and returns the new row id, or -1 if SQLite rejects
     * the row. The bill date must be non-null, since getTimeInMillis is called on it. col_state is
     * left empty.
     */
    public long insertOilBill(Trip data, long vehicleId) {
        long id = 0;

        ContentValues cv = new ContentValues();
        cv.put("price", data.getPrice());
        cv.put("col_oil_type", data.getOilType());
        cv.put("col_milestone", data.getMilestone());
        // Dates are stored as epoch milliseconds, the form the range queries compare against.
        cv.put("col_date", data.getDate().getTimeInMillis());
        cv.put("col_vehicle", vehicleId);
        cv.put("col_note", data.getNote());

        openWrite();
        id = database.insert("tab_bill_oil", null, cv);
        close();

        return id;
    }

    /**
     * Stores a parts bill with its km, which updateRemindParts later compares with the odometer.
     * It returns the row id, which insertMaintenancePart and deleteRows use as col_id_parts.
     */
    public long insertPartsBill(Ride data, long vehicleId) {
        long id = 0;

        ContentValues cv = new ContentValues();
        cv.put("price", data.getPrice());
        cv.put("col_partsname", data.getPartName());
        cv.put("col_partsnumof", data.getQuantity());
        cv.put("col_date", data.getDate().getTimeInMillis());
        cv.put("col_vehicle", vehicleId);
        cv.put("col_note", data.getNote());
        cv.put("col_milestone", data.getMilestone());

        openWrite();
        id = database.insert("tab_bill_parts", null, cv);
        close();

        return id;

    }

    /**
     * Unlike the oil and parts inserts, the vehicle id comes from the bill object itself, not from
     * a parameter.
     */
    public long insertPetrolBill(Fare data) {
        long id = 0;

        ContentValues cv = new ContentValues();
        cv.put("price", data.getPrice());
        cv.put("col_capacity", data.getCapacity());
        cv.put("col_milestone", data.getMilestone());
        cv.put("col_petrolstation", data.getPetrolStation());
        cv.put("col_date", data.getDate().getTimeInMillis());
        cv.put("col_vehicle", data.getVehicleId());
        cv.put("col_note", data.getNote());

        openWrite();
        id = database.insert("tab_bill_petrol", null, cv);
        close();

        return id;

    }

    /**
     * Assigns the next id itself, stores the vehicle with its odometer set to the km at purchase,
     * then creates its type-1 maintenance schedule row from the remind date and km. The date and
     * remind date must be non-null. It returns the insert result; the schedule row uses the
     * computed id.
     */
    public long insertVehicle(Member data) {
        long id = 0;

        openRead();
        // the new id is one past the last stored vehicle id
        Cursor cursor = database.rawQuery("select _id from tab_vehicle;", null);
        // With an empty table the first vehicle gets id 1.
        int idVec = 1;
        if (cursor.moveToLast()) {
            idVec = cursor.getInt(0) + 1;
        }
        cursor.close();
        close();

        ContentValues cv = new ContentValues();

        // The id is written explicitly, so the schedule row inserted below can reference the same
        // value.
        cv.put("_id", idVec);
        cv.put("col_name", data.getName());
        cv.put("col_regnum", data.getRegNumber());
        cv.put("col_manufact", data.getManufacturer());
        cv.put("col_kmbuy", data.getKmBuy());
        // Date and km values are passed as strings here; the INTEGER and REAL column affinity
        // makes SQLite store numeric text as numbers.
        cv.put("col_date", data.getDate().getTimeInMillis() + "");
        cv.put("col_milestone", data.getKmBuy());
        cv.put("col_remind_date", data.getRemindDate().getTimeInMillis() + "");
        cv.put("col_remind_km", data.getRemindKm() + "");
        cv.put("col_note", data.getNote());
        cv.put("col_vec_type", data.getType());

        DriverUtils.logDebug("=================");
        DriverUtils.logInfo("vechicle name " + data.getName());
        DriverUtils.logInfo("vec regnum " + data.getRegNumber());
        DriverUtils.logInfo("namufact " + data.getManufacturer());
        DriverUtils.logInfo("kmbuy " + data.getKmBuy());
        DriverUtils.logInfo("date " + data.getDateString());
        DriverUtils.logInfo("km milstone " + data.getKmBuy());
        DriverUtils.logInfo("note " + data.getNote());
        DriverUtils.logInfo("type " + data.getType());
        DriverUtils.logDebug("=================");

        openWrite();
        id = database.insert("tab_vehicle", null, cv);

        // insertSchedule opens and closes the connection itself, after the vehicle insert on the
        // connection opened above.
        insertSchedule(idVec, data.getRemindDate().getTimeInMillis(), data.getRemindKm(), 1);

        close();

        return id;

    }

    /**
     * Writes the fields of the edit form, and the remind date and km also into the vehicle's
     * type-1 schedule row, as insertVehicle does. A null remind date is stored as 0 (none). The
     * odometer and avatar are left as they are. Returns the number of vehicle rows changed.
     */
    public int updateVehicle(Member data) {
        // 0 stands for no remind date, matching the readers, which leave the remind date unset
        // when the column holds 0.
        long remindDate = 0;
        if (data.getRemindDate() != null) {
            remindDate = data.getRemindDate().getTimeInMillis();
        }
        ContentValues cv = new ContentValues();
        cv.put("col_name", data.getName());
        cv.put("col_regnum", data.getRegNumber());
        cv.put("col_manufact", data.getManufacturer());
        cv.put("col_kmbuy", data.getKmBuy());
        cv.put("col_date", data.getDate().getTimeInMillis());
        cv.put("col_remind_date", remindDate);
        cv.put("col_remind_km", data.getRemindKm());
        cv.put("col_note", data.getNote());
        cv.put("col_vec_type", data.getType());

        openWrite();
        int count = database.update("tab_vehicle", cv, "_id=?",
                new String[]{"" + data.getId()});
        close();

        // Only an existing vehicle gets its schedule row updated, and that resets its done flag as
        // well.
        if (count > 0) {
            updateMaintenanceVec(data.getId(), remindDate, data.getRemindKm());
        }
        return count;
    }

    /**
     * Loads one vehicle by id. If no row matches, the returned object is the one built with
     * Member(0), with none of the setters applied. The odometer column (position 7) is not read
     * here.
     */
    public Member getVehicle(int idVec) {
        Member vec = new Member(0);
        openRead();
        Cursor cursor = database.rawQuery(
                "select * from tab_vehicle where _id=?", new String[]{idVec
            + ""});

        if (cursor.moveToNext()) {
            vec.setId(cursor.getInt(0));

            DriverUtils.logError("id vec = " + vec.getId());

            vec.setName(cursor.getString(1));
            vec.setRegNumber(cursor.getString(2));
            vec.setManufacturer((cursor.getString(3)));

            if (cursor.getString(4) != null) {
                vec.setAvatar(cursor.getString(4));
            }

            // A stored 0 means no date, so the Calendar is only attached when the column is
            // non-zero.
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(cursor.getLong(5));
            if (cursor.getLong(5) != 0) {
                vec.setDate(date);
            }
            vec.setKmBuy(cursor.getDouble(6));

            date = Calendar.getInstance();
            date.setTimeInMillis(cursor.getLong(8));
            if (cursor.getLong(8) != 0) {

                vec.setRemindDate(date);
            }

            vec.setRemindKm(cursor.getDouble(9));

            if (cursor.getString(10) != null) {
                vec.setNote(cursor.getString(10));
            }

            // Position 17 is col_vec_type, the last column of tab_vehicle.
            vec.setType(cursor.getInt(17));

        }

        DriverUtils.logDebug("=================");
        DriverUtils.logInfo("vechicle name " + vec.getName());
        DriverUtils.logInfo("vec regnum " + vec.getRegNumber());
        DriverUtils.logInfo("namufact " + vec.getManufacturer());
        DriverUtils.logInfo("kmbuy " + vec.getKmBuy());
        DriverUtils.logInfo("date " + vec.getDateString());
        DriverUtils.logInfo("km milstone " + vec.getKmBuy());
        DriverUtils.logInfo("note " + vec.getNote());
        DriverUtils.logInfo("avatar " + vec.getAvatar());
        DriverUtils.logDebug("=================");

        cursor.close();
        close();
        return vec;
    }

    /**
     * Returns the name, or an empty string both when the id is unknown and when the stored name is
     * null.
     */
    public String getVehicleName(long vCCID) {
        String name = "";
        openRead();
        Cursor c = database.rawQuery(
                "select col_name from tab_vehicle where _id=?;", new String[]{vCCID
            + ""});

        while (c.moveToNext()) {
            name = c.getString(0);                                    

        }
        c.close();

        close();

        // SQL NULL comes back from getString as Java null, so callers never get null.
        if (name == null) {
            return "";
        }
        return name;
    }

    /**
     * Loads every vehicle with the same column mapping as getVehicle, plus the odometer, and then
     * computes its three due flags for the current moment: maintenance, oil, and any part. Each
     * flag comes from a separate method that reads the stored odometer and the schedule rows.
     */
    public List<Member> getAllVehicles() {
        List<Member> listData = new ArrayList<Member>();
        openRead();
        Cursor cursor = database.rawQuery("select * from tab_vehicle", null);

        while (cursor.moveToNext()) {

            Member vec = new Member();
            vec.setId(cursor.getInt(0));

            DriverUtils.logError("id vec = " + vec.getId());

            vec.setName(cursor.getString(1));
            vec.setRegNumber(cursor.getString(2));
            vec.setManufacturer(cursor.getString(3));

            if (cursor.getString(4) != null) {
                DriverUtils.logError("DB set path picture");
                vec.setAvatar(cursor.getString(4));
            }

            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(cursor.getLong(5));
            if (cursor.getLong(5) != 0) {
                vec.setDate(date);
            }
            vec.setKmBuy(cursor.getDouble(6));
            vec.setMilestone(cursor.getDouble(7));

            date = Calendar.getInstance();
            date.setTimeInMillis(cursor.getLong(8));
            if (cursor.getLong(8) != 0) {

                vec.setRemindDate(date);
            }

            vec.setRemindKm(cursor.getDouble(9));

            if (cursor.getString(10) != null) {
                vec.setNote(cursor.getString(10));
            }

            vec.setType(cursor.getInt(17));

            // The current time is captured once per vehicle and passed to all three checks, so
            // they judge the same instant.
            Calendar dateCheck = Calendar.getInstance();

            double milestone = getVehicleMilestone(vec.getId());

          
            // The odometer is passed as the km to check, so a reminder counts as due once that km
            // is within 500 below its due km.
            boolean state = checkMaintenanceVec(vec.getId(),
                    dateCheck.getTimeInMillis(), milestone);
            
            boolean stateOil = checkOilState(vec.getId(),
                    dateCheck.getTimeInMillis(), milestone);

            boolean statePart = checkPartState(vec.getId(),
                    dateCheck.getTimeInMillis(), milestone);

            vec.setMaintenanceDue(state);
            vec.setOilDue(stateOil);
            vec.setPartDue(statePart);

            listData.add(vec);
        }

        cursor.close();
        close();
        return listData;

    }

    /**
     * Petrol bills of one vehicle whose date lies in the closed range from startTime to endTime;
     * BETWEEN includes both ends. A null note becomes an empty string.
     */
    public List<Fare> getPetrolBills(long vCCID, long startTime, long endTime) {
        List<Fare> listData = new ArrayList<Fare>();
        openRead();

        // The numbers are bound as strings; the column affinity lets SQLite compare them as
        // numbers.
        Cursor cursor = database.rawQuery(
                "select * from tab_bill_petrol where (col_vehicle = ?) "
                + "and (col_date between ? and ?)", new String[]{vCCID
            + "", startTime + "", endTime + ""});

        while (cursor.moveToNext()) {

            long id = cursor.getLong(0);
            double price = cursor.getDouble(1);
            double capacity = cursor.getDouble(2);
            double milestone = cursor.getDouble(3);
            String petrolStation = cursor.getString(4);

            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(cursor.getLong(5));
            long vehicleId = cursor.getLong(6);
            String note = cursor.getString(7);
            if (note == null) {
                note = "";
            }

            // Each row becomes a Fare built with the argument 2, then filled field by field from
            // its column positions.
            Fare vecBill = new Fare(2);
            vecBill.setPrice(price);
            vecBill.setCapacity(capacity);
            vecBill.setId(id);

            vecBill.setMilestone(milestone);
            vecBill.setPetrolStation(petrolStation);
            vecBill.setDate(date);
            vecBill.setVehicleId(vehicleId);
            vecBill.setNote(note);

            listData.add(vecBill);
        }
        cursor.close();
        close();

        return listData;
    }

    /**
     * Oil bills of one vehicle within the closed date range. The note may be null, since it is not
     * defaulted as in the petrol readers.
     */
    public List<Trip> getOilBills(long vCCID, long startTime, long endTime) {
        List<Trip> listData = new ArrayList<Trip>();
        openRead();

        Cursor c = database.rawQuery(
                "select * from tab_bill_oil where (col_vehicle = ?) "
                + "and (col_date between ? and ?);", new String[]{vCCID
            + "", startTime + "", endTime + ""});

        while (c.moveToNext()) {

            Trip billData = new Trip(2);
            billData.setId(c.getLong(0));
            billData.setPrice(c.getDouble(1));
            billData.setOilType(c.getString(2));
            billData.setMilestone(c.getDouble(3));

            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(c.getLong(4));
            billData.setDate(date);

            billData.setNote(c.getString(6));

            // The vehicle id is taken from the argument, which equals col_vehicle for every row
            // the query matched.
            billData.setVehicleId(vCCID);
            listData.add(billData);

        }
        c.close();
        close();

        return listData;
    }

    /**
     * Parts bills of one vehicle within the closed date range; the row's km at position 7 is not
     * copied into the result.
     */
    public List<Ride> getPartsBills(long vCCID, long startTime, long endTime) {
        List<Ride> listData = new ArrayList<Ride>();
        openRead();

        Cursor c = database.rawQuery(
                "select * from tab_bill_parts where (col_vehicle = ?) "
                + "and (col_date between ? and ?);", new String[]{vCCID
            + "", startTime + "", endTime + ""});

        while (c.moveToNext()) {

            Ride billData = new Ride(2);
            billData.setId(c.getLong(0));
            billData.setPrice(c.getDouble(1));
            billData.setPartName(c.getString(2));
            billData.setQuantity(c.getInt(3));

            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(c.getLong(4));
            billData.setDate(date);

            billData.setNote(c.getString(6));

            // The narrowing cast keeps only the low 32 bits, which matters only for ids above the
            // int range.
            billData.setVehicleId((int) vCCID);
            listData.add(billData);
        }
        c.close();
        close();

        return listData;
    }

    /**
     * Replaces the stored picture path of the vehicle; the outcome only reaches the log, and an
     * unknown id changes nothing.
     */
    public void updateVehicleAvatar(long vecId, String pathAvatar) {

        DriverUtils.logError("Update Avatar");
        DriverUtils.logError("condition idVec = [" + vecId + "]");
        DriverUtils.logError("pathAvatar = [" + pathAvatar + "]");

        ContentValues cv = new ContentValues();
        cv.put("col_avatar", pathAvatar);
        openWrite();
        long result = database.update("tab_vehicle", cv, "_id=?",
                new String[]{vecId + ""});

        String state = "update " + result;
        if (result == 0) {
            state += " faile";
        } else {
            state += " success";
        }

        DriverUtils.logError(state);
        close();
        

    }

    /**
     * Returns the manufacturer at index 0 and the type as a decimal string at index 1. Both stay
     * null if no vehicle has that id.
     */
    public String[] getVehicleManufactAndType(long idVec) {
        String[] data = new String[2];
        openRead();
        Cursor c = database.rawQuery("select col_manufact,col_vec_type from tab_vehicle where _id=?;", new String[]{"" + idVec});
        while (c.moveToNext()) {
            data[0] = c.getString(0);
            // getInt returns 0 for a NULL type, so an existing vehicle never yields a null at
            // index 1.
            data[1] = c.getInt(1) + "";
        }

        c.close();
        close();

        return data;
    }

    /**
     * Every petrol bill of the vehicle with no date filter, mapped the same way as getPetrolBills.
     */
    public List<Fare> getPetrolBillsByVehicle(long idVec) {
        List<Fare> list = new ArrayList<Fare>();
        openRead();
        Cursor c = database.rawQuery(
                "select * from tab_bill_petrol where col_vehicle=?;", new String[]{idVec
            + ""});
        while (c.moveToNext()) {

            long id = c.getLong(0);
            double price = c.getDouble(1);
            double capicity = c.getDouble(2);
            double milestone = c.getDouble(3);
            String petrolStation = c.getString(4);

            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(c.getLong(5));
            long vehicleId = c.getLong(6);
            String note = c.getString(7);
            if (note == null) {
                note = "";
            }

            Fare bill = new Fare(2);
            bill.setPrice(price);
            bill.setCapacity(capicity);
            bill.setId(id);
            bill.setMilestone(milestone);
            bill.setPetrolStation(petrolStation);
            bill.setDate(date);
            bill.setVehicleId(vehicleId);
            bill.setNote(note);

            list.add(bill);

        }
        c.close();

        close();
        return list;
    }

    /**
     * Every oil bill of the vehicle with no date filter, mapped the same way as getOilBills.
     */
    public List<Trip> getOilBillsByVehicle(long idVec) {
        List<Trip> list = new ArrayList<Trip>();
        openRead();
        Cursor c = database.rawQuery(
                "select * from tab_bill_oil where col_vehicle=?;", new String[]{idVec
            + ""});
        while (c.moveToNext()) {

            Trip bill = new Trip(2);
            bill.setId(c.getLong(0));
            bill.setPrice(c.getDouble(1));
            bill.setOilType(c.getString(2));
            bill.setMilestone(c.getDouble(3));

            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(c.getLong(4));
            bill.setDate(date);

            bill.setNote(c.getString(6));

            bill.setVehicleId(idVec);

            list.add(bill);

        }
        c.close();

        close();
        return list;
    }

    /**
     * Every parts bill of the vehicle with no date filter, mapped the same way as getPartsBills.
     */
    public List<Ride> getPartsBillsByVehicle(long idVec) {
        List<Ride> list = new ArrayList<Ride>();
        openRead();
        Cursor c = database.rawQuery(
                "select * from tab_bill_parts where col_vehicle = ?;", new String[]{idVec
            + ""});
        while (c.moveToNext()) {

            Ride bill = new Ride(2);
            bill.setId(c.getLong(0));
            bill.setPrice(c.getDouble(1));
            bill.setPartName(c.getString(2));
            bill.setQuantity(c.getInt(3));

            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(c.getLong(4));
            bill.setDate(date);

            bill.setNote(c.getString(6));

            bill.setVehicleId((int) idVec);

            list.add(bill);

        }
        c.close();
        close();

        return list;
    }

    /**
     * The part bills of the vehicle that have a type-3 schedule row, i.e. a reminder that can be
     * edited. Each Ride carries only the bill id, the part name and the vehicle id.
     */
    public List<Ride> getRemindParts(int idVec) {
        List<Ride> list = new ArrayList<Ride>();
        openRead();
        Cursor c = database.rawQuery(
                "select p._id,p.col_partsname from tab_bill_parts p where p.col_vehicle=? "
                + "and exists (select 1 from tab_schedule_state s where s.col_id_parts=p._id "
                + "and s.col_type_state=3);", new String[]{idVec + ""});
        while (c.moveToNext()) {
            Ride part = new Ride(2);
            part.setId(c.getLong(0));
            part.setPartName(c.getString(1));
            part.setVehicleId(idVec);
            list.add(part);
        }
        c.close();
        close();

        return list;
    }

    /**
     * Deletes the vehicle and every bill and schedule row with its id, table by table on one
     * connection. It returns only the number of vehicle rows deleted, so 0 means the id was
     * unknown, though rows in the other tables with that id are still removed.
     */
    public int deleteVehicle(long vCCID) {
        int result = 0;

        openWrite();
        int rowVecTab = database.delete("tab_vehicle", "_id = ?",
                new String[]{vCCID
                    + "",});

        int rowOilTab = database.delete("tab_bill_oil", "col_vehicle = ?",
                new String[]{vCCID
                    + "",});

        int rowPetrolTab = database.delete("tab_bill_petrol", "col_vehicle = ?",
                new String[]{vCCID
                    + "",});

        int rowPartsTab = database.delete("tab_bill_parts", "col_vehicle = ?",
                new String[]{vCCID
                    + "",});

        int rowScheduleTab = database.delete("tab_schedule_state",
                "col_vehicle = ?", new String[]{vCCID
                    + "",});

        

        DriverUtils.logError("row del tab vehicle[" + rowVecTab + "]");
        DriverUtils.logError("row del tab Oil[" + rowOilTab + "]");
        DriverUtils.logError("row del tab Petrol[" + rowPetrolTab + "]");
        DriverUtils.logError("row del tab Parts[" + rowPartsTab + "]");
        

        DriverUtils.logError("row del tab Schedule[" + rowScheduleTab + "]");

        // The counts of the other tables are logged and otherwise discarded.
        result = rowVecTab;

        close();
        return result;
    }

    /**
     * Creates the schema on first open and fills the manufacturer and oil-type lookup tables from
     * string array resources. It keeps the context for those resource reads.
     */
    private static class DriverDatabaseHelper extends SQLiteOpenHelper {

        Context context;

        public DriverDatabaseHelper(Context context) {
            // Database file name and schema version 1; onCreate runs only when the file does not
            // exist yet.
            super(context, "DB_DRIVERPLUS", null, 1);
            System.out.println("new openhelper");
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createVehicleTableSql);
            db.execSQL(createPetrolTableSql);
            db.execSQL(createOilTableSql);
            db.execSQL(createPartsTableSql);
            db.execSQL(createScheduleTableSql);
            db.execSQL(createManufactTableSql);
            db.execSQL(createTypeOilTableSql);
            insertManufacturers(db);
            insertTypeOils(db);
        }

        /**
         * Inserts one row per entry of the manufacturer array, in array order, so autoincrement
         * ids follow that order.
         */
        public void insertManufacturers(SQLiteDatabase db) {
            String[] listManufact = context.getResources().getStringArray(
                    R.array.arr_manufacturers_motobike);
            String temp;
            for (int i = 0; i < listManufact.length; i++) {
                temp = listManufact[i];
                ContentValues cv = new ContentValues();
                cv.put("col_manufact", temp);
                db.insert("tab_manufact", null, cv);
            }
        }

        public void insertTypeOils(SQLiteDatabase db) {
            String[] listTypeOil = context.getResources().getStringArray(
                    R.array.arr_typeoil);
            String temp;
            for (int i = 0; i < listTypeOil.length; i++) {
                temp = listTypeOil[i];
                ContentValues cv = new ContentValues();
                cv.put("col_typeoil", temp);
                db.insert("tab_typeoil", null, cv);
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            System.out.println("Mo ket noi DB");
        }

        /**
         * Has an empty body; with version 1 in the constructor it is not reached until that number
         * is raised.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * One string per vehicle in the form name, tab, id, tab, registration number, such as
     * "Car\t3\tAB-123", so callers split on the tab character to get the id back.
     */
    public List<String> getVehicleList() {
        List<String> list = new ArrayList<String>();

        openRead();

        Cursor c = database.rawQuery(
                "select col_name,_id,col_regnum from tab_vehicle", null);

        String name, license;
        int idvec;
        while (c.moveToNext()) {
            name = c.getString(0);
            idvec = c.getInt(1);
            license = c.getString(2);
            // A null name or plate is concatenated as the text "null".
            list.add(name + "\t" + idvec + "\t" + license);
        }

        c.close();

        close();

        return list;
    }

    /**
     * Adds an oil type to the lookup table. Any exception is caught and dropped, so the method
     * returns normally whether or not the row was added.
     */
    public void insertTypeOil(String string) {
        try {

            ContentValues cv = new ContentValues();
            cv.put("col_typeoil", string);
            openWrite();
            database.insert("tab_typeoil", null, cv);
            close();
        } catch (Exception ex) {

        }

    }

    /**
     * Returns every stored oil type in query order, seeded rows first and then the ones added
     * later.
     */
    public List<String> getTypeOils() {
        List<String> list = new ArrayList<String>();

        openRead();

        Cursor c = database.rawQuery("select col_typeoil from tab_typeoil",
                null);

        String name;
        while (c.moveToNext()) {
            name = c.getString(0);

            list.add(name);
        }

        c.close();

        close();

        return list;
    }

    /**
     * Returns the number of vehicle rows, 0 for an empty table.
     */
    public int countVehicles() {
        int count = 0;
        openRead();
        Cursor cursor = database.rawQuery("select count(*) from tab_vehicle;", null);
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        close();
        return count;
    }

    /**
     * Returns the ids of all vehicles, or null rather than an empty array when there are none, so
     * callers must check for null.
     */
    public long[] getVehicleIds() {
        long[] listIdVec = null;
        openRead();
        Cursor cursor = database
                .rawQuery("select _id from tab_vehicle;", null);
        // The array is sized from getCount before iterating, so the loop fills exactly that many
        // slots.
        if (cursor.getCount() > 0) {
            listIdVec = new long[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                listIdVec[i] = cursor.getLong(0);
                i++;
            }
        }
        cursor.close();
        close();
        return listIdVec;
    }

    /**
     * Returns the stored odometer of the vehicle, or 0 when the id matches no row.
     */
    public double getVehicleMilestone(long idVec) {
        double km = 0;

        openRead();

        Cursor c = database.rawQuery(
                "select col_milestone from tab_vehicle where _id=?;",
                new String[]{idVec + ""});

        // The value is read only when exactly one row matches.
        if (c.getCount() == 1) {
            while (c.moveToNext()) {
                km = c.getDouble(0);
            }
        }
        c.close();
        close();
        return km;
    }

    /**
     * True when the vehicle's single type-1 row is armed and either the check date falls within
     * three days up to and including its due date, or the check km falls within 500 km below its
     * due km, excluding the due km itself and a due km of 0. Example with due 10000 km: 9600 gives
     * true, while 10000 and 9400 give false. No row, several rows or a muted row give false.
     */
    public boolean checkMaintenanceVec(long idVec, long dateCheck,
            double kmCheck) {
        boolean result = false;
        openRead();
        Cursor cursor = database
                .rawQuery(
                        "select _id,col_date,col_milestone,col_state_ok from tab_schedule_state where col_vehicle=? and col_type_state=?;",
                        new String[]{idVec + "", "1"});

        // Requiring exactly one row means a vehicle with a duplicated type-1 row is never reported
        // as due.
        if (cursor.getCount() == 1) {
            while (cursor.moveToNext()) {
                // Position 3 is col_state_ok; 1 means the reminder was marked done and is skipped.
                if (cursor.getInt(3) == 0) {
                    long dateDB = cursor.getLong(1);
                    double kmDB = cursor.getDouble(2);

                    DriverUtils.logInfo("date DB [" + dateDB + "] >< dateCheck["
                            + dateCheck + "]");
                    DriverUtils.logInfo("km DB [" + kmDB + "] >< kmCheck[" + kmCheck + "]");
                    boolean isDateOK = false;
                    boolean isKMOK = false;

                    // three days in milliseconds
                    long RANGE_DATE = 3 * 24 * 60 * 60 * 1000;
                    DriverUtils.logInfo("date - RANGE_DATE = [" + (dateDB - RANGE_DATE)
                            + "]");
                    // 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms, which fits in an int, so the
                    // product does not overflow before widening to long.
                    double RANGE_KM = 500;
                    DriverUtils.logInfo("km - RANGE_KM = [" + (kmDB - RANGE_KM) + "]");
                    SimpleDateFormat df = new SimpleDateFormat(
                            "dd/MM/yyyy HH:mm");

                    DriverUtils.logInfo("Date = " + df.format(new Date(dateDB)));
                    DriverUtils.logInfo("DateCheck = "
                            + df.format(new java.util.Date(dateCheck)));

                    DriverUtils.logInfo("dateCheck >= (date - RANGE_DATE) "
                            + (dateCheck >= (dateDB - RANGE_DATE)));
                    DriverUtils.logInfo("dateCheck<=date " + (dateCheck <= dateDB));
                    // check date
                    if (dateCheck >= dateDB - RANGE_DATE && dateCheck <= dateDB) {
                        isDateOK = true;
                    } else {
                        isDateOK = false;
                    }
                    // The upper bound is strict, so the km window is 500 wide and ends just below
                    // the due km.
                    if (kmCheck >= kmDB - RANGE_KM && kmCheck < kmDB) {
                        isKMOK = true;
                    } else {
                        isKMOK = false;
                    }
                    // A due km of 0 means no km target, so only the date can make the reminder
                    // due.
                    if (kmDB == 0) {
                        isKMOK = false;
                    }

                    DriverUtils.logError("checkStateVec");
                    DriverUtils.logError("isDateOK = [" + isDateOK + "]");
                    DriverUtils.logError("isKMOK = [" + isKMOK + "]");
                    // Either window suffices; a date past the due date with a km outside the
                    // window returns false.
                    if (isDateOK || isKMOK) {
                        result = true;
                    } else {
                        result = false;
                    }
                }

            }
        }
        cursor.close();
        close();
        return result;

    }

    /**
     * Same test as checkMaintenanceVec, applied to the vehicle's type-2 oil row.
     */
    public boolean checkOilState(long idVec, long dateCheck, double kmCheck) {
        boolean result = false;
        openRead();
        Cursor cursor = database
                .rawQuery(
                        "select _id,col_date,col_milestone,col_state_ok from tab_schedule_state where col_vehicle=? and col_type_state=?;",
                        new String[]{idVec + "", "2"});
        if (cursor.getCount() == 1) {
            while (cursor.moveToNext()) {
                if (cursor.getInt(3) == 0) {
                    long dateDB = cursor.getLong(1);
                    double kmDB = cursor.getDouble(2);
                    boolean isDateOK = false;
                    boolean isKMOK = false;

                    // Worked date case: with a due date D, a check time 2 days before D gives
                    // true, and 4 days before or any time after D gives false.
                    long RANGE_DATE = 3 * 24 * 60 * 60 * 1000;
                    double RANGE_KM = 500;
                    // so sanh voi date dung dat
                    if (dateCheck >= dateDB - RANGE_DATE
                            && dateCheck <= dateDB) {
                        isDateOK = true;
                    } else {
                        isDateOK = false;
                    }
                    if (kmCheck >= kmDB - RANGE_KM && kmCheck < kmDB) {
                        isKMOK = true;
                    } else {
                        isKMOK = false;
                    }
                    if (kmDB == 0) {
                        isKMOK = false;
                    }

                    
                    DriverUtils.logError("checkStateOil");
                    DriverUtils.logError("isDateOK = [" + isDateOK + "]");
                    DriverUtils.logError("isKMOK = [" + isKMOK + "]");
                    if (isDateOK || isKMOK) {
                        result = true;
                    } else {
                        result = false;
                    }
                }

            }
        }
        cursor.close();
        close();
        return result;

    }

    /**
     * Sets the due date and km of the vehicle's type-1 row and re-arms it by clearing the done
     * flag and the notice count. Nothing is inserted when the vehicle has no such row.
     */
    public void updateMaintenanceVec(long idVec, long date, double kmMilestone) {
        ContentValues cv = new ContentValues();
        cv.put("col_date", date);
        cv.put("col_milestone", kmMilestone);
        cv.put("col_state_ok", 0);
        cv.put("col_count_notice", 0);

        openWrite();
        long result = database.update("tab_schedule_state", cv,
                "col_vehicle=? and col_type_state=?", new String[]{idVec + "",
                    "1"});

        DriverUtils.logError("updateMaintenanceVec result[" + result + "]");
        
        close();
    }

    /**
     * Adds an armed type-3 reminder for one part bill. Calling it twice for the same part leaves
     * two rows, which checkPartState and getDuePartIds both iterate.
     */
    public void insertMaintenancePart(long idVec, long date,
            double kmMilestone, long idPart) {
        ContentValues cv = new ContentValues();
        cv.put("col_vehicle", idVec);
        cv.put("col_type_state", 3);
        cv.put("col_id_parts", idPart);
        cv.put("col_date", date);
        cv.put("col_milestone", kmMilestone);
        cv.put("col_state_ok", 0);
        cv.put("col_count_notice", 0);
        openWrite();

        long result = database.insert("tab_schedule_state", null, cv);

        DriverUtils.logError("insertMaintenancePart result [" + result + "]");
        
        close();

    }

    /**
     * Sets a new due date and km on the type-3 row of this part and re-arms it. Returns the
     * number of rows changed, 0 when the part has no such row.
     */
    public long updateMaintenancePart(long idVec, long date,
            double kmMilestone, long idPart) {
        ContentValues cv = new ContentValues();
        cv.put("col_date", date);
        cv.put("col_milestone", kmMilestone);
        cv.put("col_state_ok", 0);
        cv.put("col_count_notice", 0);
        openWrite();
        long result = database.update("tab_schedule_state", cv,
                "col_vehicle=? and col_type_state=? and col_id_parts=?",
                new String[]{idVec + "", "3", idPart + ""});

        DriverUtils.logError("updateMaintenancePart result [" + result + "]");

        close();
        return result;
    }

    /**
     * True as soon as any armed type-3 row of the vehicle is inside the three-day or 500 km
     * window. Unlike the maintenance and oil checks, it accepts any number of rows and has no
     * separate rule for a due km of 0.
     */
    public boolean checkPartState(long idVec, long dateCheck, double kmCheck) {
        boolean result = false;
        openRead();
        Cursor cursor = database
                .rawQuery(
                        "select _id,col_date,col_milestone,col_state_ok from tab_schedule_state where col_vehicle=? and col_type_state=?;",
                        new String[]{idVec + "", "3"});

        // Rows are tested in query order; the loop stops at the first match, so later rows are not
        // examined.
        while (cursor.moveToNext()) {
            if (cursor.getInt(3) == 0) {
                long dateDB = cursor.getLong(1);
                double kmDB = cursor.getDouble(2);
                boolean isDateOK = false;
                boolean isKMOK = false;

                long RANGE_DATE = 3 * 24 * 60 * 60 * 1000;
                double RANGE_KM = 500;
                // so sanh voi date dung dat
                if (dateCheck >= dateDB - RANGE_DATE && dateCheck <= dateDB) {
                    isDateOK = true;
                } else {
                    isDateOK = false;
                }
                if (kmCheck >= kmDB - RANGE_KM && kmCheck < kmDB) {
                    isKMOK = true;
                } else {
                    isKMOK = false;
                }

                
                DriverUtils.logError("checkStatePart");
                DriverUtils.logError("isDateOK = [" + isDateOK + "]");
                DriverUtils.logError("isKMOK = [" + isKMOK + "]");
                if (isDateOK || isKMOK) {
                    result = true;
                    break;
                }

            }
        }

        cursor.close();
        close();
        return result;
    }

    /**
     * Moves the vehicle's oil reminder forward, or creates it if absent. With a type-2 row
     * present, due km and due date are each replaced only by a larger value, and a replacement
     * re-arms the row. Example: stored 5000 km, new 4800 km with a later date changes only the
     * date and clears the done flag.
     */
    public void updateMaintenanceOil(long idVec, long date, double kmMilestone) {

        openRead();

        Cursor cursor = database
                .rawQuery(
                        "select col_milestone,col_date from tab_schedule_state where col_vehicle=? and col_type_state=?;",
                        new String[]{idVec + "", "2"});

        // Only the first type-2 row is read, and the update below then writes to every type-2 row
        // of the vehicle.
        if (cursor.moveToNext()) {
            double dbKm = cursor.getDouble(0);
            long dbDate = cursor.getLong(1);
            cursor.close();
            close();
            ContentValues cv = new ContentValues();

            // Keeping the larger value means an older oil bill entered later cannot pull the
            // reminder back.
            if (kmMilestone > dbKm) {
                cv.put("col_milestone", kmMilestone);
            }
            if (date > dbDate) {
                cv.put("col_date", date);
            }

            // Re-arming happens only when a value actually moved; otherwise the done flag and
            // notice count are left as they were.
            if (cv.size() > 0) {
                cv.put("col_state_ok", 0);
                cv.put("col_count_notice", 0);

                openWrite();

                long result = database.update("tab_schedule_state", cv,
                        "col_vehicle=? and col_type_state=?", new String[]{
                            idVec + "", "2"});

                DriverUtils.logError("updateMaintenanceOil result[" + result + "]");

                close();
            }

        } else {
            cursor.close();
            close();
            // The cursor and connection are closed first because insertSchedule opens its own
            // connection.
            insertSchedule(idVec, date, kmMilestone, 2);
        }

    }

    /**
     * Mutes the vehicle's type-1 reminder by setting col_state_ok to 1, so checkMaintenanceVec
     * returns false for it until updateMaintenanceVec resets the flag.
     */
    public void setVehicleDone(long idVec) {
        ContentValues cv = new ContentValues();
        cv.put("col_state_ok", 1);

        DriverUtils.logError("IDVEC de cap nhat State DoneVec [" + idVec + "]");
        openWrite();
        long result = database.update("tab_schedule_state", cv,
                "col_vehicle=? and col_type_state=?", new String[]{idVec + "",
                    "1"});

        close();
    }

    /**
     * Mutes the oil reminder until updateMaintenanceOil moves its km or date forward, which resets
     * the flag.
     */
    public void setOilDone(long idVec) {
        ContentValues cv = new ContentValues();
        cv.put("col_state_ok", 1);
        openWrite();
        long result = database.update("tab_schedule_state", cv,
                "col_vehicle=? and col_type_state=?", new String[]{idVec + "",
                    "2"});

        close();
    }

    /**
     * Mutes the type-3 reminders of one part of the vehicle, every duplicate row included, until
     * updateMaintenancePart re-arms them.
     */
    public void setPartDone(long idVec, long idPart) {
        ContentValues cv = new ContentValues();
        cv.put("col_state_ok", 1);

        DriverUtils.logInfo("idVec = [" + idVec + "]");
        DriverUtils.logInfo("idPart = [" + idPart + "]");

        openWrite();
        long result = database.update("tab_schedule_state", cv,
                "col_vehicle=? and col_type_state=? and col_id_parts=?",
                new String[]{idVec + "", "3", idPart + ""});

        DriverUtils.logInfo("Update Done parts [" + result + "]");

        close();

    }

    /**
     * Returns the part bill ids (col_id_parts) of every armed type-3 row of the vehicle that is
     * due now by the three-day or 500 km window, judged against the stored odometer. A part with
     * duplicate due rows appears once per row.
     */
    public List<Long> getDuePartIds(long idVec) {

        List<Long> list = new ArrayList<Long>();
        long currentDate = Calendar.getInstance().getTimeInMillis();
        // This call opens and closes the connection before the openRead below.
        double currentKm = getVehicleMilestone(idVec);
        
        openRead();

        Cursor cursor = database
                .rawQuery(
                        "select * from tab_schedule_state where col_vehicle=? and col_type_state=?;",
                        new String[]{idVec + "", "3"});

        while (cursor.moveToNext()) {
            // Positions follow the schedule table: 6 is col_state_ok, 4 the due date, 5 the due
            // km, 2 the linked part id.
            if (cursor.getInt(6) == 0) {
                long dueDate = cursor.getLong(4);
                double dueKM = cursor.getDouble(5);
                boolean isDateDue = false;
                boolean isKmDue = false;

                long RANGE_DATE = 3 * 24 * 60 * 60 * 1000;
                double RANGE_KM = 500;
                if (currentDate >= dueDate - RANGE_DATE
                        && currentDate <= dueDate) {
                    isDateDue = true;
                } else {
                    isDateDue = false;
                }
                // Here the km bound includes the due km itself, so an odometer exactly at the due
                // km counts as due, while checkPartState uses a strict bound.
                if (currentKm >= dueKM - RANGE_KM && currentKm <= dueKM) {
                    isKmDue = true;
                } else {
                    isKmDue = false;
                }

                if (isDateDue || isKmDue) {
                    // The part's bill id is returned, not the schedule row id, so callers can pass
                    // it to getPartName or setPartDone.
                    list.add(cursor.getLong(2));
                }

            }
        }
        cursor.close();
        close();

        return list;
    }

    /**
     * Looks up a part bill's name and returns an empty string when no bill has that id. It neither
     * opens nor closes the connection, so it must be called while another method has the shared
     * connection open.
     */
    public String getPartName(long idPart) {
        String name = "";
        DriverUtils.logError("getPartNAme");
        // Runs on whatever connection the static field currently holds.
        Cursor cursor = database.rawQuery("select col_partsname from tab_bill_parts where _id=?;", new String[]{idPart + ""});
        if (cursor.moveToNext()) {
            DriverUtils.logError("cursor.getString(0)");
            name = cursor.getString(0);
        }
        cursor.close();
        
        DriverUtils.logError("Name Part[" + name + "]");
        return name;
    }

    /**
     * Writes every schedule row to the log as one line, in table column order, with the date
     * formatted as day, month, year and time.
     */
    public void printScheduleStates() {
        openRead();

        Cursor cursor = database.rawQuery("select * from tab_schedule_state;",
                null);
        
        DriverUtils.logInfo("id --- idVec --- idParts --- typestate --- date -- km --- stateok --- countnotice");
        int id, counNotice, typeState, parts, stateOK;
        // One Calendar is reused across rows; each row sets its time before it is formatted.
        Calendar date = Calendar.getInstance();
        double km;
        long idVec;
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        while (cursor.moveToNext()) {

            id = cursor.getInt(0);
            
            idVec = cursor.getLong(1);

            parts = cursor.getInt(2);
            typeState = cursor.getInt(3);
            date.setTimeInMillis(cursor.getLong(4));

            km = cursor.getDouble(5);

            stateOK = cursor.getInt(6);
            counNotice = cursor.getInt(7);

            DriverUtils.logInfo("" + id + " --- " + idVec + " --- " + parts + " --- "
             + typeState + " ---" + df.format(date.getTime()) + " --- " + 
             km + " --- " + stateOK + " --- " + counNotice);
             
        }
        cursor.close();
        close();
    }
}
