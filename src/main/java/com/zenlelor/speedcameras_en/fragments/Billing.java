/*
 * Shows the in-app purchase screen, with buy buttons for two packs, a Facebook option, restore and
 * detail popups, and keeps what is visible in step with billing support and purchase state.
 * onCreate builds the billing service and registers a purchase observer. onCreateView inflates the
 * views and asks the service whether "inapp" and "subs" billing are supported, and the observer's
 * answers drive aggiornaLayoutAcquisti. The host activity must implement BillingListener and
 * passes purchase state in through aggiornaSituazioneAcquisti. The observer is registered in
 * onStart and removed in onStop, and the service is unbound in onDestroy.
 */
package com.zenlelor.speedcameras_en.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlelor.speedcameras_en.Main;
import com.zenlelor.speedcameras_en.R;
import com.zenlelor.speedcameras_en.billing.BService;
import com.zenlelor.speedcameras_en.billing.BillingConsts;
import com.zenlelor.speedcameras_en.billing.DbPurchaseAdapter;
import com.zenlelor.speedcameras_en.billing.PurchaseObserver;
import com.zenlelor.speedcameras_en.billing.ResponseHandler;

public class Billing extends Fragment implements View.OnClickListener {

	
	
	   /**
	    * Host activity, set in onAttach; every purchase refresh, online check and Facebook action
	    * goes through it.
	    */
	   BillingListener mBillingListener;
	   private BService mBillingService;
	   private MyPurchaseObserver mPurchaseObserver;
	   private Handler mHandler;
	    public static final String TAG = "BillingFragment";
	    
	   /**
	    * Set from the billing-supported callback when the type is "inapp" or null;
	    * aggiornaLayoutAcquisti reads only this flag to show or hide the purchase layout.
	    */
	   private boolean isBillingSupported = false;
	   private boolean isBillingSubscriptionSupported = false;
	   private boolean isPlusPackPurchased = false;
	   private boolean isPremiumPackPurchased = false;
	   /**
	    * Becomes true at the end of onCreateView, after every view field used by
	    * aggiornaSituazioneAcquisti has been assigned; callers can check it through
	    * isFragmentViewCreated before pushing purchase state.
	    */
	   private boolean isFragmentViewCreated = false;
	   private boolean isFacebookPurchased = false;

		LinearLayout layoutSubscriptions;
		SharedPreferences prefs;
		
		Button buttonPurchasePlus;
		Button buttonPurchasePremium;
		Button buttonPurchaseFacebook;
		TextView textGiorniRimastiFacebook;
		TextView textBillingNoUltimaVersion;
		TextView textBillingGooglePlayNonAggiornato;
		
		public static final String PURCHASE_DATA_PRESENT = "purdatapresent";
	    /**
	     * Preference flag written true after a successful restore, so the automatic restore in
	     * onBillingSupported keeps being tried until one restore succeeds, and not after.
	     */
	    private static final String PURCHASE_INITIALIZED = "purinitialized";

	    
	    
	    /**
	     * Single full-screen popup shared by the three detail buttons; each click rewrites its
	     * title and text.
	     */
	    PopupWindow pw;
		LinearLayout infoLayout;
		TextView infoText;
		TextView infoTextTitle;
		
		
		View view;
		
	    
	    /**
	     * Callbacks the host activity must provide; onAttach enforces this with a cast.
	     */
	    public interface BillingListener {
	    	void richiediAggiornamentoSituazioneAcquisti(boolean forzatamente, String fragmentNameChiamante);
	    	void chiamaFacebook();
	    	boolean isOnline();
	    	void stampaOrdini();
			
	    }
	    
	    /**
	     * Set true in onCreateView and only logged, in aggiornaSituazioneAcquisti.
	     */
	    boolean attivo = false;

	 
	  @Override
	  public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    Main.logWrite(TAG, "billing ON ATTACH");
	    try {
	    	// A host that does not implement BillingListener makes onAttach throw a
	    	// ClassCastException naming the activity, so the fragment cannot go on with no
	    	// listener.
	    	mBillingListener = (BillingListener) activity;
	    	
	    } catch (ClassCastException e) {
	      throw new ClassCastException(activity.toString() + " must implement BillingListener");
	    }
	  }
	  
	  @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        Main.logWrite(TAG, "ONCREATE");
	        // Preferences are loaded here, before any view exists, because the observer's
	        // callbacks read PURCHASE_INITIALIZED and verificaUltimaVersioneApp reads the stored
	        // version.
	        prefs = getActivity().getSharedPreferences("AutoveloxPref", Activity.MODE_PRIVATE );
	        mHandler = new Handler();
	        mPurchaseObserver = new MyPurchaseObserver(mHandler);
	        
	        	Main.logWrite(TAG, "PROBLE BILLING SUPPORTED: CREO NUOVO IL SERVIZIO");
	        	// The service is created and given the activity as context here, before
	        	// onCreateView sends the first checkBillingSupported requests.
	        	mBillingService = new BService();
	        	
	        	
	        	mBillingService.setContext(getActivity());
	            ResponseHandler.register(mPurchaseObserver);	
	            Main.logWrite(TAG, "PROBLE BILLING SUPPORTED: AVVIO LA RICHIESTA");
	        	
	            
	    }
	 
	 
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	       
		 attivo = true;
		 Main.logWrite(TAG, "ONCREATEVIEW");
	     view  = inflater.inflate(R.layout.billing, container, false);
	     
	     buttonPurchasePlus = (Button) view.findViewById(R.id.button_purchase_plus);
	 	buttonPurchasePlus.setOnClickListener(this);
	     
	 	buttonPurchasePremium = (Button) view.findViewById(R.id.button_purchase_premium);
	 	buttonPurchasePremium.setOnClickListener(this);
	     
	 	buttonPurchaseFacebook = (Button) view.findViewById(R.id.button_purchase_facebook);
	 	buttonPurchaseFacebook.setOnClickListener(this);
	     
	     textGiorniRimastiFacebook = (TextView) view.findViewById(R.id.text_giorni_facebook);
	     textGiorniRimastiFacebook.setText("");
	     textGiorniRimastiFacebook.setVisibility(TextView.GONE);
	     
	     
	     
	     textBillingNoUltimaVersion = (TextView) view.findViewById(R.id.textBillingNoUltimaVersion);
	     textBillingNoUltimaVersion.setVisibility(TextView.GONE);
	     
	     textBillingGooglePlayNonAggiornato = (TextView) view.findViewById(R.id.textBillingGooglePlayNonAggiornato);
	     textBillingGooglePlayNonAggiornato.setVisibility(TextView.GONE);
	     
	     
	 	Button buttonImpostazioni = (Button) view.findViewById(R.id.buttonImpostazioniFromBil);
		buttonImpostazioni.setOnClickListener(this);

	     
	     Button buttonRestore = (Button) view.findViewById(R.id.button_purchase_restore);
	     buttonRestore.setOnClickListener(this);
	     
	     
	     Button buttonEdit = (Button) view.findViewById(R.id.button_billing_dettagli_plus);
	     buttonEdit.setOnClickListener(this);
	     
	     
	     Button buttonDettagliPremium = (Button) view.findViewById(R.id.button_billing_dettagli_premium);
	     buttonDettagliPremium.setOnClickListener(this);
	     
	     Button buttonDettagliFacebook = (Button) view.findViewById(R.id.button_billing_dettagli_facebook);
	     buttonDettagliFacebook.setOnClickListener(this);
	     
	     
	     layoutSubscriptions = (LinearLayout) view.findViewById(R.id.layout_subscriptions);
	     
	  	
	     // Asks for in-app and subscription support; the observer's onBillingSupported handles
	     // answers typed "inapp" or "subs".
	     mBillingService.checkBillingSupported("inapp");
	     mBillingService.checkBillingSupported("subs");
	     
	     
	     
	     
	 	// Inflated with no parent because its content is placed inside the popup, not in the
	 	// fragment's layout.
	 	View infoView = inflater.inflate(R.layout.infoview, null);
		infoLayout = (LinearLayout) infoView.findViewById(R.id.layoutInfo);
		Button buttonCloseInfo = (Button) infoView.findViewById(R.id.buttonCloseInfo);
		buttonCloseInfo.setOnClickListener(this);
		infoText = (TextView) infoView.findViewById(R.id.infoText);
		infoTextTitle = (TextView) infoView.findViewById(R.id.infoTextTitle);
		
		pw = new PopupWindow(infoLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);	
		pw.setAnimationStyle(R.style.AnimationPopupInfo);
	    // A background drawable is set so that the popup can be dismissed by touching outside it;
	    // buttonCloseInfo also dismisses it in onClick.
	    pw.setBackgroundDrawable(new BitmapDrawable(getResources()));
		pw.setOutsideTouchable(true);
		
		
		isFragmentViewCreated = true;
		
		

	     return view;
	    }
	 
	 public boolean isFragmentViewCreated() {
		 return isFragmentViewCreated;
	 }
	 
	 
	 /**
	  * Hides the purchase layout when the stored "ultima_versione_app" is higher than the
	  * installed versionCode, e.g. stored 12 against installed 10. With no stored value, the
	  * default 0 never exceeds a positive versionCode, so nothing changes. It never shows views
	  * again; aggiornaLayoutAcquisti does that before calling it.
	  */
	 public void verificaUltimaVersioneApp() {
			try {
				if(prefs.getInt("ultima_versione_app", 0) > getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode) {
			    	textBillingNoUltimaVersion.setVisibility(TextView.VISIBLE);
			    	layoutSubscriptions.setVisibility(LinearLayout.GONE);
			    	textBillingGooglePlayNonAggiornato.setVisibility(TextView.GONE);
				 
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	 }
	 
	 
	 /**
	  * Runs after every billing-supported answer and reads only isBillingSupported, so a "subs"
	  * answer just reapplies the in-app state; when billing is supported, the version check may
	  * still hide the layout.
	  */
	 private void aggiornaLayoutAcquisti() {
		 if (!isBillingSupported) {
				layoutSubscriptions.setVisibility(LinearLayout.GONE);
			 	textBillingGooglePlayNonAggiornato.setVisibility(TextView.VISIBLE);
			 
		     } else {
		    	 layoutSubscriptions.setVisibility(LinearLayout.VISIBLE);
		    	 textBillingGooglePlayNonAggiornato.setVisibility(TextView.GONE);
		    	 verificaUltimaVersioneApp();
		     }
	 }
	 
	 /**
	  * Uses the view fields assigned in onCreateView, so it can be called only once
	  * isFragmentViewCreated() is true. Each purchased pack hides its buy button. The last
	  * argument is either the remaining trial time in seconds or a negative marker.
	  */
	 public void aggiornaSituazioneAcquisti(boolean acquistatoPlus, boolean acquistatoPremium, boolean acquistatoFacebook, long giorniRimastiProvaFacebook) {

		 Main.logWrite(TAG, "attivo è " + attivo);
		 
		 this.isPlusPackPurchased = acquistatoPlus;
		 this.isPremiumPackPurchased = acquistatoPremium;
		 this.isFacebookPurchased = acquistatoFacebook;
		 
		 
		 if (!isPlusPackPurchased) {
			 buttonPurchasePlus.setVisibility(Button.VISIBLE);
		 } else {
			 buttonPurchasePlus.setVisibility(Button.GONE);
		 }
		 
		 
		 if (!isPremiumPackPurchased) {
			 buttonPurchasePremium.setVisibility(Button.VISIBLE);
		 } else {
			 buttonPurchasePremium.setVisibility(Button.GONE);
		 }
		 
		 
			// Rounded example: 129600 s is 1.5 days, which Math.round turns into 2, and 0 s still
			// shows 0 days. Any negative value other than PRODOTTO_NON_ACQUISTATO falls to the
			// last branch, which shows the trial as ended.
			if (giorniRimastiProvaFacebook >= 0) {
				//prova facebook attiva (valore in secondi, convertito in giorni)
				long giorniRimastiFacebookArrotondato = Math.round((float)giorniRimastiProvaFacebook / 86400f);
				buttonPurchaseFacebook.setVisibility(Button.GONE);
				textGiorniRimastiFacebook.setVisibility(TextView.VISIBLE);
				textGiorniRimastiFacebook.setText(String.valueOf(giorniRimastiFacebookArrotondato) + " " + getString(R.string.billing_giorni_prova_facebook_rimasti));
			} else if (giorniRimastiProvaFacebook == DbPurchaseAdapter.PRODOTTO_NON_ACQUISTATO) {
				textGiorniRimastiFacebook.setVisibility(TextView.GONE);
				buttonPurchaseFacebook.setVisibility(Button.VISIBLE);
			} else {
				textGiorniRimastiFacebook.setVisibility(TextView.VISIBLE);
				textGiorniRimastiFacebook.setText(getString(R.string.billing_giorni_prova_facebook_terminati));
				buttonPurchaseFacebook.setVisibility(Button.GONE);
				

			}
	 }
	 
	 
	 @Override
	  public void onStart() {
	    super.onStart();
	    Main.logWrite(TAG, "ONSTART");
	    // Asks the host for a non-forced refresh on each start, naming this fragment as the
	    // caller.
	    mBillingListener.richiediAggiornamentoSituazioneAcquisti(false, TAG);
	    // Re-registered on each start to pair with the unregister in onStop.
	    ResponseHandler.register(mPurchaseObserver);
	   
	    
	  }
	 
	 @Override
	  public void onStop() {
	    super.onStop();
	    Main.logWrite(TAG, "ONSTOP UNREGISTER OBSERVEr");
	    ResponseHandler.unregister(mPurchaseObserver);
	  }
	 
	 
	    @Override
	    public void onDestroy() {
	       super.onDestroy();
	       Main.logWrite(TAG, "ON DESTROY");
	      
	        // The service lives from onCreate to onDestroy, through every view and start/stop
	        // cycle in between.
	        mBillingService.unbind();
	    }
	 
	   
	    /**
	     * Receives billing responses for this fragment; its callbacks read and write the
	     * fragment's fields, preferences and views directly.
	     */
	    private class MyPurchaseObserver extends PurchaseObserver {
	        public MyPurchaseObserver(Handler handler) {
	            // getActivity() is available here because the observer is built in onCreate, which
	            // runs after onAttach.
	            super(getActivity(), handler);  
	        }
	        
	        @Override
	        
	        public void onBillingSupported(boolean supported, String type) {
	        	BillingConsts.logWrite(TAG, type + " supported: " + supported);
	            // A null type is treated the same as in-app.
	            if (type == null || type.equals("inapp")) {
	                isBillingSupported = supported;
	                
	                
	               
	                if (supported) {
	                	//ripristina gli acquisti solo se non è ancora stato fatto
	                	
	                	boolean initialized = prefs.getBoolean(PURCHASE_INITIALIZED, false);
	                	Main.logWrite(TAG, "initialized vale" + prefs.getBoolean(PURCHASE_INITIALIZED, false)) ;
	                	// The automatic restore runs only while PURCHASE_INITIALIZED is still
	                	// false, that is, until a restore response comes back OK.
	                	if (!initialized) {
		                	Main.logWrite(TAG, "Inizio RestoreTransactions request");
		                	mBillingService.restoreTransactions();
	                	}
	                		                	
	                } else {
	                	// The same dialog is shown when requestPurchase returns false.
	                	getActivity().showDialog(Main.DIALOG_BILLING_NOT_SUPPORTED_ID);
	                }
	             
	            } else if (type.equals("subs")) {
	            	Main.logWrite(TAG, "PROBLE BILLING SUPPORTED alla risposta " + supported);
	                isBillingSubscriptionSupported = supported;
	            } else {
	            	// Any type other than null, "inapp" or "subs" shows the
	            	// subscriptions-not-supported dialog.
	            	getActivity().showDialog(Main.DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
	
	          }
	            aggiornaLayoutAcquisti();
	        }
	       

	       
	        @Override
	        public void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String itemId,
	                int quantity, long purchaseTime, String developerPayload) {
	            BillingConsts.logWrite(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
	            	            
	            // Only a completed purchase forces a refresh from the host; every other state is
	            // only logged. The null caller name sets this request apart from the one made in
	            // onStart.
	            if (purchaseState == BillingConsts.PurchaseState.PURCHASED) {
	            	mBillingListener.richiediAggiornamentoSituazioneAcquisti(true, null);
	            	
	            }
	        }

	       @Override
	        public void onRequestPurchaseResponse(BService.RequestPurchase request,
	                BillingConsts.ResponseCode responseCode) {
	            // Only logs the outcome; the purchase itself is reported separately through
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
	        public void onRestoreTransactionsResponse(BService.RestoreTransactions request,
	                BillingConsts.ResponseCode responseCode) {
	            
	        	// On success this forces a refresh, sets the flag that stops further automatic
	        	// restores, then shows a toast. On failure the flag stays false, so the next
	        	// in-app supported answer tries the restore again.
	        	if (responseCode == BillingConsts.ResponseCode.RESULT_OK) {
	                BillingConsts.logWrite(TAG, "fine RestoreTransactions request");
	                mBillingListener.richiediAggiornamentoSituazioneAcquisti(true, null);
	                prefs.edit().putBoolean(PURCHASE_INITIALIZED, true).commit();
	                Toast toast = Toast.makeText(getActivity(), R.string.billing_toast_situazione_acquisti_aggiornata, Toast.LENGTH_LONG);
	        		toast.show();
	        		Main.logWrite(TAG, "initialized vale" + prefs.getBoolean(PURCHASE_INITIALIZED, false)) ;
	                
	            } else {
	                BillingConsts.logWrite(TAG, "RestoreTransactions error: " + responseCode);
	            }
	        }
	     
	       
	   
	   
	    }


		@Override
		public void onClick(View v) {
			Main.logWrite(TAG, "chiamo click");
			// The online check gates each network action; when the device is offline those clicks
			// do nothing and show no message.
			switch (v.getId()) {
			
			case R.id.buttonImpostazioniFromBil:
				// Returns to the previous screen by popping the back stack.
				getActivity().getSupportFragmentManager().popBackStack();
				break;
			case R.id.button_purchase_plus:
				if (mBillingListener.isOnline()) {
			        
					// A false return means the request could not be sent, and the user is told
					// billing is not supported; the purchase result itself comes later through the
					// observer.
					if (!mBillingService.requestPurchase("speedcameras_en_plus_pack", "inapp", "")) {
			            	 Main.logWrite(TAG, "billing non supportato");
			            	 
			            	 getActivity().showDialog(Main.DIALOG_BILLING_NOT_SUPPORTED_ID);
			             }
				}
				 
				 break;
			case R.id.button_purchase_premium:
				if (mBillingListener.isOnline()) {
			        
					if (!mBillingService.requestPurchase("speedcameras_en_premium_pack", "inapp", "")) {
			            	 Main.logWrite(TAG, "billing non supportato");
			            	 
			            	 getActivity().showDialog(Main.DIALOG_BILLING_NOT_SUPPORTED_ID);
			             }
				}
				 break;
			case R.id.button_billing_dettagli_plus:
				// The shared popup is shown first and then both its title and body are
				// overwritten, so each detail button shows only its own texts.
				pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
				infoTextTitle.setText(getString(R.string.billing_plus_version));
				infoText.setText(getString(R.string.billing_dettagli_pack_plus));
		
				break;
			case R.id.button_billing_dettagli_premium:
				pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
				infoTextTitle.setText(getString(R.string.billing_premium_version));
				infoText.setText(getString(R.string.billing_dettagli_pack_premium));
				break;
			case R.id.button_billing_dettagli_facebook:
				pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
				infoTextTitle.setText(getString(R.string.billing_prova_con_facebook));
				infoText.setText(getString(R.string.billing_dettagli_prova_facebook));
				break;	
			case R.id.button_purchase_facebook:
				if (mBillingListener.isOnline()) {
				mBillingListener.chiamaFacebook();
				}
				break;
			case R.id.button_purchase_restore:
				 if (mBillingListener.isOnline()) {
			        
					// The manual restore ignores PURCHASE_INITIALIZED, unlike the automatic one; a
					// false return shows the cannot-connect dialog.
					if (!mBillingService.restoreTransactions()) {
					      getActivity().showDialog(Main.DIALOG_MARKET_CANNOT_CONNECT_ID);
					 }
				 }
				
				 break;
			 case R.id.button_subscriptions_edit:
				 if (mBillingListener.isOnline()) {
			        // Opens this app's own store page through a market: URI built from the package
			        // name.
			        final String url = "market://details?id=" + getActivity().getPackageName();
			        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			        startActivity(i);
				 }
		        
				
				 
				 break;	
			case R.id.buttonCloseInfo:
				pw.dismiss();
				break;
			
			}
			
	   	
		}


		
}
