/*
 * Runs one voice call screen for both directions, and the "call_make" extra picks the path. An
 * outgoing call sends a VOI request, loops a dial tone and waits for an RVO notification, which
 * sets the peer address and starts the clock. An incoming call rings and vibrates until Answer
 * sends RVO back. Either side ends the call by sending EVO, or by receiving it through the EVO
 * observer, and then the activity finishes. While the activity is resumed, the proximity sensor
 * drives a wake lock, and once the call connects a timer updates the elapsed-time label every
 * second.
 */
package com.alvovik.peeem.ui.main;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvovik.peeem.R;
import com.alvovik.peeem.db.structure.PMSQLContact;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.PeeeMService;
import com.alvovik.peeem.service.protocol.RVO;
import com.alvovik.peeem.tools.PMActivity;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.util.Util;

import java.util.Timer;
import java.util.TimerTask;

public class PMRecieveCall extends PMActivity implements View.OnClickListener, SensorEventListener
{
    private Vibrator vibrator;
    private Button btnAnswer;
    private Button btnReject;
    private Button btnSpeaker;
    private Button btnMute;
    private Button btnRejectCall;
    private Boolean isSpeakerOn = false;
    private Boolean isMuteOn = false;
    /**
     * Becomes true once the call is being set up or answered. onPause reroutes output to the
     * loudspeaker only while it is false, and the EVO observer and the end button clear it.
     */
    private Boolean isOnCall = false;

    private TextView timerLbl;
    private LinearLayout optionView;
    private LinearLayout callView;

    private Ringtone ringtone;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;

    private long pmid;
    private String localIp;
    private int distantPort;
    private int internalPort;
    private boolean isOutgoingCall;

    /**
     * Call start time in milliseconds. It is set when the call is answered locally or when the
     * peer's RVO arrives, just before getElapsedTime starts.
     */
    long tStart;
    AudioManager.OnAudioFocusChangeListener afChangeListener;
    private PMRecieveCall context;
    private Sensor mSensor;
    private SensorManager mSensorManager;
    private PowerManager mPowerManager;
    private WakeLock mWakeLock;
    /**
     * Wake lock level. It only matters before onCreate builds mWakeLock, because changing it later
     * has no effect on the lock.
     */
    private int wakeLockLevel = 0x00000020;
    /**
     * Created by getElapsedTime and cancelled in onDestroy. It stays null until the call connects.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_recieve_call);

        // Expects the launching intent to carry extras, because getExtras returns null otherwise
        // and every read below would throw.
        Bundle data = getIntent().getExtras();

        pmid = data.getLong("pmid");
        localIp = data.getString("localIP");
        distantPort = data.getInt("distantPort");
        internalPort = data.getInt("internalPort");
        isOutgoingCall = data.getBoolean("call_make");

        btnAnswer = (Button)findViewById(R.id.btn_answer);
        btnReject = (Button)findViewById(R.id.btn_reject);
        btnSpeaker = (Button)findViewById(R.id.btn_loud);
        btnMute = (Button)findViewById(R.id.btn_mute);
        timerLbl = (TextView)findViewById(R.id.lbl_elapsed_time);

        btnAnswer.setOnClickListener(this);
        btnReject.setOnClickListener(this);
        btnSpeaker.setOnClickListener(this);
        btnMute.setOnClickListener(this);

        btnRejectCall = (Button)findViewById(R.id.btn_reject_call);

        optionView = (LinearLayout)findViewById(R.id.option_view);
        btnRejectCall.setOnClickListener(this);

        callView = (LinearLayout)findViewById(R.id.call_view);

        // The outgoing side hides the Answer/Reject view at once. The incoming side instead hides
        // the option view and the end button, and the timer's first tick reveals them.
        if (isOutgoingCall == true)
        {
            makeCall();
            isOnCall = true;
            timerLbl.setText(Util.getString(R.string.pm_voip_calling,this));
            callView.setVisibility(View.GONE);
        }else{
        	timerLbl.setText(Util.getString(R.string.pm_voip_incoming,this));
            optionView.setVisibility(View.GONE);
            btnRejectCall.setVisibility(View.GONE);
            // phoneSpeaker must run first because it creates audioManager, which
            // manageAudioForRing then uses to request focus.
            phoneSpeaker();
            manageAudioForRing();
            startVibrate();
        }
        
        ImageView im = (ImageView)findViewById(R.id.user_picture);

        Bitmap icn = PMTools.getIconForPMiD(pmid,null,im);
        im.setImageBitmap(PMTools.getRoundedCornerBitmap(icn, 15));

        // Registered for both directions, so a hang-up from the peer closes the screen whether or
        // not the call was answered.
        PMNotification.getInstance().addObserver("EVO", evo);

        Cursor user_cursor = getContentResolver().query(PMSQLContact.CONTENT_URI,null,"_id= ?",new String[]{Long.valueOf(pmid).toString()},null);
        // The name stays null when no contact row matches the pmid, which leaves the label empty.
        String name = user_cursor.moveToFirst() ? user_cursor.getString(user_cursor.getColumnIndex("nickname")) : null;
        TextView username = (TextView)findViewById(R.id.user_name);
        username.setText(name);
        user_cursor.close();
        
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null on devices without a proximity sensor.
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// The constant is read by reflection. Any Throwable is swallowed, so a failed lookup
		// silently keeps the initial value of wakeLockLevel.
		try {
			wakeLockLevel = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
		} catch (Throwable ignored) {
		}

		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is created once here. onSensorChanged acquires and releases it, and onPause
		// releases it.
		mWakeLock = mPowerManager.newWakeLock(wakeLockLevel, getLocalClassName());
    }

    /**
     * Handles the callee's answer on the outgoing side. It points the service's connector at the
     * address the peer reported, swaps the looping dial tone for the start tone, starts the clock
     * and unregisters itself.
     */
    PMNotificationObserver rvo = new PMNotificationObserver()
    {
        @Override
		public void notification( Object note )
        {
            RVO rvo = (RVO)note;
            PMLog.d("VOIP","GOT A RESPONSE FOR CALL: "+rvo.pmid+" - ip: "+rvo.ip+" - port: "+rvo.port);

            PeeeMService.call.getConnector().setPeerHost(rvo.ip,rvo.port);
            isOnCall = true;
            mediaPlayer.stop();
            playStartCallTone();
            // tStart must be set before getElapsedTime, because its first tick one second later
            // subtracts it.
            tStart = System.currentTimeMillis();
            getElapsedTime();
            PMNotification.getInstance().removeObserver("RVO", this);
        }
    };

    /**
     * The peer ended the call. Only the incoming side has a ringtone and only the calling side has
     * the dial tone player, so isOutgoingCall picks which one to stop.
     */
    PMNotificationObserver evo = new PMNotificationObserver()
    {
        @Override
		public void notification( Object note )
        {
            PMNotification.getInstance().removeObserver("EVO",evo );
            PMLog.d("VOIP","Call ended FROM PEER REMOVING THE VIEW");
            isOnCall = false;
            playEndCallTone();
            if(!isOutgoingCall)
                ringtone.stop();
            else
                mediaPlayer.stop();
            synchronized(PMRecieveCall.this)
            {
               finish();
            }
        }
    };

    /**
     * The RVO observer is registered before the VOI request goes out, so an early answer is
     * caught. phoneCall must create audioManager before the speaker is turned off.
     */
    public void makeCall()
    {
        PMNotification.getInstance().addObserver("RVO", rvo);
        PMOutProtocol.VOI(pmid,localIp,distantPort,internalPort);
        phoneCall();
        audioManager.setSpeakerphoneOn(false);
        manageAudioToDial();
    }

    /**
     * The pattern alternates wait and vibrate durations in milliseconds, starting with a wait of
     * 0: it buzzes 100 ms, pauses 1000 ms, buzzes 300 ms and so on. A repeat index of -1 plays it
     * once.
     */
    public void startVibrate()
    {
        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern ={0,100,1000,300,200,100,500,200,100};
        vibrator.vibrate(pattern,-1);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Both observers are removed so that a screen closed by a button no longer receives a late
    	// EVO or RVO.
    	PMNotification.getInstance().removeObserver("EVO", evo);
        PMNotification.getInstance().removeObserver("RVO", rvo);
        mSensorManager.unregisterListener(this);
        // Cancelling stops further ticks that would touch the views of the destroyed activity.
        if (timer != null)
            timer.cancel();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// The sensor listener and the wake lock belong to the resumed state, and onResume
    	// registers the listener again.
    	mSensorManager.unregisterListener(this);

        if (mWakeLock.isHeld())
			mWakeLock.release();
        
        // Before a call is up, output goes to the loudspeaker unless a wired headset or a
        // Bluetooth A2DP output is connected.
        if (isOnCall == false && audioManager != null) {
            if (audioManager.isWiredHeadsetOn()) {
                audioManager.setSpeakerphoneOn(false);
            }
            else if (audioManager.isBluetoothA2dpOn())
            {
                audioManager.setSpeakerphoneOn(false);
            }
            else
            {
                audioManager.setSpeakerphoneOn(true);
            }
        }
    }

    @Override
    public void onClick(final View pView)
    {
        if(btnAnswer == pView)
        {
            // Answering sends RVO back to the caller, starts the clock and switches from ringtone
            // mode to in-call audio on the earpiece.
            if(ringtone != null)
                ringtone.stop();
            PMOutProtocol.RVO(pmid,localIp,distantPort,internalPort);
            tStart = System.currentTimeMillis();
            getElapsedTime();
            phoneCall();
            isOnCall = true;
        }

        else if(btnReject == pView)
        {
            // Only the incoming side holds a ringtone. EVO tells the peer the call is refused, and
            // the service's endCall runs before the screen finishes.
            if(!isOutgoingCall) {
                if(ringtone != null)
                    ringtone.stop();
            }
            PMOutProtocol.EVO(pmid);
            PeeeMService.getInstance().endCall();
            finish();
        }
        else if(btnSpeaker == pView)
        {
            // isSpeakerOn only tracks this button, and the drawable and the routing are flipped
            // together.
            if(!isSpeakerOn){
                btnSpeaker.setBackgroundResource(R.drawable.speaker_on);
                audioManager.setSpeakerphoneOn(true);
                isSpeakerOn = true;
            }
            else {
                btnSpeaker.setBackgroundResource(R.drawable.speaker_off);
                audioManager.setSpeakerphoneOn(false);
                isSpeakerOn = false;
            }
        }
        else if(btnMute == pView)
        {
            // Mutes or unmutes the microphone through AudioManager, keeping isMuteOn and the
            // button image in step.
            if(!isMuteOn){
                btnMute.setBackgroundResource(R.drawable.mute_on);
                audioManager.setMicrophoneMute(true);
                isMuteOn = true;
            }
            else {
                btnMute.setBackgroundResource(R.drawable.mute_off);
                audioManager.setMicrophoneMute(false);
                isMuteOn = false;
            }
        }
        else if(pView == btnRejectCall)
        {
            // The end button stops whichever tone may still play, clears isOnCall and sends EVO
            // before finishing, in the same way as Reject.
            if(!isOutgoingCall)
                ringtone.stop();
            if(mediaPlayer != null){
                mediaPlayer.stop();
            }
            isOnCall = false;
            PMOutProtocol.EVO(pmid);
            PeeeMService.getInstance().endCall();
            finish();

        }
    }

    // Back navigation is disabled on the call screen
    @Override
    public void onBackPressed() {
    }

    /**
     * The local ringtone shadows the field, so the incoming ringtone is not touched.
     */
    public void playEndCallTone()
    {
        Uri notification = Uri.parse("android.resource://com.alvovik.peeem/raw/fermeture");
        Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        ringtone.play();
    }

    /**
     * The local ringtone shadows the field.
     */
    public void playStartCallTone()
    {
        Uri notification = Uri.parse("android.resource://com.alvovik.peeem/raw/ouverture");
        Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        ringtone.play();
    }

    /**
     * Rings only if audio focus on the music stream is granted, and otherwise only the vibration
     * runs. On focus loss, the listener gives focus back.
     */
    public void manageAudioForRing()
    {
        int result = audioManager.requestAudioFocus(afChangeListener,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
        if(result  == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            initializeRingingTone();
        }
        afChangeListener = new AudioManager.OnAudioFocusChangeListener()
        {
            @Override
            public void onAudioFocusChange(int focusChange)
            {
                if(focusChange == AudioManager.AUDIOFOCUS_GAIN)
                {

                }
                else if(focusChange == AudioManager.AUDIOFOCUS_LOSS)
                {
                    audioManager.abandonAudioFocus(afChangeListener);
                }

            }
        };
    }

    /**
     * Same focus handling as manageAudioForRing, but a granted request starts the looping dial
     * tone through callUser.
     */
    public void manageAudioToDial()
    {
        int result = audioManager.requestAudioFocus(afChangeListener,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
        if(result  == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            callUser();
        }
        afChangeListener = new AudioManager.OnAudioFocusChangeListener()
        {
            @Override
            public void onAudioFocusChange(int focusChange)
            {
                if(focusChange == AudioManager.AUDIOFOCUS_GAIN)
                {

                }
                else if(focusChange == AudioManager.AUDIOFOCUS_LOSS)
                {
                    audioManager.abandonAudioFocus(afChangeListener);
                }

            }
        };
    }

    public void initializeRingingTone()
    {
        Uri notification = Uri.parse("android.resource://com.alvovik.peeem/raw/pendulum");
        if(ringtone == null)//Reuse the existing ringtone instance if there is one
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        play();
    }

    public void callUser()
    {
        // The dial tone loops until the RVO observer, the EVO observer or the end button stops it.
        mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.earpeace);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
        context = this;
    }

    /**
     * Used while ringing: ringtone mode with loudspeaker output. Like phoneCall, it creates
     * audioManager on first use, so either one can run first.
     */
    public void phoneSpeaker()
    {
        if(audioManager == null)
            audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * In-call mode with earpiece output, used both when dialling and when answering.
     */
    public void phoneCall()
    {
        if(audioManager == null)
            audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(false);
    }

    public void requestIntialize()
    {
    }

    /**
     * play and stop use the shared ringtone field that initializeRingingTone fills.
     */
    public void play()
    {
        ringtone.play();
    }

    public void stop()
    {
        ringtone.stop();
    }

    /**
     * Ticks every second after a one-second delay on the Timer's background thread. Each tick
     * moves to the UI thread because it changes views.
     */
    public void getElapsedTime()
    {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        long tEnd = System.currentTimeMillis();
                        long tDelta = tEnd - tStart;
                        double elapsedSeconds = tDelta / 1000.0;
                        // Truncated to whole seconds, so 1999 ms gives 1.
                        int time = (int)elapsedSeconds;

                        // Under a minute the label reads 00:ss, with a zero added below 10, so 7
                        // gives 00:07. From a minute on, 75 splits into 1 and 15 and shows 01:15,
                        // and 65 shows 01:05.
                        if(time < 60)
                        {
                            if(time < 10)
                            {
                                timerLbl.setText("00:0" + time);
                            }
                            else
                            {
                                timerLbl.setText("00:" + time);
                            }
                        }
                        else
                        {
                            if(time%60 < 10)
                                timerLbl.setText("0"+(time/60)+":"+"0"+(time % 60));
                            else if (time/60 < 10)
                                timerLbl.setText("0"+(time/60)+":"+(time % 60));
                            else
                                timerLbl.setText((time/60)+":"+(time % 60));
                        }
                        // On the incoming side, the first tick swaps the answer/reject view for
                        // the in-call options. Later ticks find the options shown and skip the
                        // swap.
                        if(optionView.isShown() == false)
                        {
                            optionView.setVisibility(View.VISIBLE);
                            callView.setVisibility(View.GONE);
                        }
                        btnRejectCall.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, 1000, 1000);
    }
    
    
    @Override
    public void onAttachedToWindow() {
        // Lets the call screen appear over the lock screen, dismiss the keyguard, wake the display
        // and keep it on.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// Uses mSensor from onCreate and is paired with the unregister in onPause.
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// A reading of 0 is the nearest distance, as with the phone at the ear, so the wake lock
		// is acquired. Any other reading releases it.
		if (event.values[0] == 0) {
            if (!mWakeLock.isHeld())
				mWakeLock.acquire();
        } else {
            if (mWakeLock.isHeld())
				mWakeLock.release();
        }

	}
}
