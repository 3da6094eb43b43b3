/*
 * Inflates the confirmation layout and gives both confirm buttons the host activity as their click
 * listener, so the activity decides what a confirmation does.
 */
package com.zenlelor.speedcameras_en.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenlelor.speedcameras_en.R;

public class ConfermaPostazione extends Fragment {

	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {       
	     View  view  = inflater.inflate(R.layout.confermapostazione_inghilterra, container, false);
	     
	     Button confermaGiu = (Button) view.findViewById(R.id.confermabottonesigiu);
	     Button confermaSu = (Button) view.findViewById(R.id.confermabottonesisu);
	     
	     Activity activity = getActivity();
	     // The host activity must implement View.OnClickListener, or this cast throws
	     // ClassCastException when the view is created.
	     confermaGiu.setOnClickListener((View.OnClickListener) activity);
	     confermaSu.setOnClickListener((View.OnClickListener) activity);
	     
	     return view;
	    }

	

	 

}
