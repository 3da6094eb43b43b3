/*
 * Gives access to an encrypted SQLCipher database of POSTAZIONI rows holding coordinates, a
 * description and other columns. getInstance builds the adapter, whose DatabaseHelper copies the
 * prepared database file from the app assets into the databases folder when the file is missing or
 * when checkDonor is true. open then opens that file with ENC_KEY and keeps the handle in mDb.
 * Call open before any query, since every query method uses mDb directly. close releases the
 * handle through the helper.
 */
package com.zenlelor.speedcameras_en.util;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenlelor.speedcameras_en.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

@SuppressLint("SdCardPath")
public class CryptoDbAdapter {
	
	private static final String TAG = "DbAdapter";

	/**
	 * Key passed to openDatabase on every open; the copied asset must be encrypted with this same
	 * key.
	 */
	private static final String ENC_KEY="YOUR_DB_ENCRYPTION_KEY";

	static final Object mLock = new Object();
	private SharedPreferences prefs;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final int DATABASE_VERSION = 1;

	//Tabella postazioni tabella
    public static final String KEY_POSTAZIONI_DESCRIZIONE = "DESCRIZIONE";
	public static final String KEY_POSTAZIONI_LATITUDINE = "LATITUDE";
	public static final String KEY_POSTAZIONI_LONGITUDINE = "LONGITUDE";
	public static final String KEY_POSTAZIONI_LIMITE = "LIMITE";
	public static final String KEY_POSTAZIONI_TIPO = "TIPO";
	public static final String KEY_POSTAZIONI_VERSO = "VERSO";
	public static final String KEY_POSTAZIONI_ID = "_id";

	private static final String POSTAZIONI_TABLE = "POSTAZIONI";


	private final Context mCtx; 
	private CryptoDbAdapter(Context ctx, boolean checkDonor) {
		this.mCtx = ctx;
		this.mDbHelper = new DatabaseHelper(mCtx);
		this.mDbHelper.createDataBase("/data/data/com.zenlelor.speedcameras_en/databases/", checkDonor);
	}

	static CryptoDbAdapter dbadapter;
	/**
	 * With checkDonor false, the existing instance is returned and is created only the first time.
	 * With checkDonor true, a new adapter is always built, which deletes and recopies the database
	 * file and becomes the instance every later caller gets.
	 */
	public static CryptoDbAdapter getInstance(Context context, boolean checkDonor) {
		synchronized (mLock) {
			if(dbadapter==null&&checkDonor==false){
				dbadapter = new CryptoDbAdapter(context,checkDonor);
			}else if(checkDonor==true){
				dbadapter = new CryptoDbAdapter(context,checkDonor);
			}
			return dbadapter;
		}
	}
	
	/**
	 * Apre il database.
	 * @return puntatore a se stesso
	 * @throws SQLException
	 */
	public CryptoDbAdapter open() throws SQLException {
		// Reuses an open handle; a new one is opened only when mDb is null or was closed, such as
		// after close().
		if(!isOpen())mDb = mDbHelper.getWritableDatabase("/data/data/com.zenlelor.speedcameras_en/databases/");
		return this;
	}
	public boolean isOpen(){
		boolean response=false;
			if(mDb!=null)
				if(mDb.isOpen())response=true;
		return response;
	}
	/** chiude il db */
	public void close() {
		// The helper's close shuts the same database object that mDb refers to, so isOpen reports
		// false afterwards.
		mDbHelper.close();
	}
	//************************************************
	// POSTAZIONI_TABLE
	//************************************************

	public long queryInserimentoGenerica( String idPunto) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_POSTAZIONI_ID, idPunto);
		// Inserts a row holding only _id, or overwrites an existing row with that _id, leaving the
		// other columns empty. It returns the row id, or -1 on error.
		return mDb.replace(POSTAZIONI_TABLE, null, initialValues);
	}

	public boolean queryDeleteGenerica( long id) {
		return mDb.delete(POSTAZIONI_TABLE, KEY_POSTAZIONI_ID + "=" + id, null) > 0;
	}

	/**
	 * Full query di tutte le postazioni
	 * @return Cursore contenente il risultato della query
	 */
	public Cursor loadItemsGenerica() { 
		return mDb.query(true, POSTAZIONI_TABLE,
				new String[] {KEY_POSTAZIONI_ID+ " AS _id",KEY_POSTAZIONI_DESCRIZIONE},
				null, null, null, null, null, null);
	}

	/**
	 * Full query della singola postazioni
	 * @param id codice della postazione
	 * @return Cursore contenente il risultato della query
	 */
	public Cursor loadItemGenerica(long id) throws SQLException {
		Cursor mCursor =
			mDb.query(true, POSTAZIONI_TABLE,
					new String[] {KEY_POSTAZIONI_ID,KEY_POSTAZIONI_DESCRIZIONE},
					KEY_POSTAZIONI_ID + "=" + id,
					null, null, null, null, null);
		// Moves to the first row so the caller can read it directly; when no row matches,
		// moveToFirst returns false and the cursor has no current row.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor loadPostazioni(String lat, String lon) {
		// Keeps rows where (lat difference × 111)² + (lon difference × 67)² < 5². For differences
		// of 0.03 and 0.05 this gives 3.33² + 3.35² ≈ 22.3, which is under 25, so that row is
		// returned.
		Cursor res = mDb.query(true, POSTAZIONI_TABLE,
				new String[] {KEY_POSTAZIONI_ID,KEY_POSTAZIONI_DESCRIZIONE,KEY_POSTAZIONI_LATITUDINE,KEY_POSTAZIONI_LONGITUDINE,
            KEY_POSTAZIONI_LIMITE,
            KEY_POSTAZIONI_TIPO,
            KEY_POSTAZIONI_VERSO},
				"("+KEY_POSTAZIONI_LATITUDINE +"- "+lat+")"+"*("+KEY_POSTAZIONI_LATITUDINE+"- "+lat+ ")*111*111"+"+"+"("+KEY_POSTAZIONI_LONGITUDINE +"- "+lon+")"+"*("+KEY_POSTAZIONI_LONGITUDINE+"- "+lon+ ")*67*67"+"<5*5", null, null, null, null, null);
		return res;
	}
	
	//************************************************
	// Database Helper: gestisce la creazione del db
	//************************************************

	/**
	 *
	 * 
	 * Helper di SQliteDatabase che permette la generazione del database, se
	 * nn già presente e la gestione dell'aggiornamento
	 *
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		 private SQLiteDatabase myDataBase;
         private final Context myContext;
		
		public DatabaseHelper(Context context) {
			// The platform helper's onCreate and onUpgrade do nothing, so the schema comes
			// entirely from the copied asset. loadLibs must run before SQLCipher opens anything.
			super(context, "db2sen_sqlite", null, DATABASE_VERSION);
			myContext = context;
			SQLiteDatabase.loadLibs(context);
		}

		/** crea il db nella cartella del programma copiandolo da assets.
		 * Cancella eventuali vecchi db presenti nella cartella. */
		public void createDataBase(String DB_PATH, boolean checkDonor) { 

			// check if file exists
			File f = new File(DB_PATH + "db2sen_sqlite");
			if (!f.exists() || checkDonor){
			 	Main.logWrite(TAG, "il db non esiste o è la prima volta apro l'app per il db, cancello eventuali vecchi e lo copio da assets");
			 	
			 	// cancella eventuali preesistenti sqlite
			 	File dir= new File(DB_PATH);
				if(dir.isDirectory()) {
					String[] children = dir.list();
					for (int i = 0; i < children.length; i++)
					{
						// Case-insensitive regex: the name must end in "sqlit" followed by any
						// number of "e", so "db2sen_sqlite" matches and "db2sen_sqlite-journal"
						// does not.
						if (children[i].matches("(?i).*sqlite*")){
							Main.logWrite(TAG, "elimino i vecchi file:"+children[i]);
							new File(dir,children[i]).delete();
						}
					}
				}
				
				//creao la cartella e lo inserisco nella cartella del programma
				this.getReadableDatabase();
	            this.close();
	            try {
	                    InputStream myInput = myContext.getAssets().open("db2sen_sqlite");
	                    OutputStream myOutput = new FileOutputStream(DB_PATH+ "db2sen_sqlite");
	                    byte[] buffer = new byte[1024];
	                    int length;
	                    while ((length = myInput.read(buffer))>0){
	                            myOutput.write(buffer, 0, length);
	                    }
	                    myOutput.flush();
	                    myOutput.close();
	                    myInput.close();
	            } catch (IOException e) {

		}
		}
	}
		public SQLiteDatabase getWritableDatabase(String DB_PATH) throws SQLException{

	        // This is an overload, not an override: it opens the copied file with SQLCipher in
	        // read-write mode and remembers it so close can shut it.
	        myDataBase = SQLiteDatabase.openDatabase(DB_PATH + "db2sen_sqlite", ENC_KEY, null, SQLiteDatabase.OPEN_READWRITE);
	        
	        return myDataBase;
		}

		@Override
	    public synchronized void close() {

	        // Closes the SQLCipher handle first, then the platform helper's own database if it
	        // opened one.
	        if(myDataBase != null)
	            myDataBase.close();

	        super.close();

		}
		
		@Override
		public void onCreate(android.database.sqlite.SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {	
			onCreate(db);
		}
	}

}
