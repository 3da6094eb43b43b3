/*
 * Keeps a local SQLite record of in-app products and their orders, and answers whether a product
 * counts as bought. Callers take the single adapter from getInstance, call open, and seed the
 * products with initialize. Each billing order then goes to updatePurchaseOrder, which stores it
 * in the history table, recounts the product's orders and rewrites the product row with a check
 * value hashed from the product id, purchase time, state and ANDROID_ID. isItemPurchased
 * recomputes that value from the stored row and reports a validity period only when the two agree.
 * All times in the tables are in seconds.
 */
package com.zenlelor.speedcameras_en.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;

import com.zenlelor.speedcameras_en.Main;
import com.zenlelor.speedcameras_en.billing.BillingConsts.PurchaseState;

import java.math.BigInteger;

/**
 * One adapter per process wraps an SQLiteOpenHelper and the database handle it hands out. Every
 * query and write method uses mDb, which stays null until open has run.
 */
public class DbPurchaseAdapter 
{
	/**
	 * Lazily builds the single instance under mLock, so concurrent first calls share one adapter.
	 * The context of the first call is the one kept, and contexts passed later are ignored.
	 */
	public static DbPurchaseAdapter getInstance(Context context){
		synchronized (mLock) {
			if (dbadapter==null){
				dbadapter=new DbPurchaseAdapter(context);
			}
			return dbadapter;
		}
	}

	/**
	 * Set once by getInstance and never reset here, even after close.
	 */
	static DbPurchaseAdapter dbadapter;
    private static final String TAG = "PurchaseDatabase";

    private static final String DATABASE_NAME = "kpautovelox.db";
    private static final int DATABASE_VERSION = 1;
    
    /**
     * Grace period of one day, 86,400 seconds. It is added to validity windows and allows purchase
     * times slightly in the future.
     */
    public static int NUMERO_SECONDI_TOLLERANZA=24*60*60;
	/**
	 * Validity windows in seconds: 30 days is 2,592,000, 375 days is 32,400,000 and 33 days is
	 * 2,851,200.
	 */
	public static int NUMERO_SECONDI_VALIDITA_ABBONAMENTO_FACEBOOK=30*24*60*60; 
	public static int NUMERO_SECONDI_VALIDITA_ABBONAMENTO_ANNUO=375*24*60*60;
	public static int NUMERO_SECONDI_VALIDITA_ABBONAMENTO_MENSILE=33*24*60*60;
	
	/**
	 * Spans before the end of a window: 5 days is 432,000 seconds and 9 days is 777,600.
	 */
	public static int NUMERO_SECONDI_ALLA_FINE_PER_WARNING_FACEBOOK=5*24*60*60;
	public static int NUMERO_SECONDI_ALLA_FINE_PER_WARNING_ABBONAMENTO=9*24*60*60; 
	
	/**
	 * Negative sentinels returned by isItemPurchased. They stay apart from a remaining validity,
	 * which is never negative for a non-negative periodoValidita, so callers can test the sign.
	 */
	public static int PRODOTTO_NON_ACQUISTATO=-1;
	public static int ABBONAMENTO_SCADUTO=-2;


    // tutti i prodotti
    private static final String PURCHASED_ITEMS_TABLE_NAME = "pkd";
    /**
     * Column names of the product table. kpis holds the decimal string of the check value, and kps
     * holds a state ordinal, with -1 for a product not yet bought.
     */
    public static final String KEY_PURCHASED_ITEM_ID = "kpid";
    public static final String KEY_PURCHASED_ITEM_TYPE = "kpit";
    public static final String KEY_PURCHASED_ITEM_NAME = "kpin";
    public static final String KEY_PURCHASED_QUANTITY = "kpq";
    static final String KEY_PURCHASED_STATE = "kps";
    static final String KEY_PURCHASED_PURCHASE_TIME = "kppt";
    public static final String KEY_PURCHASED_ID = "_id";
    public static final String KEY_PURCHASED_IS = "kpis";
    
    // acquisti
    private static final String PURCHASE_HISTORY_TABLE_NAME = "hky";
	/**
	 * The history key is the billing order id, stored as TEXT PRIMARY KEY, which lets
	 * insertOrder's replace overwrite an order that arrives again rather than add a second row.
	 */
	static final String KEY_HISTORY_ID = "_id";
	static final String KEY_HISTORY_ITEM_ID = "khi";
	static final String KEY_HISTORY_STATE = "khs";
	static final String KEY_HISTORY_PURCHASE_TIME = "khpt";
	static final String KEY_HISTORY_TIME = "kht";
	static final String KEY_HISTORY_DEVELOPER_PAYLOAD = "khdp";
    
	
	/**
	 * Creates both tables on first open. When DATABASE_VERSION rises above the version stored on
	 * the device, it drops and recreates them, losing all stored purchases.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
        Context dbmctx;
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            dbmctx = context;
            BillingConsts.logWrite(TAG , "creazione database helper");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE "+PURCHASE_HISTORY_TABLE_NAME+
                    "("+KEY_HISTORY_ID+" TEXT PRIMARY KEY, "+
            			 KEY_HISTORY_STATE+" INTEGER, "+
            			 KEY_HISTORY_ITEM_ID+" TEXT, "+
            			 KEY_HISTORY_DEVELOPER_PAYLOAD+" TEXT, "+
            			 KEY_HISTORY_PURCHASE_TIME+" INTEGER, "+
            			 KEY_HISTORY_TIME+" INTEGER "+
            				" )");
            // _id autoincrements, but rows are looked up by kpid everywhere, and nothing in this
            // schema makes kpid unique.
            db.execSQL("CREATE TABLE "+PURCHASED_ITEMS_TABLE_NAME+
                    "("+KEY_PURCHASED_ID+" INTEGER PRIMARY KEY autoincrement, "+
            			 KEY_PURCHASED_ITEM_ID+" TEXT, "+
            			 KEY_PURCHASED_ITEM_NAME+" TEXT, "+
            			 KEY_PURCHASED_ITEM_TYPE+" TEXT, "+
            			 KEY_PURCHASED_QUANTITY+" INTEGER, "+
            			 KEY_PURCHASED_STATE+" INTEGER, "+
            			 KEY_PURCHASED_PURCHASE_TIME+" INTEGER, "+
            			 KEY_PURCHASED_IS+" TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
        	BillingConsts.logWrite(TAG, "Upgrading database from version " +
                    oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Both tables are dropped before onCreate runs so its CREATE TABLE statements, which
            // have no IF NOT EXISTS, do not fail.
            db.execSQL("DROP TABLE IF EXISTS "+PURCHASE_HISTORY_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS "+PURCHASED_ITEMS_TABLE_NAME);
            onCreate(db);
        }
    }    

    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;
    private final Context mCtx;
    static final Object mLock = new Object();

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    private DbPurchaseAdapter(Context ctx) {
        this.mCtx = ctx;
        
        mDbHelper = new DatabaseHelper(mCtx);
    }

    /**
     * Open the purchase database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public DbPurchaseAdapter open() throws SQLException {
        BillingConsts.logWrite(TAG, "open");
    	// Reuses an already open handle, so repeated open calls are cheap. getWritableDatabase
    	// triggers onCreate or onUpgrade on first use.
    	if(!isOpen()){
    		mDb = mDbHelper.getWritableDatabase();
    	}
        return this;
    }
    /**
     * Check if Database is open
     * 
     * @return true if the database is open
     */
    public boolean isOpen() {
    	boolean response = false;
		if(mDb != null){
			if(mDb.isOpen() == true){
				response = true;
			}
		}
    	return response;
    }
    
    /**
     * Closing the helper closes the database it handed out. Afterwards isOpen is false and open
     * must be called again before any query.
     */
    public void close() {
        mDbHelper.close();
        BillingConsts.logWrite(TAG, "close");
        mDb.close();
    }

    /**
     * Returns a cursor over every product row, without state or purchase time; the caller owns the
     * cursor and must close it.
     */
    public Cursor queryAllItems() {
        return mDb.query(PURCHASED_ITEMS_TABLE_NAME, new String[] {
                KEY_PURCHASED_ID,
                KEY_PURCHASED_ITEM_ID,
                KEY_PURCHASED_ITEM_NAME,
                KEY_PURCHASED_ITEM_TYPE,
                KEY_PURCHASED_QUANTITY,
                KEY_PURCHASED_IS,
        }, null, null, null, null, null);
    }

    /**
     * Seeds one row per known product with quantity 0, state -1, time 0 and an empty check value.
     * Call it once after open on a fresh database, because each call inserts new rows rather than
     * updating existing ones.
     */
    public void initialize() {
        addItem("speedcameras_en_plus_pack", "--", BillingConsts.BILLING_TYPE_MANAGED);
        addItem("speedcameras_en_premium_pack", "--", BillingConsts.BILLING_TYPE_MANAGED);
        addItem("speedcameras_en_facebook_subscription", "--", BillingConsts.BILLING_TYPE_FACEBOOK);
        addItem("android.test.purchased", "--", BillingConsts.BILLING_TYPE_MANAGED);
        addItem("speedcameras_en_test_subscription", "--", BillingConsts.BILLING_TYPE_SUBSCRIPTION);
    }

    /**
     * A seeded row never satisfies isItemPurchased, whose query wants state 0, until an update
     * writes a real state and check value.
     */
    public void addItem(String productId, String productName, String type) {
        ContentValues values = new ContentValues();
        values.put(KEY_PURCHASED_ITEM_ID, productId);
        values.put(KEY_PURCHASED_ITEM_NAME, productName);
        values.put(KEY_PURCHASED_ITEM_TYPE, type);
        values.put(KEY_PURCHASED_QUANTITY, 0);
        values.put(KEY_PURCHASED_STATE, -1);
        values.put(KEY_PURCHASED_PURCHASE_TIME, 0);
        values.put(KEY_PURCHASED_IS, "");
        mDb.insert(PURCHASED_ITEMS_TABLE_NAME, null, values);
    }

    /**
     * Inserts the order into the history table, replacing any order
     * already stored with the same id.
     * 
     * @param orderId order id
     * @param item_id the product id - for matching the local id with a remote one
     * @param purchaseState new order state - PURCHASED, CANCELED, or REFUNDED
     * @param purchaseTime time the product was purchased, in seconds
     * @param developerPayload
     */
    private void insertOrder(String orderId, String item_id, PurchaseState purchaseState,
    									 long purchaseTime, String developerPayload) {
        // Records when the order reached this device, in seconds, alongside the purchase time
        // reported for it.
        long orderTime = System.currentTimeMillis() / 1000L;
    	ContentValues values = new ContentValues();
        values.put(KEY_HISTORY_ID, orderId);
        values.put(KEY_HISTORY_ITEM_ID, item_id);
        values.put(KEY_HISTORY_STATE, purchaseState.ordinal());
        values.put(KEY_HISTORY_PURCHASE_TIME, purchaseTime);
        values.put(KEY_HISTORY_TIME, orderTime);
        values.put(KEY_HISTORY_DEVELOPER_PAYLOAD, developerPayload);
        // replace deletes any row with the same order id and inserts this one, so repeated
        // notifications for one order keep a single history row with the latest state.
        mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, values);
    }
    /**
     * Marks the facebook product as bought from dataInizioServer seconds, writing state 0,
     * quantity 1 and a check value computed as updatePurchasedItem does, with "0" as the state
     * string. This lets isItemPurchased recompute the value from the row. Only rows already seeded
     * by initialize are updated; if none exist, nothing is written and the logged count is 0.
     */
    public void insertFacebookVersion(long dataInizioServer){
    	Main.logWrite(TAG, "inserisco facebook in db timestamp " + dataInizioServer);
    	String dataInizioServerString=String.valueOf(dataInizioServer);
    	  
    	//la is si ricava dagli hash di id prodotto, timestamp del server, stato (0) e UDID
    	BigInteger bignumber0=new BigInteger(    		String.valueOf(
   				                             "speedcameras_en_facebook_subscription".hashCode()+
   				  				 		   	 dataInizioServerString.hashCode()+
   				  				 		   	 String.valueOf(0).hashCode()
   				  				 		   	 )
   				 		   	);

    	// ANDROID_ID is read through Settings.System with the Secure key name. The same call
    	// appears in all three places, so the values agree on one device.
    	String UDIDStringtemp=android.provider.Settings.System.getString(mCtx.getContentResolver(), 
		   				 android.provider.Settings.Secure.ANDROID_ID);    		

    	//a volte se non esiste UDID viene messo null o stringa vuota
    	if (UDIDStringtemp==null || UDIDStringtemp.equals("")){  
    		UDIDStringtemp="UDIDNULL";
    	}

    	final String UDIDString=UDIDStringtemp;
    	BigInteger bignumber1=new BigInteger(String.valueOf(		   				 
		   				 		   		UDIDString.hashCode())
		   				 );
    	BigInteger magicnumber=new BigInteger(String.valueOf("98234bwe9fy2b3ewfh2rbhdf".hashCode()));
    	BigInteger reductionnumber=new BigInteger(

		   				  "7837"
		   				);

    	// check = (sum × hash of device id − 7837) × hash of the fixed string. BigInteger keeps
    	// the full product without overflow, and the result may be negative because hash codes are
    	// signed.
    	final BigInteger isInt=(bignumber0.multiply(bignumber1)).subtract(reductionnumber).multiply(magicnumber);
    	String is=String.valueOf(isInt);
    	Main.logWrite(TAG, "il valore di is vale" + is);
    	
	   ContentValues values = new ContentValues();
	   values.put(KEY_PURCHASED_ITEM_ID, "speedcameras_en_facebook_subscription");
	   values.put(KEY_PURCHASED_QUANTITY, 1);
	   values.put(KEY_PURCHASED_PURCHASE_TIME, dataInizioServer);

	   values.put(KEY_PURCHASED_STATE, 0);
	   values.put(KEY_PURCHASED_IS, is);

	   // The literal kpid here must equal the product id hashed above, because isItemPurchased
	   // hashes the kpid value it reads back.
	   int ad=mDb.update(PURCHASED_ITEMS_TABLE_NAME, values, "kpid='speedcameras_en_facebook_subscription'", null);
	   
	   Main.logWrite(TAG, "riga uploadata è " + ad);
	   
    }

    /**
     * @param productId: the product that is being purchased
     * @param quantity: the number of purchased or refunded orders of the product
     * @param purchaseState: the purchase state (PURCHASED, CANCELLED,
     *            REFUNDED)
     * @param purchaseTime: time the product was purchased, in seconds
     */
    private void updatePurchasedItem(String productId, int quantity,
    								 PurchaseState purchaseState, long purchaseTime) {
    	   //la is si ricava dagli hash di id prodotto, tempo d'acquisto, stato e UDID
	   	   String purchaseTimeString=String.valueOf(purchaseTime);
	   	   // The state enters the hash as its ordinal in decimal, matching the integer stored in
	   	   // kps that isItemPurchased reads back and turns into a string; ordinal 0 gives "0" in
	   	   // both places.
	   	   String purchaseStatus=String.valueOf(purchaseState.ordinal());
	   	   BigInteger bignumber0=new BigInteger(    		String.valueOf(
	   				 		   		 				productId.hashCode()+
	   				 		   		 				purchaseTimeString.hashCode()+
	   				 		   		 				purchaseStatus.hashCode()
	   				 		   		 				)
	   				 		   	);

	   	   String UDIDStringtemp=(Settings.System.getString(mCtx.getContentResolver(), 
				 android.provider.Settings.Secure.ANDROID_ID));
	   	   
	   	   //a volte se non esiste UDID viene messo null o stringa vuota
	   	   if (UDIDStringtemp==null || UDIDStringtemp.equals("")){  
	   		   UDIDStringtemp="UDIDNULL";
	   	   }
	   	   
	   	   final String UDIDString=UDIDStringtemp;
	   	   BigInteger bignumber1=new BigInteger(String.valueOf(		   				 
	   				 		   		UDIDString.hashCode())
	   				 		   	);
	   	   BigInteger magicnumber=new BigInteger(String.valueOf("98234bwe9fy2b3ewfh2rbhdf".hashCode()));
	   	   BigInteger reductionnumber=new BigInteger(

	  				  "7837"
					);
		   // Same formula as insertFacebookVersion, so either writer yields a value that
		   // isItemPurchased accepts, as long as ANDROID_ID and the stored fields stay unchanged.
		   final BigInteger isInt=(bignumber0.multiply(bignumber1)).subtract(reductionnumber).multiply(magicnumber);
		   String is=String.valueOf(isInt);
		   BillingConsts.logWrite(TAG, "a vale " + bignumber0 +" \n UDID vale"+bignumber1+" \n isInt vale " + isInt + " \n is vale:"+is);

    	   BillingConsts.logWrite(TAG, "inserisco productId" + productId + "is" + is);

        ContentValues values = new ContentValues();
        values.put(KEY_PURCHASED_ITEM_ID, productId);
        values.put(KEY_PURCHASED_QUANTITY, quantity);
        values.put(KEY_PURCHASED_STATE, purchaseState.ordinal());
        values.put(KEY_PURCHASED_PURCHASE_TIME, purchaseTime);
        values.put(KEY_PURCHASED_IS, is);
        // Updates every product row whose kpid equals productId. A product id not seeded by
        // initialize has no row, so its order is recorded only in the history table.
        mDb.update(PURCHASED_ITEMS_TABLE_NAME, values, KEY_PURCHASED_ITEM_ID + "=?", new String[] { productId });
    }

    /**
     * Changes the state of a subscription order.
     * @param orderId order id
     * @param item_id the product id - for matching the local id with a remote one
     * @param purchaseState new order state - PURCHASED, CANCELED, or REFUNDED
     * @param purchaseTime time the product was purchased, in milliseconds
     * @param developerPayload
     * @return returns the number of purchased items
     */
    synchronized public int updatePurchaseOrder(String orderId, String item_id, PurchaseState purchaseState,
											         long purchaseTime, String developerPayload) {
    	// Callers pass milliseconds, and the value is truncated to whole seconds before storage:
    	// 1,500,999 ms becomes 1,500 s, matching the seconds used by isItemPurchased.
    	purchaseTime = purchaseTime / 1000; // conversione da ms a s
    	Main.logWrite(TAG, "il purchasetime senza millesimi vale" + purchaseTime);
    	BillingConsts.logWrite(TAG, "inserisco ordine: id" +  orderId + " productId"+ item_id 
				 + " state" +  purchaseState + " purchasetime" + purchaseTime);
    	// The order is written first so that the recount below includes it.
    	insertOrder(orderId, item_id, purchaseState, purchaseTime, developerPayload); 
    	Cursor c=null;
        int quantity = 0;
            // Fetches every history row for this product id, including the order just written.
            c = mDb.query(PURCHASE_HISTORY_TABLE_NAME, new String[] {
                		   KEY_HISTORY_ID, // 0
                        KEY_HISTORY_ITEM_ID,   // 1
                        KEY_HISTORY_STATE,   // 2
                        KEY_HISTORY_PURCHASE_TIME,   // 3
                        KEY_HISTORY_DEVELOPER_PAYLOAD  // 4
                }, "khi=?",
                new String[] { item_id }, null, null, null,null);
            if (c == null) {
            } else {
        		try {

        				// Counts orders in state PURCHASED or REFUNDED, and orders in any other
        				// state add nothing. Stored orders in states PURCHASED, REFUNDED and one
        				// other state give a quantity of 2.
        				while (c.moveToNext()) {
        					final int purchaseStateOrdinal = c.getInt(c.getColumnIndex(KEY_HISTORY_STATE));
        					final PurchaseState state = PurchaseState.valueOf(purchaseStateOrdinal);
        					if (state == PurchaseState.PURCHASED || state == PurchaseState.REFUNDED) {
        							quantity++;
        					}
        				} // CHIUSURA MENTRE
        				  	   // The product row gets the count over all orders but the state and
        				  	   // time of this latest order only, and that state and time feed the
        				  	   // check value.
        				  	   updatePurchasedItem(item_id, quantity, purchaseState,  purchaseTime) ;
        				    	
        					BillingConsts.logWrite(TAG, "dal database" +  item_id + " " + quantity);  
        				   
        		} finally {
        		   if (c != null) {
           			c.close();
       					}

        		}
            } 
        // Returns 0 when the cursor is null, in which case the product row is left as it was.
        return quantity;
    }

    /**
     * Writes every history row to the log without changing anything, and closes its cursor in all
     * cases.
     */
    public void stampaSituazioneOrdini(){
    	
    	BillingConsts.logWrite(TAG, "stampo situazione ordini...");

    	final Cursor c = mDb.query(PURCHASE_HISTORY_TABLE_NAME,  
                new String[] { KEY_HISTORY_ID, KEY_HISTORY_ITEM_ID, KEY_HISTORY_STATE, KEY_HISTORY_PURCHASE_TIME, KEY_HISTORY_TIME,KEY_HISTORY_DEVELOPER_PAYLOAD },
                null, null, null, null,  null, null);
        if (c == null) {
        	BillingConsts.logWrite(TAG, "stampaSituazioneOrdini: problema il cursore è nullo");
            
        } else {
    		try {

    				while (c.moveToNext()) {
    					BillingConsts.logWrite(TAG, "riga: " + c.getString(c.getColumnIndex(KEY_HISTORY_ID)) +
				  				 "item_id: " + c.getString(c.getColumnIndex(KEY_HISTORY_ITEM_ID)) +
				  				 "purchase state: " + c.getInt(c.getColumnIndex(KEY_HISTORY_STATE))+ 
				  				 "purchase time:  " + c.getInt(c.getColumnIndex(KEY_HISTORY_PURCHASE_TIME)) +
				  				 "order time:  " + c.getInt(c.getColumnIndex(KEY_HISTORY_TIME)));
    				}//Chiusura del while    				  	
    		} finally {
    		   if (c != null) c.close();
    		}
        }
    }
    
    //return: -1 = non acquistato, -2 = abbonamento scaduto, altrimenti il periodo di validità (residuo per gli abbonamenti)
    
    public long isItemPurchased ( String productId, long periodoValidita )
    {

    	// Distinct query limited to rows in state 0. The state literal is concatenated, while
    	// productId is bound as an argument.
    	Cursor mCursor  = 
	    	mDb.query(true, PURCHASED_ITEMS_TABLE_NAME,
	        		  new String[] { KEY_PURCHASED_ITEM_ID,KEY_PURCHASED_ITEM_NAME,KEY_PURCHASED_PURCHASE_TIME,
	        						 KEY_PURCHASED_ITEM_TYPE,KEY_PURCHASED_IS,KEY_PURCHASED_STATE},
	                                  KEY_PURCHASED_ITEM_ID + "=?" 
	                                  + "  AND "+KEY_PURCHASED_STATE+"='"+0+"'", 
	                                  new String[] { productId },
	                                  null, null, null,null);

    	Main.logWrite(TAG, "il where vale"
    					+KEY_PURCHASED_ITEM_ID +"='" + productId + "'"
		    	  + "  AND "+KEY_PURCHASED_STATE+"='"+0+"'"
		    	);

    	// Only the first matching row is examined below.
    	if (mCursor != null) {
            mCursor.moveToFirst();
        }
    	// Starts from "not bought", which is also the result for a missing row or a mismatched
    	// check value.
    	long res=PRODOTTO_NON_ACQUISTATO;
        if(mCursor.getCount()>0){
        	Main.logWrite(TAG, productId+ " acquistata:"
        			+" id: "+mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_ITEM_ID))
        			+" tempo: "+mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_PURCHASE_TIME))
        			+" tipo: "+mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_ITEM_TYPE))
        			+" nome: "+mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_ITEM_NAME))
        			+" is: "+mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_IS))
        			+" stato: "+mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_STATE))
        			);
        	
        	//ricalcolo la is dai valori del db e la confronto con quella salvata
        	String isTemp=mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_IS));

      	   // The check value is rebuilt from the stored product id, purchase time and state plus
      	   // the current ANDROID_ID. A changed field, a changed device id or a row written on
      	   // another device therefore yields a different value.
      	   long purchasetime=mCursor.getLong(mCursor.getColumnIndex(KEY_PURCHASED_PURCHASE_TIME));
      	   String purchasetimeString=String.valueOf(purchasetime);
      	   String purchaseStateString=String.valueOf(mCursor.getInt(mCursor.getColumnIndex(KEY_PURCHASED_STATE)));

      	   BigInteger bignumber0=new BigInteger(    		String.valueOf(
      				 		   		 				mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_ITEM_ID)).hashCode()+
      				 		   		 				purchasetimeString.hashCode()+
      				 		   		 				purchaseStateString.hashCode())
      				 		   	);
      	     
      	   String UDIDStringtemp=(Settings.System.getString(mCtx.getContentResolver(), 
      				 android.provider.Settings.Secure.ANDROID_ID));
      		
      	   
      	   if (UDIDStringtemp==null || UDIDStringtemp.equals("")){//a volte se non esiste UDID viene messo null o stringa vuota
      		   UDIDStringtemp="UDIDNULL";
      	   }
      	   
      	   final String UDIDString=UDIDStringtemp;
      	   BigInteger bignumber1=new BigInteger(String.valueOf(		   				 
      				 		   		UDIDString.hashCode())
      				 		   	);
      	   BigInteger magicnumber=new BigInteger(String.valueOf("98234bwe9fy2b3ewfh2rbhdf".hashCode()));
      	   BigInteger reductionnumber=new BigInteger(

      				  "7837"
      				);

    	   final BigInteger isInt=(bignumber0.multiply(bignumber1)).subtract(reductionnumber).multiply(magicnumber);
     			  
    	   String is=String.valueOf(isInt);
    	   BillingConsts.logWrite(TAG, productId+ " sicurezza:: is: "+is+ " is1: "+isTemp);

       	// A null stored value leaves res at PRODOTTO_NON_ACQUISTATO, just as a mismatch does.
       	if(isTemp!=null)
       	{ 
          	if (isTemp.equals(is))//se le is combaciano... qui credo al db
       		{	   		   
       	// Only subscription and facebook types go through the time checks. Any other type, such as
       	// managed products, returns periodoValidita unchanged.
       	if ((mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_ITEM_TYPE)).equals(BillingConsts.BILLING_TYPE_SUBSCRIPTION)) ||
       			(mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_ITEM_TYPE)).equals(BillingConsts.BILLING_TYPE_FACEBOOK)))
       	{

        		//se è un abbonamento.. e mi sono fidato della is lo devo
        		//anche controllare se non sia scaduto
        		long timeNow=System.currentTimeMillis()/1000;

        		// A purchase time at least one tolerance period ahead of now is treated as not
        		// bought.
        		if(purchasetime>=(timeNow+NUMERO_SECONDI_TOLLERANZA))
        		{//se la data di acquisto è maggiore della data attuale in secondi
        			res=PRODOTTO_NON_ACQUISTATO;
        			BillingConsts.logWrite(TAG, "isSubscriptionPurchased: SITUAZIONE STRANA LA DATA DI ACCQUISTO è MAGGIORE ALLA DATA ATTUALE");
        		}else
        		{
        			// A subscription has expired once the elapsed time exceeds the window plus the
        			// tolerance. With the 30-day window of 2,592,000 and a tolerance of 86,400, an
        			// elapsed 2,700,000 is beyond 2,678,400 and gives ABBONAMENTO_SCADUTO.
        			if ( ((timeNow-purchasetime)) > (periodoValidita+NUMERO_SECONDI_TOLLERANZA) )
        			{
        				res=ABBONAMENTO_SCADUTO;
        				BillingConsts.logWrite(TAG, "isSubscriptionPurchased: ABBONAMENTO SCADUTO!!!");

        			}else
        			{
        				// Remaining seconds, with the tolerance credited: an elapsed 864,000 gives
        				// 2,592,000 − (864,000 − 86,400) = 1,814,400, which is 21 days.
        				res=periodoValidita-((timeNow-purchasetime)-NUMERO_SECONDI_TOLLERANZA);
        				BillingConsts.logWrite(TAG, "isSubscriptionPurchased: ABBONAMENTO VALIDO: ");
        			}
        		}
        		// For every time-limited product other than the facebook one, the result just
        		// computed is replaced by periodoValidita. Only the facebook product can therefore
        		// come back expired, not bought for a future time, or with a remaining time.
        		if (!productId.equals("speedcameras_en_facebook_subscription"))
        		{
        			BillingConsts.logWrite(TAG, "isSubscriptionPurchased:"+productId+"SALTO CONTROLLO VALIDITà ABBONAMENTO E RITORNO IL PERIODO DI VALIDITà");
        			res=periodoValidita;
        		}
       			   
       	}else{//altrimenti se è una ricarica
	     		res=periodoValidita;
       	}
       		}
       		else
       		{
       			//le is non combaciano
       			res=PRODOTTO_NON_ACQUISTATO;	
       		}
       	}
        }
        	Main.logWrite(TAG,"isSubscriptionPurchased: Il valore di res vale"+res);
 
        	// Returns -1, -2 or a non-negative number of seconds.
        	return res;
    }
}
