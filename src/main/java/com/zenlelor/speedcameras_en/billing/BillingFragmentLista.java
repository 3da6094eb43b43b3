/*
 * Shows the purchasable items stored in a purchase database as a list and sends a purchase request
 * to the billing service when a row's buy button is pressed. onCreate builds the list adapter, a
 * Handler, the purchase observer and BService, registers the observer with ResponseHandler and
 * asks whether in-app and subscription billing are supported. The observer's asynchronous answers
 * drive a single restoreTransactions call, remembered in shared preferences once it returns
 * RESULT_OK. onCreateView wires the list and starts loader 0, which reads all items from the
 * DbPurchaseAdapter. A PURCHASED state change restarts that loader and tells the host activity
 * through BillingListener, while onStart and onStop register and unregister the observer.
 */
package com.zenlelor.speedcameras_en.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlelor.speedcameras_en.Main;
import com.zenlelor.speedcameras_en.R;

import java.security.SecureRandom;

public class BillingFragmentLista extends Fragment implements View.OnClickListener {
	
    /**
     * Log tag used by the observer's BillingConsts.logWrite calls; the fragment's own
     * Main.logWrite calls pass the same text as a literal.
     */
    private static final String TAG = "BILLINGFRAGMENT";
    public static final String  PURCHASE_DATA_PRESENT="purdatapresent";

    /**
     * Pairs a product id with the string resource id of its display name (an int, not text) and
     * its billing type, such as in-app or subscription.
     */
    public static class CatalogEntry {
        public String idProdotto;//id prodotto
        public int nomeProdotto;//risorsa stringa del nome
        public String tipoProdotto;//tipo inapp subs
        public CatalogEntry(String idProdotto,int nomeProdotto, String tipoProdotto) {
            this.idProdotto = idProdotto;
            this.nomeProdotto = nomeProdotto;
            this.tipoProdotto = tipoProdotto;
        }
    }

    /**
     * Created in onCreate and shared by the list view, the loader callbacks and the observer,
     * which sets its subscription flag.
     */
    private MyAdapter adapter;
    
    private DbPurchaseAdapter mDbPurchaseAdapter;
    private BService mBillingService;
    private MyPurchaseObserver mPurchaseObserver;
    
    View view;
    /**
     * Set in onAttach; notified with forzaAggiornamento false from onCreate and with true after
     * each PURCHASED change.
     */
    BillingListener mBillingListener;
    
    /**
     * Key in the "AutoveloxPref" preferences that becomes true only after restoreTransactions
     * answers RESULT_OK; while it is false, every supported in-app answer starts another restore.
     */
    private static final String PURCHASE_INITIALIZED = "purinitialized";
    /**
     * Created on the thread that runs onCreate and passed to the PurchaseObserver superclass
     * through the observer's constructor.
     */
    private Handler mHandler;
    private Button	mEditSubscriptionsButton;
    SharedPreferences prefs;

    public interface BillingListener {

        public void aggiornaSituazioneAcquisti(boolean forzaAggiornamento,String caller);//quando la situazione degli acquisti è stata aggiornata
    }

    /**
     * The host activity must implement BillingListener; the cast failure is rethrown with the
     * activity named in the message, so the error shows up at attach time.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mBillingListener = (BillingListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement BillingListener");
        }
    }
    /**
     * Must be called before loader 0 runs and before onDestroy, because onCreateLoader,
     * onLoadFinished and onDestroy all use mDbPurchaseAdapter with no null check.
     */
    public void setDbAdapter(DbPurchaseAdapter dbAdapter){
    	mDbPurchaseAdapter = dbAdapter;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Main.logWrite("BILLINGFRAGMENT", "ONCREATE");
        // The same preference file is read and written by the observer for the
        // PURCHASE_INITIALIZED flag.
        prefs = getActivity().getSharedPreferences("AutoveloxPref", Activity.MODE_PRIVATE);
		// Uses the (Context, int) constructor, which passes flags 1 to MyAbstractAdapter along
		// with a single row view type.
		adapter=new MyAdapter(getActivity(),1);

		mHandler = new Handler();//avvisatore asyncrono
        mPurchaseObserver = new MyPurchaseObserver(mHandler);
        // The service gets the activity as its context and is unbound in onDestroy.
        mBillingService = new BService();
        mBillingService.setContext(getActivity()); 

        // Check if billing is supported.
        ResponseHandler.register(mPurchaseObserver);
        // The observer is registered just above so that the asynchronous onBillingSupported answer
        // can reach it. A false return shows the cannot-connect dialog for in-app and the
        // subscriptions dialog for subs.
        if (!mBillingService.checkBillingSupported("inapp")) {
            getActivity().showDialog(Main.DIALOG_MARKET_CANNOT_CONNECT_ID);
        }

        if (!mBillingService.checkBillingSupported("subs")) {
            getActivity().showDialog(Main.DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
        }
        // Passes false at creation; the purchase path in the observer passes true to force an
        // update.
        mBillingListener.aggiornaSituazioneAcquisti(false,"BILLINGFRAGMENT");
    }


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Main.logWrite("BILLINGFRAGMENT", "ONCREATEVIEW");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view=inflater.inflate(R.layout.billing, container,false);

        mEditSubscriptionsButton=(Button)view.findViewById(R.id.button_subscriptions_edit);
        mEditSubscriptionsButton.setOnClickListener(this);

        mPurchaseItemsListView=(ListView)view.findViewById(R.id.purchaseItems);
        mPurchaseItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // tipo dell'elemento, per ora nessuna azione
                adapter.getViewType(position);
            }
        });
        mPurchaseItemsListView.setAdapter(adapter);
        // Kept in a field so the observer can restart loader 0 with these same callbacks after a
        // purchase.
        mLoaderCallbacks= new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                Loader<Cursor> ret = null;
                // Only id 0 is handled; any other id yields a null loader.
                switch (id) {
                    case 0:
                        ret = new PurchaseCursorLoader(getActivity(), mDbPurchaseAdapter);
                        break;
                }
                return ret;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            	switch (loader.getId()) {
                case 0:
                	// Each time loader 0 finishes, a cursor over all purchase items is fetched
                	// from the database adapter, its row count is logged and it is given to
                	// adapter.insertCursor.
                	Cursor c = mDbPurchaseAdapter.queryAllItems();
                	Main.logWrite("BILLINGFRAGMENT", "inserisco elementi nel adapter, con n:"+c.getCount());
                    adapter.insertCursor(0,c, true, 0, true);
					break;
				default:
					break;
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            	Main.logWrite("BILLINGFRAGMENT", "reset loader ");
                // On reset a null cursor is passed in place of the old one, with the same other
                // arguments as in onLoadFinished.
                adapter.insertCursor(0, null, true, 0, true);
            }
        };
        LoaderManager lm = getLoaderManager();
        Main.logWrite("BILLINGFRAGMENT", "AVVIO IL LOADER");
        // initLoader reuses an existing loader 0 when the view is recreated and otherwise creates
        // it through onCreateLoader.
        lm.initLoader(0, null, mLoaderCallbacks);

        return view;		
	}
    @Override
    public void onStart() {
        super.onStart();
        Main.logWrite("BILLINGFRAGMENT", "ONSTART");
        // Registered again on every start because onStop unregisters it, so billing answers reach
        // the observer only while the fragment is started.
        ResponseHandler.register(mPurchaseObserver);
    }
    @Override

    public void onStop() {
        super.onStop();
        Main.logWrite("BILLINGFRAGMENT","ONSTOP UNREGISTER OBSERVEr");
        ResponseHandler.unregister(mPurchaseObserver);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Main.logWrite("BILLINGFRAGMENT", "ON DESTROY");
        // Closes the database adapter and unbinds the billing service; both objects are unusable
        // afterwards.
        mDbPurchaseAdapter.close();
        mBillingService.unbind();
    }
    @Override
    public void onClick(View arg0) {
        switch(arg0.getId()){
            case R.id.button_subscriptions_edit:
                Intent i = new Intent(Intent.ACTION_VIEW, 
                          Uri.parse("market://details?id=" + getActivity().getPackageName()));
                startActivity(i);
                break;
        }
    }
    /**
     * Riceve le risposte del servizio di billing e memorizza lo stato di
     * acquisto dell'item.
     */
    private class MyPurchaseObserver extends PurchaseObserver {
        public MyPurchaseObserver(Handler handler) {
            super(getActivity(), handler);
        }

        @Override
        public void onBillingSupported(boolean supported, String type) {
            BillingConsts.logWrite(TAG, "supported: " + supported);
            if (type == null || type.equals("inapp")) {
                if (supported) {//se il billing è supportato recupera gli acquisti la prima volta
                    boolean succeded=prefs.getBoolean(PURCHASE_INITIALIZED, false);
                    if(succeded==false){
                        new SecureRandom();
                        BillingConsts.logWrite(TAG, "INIZIALIZZAZIONE");
                        mBillingService.restoreTransactions();
                        Toast.makeText(getActivity(),R.string.billing_recupera_acquisti,Toast.LENGTH_LONG).show();
                    }

                } else {
                    getActivity().showDialog(Main.DIALOG_BILLING_NOT_SUPPORTED_ID);
                }
            } else if (type.equals("subs")) {
                // For subscriptions the answer is only stored in the adapter; no dialog is shown
                // here.
                adapter.setSubscriptionsSupported(supported);
            } else {
                // Any type other than null, in-app or subs shows the subscriptions dialog.
                getActivity().showDialog(Main.DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
            }
        }

        @Override
        public void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
            BillingConsts.logWrite(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

          // Only PURCHASED is acted on and other states are just logged. Restarting loader 0 drops
          // its old data and reloads the list, then the host is told with forzaAggiornamento true.
          if(purchaseState == BillingConsts.PurchaseState.PURCHASED){
              LoaderManager lm = getLoaderManager();
              BillingConsts.logWrite(TAG,"RIAVVIO IL LOADER, ossia ricarico la lista acquisti");
              lm.restartLoader(0, null, mLoaderCallbacks);
              BillingConsts.logWrite(TAG,"carico lista acquisti");
              mBillingListener.aggiornaSituazioneAcquisti(true,"BILLINGFRAGMENT");
          }
        }

        @Override
        public void onRequestPurchaseResponse(BService.RequestPurchase request, BillingConsts.ResponseCode responseCode) {
            // The response to a purchase request is only logged; the list is refreshed later, from
            // onPurchaseStateChange.
            BillingConsts.logWrite(TAG, request.mProductId + ": " + responseCode);
            if (responseCode == BillingConsts.ResponseCode.RESULT_OK) {
                BillingConsts.logWrite(TAG, "purchase was successfully sent to server");
            } else if (responseCode == BillingConsts.ResponseCode.RESULT_USER_CANCELED) {
                BillingConsts.logWrite(TAG, "user canceled purchase");
            } else {
                BillingConsts.logWrite(TAG, "purchase failed");
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BService.RestoreTransactions request, BillingConsts.ResponseCode responseCode) {
            // Only RESULT_OK sets the flag. Any other code leaves it false, so the next supported
            // in-app answer sends restoreTransactions again.
            if (responseCode == BillingConsts.ResponseCode.RESULT_OK) {
                BillingConsts.logWrite(TAG, "completed RestoreTransactions request");
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(PURCHASE_INITIALIZED, true);
                edit.commit();
            } else {
                BillingConsts.logWrite(TAG, "RestoreTransactions error: " + responseCode);
            }
        }
    }
    private ListView mPurchaseItemsListView;
    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks;
    public boolean isPurchased(String idItem, String tagItem) {
        boolean flag = false;
        return flag;
    }
    /* Adapter principale di elementi */
    public class MyAdapter extends MyAbstractAdapter {
    	private Context mContext;
    	private final LayoutInflater mInflater;
        private boolean mIsSubscriptionsSupported = false;
        public static final int ROW_VIEW_TYPE_PURCHASE_ITEM = 0;
        public static final int ROW_VIEW_NUMBER = 1;
        
        private int mLayout;
    	public Cursor attualCursor;
    	
    	/**
    	 * The three constructors differ only in the third argument passed to MyAbstractAdapter.
    	 */
    	public MyAdapter(Context context) {
	        super(context, ROW_VIEW_NUMBER, true);//ROW_VIEW_NUMBER, autoRequery
	        mInflater = LayoutInflater.from(context);
    	    mContext = context;
    	}
            
    	public MyAdapter(Context context, int flags) {
	        super(context, ROW_VIEW_NUMBER, flags);
	        mInflater = LayoutInflater.from(context);
    	    mContext = context;
    	}

    	
    	public MyAdapter(Context context, boolean autoRequery) {
	        super(context, ROW_VIEW_NUMBER, autoRequery);
	        mInflater = LayoutInflater.from(context);
    	    mContext = context;
    	}
        @Override
        public View newItemView(Context context, ViewGroup parent, int type) {
            View v = null;

            /**
             * Definisco tipo di elemento della lista di elementi.
             */
        	switch (type) {
    	        case ROW_VIEW_TYPE_PURCHASE_ITEM: v = mInflater.inflate(R.layout.list_row_purchase_item, parent, false);
    	    			break;
    	    	 }
    	        return v;
         }

         @Override
         public void bindItemView(View view, Context context, Object item, int type) {

         }
/**
 * Collega i dati del cursore alla riga della lista.
 */
        @Override
        public void bindItemCursorView(View view, Context context, Cursor cursor, int type) {
        	switch (type) {
            	case ROW_VIEW_TYPE_PURCHASE_ITEM:
                    TextView name = ((TextView) view.findViewById(R.id.listItemTitle));
                    // Column kpin holds a string resource id, which getString turns into the row
                    // title.
                    int intero = cursor.getInt(cursor.getColumnIndex("kpin"));
                    Main.logWrite("BILLINGFRAGMENT", "risorsa vale:" + intero);
                    name.setText(getString(intero));
                    if (cursor.getString(cursor.getColumnIndex("kpit")) == BillingConsts.BILLING_TYPE_MANAGED) {
                        if (isPurchased(cursor.getString(cursor.getColumnIndex("kpid")),cursor.getString(cursor.getColumnIndex("kpis"))) == true) {//se questa risorsa è stata acquistata allora
                            ((Button) view.findViewById(R.id.buttonBuyItem)).setEnabled(false);
                        }
                    }
                    // Copied into final locals so the click listener captures this row's values.
                    // Each bind sets a new listener, so a reused row view buys the item it
                    // currently shows.
                    final String typeItem = cursor.getString(cursor.getColumnIndex("kpit"));
                    final String idItem = cursor.getString(cursor.getColumnIndex("kpid"));
                    ((Button) view.findViewById(R.id.buttonBuyItem)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Main.logWrite("BILLINGFRAGMENT","Invio richiesta di acquisto id item="+idItem+"e tipo="+typeItem);
                            Main.logWrite("BILLINGFRAGMENT", "il tipo di item vale:" + typeItem);
                            // Facebook items are only logged, any type other than subscription is
                            // sent as "inapp", and a subscription is sent as "subs", each with an
                            // empty developer payload. typeItem must not be null, because the
                            // second test calls a method on it.
                            if(BillingConsts.BILLING_TYPE_FACEBOOK.equals(typeItem)){
                                Main.logWrite("BILLINGFRAGMENT","Tipo  è facebook");
                            }else if(typeItem.equals(BillingConsts.BILLING_TYPE_SUBSCRIPTION)==false){
                                Main.logWrite("BILLINGFRAGMENT","non è un abbonamento");
                                // Send a non-subscription purchase request.
                                if (!mBillingService.requestPurchase(idItem, "inapp", "")) {
                                    Main.logWrite("BILLINGFRAGMENT", "billing non supportato");
                                    getActivity().showDialog(Main.DIALOG_BILLING_NOT_SUPPORTED_ID);
                                }

                            }else if(typeItem.equals(BillingConsts.BILLING_TYPE_SUBSCRIPTION)==true){
                                Main.logWrite("BILLINGFRAGMENT","è un abbonamento");
                                // Send an item subscription purchase request.
                                if (!mBillingService.requestPurchase(idItem, "subs", "")) {
                                    Main.logWrite("BILLINGFRAGMENT", "sub not supported");
                                    getActivity().showDialog(Main.DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
                                }
                            }
                        }
                    });
                    break;
    	        }
        }

        /* Imposta se le sottoscrizioni sono supportate */
		public void setSubscriptionsSupported(boolean supported) {
			mIsSubscriptionsSupported = supported;
		}
        
    }//fine adapter.

    /**
     * Static, so the loader keeps no reference to the fragment, only to the database adapter
     * passed in, whose queryAllItems result loadInBackground returns.
     */
    public static final class PurchaseCursorLoader extends SimpleCursorLoader {
        private DbPurchaseAdapter mDbAdapter;

        public PurchaseCursorLoader(Context context, DbPurchaseAdapter adapter) {
            super(context);
            mDbAdapter = adapter;
        }

        @Override
        public Cursor loadInBackground() {
            return mDbAdapter.queryAllItems();
        }
    }
}
