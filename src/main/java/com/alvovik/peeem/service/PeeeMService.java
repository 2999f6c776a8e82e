/*
 * Runs a sticky background service that opens the server connection, registers for push messages,
 * sets wake-up alarms and reacts to peer events for voice calls and incoming files. A static block
 * registers observers for "VOI", "SVO", "EVO" and "P2C" when the class loads. A voice offer builds
 * a PMP2PConnection and a PMVOIP kept in the shared static call field, and a file offer shows a
 * full-screen overlay with accept and reject buttons. startCall replaces call for outgoing calls,
 * and endCall disconnects and stops it. The observers read the static context and application
 * fields, which startingService fills on the first onStartCommand.
 */
package com.alvovik.peeem.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMLocalNotifications;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.db.structure.PMSQLContact;
import com.alvovik.peeem.service.P2P.PMP2PConnection;
import com.alvovik.peeem.service.protocol.P2C;
import com.alvovik.peeem.service.protocol.VOI;
import com.alvovik.peeem.tools.FileTransfer.PMFileReceiver;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.tools.ScreenReceiver;
import com.alvovik.peeem.tools.SoundPlayer;
import com.alvovik.peeem.tools.VOIP.PMVOIP;
import com.alvovik.peeem.ui.main.PMRecieveCall;
import com.alvovik.peeem.util.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.GregorianCalendar;

public class PeeeMService extends Service {

	private static String TAG = "PeeeM Service";
	/**
	 * Static so the static observers can build intents and inflate views; set from getBaseContext
	 * in startingService.
	 */
	static Context context;
	/**
	 * These three fields are overwritten by both registerConnectionAlarm and registerAlarm, so
	 * they only hold the objects from the most recent call.
	 */
	AlarmManager alarmManager;
	BroadcastReceiver wakeUpReceiver;
	PendingIntent wakeUpPendingIntent;
	/**
	 * Failed push registrations in a row: reset to 0 on success, raised after each failure, and
	 * retries stop once it reaches 5.
	 */
	Integer nbTriesPush = 0;
	
	/**
	 * Set in onStartCommand and cleared in onDestroy; getInstance polls it.
	 */
	private static PeeeMService _instance = null;

	/**
	 * The current voice call, replaced by every incoming offer and by startCall and read by
	 * connection callbacks and the SVO and EVO observers.
	 */
	public static PMVOIP call = null;
	
	private static PMNotificationObserver voiObserver = new PMNotificationObserver() {
		
		@Override
		public void notification(Object object) {
			
			// The payload must be a VOI, or the cast throws ClassCastException.
			final VOI voi = (VOI) object;
			
			
			PMLog.d("VOIP", "GOT A CALL: " + voi.pmid + " - ip: "+voi.ip+" - port: "+voi.port+" - rdvHost: "+voi.rdvIp+" - rdvPort: "+voi.rdvPort);
		
			// The port fields are unboxed with intValue, so a null port throws
			// NullPointerException before any connection exists.
			PMP2PConnection connection = new PMP2PConnection(voi.pmid,voi.ip,voi.port.intValue(),voi.rdvIp,voi.rdvPort.intValue()) {
				
				@Override
				public void gotConnected() {
					PMLog.d("VOIP", "Connected from inbound call... creating PMVOIP object");
					// Reads the static call, which by then holds the PMVOIP assigned right after
					// this connection is built, unless a later offer or startCall replaced it.
					call.start();
				}
				
				@Override
				public void receivedData(byte[] data) {
					
					PMLog.d("VOIP", "Received Data: "+data.length);
					
					// A packet needs at least the 12-byte header, so shorter ones are dropped.
					if (data.length < 12) {
						return;
					}
					
					// Layout is an 8-byte long and a 4-byte int in native byte order, then audio;
					// a 172-byte packet gives 160 audio bytes.
					byte[] audio = new byte[data.length - 12];
					ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
					
					// Both header values are read to move the buffer past the header before the
					// audio is copied.
					long senderPmid = bb.getLong();
					int frameNumber = bb.getInt();
					bb.get(audio);
										
					call.play(audio);
				}

				@Override
				public void gotSTUNInfo(final String localIP, final int distantPort, final int internalPort) {
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							Intent intent = new Intent(context, PMRecieveCall.class);
							// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
							// non-activity context such as the application.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Bundle bundle = new Bundle();
							bundle.putLong("pmid",_pmid);
							PMLog.d("P2P", "LOCAL IP: "+localIP);
							bundle.putString("localIP", localIP);
							bundle.putInt("distantPort", distantPort);
							bundle.putInt("internalPort", internalPort);
							bundle.putBoolean("call_make", false);
							intent.putExtras(bundle);
							application.startActivity(intent);
						}
					}).start();
				}
			};
			
			// The call is created and given the connector before connect, so gotConnected and
			// receivedData find a non-null call.
			connection.setIsVOIP();
			call = new PMVOIP();
			
			call.setP2PConnector(connection);
			connection.connect();
		}

	};

	static {
		// Observers are keyed by notification name and registered once per class load, independent
		// of any service instance.
		PMNotification.getInstance().addObserver("VOI", voiObserver);
		
		PMNotificationObserver svoObserver = new PMNotificationObserver() {
			
			@Override
			public void notification(Object object) {
				// Starts the connector of whatever call currently holds, so an SVO must follow a
				// call setup.
				call.getConnector().start();
			}
		};
			
		PMNotification.getInstance().addObserver("SVO", svoObserver);
		
		PMNotificationObserver evoObserver = new PMNotificationObserver() {
			
			@Override
			public void notification(Object object) {
				PMLog.d("VOIP", "GOT EVO from Peer");
				// Ends the call through the running instance, which disconnects the connector and
				// then stops audio.
				_instance.endCall();
			}
		};
		
		PMNotification.getInstance().addObserver("EVO", evoObserver);
		
				PMNotificationObserver p2cObserver = new PMNotificationObserver() {
					
					@Override
					public void notification(Object object) {
						// The payload must be a P2C; its pmid, ip, ports, filename, fileSize and
						// adler drive both the overlay and the transfer.
						final P2C p2c = (P2C) object;
						
						com.alvovik.peeem.tools.SoundPlayer.playAddSound();
						
						Vibrator v = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
						// Vibrates for 500 ms alongside the sound before the overlay appears.
						v.vibrate(500);
						
						final WindowManager manager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
						WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
						localLayoutParams.gravity = Gravity.CENTER;
						// TYPE_SYSTEM_ALERT windows draw over other apps and need the system alert
						// window permission.
						localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
						
						localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
						localLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
						localLayoutParams.alpha = 1.0f;
						// These flags wake the screen, show the overlay above the lock screen and
						// keep the screen on while it is up.
						localLayoutParams.flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
								| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
								;
						localLayoutParams.format = PixelFormat.TRANSLUCENT;

						localLayoutParams.packageName = context.getPackageName();
						localLayoutParams.buttonBrightness = 1.0f;
						localLayoutParams.windowAnimations = android.R.style.Animation_Activity;

						
						final View view = android.view.View.inflate(context.getApplicationContext(), R.layout.activity_file_recieve_pop, null);
						TextView userName = (TextView) view.findViewById(R.id.username);
						
						// The sender is looked up by pmid so the prompt can show its nickname with
						// the file name.
						PMSQLContact contact = PMSQLHandler.getInstance().getContact(p2c.pmid);
						
						userName.setText(PMTools.format(R.string.pm_file_incoming, contact.getNickname(), p2c.filename));
						
						Button acceptFile = (Button) view.findViewById(R.id.btn_accept);
						Button rejectFile = (Button) view.findViewById(R.id.btn_reject);
						TextView fileName = (TextView) view.findViewById(R.id.file_name);
						TextView fileSize = (TextView) view.findViewById(R.id.file_size);
						ImageView fileTypeImage = (ImageView) view.findViewById(R.id.file_type_icon_image);
						fileName.setText(p2c.filename);
						// Size is shown in units of 1000 bytes, so a fileSize of 2500 displays as
						// 2.5kb.
						Float size = Float.valueOf(p2c.fileSize.toString()) / 1000;
						fileSize.setText(size.toString()+"kb");
						//fileTypeImage
						int resID;
						String mDrawableName = Util.getPropperFileType(p2c.filename);
						// getIdentifier returns 0 when no drawable has that name, which leaves the
						// icon without a background.
						resID = application.getResources().getIdentifier(mDrawableName , "drawable", application.getPackageName());
						fileTypeImage.setBackgroundResource( resID );
						
						ImageView reciepiontimage = (ImageView) view.findViewById(R.id.contact_row_icon);
						// The sender icon is drawn with corners rounded by a radius of 15.
						Bitmap ic = PMTools.getRoundedCornerBitmap(PMTools.getIconForPMiD(p2c.pmid, null,reciepiontimage),15);
						reciepiontimage.setImageBitmap(ic);
						
						LinearLayout layout = (LinearLayout) view.findViewById(R.id.background_view);
						
						acceptFile.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// A database row is added only when queryP2P finds none for this
								// sender and adler, so accepting the same file again adds no
								// duplicate row.
								if (!PMSQLHandler.getInstance().queryP2P(p2c.pmid, p2c.adler)) {
									PMLog.d("P2P2 File Transfer", "######## -  File not  exists");
									PMSQLHandler.getInstance().addSendP2P(p2c.pmid, p2c.filename, null, p2c.fileSize.intValue(), p2c.adler, false);
								}

								// The receiver exists before the connection so every callback
								// below can feed it.
								final PMFileReceiver receiver = new PMFileReceiver(p2c.filename,p2c.fileSize.intValue(),p2c.adler,p2c.pmid);
								final PMP2PConnection connection = new PMP2PConnection(p2c.pmid,p2c.ip,p2c.port.intValue(),p2c.rdvIp,p2c.rdvPort.intValue()) {

									@Override
									public void receivedData(byte[] data) {
										receiver.hasReceivedData(data);
									}

									@Override
									public void gotConnected() {
										PMLog.d("P2P", "PMP2P CallBack : got Connected called");
										// The receiver must get the connection before start, so it
										// can use the link once running.
										receiver.setP2PConnection(this);
										receiver.start();
									}

									@Override
									public void gotSTUNInfo(String localIP, int distantPort, int internalPort) {
										PMLog.d("P2P", "Accepting Transfer... and got STUN INFO !!");
										// Replies to the sender with P2R, carrying this side's
										// address and ports with the file details, so the sender
										// can reach this device.
										PMOutProtocol.P2R(p2c.pmid, localIP, distantPort, internalPort, p2c.filename,p2c.rdvIp,p2c.rdvPort,p2c.fileSize.intValue(),p2c.adler);
									}
								};

								// Connecting runs on its own thread, so the click handler returns
								// without waiting for it.
								new Thread(new Runnable() {

									@Override
									public void run() {
										connection.setIsFileTransfer();
										connection.connect();
									}
								}).start();
								// If MainActivity is showing, it switches to the Files page. Otherwise the
								// activity is launched with the "tab" extra.
								if (MainActivity.isViewd == true) {
									MainActivity.pager.setCurrentItem(2);
								} else {
									Intent intent = new Intent(context,MainActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra("tab",true);
									application.startActivity(intent);
								}
								// The overlay is removed after either button, so it never stays up
								// after a choice.
								manager.removeView(view);
							}
						});
						rejectFile.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								manager.removeView(view);
							}
						});
						// The view is added only after both listeners are set, so either button
						// works as soon as it shows.
						manager.addView(view, localLayoutParams);
					}
				};
		
		PMNotification.getInstance().addObserver("P2C", p2cObserver);
		
	}
	
	private PMNotificationObserver registrationObserver = new PMNotificationObserver() {
		
		@Override
		public void notification(Object object) {	
			// Registers for push only when the stored DT differs from the current app version, so
			// an upgrade triggers one new registration.
			if (!PMMyself.getInstance().getDT().equals(PeeeM.getAppVersion())) {//Check if registration ID need to be sent
				registerC2DM();
			} else {
				PMLog.d("C2DM", "Already registered for this App Version: "+PMMyself.getInstance().getDT());
			}
		};					
	};
	
	
	/**
	 * Places an outgoing call: only the peer pmid is known, and the connection's callbacks feed
	 * and start the shared call.
	 */
	public void startCall(Long pmid) {
		
		PMLog.d("VOIP", "------------------ Start calling....");
		
		PMP2PConnection connection = new PMP2PConnection(pmid) {
			
			@Override
			public void receivedData(byte[] data) { 
				
				// Same 12-byte header handling as incoming calls: the sender pmid and frame number
				// are skipped and the rest is played.
				if (data.length < 12) {
					return;
				}
				
				byte[] audio = new byte[data.length - 12];
				ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
				
				long senderPmid = bb.getLong();
				int frameNumber = bb.getInt();
				bb.get(audio);
									
				call.play(audio);
				
			}
			
			@Override
			public void gotConnected() {
				
				PMLog.d("VOIP", "GOT CONNECTED FROM incoming call: STARTING.... PMVOIP Object");
				
				call.start();
			}
			
			@Override
			public void gotSTUNInfo(String localIP, int distantPort, int internalPort) {
				
				// Unlike the incoming path, this opens the call screen directly on the callback's
				// thread, with call_make true for a call placed here.
				Intent intent = new Intent(context, PMRecieveCall.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle bundle = new Bundle();
				bundle.putLong("pmid",_pmid);
				bundle.putString("localIP", localIP);
				
				bundle.putBoolean("call_make", true);
				bundle.putInt("distantPort", distantPort);
				bundle.putInt("internalPort", internalPort);
				intent.putExtras(bundle);
				application.startActivity(intent);
			}
		};
		
		connection.setIsVOIP();
		// The previous PMVOIP is only released here; stopping it and disconnecting it is endCall's
		// work.
		if (call != null) {
			call = null;
		}
		call = new PMVOIP();
		
		call.setP2PConnector(connection);
		
		connection.connect();
	}
	
	public void endCall()
	{
		PMLog.d("VOIP", "Ending call....");
		// Does nothing when no call exists; otherwise the connector is disconnected before the
		// audio is stopped.
		if (call != null)
		{
			if (call.getConnector() != null) {
				call.getConnector().disconnect();
			}
			
			call.stop();
		}
	}
	
	public static PeeeMService getInstance() {
		
		// Blocks the caller, starting the service and polling every 500 ms until onStartCommand
		// sets _instance. onStartCommand runs on the main thread, so a main-thread caller gets
		// null at once instead of waiting for it.
		while (_instance == null) {
			try {	
				PMLog.e("ServicePeeeM", "SERVICE INSTANCE IS NULL !!!");
				PeeeM.getAppContext().startService(new Intent(PeeeM.getAppContext(), PeeeMService.class));
				if (Looper.myLooper() == Looper.getMainLooper())
					break;
				// An interrupt is printed and the loop goes on, so a worker thread keeps waiting
				// until the service is up.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			 // TODO: Take care of the case that the service couldn't start ...
				  e.printStackTrace();
			  }
		}
		
		return _instance;
	}
	
	public void checkConnection() {
		PMLog.d("PeeeM", "Asked to check the connection: "+Communication2.getInstance());
		Communication2.getInstance().testConnection();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// startService can run this many times, for example from getInstance, so setup happens
		// only while no instance exists.
		if (_instance == null) {
			PMLog.d(TAG, "Creating PeeeM service");
			System.out.println("Service Started onStartCommand");
			
			startingService();
			
			// Published after startingService returns, so getInstance callers only see a set-up
			// service.
			_instance = this;
			
			//Start a Flurry session
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}
		
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Only the LGD observer is removed; the static observers stay registered after the service
		// is gone.
		PMNotification.getInstance().removeObserver("LGD", registrationObserver);
		_instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// No binding is offered; the service is only started.
		return null;
	}
	
	//Démarrage du service
	private void startingService(){
		
		PMLog.d(TAG,"Service thread : "+android.os.Process.getThreadPriority(android.os.Process.myTid()));
		
		// Connects to the server before creating the local notification and SQL singletons and
		// listening for LGD.
		Communication2.getInstance().connect();
		
		PMLocalNotifications.getInstance();
		
		PMSQLHandler.createInstance(PeeeM.getAppContext());
		
		PMNotification.getInstance().addObserver("LGD", registrationObserver);
	
		//Register the connection wake-up alarm
		registerConnectionAlarm();

		// The static fields are filled last, after the alarm is set.
		context = getBaseContext();
		application = getApplication();
	}
	
	//Register an Alarm for connection to PeeeM server
	public void registerConnectionAlarm() {

		// Sets a one-shot RTC_WAKEUP alarm 3 minutes out (now plus 180000 ms) that broadcasts to a
		// receiver registered on this service; reusing request code 0 and FLAG_UPDATE_CURRENT
		// means a later call replaces the pending alarm.
		wakeUpReceiver = new WakeUpBroadcastReceiver();
		
		Long time = new GregorianCalendar().getTimeInMillis() + 3 * 60 * 1000; //3minutes * 60seconds * 1000milliseconds 
		this.registerReceiver(wakeUpReceiver, new IntentFilter("com.alvovik.peeem.connection.wake_up"));
		alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		wakeUpPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.alvovik.peeem.connection.wake_up"), PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, wakeUpPendingIntent);
	}
	
	public void registerScreenBroadcast() {
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Registers a ScreenReceiver for screen-on and screen-off broadcasts.
		BroadcastReceiver mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, filter);
	}
	
	public void registerAlarm() {

		// Same scheme as the connection alarm, but 10 minutes out (600000 ms) on a different
		// action.
		wakeUpReceiver = new WakeUpBroadcastReceiver();
		
		Long time = new GregorianCalendar().getTimeInMillis() + 10 * 60 * 1000; //10minutes * 60seconds * 1000milliseconds 
		this.registerReceiver(wakeUpReceiver, new IntentFilter("com.alvovik.peeem.service.wake_up"));
		alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		wakeUpPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.alvovik.peeem.service.wake_up"), PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, wakeUpPendingIntent);
	}

	/**
	 * The notification id and the notification reused for every foreground request; the
	 * notification is built once.
	 */
	static final int myID = 6785674;
	static Notification notif = null;
	static Application application;
	
	//Put the service in foreground
	public void putServiceToForeground() {

		if (notif == null) {
			// A blank title and text with the pixel icon keep the required foreground notification
			// minimal.
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(PeeeM.getAppContext())
					.setContentTitle("")
					.setSmallIcon(R.drawable.pixel)
					.setContentText("");

			notif = mBuilder.build();		
		}

		startForeground(myID, notif);
	}

	//stop the service from foreground
	public void putServiceToBackground() {
		// Passing true also removes the foreground notification.
		stopForeground(true);
	}
	
	//Register the device to C2DM service
	private void registerC2DM() {
		
		// Work runs on a new thread so the caller never waits on the network.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				 Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");

			     registrationIntent.putExtra("app", PendingIntent.getBroadcast(PeeeM.getAppContext(), 0, new Intent(), 0));
			     registrationIntent.putExtra("sender", "push.sender@mail.example");

			     try {
			    	 // Errors from the older registration intent are swallowed so the Cloud
			    	 // Messaging path below still runs.
			    	 PeeeM.getAppContext().startService(registrationIntent);
			     } catch (SecurityException | IllegalArgumentException e) { }
				     
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(PeeeM.getAppContext());
		        try {
		            // On success the ID goes to the server through SDT, and storing the app
		            // version keeps the LGD observer from registering again.
		            String registrationId = gcm.register("YOUR_GCM_SENDER_ID");
		            
		            //Reset the number of tries
		            nbTriesPush = 0;

		            //Send to server the registration ID
		            PMOutProtocol.SDT(registrationId);
		            
		            //Saving the App Version the device is registered for
		            PMMyself.getInstance().setDT(PeeeM.getAppVersion());
		            PMLog.d("C2DM", "Got the registration ID: "+registrationId);
		            
		        } catch (IOException ex) {
		        	PMLog.e("C2DM", "Could not register Device for Push: "+ex.getMessage(), ex);
		        	ex.printStackTrace();
		        	
		        	try {
		               	// Each failure waits 60 seconds and tries again on a fresh thread, so five
		               	// attempts run about a minute apart, and the fifth failure sets the count
		               	// to 5 and stops.
		               	Thread.sleep(60000);
		               	nbTriesPush++;
		               	if (nbTriesPush < 5){
		               		registerC2DM();
		               	}
		        	} catch (InterruptedException e) {
		        		e.printStackTrace();
		        	}

		        }
			}
		}).start();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		PMLog.e("PeeeM", "SERVICE HAS NOT REBOOTED FORCING IT TO DO !!!");
	    // When the task is swiped away, a one-shot alarm restarts this service about one second
	    // later.
	    Intent restartService = new Intent(getApplicationContext(),
	      this.getClass());
	    restartService.setPackage(getPackageName());
	    PendingIntent restartServicePI = PendingIntent.getService(
	      getApplicationContext(), 1, restartService,
	      PendingIntent.FLAG_ONE_SHOT);
	    AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	    // ELAPSED_REALTIME does not wake the device, so the restart fires the next time the device
	    // is awake.
	    alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePI);
	}
}
