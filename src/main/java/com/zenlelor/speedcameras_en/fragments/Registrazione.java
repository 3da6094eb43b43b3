/*
 * Registration screen that sends the typed email to a server and stores what comes back. The host
 * activity must implement RegistrazioneListener, which onAttach checks. It is asked isOnline
 * before a request and gets updatePreferencesData after a successful one. A click on "register
 * now" either finishes locally or starts an AsyncHttpRequest whose reply arrives in onResponse.
 * Results go to the "AutoveloxPref" preferences under "email", "UDID" and "socialv3", and each
 * successful path pops this fragment off the back stack.
 */
package com.zenlelor.speedcameras_en.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlelor.speedcameras_en.Main;
import com.zenlelor.speedcameras_en.R;
import com.zenlelor.speedcameras_en.util.AsyncHttpRequest;
import com.zenlelor.speedcameras_en.util.AsyncResponder;

import java.util.HashMap;

public class Registrazione extends Fragment  implements View.OnClickListener, AsyncResponder{
	private boolean isFragmentViewCreated=false;
    /**
     * Request-type code passed to AsyncHttpRequest and matched again in onResponse to recognise
     * the registration reply.
     */
    public final static int REQUEST_TYPE_COMMAND_REGISTRAZIONE = 2000;
	View view;
	public interface RegistrazioneListener {
		public void updatePreferencesData();
		public boolean isOnline();
	}
	RegistrazioneListener mRegistrazioneListener;
	TextView giaRegistrato,mailNonValida,erroreServer;
	EditText editMail;
	LinearLayout infoLayout;
    PopupWindow pw;
    TextView infoText,infoTextTitle;
	ProgressDialog progressDialog;
	SharedPreferences prefs;
	String TAG="registrazione";
	/**
	 * Address sent with the pending request; onResponse saves this value rather than re-reading
	 * the field, so edits made while waiting are not stored.
	 */
	String mail="";
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mRegistrazioneListener = (RegistrazioneListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement RegistrazioneListener");
		}
	}
	
	/**
	 * Must run after onCreateView, since prefs and giaRegistrato are assigned there. The "already
	 * registered" label is shown only when a non-empty UDID is stored.
	 */
	public void init(){
		
    	if(prefs.getString("UDID", "").length()==0)
    		giaRegistrato.setVisibility(View.INVISIBLE);
    	else
    		giaRegistrato.setVisibility(View.VISIBLE);

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.registrazione_inghilterra,container, false);
        prefs = getActivity().getSharedPreferences("AutoveloxPref", Context.MODE_PRIVATE);
		((Button)view.findViewById(R.id.registrainseguito)).setOnClickListener(this);
		((Button)view.findViewById(R.id.registraora)).setOnClickListener(this);
		((Button)view.findViewById(R.id.buttonInfoRegistrazione)).setOnClickListener(this);
		editMail = (EditText)view.findViewById(R.id.editMail);
        editMail.setText(prefs.getString("email", ""));
		giaRegistrato=(TextView)view.findViewById(R.id.textGiaRegistrato);
		mailNonValida=(TextView)view.findViewById(R.id.textMailNonValida);
		mailNonValida.setVisibility(View.INVISIBLE);
		erroreServer=(TextView)view.findViewById(R.id.textErroreServerRegistrazione);
		erroreServer.setVisibility(View.INVISIBLE);
		// The info panel comes from a separate layout inflated without a parent, so its views,
		// including the close button, are looked up in view2 rather than in the fragment's view.
		View view2 = inflater.inflate(R.layout.infoview, null);
		 infoLayout = (LinearLayout)view2.findViewById(R.id.layoutInfo);
		 ((Button)view2.findViewById(R.id.buttonCloseInfo)).setOnClickListener(this);
		((Button)view.findViewById(R.id.buttonImpostazioniFromReg)).setOnClickListener(this);
		infoText=(TextView)view2.findViewById(R.id.infoText);
		infoTextTitle = (TextView)view2.findViewById(R.id.infoTextTitle);
		 //Creating a pop up window
		 pw = new PopupWindow(infoLayout, WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT, true);
		 pw.setAnimationStyle(R.style.AnimationPopupInfo);
		 pw.setBackgroundDrawable(new BitmapDrawable(getResources()));
		 pw.setOutsideTouchable(true);
		isFragmentViewCreated=true;
        return view;
	}
	public boolean isFragmentViewCreated()
	{return isFragmentViewCreated;}

	@Override
	public void onClick(View buttonView) {
   	 // Any click first closes an open info popup; the info case below then shows it again and
   	 // fills in its texts.
   	 if(pw.isShowing())pw.dismiss();
		switch (buttonView.getId()) {
		case R.id.registraora:
			// Clear all three status labels so that only the outcome of this attempt is visible.
			// When isOnline returns false, nothing else happens.
			erroreServer.setVisibility(View.INVISIBLE);
			giaRegistrato.setVisibility(View.INVISIBLE);
			mailNonValida.setVisibility(View.INVISIBLE);
            
			if(mRegistrazioneListener.isOnline()){
				
				if(editMail.getText().toString().equals(""))
					mailNonValida.setVisibility(View.VISIBLE);
				else{
					// The typed address equals the stored one and a UDID is already saved, so no
					// request is sent. Only socialv3 is set before the listener refreshes and the
					// screen closes.
					if(editMail.getText().toString().equals(prefs.getString("email", "---"))&&prefs.getString("UDID", "").length()>0){
		    			SharedPreferences.Editor editor = prefs.edit();
		    			editor.putBoolean("socialv3", true);
		    			editor.commit();
		    			Main.logWrite(TAG, "SHOWDIALOG:  UPDATE PREFERENCES DATA DA REGISTRAZIONE REGISTRA ORA");
		    			mRegistrazioneListener.updatePreferencesData();
		    			getActivity().getSupportFragmentManager().popBackStack();
					}
					else{
						progressDialog = ProgressDialog.show(getActivity(), getString(R.string.registrazione_progress_dialog_in_progress),getString(R.string.registrazione_progress_dialog_loading));
						
						HashMap<String, String> data = new HashMap<String, String>();
						data.put("command", "user-registration");
						data.put("device_command", "1");
						data.put("OS", "2");
						mail=editMail.getText().toString();
						data.put("mail", mail);
						// lang carries the country code of the current locale, such as "GB", not
						// the language code.
						data.put("lang", getResources().getConfiguration().locale.getCountry());
						data.put("idApp","15");
						// A device that already has a UDID identifies itself with it; otherwise
						// the platform ANDROID_ID is sent in its place.
						if(prefs.getString("UDID", "").length()>0)
							data.put("UDID", prefs.getString("UDID", ""));
						else
							data.put("androidID", Settings.Secure.getString(getActivity().getContentResolver(),Settings.Secure.ANDROID_ID));
						

						AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(REQUEST_TYPE_COMMAND_REGISTRAZIONE, data, this);
						asyncHttpRequest.execute("https://speedcam-server.example/device");
					}
				}
			}
			break;	
		case R.id.registrainseguito:
			getActivity().getSupportFragmentManager().popBackStack();
    		
			break;	
		case R.id.buttonInfoRegistrazione:
			
			pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
			 infoTextTitle.setText(R.string.impostazioni_social_autovelox);
			 infoText.setText(R.string.impostazioni_social_autovelox_info);
			
		break;	
		case R.id.buttonCloseInfo:
			pw.dismiss();
			break;
		case R.id.buttonImpostazioniFromReg:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
	}
	/**
	 * Accepted replies are a string starting with "1" and longer than three characters, whose UDID
	 * is everything after the first two characters ("1,ab12" stores "ab12"), or exactly "2", which
	 * saves the email and socialv3 but keeps any existing UDID. "3" shows the invalid-email label.
	 * Anything else, including an empty reply or "1ab", shows the server-error label.
	 */
	@Override
	public void onResponse(Object output, int typeRequest) {
		SharedPreferences.Editor editor;
		switch(typeRequest){
		case REQUEST_TYPE_COMMAND_REGISTRAZIONE:
			
		giaRegistrato.setVisibility(View.INVISIBLE);
		mailNonValida.setVisibility(View.INVISIBLE);
		erroreServer.setVisibility(View.INVISIBLE);
		// A reply that comes after the activity was recreated still stores the registration, but
		// the old screen and its dialog are gone.
		if(getActivity()!=null) progressDialog.dismiss();
		editor = prefs.edit();
		if((output.toString().length()>0&&output.toString().substring(0, 1).equals("1")&&output.toString().length()>3)||(output.toString().length()>0&&output.equals("2"))){
		editor.putString("email", mail);
		editor.putBoolean("socialv3", true);
		if(output.toString().substring(0, 1).equals("1")) editor.putString("UDID", output.toString().substring(2));
		editor.commit();
		Main.logWrite(TAG, "SHOWDIALOG:  UPDATE PREFERENCES DATA DA ONRESPONCE REGISTRAZIONE");
		mRegistrazioneListener.updatePreferencesData();
		
		// Closing needs an attached activity; without one, the preferences are still written and
		// the listener is still called.
		if(getActivity()!=null) getActivity().getSupportFragmentManager().popBackStack();
		}
			else
				if(output.toString().length()>0&&output.equals("3"))mailNonValida.setVisibility(View.VISIBLE); else 
					erroreServer.setVisibility(View.VISIBLE);
		break;
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
	}

}
