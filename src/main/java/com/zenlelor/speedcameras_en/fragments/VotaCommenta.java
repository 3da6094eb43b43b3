/*
 * Rating prompt that records the user's choice in the "AutoveloxPref" flag
 * "commentoinseritoononinteressato" and closes itself. The host activity must implement
 * VotaCommentaListener, which onAttach checks, and is asked isOnline before the store page is
 * opened. Every click builds a fresh editor, and the chosen case puts a value. A single commit at
 * the end of onClick writes it.
 */
package com.zenlelor.speedcameras_en.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.zenlelor.speedcameras_en.Main;
import com.zenlelor.speedcameras_en.R;

public class VotaCommenta extends Fragment  implements View.OnClickListener{
	private boolean isFragmentViewCreated=false;
	View view;
	public interface VotaCommentaListener {
		public boolean isOnline();
	}
	VotaCommentaListener mVotaCommentaListener;
	String TAG="votacommenta";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mVotaCommentaListener = (VotaCommentaListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement VotaCommentaListener");
		}
	}
	
	/** Inflate the layout for this fragment */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.votacommenta_inghilterra,container, false);
		Main.logWrite(TAG, "VOTACOMMENTA onCreateView ");
		((Button)view.findViewById(R.id.buttonIndietroFromVotaCommenta)).setOnClickListener(this);
		((Button)view.findViewById(R.id.buttonvotacommentaora)).setOnClickListener(this);
		((Button)view.findViewById(R.id.buttonvotacommentainseguito)).setOnClickListener(this);
		((Button)view.findViewById(R.id.buttonnonmiinteressa)).setOnClickListener(this);
		// Becomes true once the layout is built; nothing in this class clears it.
		isFragmentViewCreated=true;
        return view;
	}
	public boolean isFragmentViewCreated()
	{return isFragmentViewCreated;}

	@Override
	public void onClick(View buttonView) {
		// Preferences are fetched through getActivity on every click, so this needs an attached
		// activity.
		SharedPreferences prefs = getActivity().getSharedPreferences("AutoveloxPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		switch (buttonView.getId()) {
		// Goes back without putting a value; the commit below then writes nothing new.
		case R.id.buttonIndietroFromVotaCommenta:
			getActivity().getSupportFragmentManager().popBackStack();
    		break;
		case R.id.buttonvotacommentaora:
			
			// When offline, nothing is stored and the fragment stays open.
			if(mVotaCommentaListener.isOnline()){
				editor.putBoolean("commentoinseritoononinteressato", true);
				final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
		         try {
		                startActivity(intent);
		            } catch (ActivityNotFoundException anfe) {
		                Toast.makeText(getActivity(), "Couldn't launch the market", Toast.LENGTH_LONG).show();
		            }
				getActivity().getSupportFragmentManager().popBackStack();
			}
			break;	
		case R.id.buttonvotacommentainseguito:
			// "Later" stores false, while "rate now" and "not interested" both store true.
			editor.putBoolean("commentoinseritoononinteressato", false);
			getActivity().getSupportFragmentManager().popBackStack();
			break;	
		case R.id.buttonnonmiinteressa:
			editor.putBoolean("commentoinseritoononinteressato", true);
			getActivity().getSupportFragmentManager().popBackStack();
			break;	
		}
		// One commit serves every case; with nothing put, it changes nothing.
		editor.commit();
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
