/*
 * Stores timestamped snapshots in one SQLite table and maps each row to and from DataOs. A
 * snapshot holds transmit and receive byte counters, a text breakdown, battery level, temperature
 * and voltage, and a daysig string. Rows are written by addOsRecord and updateOsRecord, read back
 * by getOs, getAllOs and getLastXOs, and pruned by age, by id or all at once. Most methods open
 * their own handle through SQLiteOpenHelper and close it before returning. importDB and exportDB
 * copy the whole database file and call close() first, so no open handle holds it during the copy.
 */
package info.selmevia.taskmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DBHelperOs extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper compares this with the version stored in the file; a higher value calls
	 * onUpgrade, which here only logs, so an existing table keeps its old columns.
	 */
	public static final int DB_VERSION = 1;
	/**
	 * File name handed to SQLiteOpenHelper; importDB and exportDB resolve the same name through
	 * getDatabasePath, and exportDB also uses it as the exported file name.
	 */
	public static final String DB_NAME = "os"; 
	public static final String TABLE_OS = "os";
	/**
	 * Taken from the runtime class, so a subclass would log under its own name.
	 */
	private String logTag = this.getClass().getName();
	/**
	 * One formatter shared by every method on this instance, formatting in the device's default
	 * time zone. Its zero-padded, largest-unit-first pattern is what lets deleteOutdateRecord
	 * compare stored dates as plain strings.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Row id with AUTOINCREMENT, so SQLite does not hand out ids of deleted rows again and
	 * getLastXOs can order by it to reach the newest rows.
	 */
	public static final String TABLE_OS_IDPK = "idpk"; 
	public static final String TABLE_OS_TOTALTXBYTENUM = "totalTxByteNum"; 
	public static final String TABLE_OS_TOTALRXBYTENUM = "TotalRxByteNum"; 
	public static final String TABLE_OS_MOBILETXBYTENUM = "MobileTxByteNum"; 
	public static final String TABLE_OS_MOBILERXBYTENUM = "MobileRxByteNum"; 
	public static final String TABLE_OS_INTERFACEBREAKDOWNBYTESTR = "interfaceBreakdownByteStr"; 
	public static final String TABLE_OS_BATTERYLEVELNUM = "batteryLevelNum"; 
	public static final String TABLE_OS_BATTERYTEMPNUM = "batteryTempNum"; 
	public static final String TABLE_OS_BATTERYVOLTAGENUM = "batteryVoltageNum"; 
	public static final String TABLE_OS_DAYSIG = "daysig"; 
	
	/**
	 * Both date columns hold text written by dateFormat; the SQL default on createDate applies
	 * only to inserts that leave it out, which addOsRecord never does.
	 */
	public static final String TABLE_OS_CREATEDATE = "createDate"; 
	public static final String TABLE_OS_MODIFYDATE = "modifyDate";
	
	public DBHelperOs(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order here does not matter to the readers, which look every index up by name with
		// getColumnIndex. INTEGER columns hold 64-bit values, matching the long fields of DataOs.
		String strCreateTable = "CREATE TABLE " + TABLE_OS + " ("
		+ "" + TABLE_OS_IDPK + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "" + TABLE_OS_TOTALTXBYTENUM + " INTEGER, "
		+ "" + TABLE_OS_TOTALRXBYTENUM + " INTEGER, "
		+ "" + TABLE_OS_MOBILETXBYTENUM + " INTEGER, "
		+ "" + TABLE_OS_MOBILERXBYTENUM + " INTEGER, "
		+ "" + TABLE_OS_INTERFACEBREAKDOWNBYTESTR + " TEXT, "		
		+ "" + TABLE_OS_BATTERYLEVELNUM + " INTEGER, "		
		+ "" + TABLE_OS_BATTERYTEMPNUM + " INTEGER, "		
		+ "" + TABLE_OS_BATTERYVOLTAGENUM + " INTEGER, "		
		+ "" + TABLE_OS_DAYSIG + " TEXT, "	
		+ "" + TABLE_OS_CREATEDATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
		+ "" + TABLE_OS_MODIFYDATE + " TIMESTAMP );"; 
		// onCreate runs only when the database file does not exist yet, so editing this statement
		// changes nothing on installed databases unless a version bump is handled in onUpgrade.
		db.execSQL(strCreateTable);
				
		Log.d(logTag, "Creating DB...");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(logTag, "Upgrade DB from v" + oldVersion + " to v" + newVersion);

	}
	
	// Get number of records in OS table
	public int getOsCount() {
		// Counts by loading a cursor over every row and taking its size; an empty table gives 0.
		SQLiteDatabase db = this.getReadableDatabase();
		String strQry = "SELECT * FROM " + TABLE_OS;
		Cursor cursor = db.rawQuery(strQry, null);
		int intCount = cursor.getCount(); 
		cursor.close();
		db.close();
		return intCount;
	}
	
	/**
	 * Inserts one row from the getters of os, ignoring its idpk, createDate and modifyDate, and
	 * SQLite assigns the id. Returns the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	public long addOsRecord(DataOs os) {
		Date dateNow = new Date();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(TABLE_OS_TOTALTXBYTENUM, os.getTotaltxbytenum());
		values.put(TABLE_OS_TOTALRXBYTENUM, os.getTotalrxbytenum());
		values.put(TABLE_OS_MOBILETXBYTENUM, os.getMobiletxbytenum());
		values.put(TABLE_OS_MOBILERXBYTENUM, os.getMobilerxbytenum());
		values.put(TABLE_OS_INTERFACEBREAKDOWNBYTESTR, os.getInterfacebreakdownbytestr());
		values.put(TABLE_OS_BATTERYLEVELNUM, os.getBatterylevelnum());
		values.put(TABLE_OS_BATTERYTEMPNUM, os.getBatterytempnum());
		values.put(TABLE_OS_BATTERYVOLTAGENUM, os.getBatteryvoltagenum());
		values.put(TABLE_OS_DAYSIG, os.getDaysig());
		// Both dates come from the same Date, so a fresh row has identical createDate and
		// modifyDate in local time.
		values.put(TABLE_OS_MODIFYDATE, dateFormat.format(dateNow));
		values.put(TABLE_OS_CREATEDATE, dateFormat.format(dateNow));

		long lngRec = db.insert(TABLE_OS, null, values);
		db.close();
		return lngRec;
	}
	
	// Get 1 record by OS id
	public DataOs getOs(int id) {
		// Looks the row up by primary key with the id passed as a bound argument; idpk is unique,
		// so at most one row matches.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_OS, new String[] {
				TABLE_OS_IDPK,
				TABLE_OS_TOTALTXBYTENUM,
				TABLE_OS_TOTALRXBYTENUM,
				TABLE_OS_MOBILETXBYTENUM,
				TABLE_OS_MOBILERXBYTENUM,
				TABLE_OS_INTERFACEBREAKDOWNBYTESTR,
				TABLE_OS_BATTERYLEVELNUM,
				TABLE_OS_BATTERYTEMPNUM,
				TABLE_OS_BATTERYVOLTAGENUM,
				TABLE_OS_DAYSIG,
				TABLE_OS_CREATEDATE,
				TABLE_OS_MODIFYDATE}, 
				TABLE_OS_IDPK + "=?", 
				new String[] { String.valueOf(id) }, null, null, null, null);
		
		// An unknown id leaves the cursor before any row, so moveToFirst is false and the method
		// returns null after closing both cursor and database.
		if ( cursor != null ) {
			if ( cursor.moveToFirst() == false ) {
				cursor.close();
				db.close();
				return null;
			} else {
				int intPkColIndex = cursor.getColumnIndex(TABLE_OS_IDPK);
				int intTotaltxbytenumColIndex = cursor.getColumnIndex(TABLE_OS_TOTALTXBYTENUM);
				int intTotalrxbytenumColIndex = cursor.getColumnIndex(TABLE_OS_TOTALRXBYTENUM);
				int intMobiletxbytenumColIndex = cursor.getColumnIndex(TABLE_OS_MOBILETXBYTENUM);
				int intMobilerxbytenumColIndex = cursor.getColumnIndex(TABLE_OS_MOBILERXBYTENUM);
				int intInterfacebreakdownbytestrColIndex = cursor.getColumnIndex(TABLE_OS_INTERFACEBREAKDOWNBYTESTR);
				int intBatterylevelnumColIndex = cursor.getColumnIndex(TABLE_OS_BATTERYLEVELNUM);
				int intBatterytempnumColIndex = cursor.getColumnIndex(TABLE_OS_BATTERYTEMPNUM);
				int intBatteryvoltagenumColIndex = cursor.getColumnIndex(TABLE_OS_BATTERYVOLTAGENUM);
				int intDaysigColIndex = cursor.getColumnIndex(TABLE_OS_DAYSIG);
				int intCreateDateColIndex = cursor.getColumnIndex(TABLE_OS_CREATEDATE);
				int intModifyDateColIndex = cursor.getColumnIndex(TABLE_OS_MODIFYDATE);
				
				// Numeric columns are read as strings and parsed. A NULL in any of them makes
				// getString return null and parseLong throw NumberFormatException. Rows from
				// addOsRecord always fill them, because the getters return primitives.
				int intId = Integer.parseInt(cursor.getString(intPkColIndex));
				long totaltxbytenum = Long.parseLong(cursor.getString(intTotaltxbytenumColIndex));
				long totalrxbytenum = Long.parseLong(cursor.getString(intTotalrxbytenumColIndex));
				long mobiletxbytenum = Long.parseLong(cursor.getString(intMobiletxbytenumColIndex));

				long mobilerxbytenum = Long.parseLong(cursor.getString(intMobilerxbytenumColIndex));
				
				// Text columns are passed through as is, including null.
				String interfacebreakdownbytestr = cursor.getString(intInterfacebreakdownbytestrColIndex);
				long batterylevelnum = Long.parseLong(cursor.getString(intBatterylevelnumColIndex));
				long batterytempnum = Long.parseLong(cursor.getString(intBatterytempnumColIndex));
				long batteryvoltagenum = Long.parseLong(cursor.getString(intBatteryvoltagenumColIndex));
				String daysig = cursor.getString(intDaysigColIndex);
				String createDate = cursor.getString(intCreateDateColIndex);
				String modifyDate = cursor.getString(intModifyDateColIndex);

				// The all-arguments constructor needs exactly this parameter order; getAllOs and
				// getLastXOs fill the same fields through setters instead.
				DataOs os = new DataOs(
						intId, 
						totaltxbytenum, 
						totalrxbytenum, 
						mobiletxbytenum, 
						mobilerxbytenum, 
						interfacebreakdownbytestr, 
						batterylevelnum, 
						batterytempnum, 
						batteryvoltagenum, 
						daysig,
						createDate,
						modifyDate);
				
				cursor.close();
				db.close();
				return os;
			}
		} else {
			db.close();
			return null;
		}
	}
		
	
	// Get all records of OS
	public List<DataOs> getAllOs() {
		// The list is empty, never null, when the table has no rows. Rows come in whatever order
		// SQLite returns them, since the query has no ORDER BY.
		List<DataOs> listOs = new ArrayList<DataOs>();
		
		String strSql = "SELECT * FROM " + TABLE_OS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(strSql, null);
		
		// moveToFirst is false on an empty result and skips the loop; otherwise the body runs once
		// per row until moveToNext returns false.
		if (cursor.moveToFirst()) {
			do {
				// Column indexes are looked up again for each row, although they stay the same for
				// every row of one cursor.
				int intPkColIndex = cursor.getColumnIndex(TABLE_OS_IDPK);
				int intTotaltxbytenumColIndex = cursor.getColumnIndex(TABLE_OS_TOTALTXBYTENUM);
				int intTotalrxbytenumColIndex = cursor.getColumnIndex(TABLE_OS_TOTALRXBYTENUM);
				int intMobiletxbytenumColIndex = cursor.getColumnIndex(TABLE_OS_MOBILETXBYTENUM);
				int intMobilerxbytenumColIndex = cursor.getColumnIndex(TABLE_OS_MOBILERXBYTENUM);
				int intInterfacebreakdownbytestrColIndex = cursor.getColumnIndex(TABLE_OS_INTERFACEBREAKDOWNBYTESTR);
				int intBatterylevelnumColIndex = cursor.getColumnIndex(TABLE_OS_BATTERYLEVELNUM);
				int intBatterytempnumColIndex = cursor.getColumnIndex(TABLE_OS_BATTERYTEMPNUM);
				int intBatteryvoltagenumColIndex = cursor.getColumnIndex(TABLE_OS_BATTERYVOLTAGENUM);
				int intDaysigColIndex = cursor.getColumnIndex(TABLE_OS_DAYSIG);
				int intCreateDateColIndex = cursor.getColumnIndex(TABLE_OS_CREATEDATE);
				int intModifyDateColIndex = cursor.getColumnIndex(TABLE_OS_MODIFYDATE);
				
				// Parsing is the same as in getOs: a NULL numeric column throws
				// NumberFormatException and no list is returned.
				int intId = Integer.parseInt(cursor.getString(intPkColIndex));
				long totaltxbytenum = Long.parseLong(cursor.getString(intTotaltxbytenumColIndex));
				long totalrxbytenum = Long.parseLong(cursor.getString(intTotalrxbytenumColIndex));
				long mobiletxbytenum = Long.parseLong(cursor.getString(intMobiletxbytenumColIndex));
				long mobilerxbytenum = Long.parseLong(cursor.getString(intMobilerxbytenumColIndex));
				String interfacebreakdownbytestr = cursor.getString(intInterfacebreakdownbytestrColIndex);
				long batterylevelnum = Long.parseLong(cursor.getString(intBatterylevelnumColIndex));
				long batterytempnum = Long.parseLong(cursor.getString(intBatterytempnumColIndex));
				long batteryvoltagenum = Long.parseLong(cursor.getString(intBatteryvoltagenumColIndex));
				String daysig = cursor.getString(intDaysigColIndex);
				String createDate = cursor.getString(intCreateDateColIndex);
				String modifyDate = cursor.getString(intModifyDateColIndex);
								
				DataOs os = new DataOs();
				
				os.setIdpk(intId);
				os.setTotaltxbytenum(totaltxbytenum);
				os.setTotalrxbytenum(totalrxbytenum);
				os.setMobiletxbytenum(mobiletxbytenum);
				os.setMobilerxbytenum(mobilerxbytenum);
				os.setInterfacebreakdownbytestr(interfacebreakdownbytestr);
				os.setBatterylevelnum(batterylevelnum);
				os.setBatterytempnum(batterytempnum);
				os.setBatteryvoltagenum(batteryvoltagenum);
				os.setDaysig(daysig);
				os.setCreatedate(createDate);
				os.setModifydate(modifyDate);
				
				listOs.add(os);
				
			} while ( cursor.moveToNext() );
		}
		cursor.close();
		db.close();
		return listOs;
	}
	
	// Update existing record
	public int updateOsRecord(DataOs os) {
		// Writes every data column of os back to the row whose idpk equals os.getIdpk().
		// createDate is not in the values, so it keeps its insert time, while modifyDate becomes
		// now. Returns the number of rows changed, which is 0 when no row has that id.
		Date dateNow = new Date();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(TABLE_OS_TOTALTXBYTENUM, os.getTotaltxbytenum());
		values.put(TABLE_OS_TOTALRXBYTENUM, os.getTotalrxbytenum());
		values.put(TABLE_OS_MOBILETXBYTENUM, os.getMobiletxbytenum());
		values.put(TABLE_OS_MOBILERXBYTENUM, os.getMobilerxbytenum());
		values.put(TABLE_OS_INTERFACEBREAKDOWNBYTESTR, os.getInterfacebreakdownbytestr());
		values.put(TABLE_OS_BATTERYLEVELNUM, os.getBatterylevelnum());
		values.put(TABLE_OS_BATTERYTEMPNUM, os.getBatterytempnum());
		values.put(TABLE_OS_BATTERYVOLTAGENUM, os.getBatteryvoltagenum());
		values.put(TABLE_OS_DAYSIG, os.getDaysig());
		values.put(TABLE_OS_MODIFYDATE, dateFormat.format(dateNow));

		int count = db.update(TABLE_OS, 
				values, 
				TABLE_OS_IDPK + "=?", 
				new String[] { String.valueOf(os.getIdpk()) });
		db.close();
		return count;
	}
	
	// Delete a record 
	public void deleteOs(DataOs os) {
		// Deletes by os.getIdpk() alone; the other fields of os are ignored, and an id with no row
		// deletes nothing.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_OS, 
				TABLE_OS_IDPK + "=?", 
				new String[] { String.valueOf(os.getIdpk()) });
		db.close();
	}
	
	// Delete records older than 7 days
	public int deleteOutdateRecord(Context context) {
		// The cutoff is now minus seven calendar days in the default time zone, keeping the
		// current time of day; Calendar.add rolls the month and year as needed.
		Calendar calSevenDaysBefore =  Calendar.getInstance();
		calSevenDaysBefore.add(Calendar.DAY_OF_MONTH, -7);
		
		String strSevenDaysBefore = dateFormat.format(calSevenDaysBefore.getTime());
		// This works as a time comparison only because both sides use the dateFormat pattern. For
		// equal-length strings with the year first and every part zero-padded, string order equals
		// time order. For example, hour 09 against hour 10 on the same day compares '0' with '1',
		// so the earlier row sorts first.
		String strSqlWhere = TABLE_OS_CREATEDATE + " < '" + strSevenDaysBefore + "'";
		
		SQLiteDatabase db = this.getWritableDatabase();
		String[] sqlArgsList = null;
		
		// Returns how many rows were removed, 0 when none is older than the cutoff.
		int intRecordCount = db.delete(TABLE_OS, strSqlWhere, sqlArgsList);
		
		return intRecordCount;
	}
	
	// Clear all records
	public void clearAllRecords() {
		// With no condition given, every row is removed but the table stays. SQLite's
		// AUTOINCREMENT counter is not reset, so new ids continue after the highest id used.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_OS, "", null);
		db.close();
	}
	

	// Import os to os db
	public boolean importDB(Context context, String externalPath) throws IOException {
		// The file that SQLiteOpenHelper keeps for DB_NAME; the copy overwrites it in place.
		String internalDbPath = context.getDatabasePath(DB_NAME).getPath();
		String recordPath = externalPath;
		boolean result;
		// Closes the helper's open database before its file is overwritten, so no cached handle
		// keeps pointing at the old contents.
		this.close();
		
		File oldDB = new File(recordPath);
		File newDB = new File(internalDbPath);
		
		// A missing source file leaves the database untouched and gives false; I/O errors from the
		// copy propagate as IOException.
		if(oldDB.exists()){
			Util.copyFile(new FileInputStream(oldDB), new FileOutputStream(newDB));
			// Opening and closing the copied file right away makes SQLiteOpenHelper check its
			// stored version against DB_VERSION before later calls use it.
			this.getWritableDatabase().close();
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	// Export os to SD card
	public boolean exportDB(Context context) throws IOException {
		String internalDbPath = context.getDatabasePath(DB_NAME).getPath();
		boolean result;
		// Closes the helper before the file is copied, as importDB does; later calls reopen it
		// through getReadableDatabase or getWritableDatabase.
		this.close();
		
		File currentDB = new File(internalDbPath);
		
		if(currentDB.exists()){
			// The destination becomes the external storage root plus /task-manager-data/os, and
			// the folder is created when it is absent.
			String exportDBPath = Environment.getExternalStorageDirectory().getAbsolutePath();        
		    // When external storage is not mounted, nothing is written and false is returned.
		    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		        exportDBPath += "/task-manager-data";
		        File dbPathFolder = new File(exportDBPath);
		        if(!dbPathFolder.exists()) dbPathFolder.mkdirs();
		        
		        exportDBPath += "/" + DB_NAME;
		        
		        File newDB = new File(exportDBPath);
		        // An earlier export at the same path is removed before the copy.
		        if (newDB.exists()) newDB.delete();
		        
		        Util.copyFile(new FileInputStream(currentDB), new FileOutputStream(exportDBPath));
		        result = true;	    
		        
		    } else {
		    	Log.d(logTag, "SD card is not ready. Please try again later.");
		    	result = false;
		    }
		    
		} else {			
			// A missing internal file gives false, for instance before the database has ever been
			// opened.
			Log.d(logTag, internalDbPath + " do not exist.");
			result = false;
		}
		
		return result;
	}
	
	
	// Get last X OS from OS table
	public List<DataOs> getLastXOs(int count) {
		List<DataOs> listOs = new ArrayList<DataOs>();
		
		// Returns at most count rows, newest id first; ids 1 to 10 with count 3 give 10, 9, 8.
		// count goes straight into the SQL text, and SQLite reads a negative LIMIT as no limit, so
		// all rows come back then.
		String strSql = "SELECT * FROM " + TABLE_OS +  " ORDER BY " + TABLE_OS_IDPK + " DESC" + " LIMIT " + count;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(strSql, null);
		
		// Rows are mapped exactly as in getAllOs; an empty table or a count of 0 gives an empty
		// list.
		if (cursor.moveToFirst()) {
			do {
				int intPkColIndex = cursor.getColumnIndex(TABLE_OS_IDPK);
				int intTotaltxbytenumColIndex = cursor.getColumnIndex(TABLE_OS_TOTALTXBYTENUM);
				int intTotalrxbytenumColIndex = cursor.getColumnIndex(TABLE_OS_TOTALRXBYTENUM);
				int intMobiletxbytenumColIndex = cursor.getColumnIndex(TABLE_OS_MOBILETXBYTENUM);
				int intMobilerxbytenumColIndex = cursor.getColumnIndex(TABLE_OS_MOBILERXBYTENUM);
				int intInterfacebreakdownbytestrColIndex = cursor.getColumnIndex(TABLE_OS_INTERFACEBREAKDOWNBYTESTR);
				int intBatterylevelnumColIndex = cursor.getColumnIndex(TABLE_OS_BATTERYLEVELNUM);
				int intBatterytempnumColIndex = cursor.getColumnIndex(TABLE_OS_BATTERYTEMPNUM);
				int intBatteryvoltagenumColIndex = cursor.getColumnIndex(TABLE_OS_BATTERYVOLTAGENUM);
				int intDaysigColIndex = cursor.getColumnIndex(TABLE_OS_DAYSIG);
				int intCreateDateColIndex = cursor.getColumnIndex(TABLE_OS_CREATEDATE);
				int intModifyDateColIndex = cursor.getColumnIndex(TABLE_OS_MODIFYDATE);
				
				int intId = Integer.parseInt(cursor.getString(intPkColIndex));
				long totaltxbytenum = Long.parseLong(cursor.getString(intTotaltxbytenumColIndex));
				long totalrxbytenum = Long.parseLong(cursor.getString(intTotalrxbytenumColIndex));
				long mobiletxbytenum = Long.parseLong(cursor.getString(intMobiletxbytenumColIndex));
				long mobilerxbytenum = Long.parseLong(cursor.getString(intMobilerxbytenumColIndex));
				String interfacebreakdownbytestr = cursor.getString(intInterfacebreakdownbytestrColIndex);
				long batterylevelnum = Long.parseLong(cursor.getString(intBatterylevelnumColIndex));
				long batterytempnum = Long.parseLong(cursor.getString(intBatterytempnumColIndex));
				long batteryvoltagenum = Long.parseLong(cursor.getString(intBatteryvoltagenumColIndex));
				String daysig = cursor.getString(intDaysigColIndex);
				String createDate = cursor.getString(intCreateDateColIndex);
				String modifyDate = cursor.getString(intModifyDateColIndex);
								
				DataOs os = new DataOs();
				
				os.setIdpk(intId);
				os.setTotaltxbytenum(totaltxbytenum);
				os.setTotalrxbytenum(totalrxbytenum);
				os.setMobiletxbytenum(mobiletxbytenum);
				os.setMobilerxbytenum(mobilerxbytenum);
				os.setInterfacebreakdownbytestr(interfacebreakdownbytestr);
				os.setBatterylevelnum(batterylevelnum);
				os.setBatterytempnum(batterytempnum);
				os.setBatteryvoltagenum(batteryvoltagenum);
				os.setDaysig(daysig);
				os.setCreatedate(createDate);
				os.setModifydate(modifyDate);
				
				listOs.add(os);
				
			} while ( cursor.moveToNext() );
		}
		cursor.close();
		db.close();
		return listOs;
	}
}
