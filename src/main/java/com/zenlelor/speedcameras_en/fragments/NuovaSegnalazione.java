/*
 * Shows a panel for filing a new report: the user picks a category, which swaps the category
 * layout for a send layout, then may set a speed limit and toggle two direction buttons. Pressing
 * send passes the category, limit and direction to the host activity through
 * NuovaSegnalazioneListener and pops the back stack. init must run after onCreateView, because it
 * touches the inflated views; it resets the choices and starts a background countdown that pops
 * the panel on its own after about 15 seconds. The UI thread and the countdown thread share
 * progressBarStatus and the volatile progressBarStop flag, which every exit path sets so the panel
 * is popped only once.
 */
package com.zenlelor.speedcameras_en.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlelor.speedcameras_en.R;

/**
 * A single onClick handles every button, dispatching on the view id.
 */
public class NuovaSegnalazione extends Fragment implements View.OnClickListener{
    /**
     * Set by the opposite-direction toggle; read together with SMproprio at send time to build the
     * direction.
     */
    public boolean SMopposto;
    public boolean SMproprio;
    /**
     * -1 means no limit was chosen; the plus and minus buttons otherwise keep it a multiple of 10
     * from 10 to 130.
     */
    public int limite;
    /**
     * -1 after init until a category button stores one of the Impostazioni ids.
     */
    public int tipo;
    Button buttonSegnalazioneGiu;
    Button buttonSegnalazioneSu;
    LinearLayout inviaNuovaPostazioneLayout ;
    LinearLayout tipiPostazioniLayout;
    NuovaSegnalazioneListener mNuovaSegnalazioneListener;
    private TextView segnalazioneLimiteVel;
    View view;
    ProgressBar progressBar;
    /**
     * Ticks counted by the countdown thread, from 0 up to the progress bar maximum of 1500.
     */
    private int progressBarStatus;
    /**
     * Volatile so that a stop written on the UI thread is seen by the countdown thread's loop
     * check.
     */
    private volatile boolean progressBarStop;
    /**
     * Set on the first send so that repeated taps before the pop finishes call the listener only
     * once per init.
     */
    private boolean look;
    private boolean isFragmentViewCreated = false;
    String TAG = "nuova segnalazione";

    /**
     * The host activity must implement this; it receives the category id, the limit (-1 for none)
     * and the direction (1, 0 or -1).
     */
    public interface NuovaSegnalazioneListener {
        void nuovaPostazione(int type, int speedLimit, int direction);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails here with a message naming the
        // activity, rather than later on send.
        try {
            mNuovaSegnalazioneListener = (NuovaSegnalazioneListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NuovaSegnalazioneListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.nuovapostazione_inghilterra, container,false);

        final Button buttonAutoveloxFisso = (Button) view.findViewById(R.id.segnalaautoveloxfisso);
        buttonAutoveloxFisso.setOnClickListener(this);
        final Button buttonAutoveloxMobile = (Button) view.findViewById(R.id.segnalaautoveloxmobile);
        buttonAutoveloxMobile.setOnClickListener(this);
        final Button buttonVarcoTutor = (Button) view.findViewById(R.id.segnalavarcotutor);
        buttonVarcoTutor.setOnClickListener(this);
        final Button buttonSemaforo = (Button) view.findViewById(R.id.segnalasemaforocontrollato);
        buttonSemaforo.setOnClickListener(this);
        final Button buttonPericolo = (Button) view.findViewById(R.id.segnalapericolo);
        buttonPericolo.setOnClickListener(this);
        final Button buttonCoda = (Button) view.findViewById(R.id.segnalacoda);
        buttonCoda.setOnClickListener(this);
        final Button buttonChiudi = (Button) view.findViewById(R.id.closeNuovaPostazione);
        buttonChiudi.setOnClickListener(this);
        buttonSegnalazioneSu = (Button) view.findViewById(R.id.segnalazionebottonesensoproprio);
        buttonSegnalazioneSu.setOnClickListener(this);
        buttonSegnalazioneGiu = (Button) view.findViewById(R.id.segnalazionebottonesensoopposto);
        buttonSegnalazioneGiu.setOnClickListener(this);
        final Button buttonVelMeno = (Button) view.findViewById(R.id.segnalazionevelocitameno);
        buttonVelMeno.setOnClickListener(this);
        final Button buttonVelPiu = (Button) view.findViewById(R.id.segnalazionevelocitapiu);
        buttonVelPiu.setOnClickListener(this);
        final Button buttonInvia = (Button) view.findViewById(R.id.segnalazioneinvia);
        buttonInvia.setOnClickListener(this);
        segnalazioneLimiteVel =  (TextView) view.findViewById(R.id.segnalazioneLimiteVel);
        tipiPostazioniLayout = (LinearLayout)view.findViewById(R.id.tipiPostazioniLayout);
        inviaNuovaPostazioneLayout = (LinearLayout)view.findViewById(R.id.inviaNuovaPostazioneLayout);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBarSegnalazione1);
        progressBar.setProgress(0);
        // 1500 matches the loop bound in init, so the bar is full exactly when the countdown ends.
        progressBar.setMax(1500);
        // Callers can check this before calling init, which needs the views found above.
        isFragmentViewCreated = true;
        return view;
    }

    public boolean isFragmentViewCreated(){
        return isFragmentViewCreated;
    }

    /**
     * Resets all choices and the views to the category step; each call starts a new countdown
     * thread.
     */
    public void init(){
        tipo = -1;
        limite = -1;
        SMproprio = false;
        SMopposto = false;
        look = false;
        progressBarStop = false;
        segnalazioneLimiteVel.setText(R.string.nuova_postazione_no_limite_vel);
        inviaNuovaPostazioneLayout.setVisibility(View.INVISIBLE);
        tipiPostazioniLayout.setVisibility(View.VISIBLE);
        progressBarStatus = 0;
        progressBar.setProgress(progressBarStatus);
        buttonSegnalazioneGiu.setBackgroundResource(R.drawable.segnalazionesensoopposto);
        buttonSegnalazioneSu.setBackgroundResource(R.drawable.segnalazionesensoproprio);
        // Countdown: closes the panel by itself if nothing is sent or closed in time
        new Thread(new Runnable() {
            public void run() {
                // Each pass sleeps 10 ms and then advances one tick, so an uninterrupted run takes
                // at least 1500 × 10 ms = 15 s.
                while(progressBarStatus < 1500 && progressBarStop == false){
                    try {
                        Thread.sleep(10);//set animation down time
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    progressBarStatus++;
                    progressBar.setProgress(progressBarStatus);
                }

                // The panel is closed here only when the countdown ran out; if close, send, the
                // back key or the end of the activity set the stop flag first, the panel is already
                // gone, so the back stack is not popped a second time.
                if(progressBarStop == false)getActivity().getSupportFragmentManager().popBackStack();
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The stop flag is set before popping so the countdown thread ends without popping a
            // second time.
            case R.id.closeNuovaPostazione:
                progressBarStop = true;
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            // Every category case stores its id and swaps the category layout for the send layout.
            case R.id.segnalaautoveloxfisso:
                tipo = Impostazioni.AUTOVELOX_FISSI_ID;
                inviaNuovaPostazioneLayout.setVisibility(View.VISIBLE);
                tipiPostazioniLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.segnalaautoveloxmobile:
                tipo = Impostazioni.AUTOVELOX_MOBILI_ID;
                inviaNuovaPostazioneLayout.setVisibility(View.VISIBLE);
                tipiPostazioniLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.segnalavarcotutor:
                tipo = Impostazioni.TUTOR_INIZIO_ID;
                inviaNuovaPostazioneLayout.setVisibility(View.VISIBLE);
                tipiPostazioniLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.segnalasemaforocontrollato:
                tipo = Impostazioni.SEMAFORI_CONTROLLATI_ID;
                inviaNuovaPostazioneLayout.setVisibility(View.VISIBLE);
                tipiPostazioniLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.segnalapericolo:
                tipo = Impostazioni.ZONE_PERICOLOSE_ID;
                inviaNuovaPostazioneLayout.setVisibility(View.VISIBLE);
                tipiPostazioniLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.segnalacoda:
                tipo = Impostazioni.CODE_ID;
                inviaNuovaPostazioneLayout.setVisibility(View.VISIBLE);
                tipiPostazioniLayout.setVisibility(View.INVISIBLE);
                break;
            // Each direction button flips its flag and shows the matching pressed or normal
            // drawable; both may be on at once.
            case R.id.segnalazionebottonesensoopposto:
                if(SMopposto){
                    SMopposto=false;
                    buttonSegnalazioneGiu.setBackgroundResource(R.drawable.segnalazionesensoopposto);
                }else{
                    SMopposto=true;
                    buttonSegnalazioneGiu.setBackgroundResource(R.drawable.segnalazionesensooppostopressed);
                }
                break;
            case R.id.segnalazionebottonesensoproprio:
                if(SMproprio){
                    SMproprio=false;
                    buttonSegnalazioneSu.setBackgroundResource(R.drawable.segnalazionesensoproprio);
                }else{
                    SMproprio = true;
                    buttonSegnalazioneSu.setBackgroundResource(R.drawable.segnalazionesensopropriopressed);
                }
                break;
            // From -1 the limit first becomes 0, so the first press gives 10; at 130 another press
            // gives 140, which is clamped back to 130.
            case R.id.segnalazionevelocitapiu:
                if(limite == -1)limite = 0;
                limite = limite + 10;
                if(limite>130)limite=130;
                segnalazioneLimiteVel.setText((String.valueOf(limite)));
                break;
            // Going below 10 means no limit: from 10 the value 0 becomes -1, and from -1 the value
            // -11 also stays -1, with the no-limit text shown.
            case R.id.segnalazionevelocitameno:
                limite = limite - 10;
                if (limite < 10) {
                    limite = -1;
                    segnalazioneLimiteVel.setText(R.string.nuova_postazione_no_limite_vel);
                } else {
                    segnalazioneLimiteVel.setText((String.valueOf(limite)));
                }
                break;
            case R.id.segnalazioneinvia:
                if(look==false){
                    look = true;
                    int senso;
                    // Stopping the countdown first keeps it from popping the panel again after
                    // this send.
                    progressBarStop = true;

                    // Only own direction gives 1, only opposite gives 0, and both or neither give
                    // -1.
                    if (SMproprio == true && SMopposto == false)senso = 1;
                    else if (SMproprio==false && SMopposto==true)senso = 0;
                    else senso = -1;

                    // The listener is called before the pop, while getActivity still returns the
                    // host.
                    mNuovaSegnalazioneListener.nuovaPostazione(tipo, limite, senso);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            default:break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Leaving the panel by the back key hides it without close or send.
        if (hidden) progressBarStop = true;
    }

    /**
     * Pausing does not stop the countdown; only close, send, hiding or destroy set the stop flag.
     */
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
        // A countdown still running ends at its next loop check without popping the back stack.
        progressBarStop = true;
        super.onDestroy();
    }
}
