package com.zenlelor.speedcameras_en.util;

import android.content.Context;
import android.media.MediaPlayer;

import com.zenlelor.speedcameras_en.CoreService;

/**
 * Plays raw sound resources in order on its own thread. The mode decides how it deals with a
 * previous sequence.
 */
public class SequenzaSuoni extends Thread{
	public static int MOD_BLOCCA_PRECEDENTE=1;
	public static int MOD_ATTENDI_PRECEDENTE=2;
	public static int MOD_NON_AVVIARE=3;
	SequenzaSuoni sequenzaPrecedente;
	int blockPrecedente;
	String TAG = "SequenzaSuoni";
	Context soundContext;
	int[] suoni;
	
	public SequenzaSuoni(Context cont){
		
		soundContext=cont;
		sequenzaPrecedente=null;
		blockPrecedente=MOD_ATTENDI_PRECEDENTE;
	}
	
	public SequenzaSuoni(Context cont, SequenzaSuoni seqPrec, int blockPrec){
		
		soundContext=cont;
		sequenzaPrecedente=seqPrec;
		blockPrecedente=blockPrec;
	}

	public void playSounds(int... param)
	{
			
		CoreService.logWrite(TAG,"numero campioni:"+param.length);
		suoni=param;
		// A Thread can be started only once, so each playSounds call needs a new SequenzaSuoni.
		start();
	}
	
	@Override
	public void run() {
		MediaPlayer mPlayer = new MediaPlayer();
				//gestione cross sequenze
				if(sequenzaPrecedente!=null) //sono in una sequenza da reiterare
				{
					if(sequenzaPrecedente.isAlive()) //anche quella precedente è in esecuzione
					{
						if(blockPrecedente==MOD_BLOCCA_PRECEDENTE) //quindi blocco la precedente eliminandola
						{
							// The previous sequence stops only at its next sound. The loop below
							// still waits for it to end.
							sequenzaPrecedente.interrupt(); //la eliminiamo
						}
						if(blockPrecedente==MOD_NON_AVVIARE) //quindi non avvio questa sequenza
						{
							suoni= new int[0];
							  mPlayer.reset();
							  mPlayer.release();
							  return;
						}
					}
				// Busy-waits for the previous sequence in every mode that reaches here.
				while (sequenzaPrecedente.isAlive())
					;//aspetto sempre la conclusione
				}
				
				//qui si va quando o non c'era niente prima o il precedente e' stato eliminato o è terminato
				
				
		try{
		
		for(int suono:suoni)
		{
			CoreService.logWrite(TAG,"suono"+suono);
			
			//esco se la sequenza è stata interrotta
			if(interrupted())
			{		
				// interrupted() clears the flag and is checked only between sounds, so the current
				// sound plays to its end.
				CoreService.logWrite(TAG,"sequenza interrotta");
				break;
			}
			// Zero entries are skipped without playing anything.
			if(suono!=0)
			{
				// The player before, the empty one or the last sound's, is done with.
				mPlayer.release();
				mPlayer = MediaPlayer.create(soundContext, suono);
			mPlayer.start();
				while (mPlayer.isPlaying());
			}
		}
		  mPlayer.reset();
		  mPlayer.release();
	}
		catch(Exception e)
		{
			
		}
	}
	
}
