/*
 * Turns incoming protocol events into user alerts through one lazily created instance. Its
 * constructor subscribes observer fields to pairs of event names on PMNotification. Each observer
 * first asks shouldSendNotification: while PeeeM reports open activities, it only vibrates and
 * plays a sound as the user's settings allow. Otherwise it looks up a contact nickname or group
 * name through the content resolver and calls sendNotification. sendNotification builds a system
 * notification whose tap opens MainActivity with extras saying which chat, contact or group to
 * show.
 */
package com.alvovik.peeem.db;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.structure.PMSQLContact;
import com.alvovik.peeem.db.structure.PMSQLGroups;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.protocol.ADD;
import com.alvovik.peeem.service.protocol.GRM;
import com.alvovik.peeem.service.protocol.IMG;
import com.alvovik.peeem.service.protocol.INV;
import com.alvovik.peeem.service.protocol.MEO;
import com.alvovik.peeem.service.protocol.MGA;
import com.alvovik.peeem.service.protocol.VDO;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.tools.SoundPlayer;
import com.alvovik.peeem.util.Util;

public class PMLocalNotifications {

	/**
	 * _instance and mContext are set only during getInstance's first call, so every caller shares
	 * one instance and one set of observers.
	 */
	private static PMLocalNotifications _instance = null;
	private static Context	mContext = null;
	private final NotificationManager mNotificationManager;
	/**
	 * Taken from the application context when the instance is built; the observers use it for a
	 * 300 ms buzz when they post no system notification.
	 */
	private final Vibrator vibrator = (Vibrator) 
			PeeeM.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
	
	private PMLocalNotifications()
	{
		mContext = PeeeM.getAppContext();
		mNotificationManager  = (NotificationManager)
				mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Field initializers run before this body, so the observer fields are already set when
		// they are registered here. Each pair of names shares one observer, which casts the
		// payload to a single class, so both names must deliver that class or the cast throws.
		PMNotification.getInstance().addObserver("MGA", gotMessage);
		PMNotification.getInstance().addObserver("MGT", gotMessage);
		PMNotification.getInstance().addObserver("IMG", gotImage);
		PMNotification.getInstance().addObserver("IMT", gotImage);
		PMNotification.getInstance().addObserver("ADD", gotAdd);
		PMNotification.getInstance().addObserver("VDO", gotVideo);
		PMNotification.getInstance().addObserver("VDT", gotVideo);
		PMNotification.getInstance().addObserver("MEO", gotMeo);
		PMNotification.getInstance().addObserver("MET", gotMeo);
		PMNotification.getInstance().addObserver("GRM",
				gotGroupmessage);
		PMNotification.getInstance().addObserver("GRT",
				gotGroupmessage);
		PMNotification.getInstance().addObserver("INV", gotInv);
		PMNotification.getInstance().addObserver("INT", gotInv);
	}
	
	public static synchronized PMLocalNotifications getInstance()
	{
		// The synchronized modifier keeps two first callers from each building an instance and
		// registering every observer twice.
		if (_instance == null)
		{
			PMLog.i("PeeeM","Creating LocalNotification");
			_instance = new PMLocalNotifications();
		}
		return _instance;
	}
	
	public Boolean shouldSendNotification() {
		// System notifications are posted only when nbOfActivities is zero; any positive count
		// turns them into in-app vibration and sound.
		if (PeeeM.nbOfActivities() > 0) {
			return false;
		}
		return true;
	}
	
	public void clearAllNotification() {
		// Cancels every notification this app posted, including the id 0 ones used by invites and
		// contact adds.
		mNotificationManager.cancelAll();
	}
	
	PMNotificationObserver gotMessage = new PMNotificationObserver() {
        @Override
        public void notification(Object alerts) {
        	// In-app path: the buzz and the message sound each follow their own user setting, and
        	// nothing else happens.
        	if (shouldSendNotification() == false) {
        		if (PMMyself.getInstance().getVibrate())
        			vibrator.vibrate(300);
        		if (PMMyself.getInstance().getSound())
        			SoundPlayer.playMsgSound();
        		return;
        	}
            MGA mga = (MGA)alerts;
            // Looks up the sender's nickname by contact id. The message's adler value becomes the
            // notification id, so a later event with the same adler replaces the earlier
            // notification.
            Cursor result = mContext.getContentResolver().
            						query(PMSQLContact.CONTENT_URI,
            								new String[]{"nickname"},
            								"_id = ?",
            								new String[]{Long.toString(mga.pmid)},
            								null);
            result.moveToFirst();
            sendNotification(result.getString(0), mga.message, mga.adler, mga.pmid, "chat");
            result.close();
        }
    };
    
    PMNotificationObserver gotInv = new PMNotificationObserver() {
        @Override
        public void notification(Object alerts) {
            INV inv = (INV)alerts;
            if (shouldSendNotification() == false) {
        		if (PMMyself.getInstance().getVibrate())
        			vibrator.vibrate(300);
        		if (PMMyself.getInstance().getSound())
        			SoundPlayer.playMsgSound();
        		return;
        	}
            Cursor result = mContext.getContentResolver().
					query(PMSQLContact.CONTENT_URI,
							new String[]{"nickname"},
							"_id = ?",
							new String[]{Long.toString(inv.pmid)},
							null);
            // The group name fills the placeholder of the pm_invited_msg string.
            String txt = String.format(mContext.getString(R.string.pm_invited_msg), inv.groupName);
            // Invite notifications use id 0, so a newer one replaces an older one. An inviter who
            // is not a contact gives none: PMSQLHandler drops that invitation.
            if (result.moveToFirst())
                sendNotification(result.getString(0), txt, 0, inv.pmid, "chat");
            result.close();
        }
    };
    
    PMNotificationObserver gotImage = new PMNotificationObserver() {
        @Override
        public void notification(Object alerts) {
            if (shouldSendNotification() == false) {
        		if (PMMyself.getInstance().getVibrate())
        			vibrator.vibrate(300);
        		if (PMMyself.getInstance().getSound())
        			SoundPlayer.playMsgSound();
        		return;
        	}
            IMG img = (IMG)alerts;
            Cursor result = mContext.getContentResolver().
					query(PMSQLContact.CONTENT_URI,
							new String[]{"nickname"},
							"_id = ?",
							new String[]{Long.toString(img.pmid)},
							null);
            result.moveToFirst();
            // Image, video and MEO events differ only in the class they cast to and the fixed
            // string shown as text, and the contact's nickname is the title.
            sendNotification(result.getString(0), Util.getString(R.string.pm_pimg, mContext), img.adler, img.pmid, "chat");
            result.close();
        }
    };
    
    PMNotificationObserver gotAdd = new PMNotificationObserver() {
        @Override
        public void notification(Object alerts) {
        	ADD add = (ADD)alerts;
            // A sender who is already stored gets an NFO request and no alert at all, and this
            // check runs before the in-app test.
            if (PMSQLHandler.getInstance().userExist(add.pmid) == true) {
                PMOutProtocol.NFO(add.pmid);
                return;
            }
        	if (shouldSendNotification() == false) {
        		if (PMMyself.getInstance().getVibrate())
        			vibrator.vibrate(300);
        		// On this path only the vibration follows a user setting; the add sound is played
        		// either way.
        		SoundPlayer.playAddSound();
        		return;
        	}
        	// The name comes from the event itself, since the sender is not a stored contact, and
        	// id 0 puts it in the same slot as invite notifications.
        	sendNotification(add.name, Util.getString(R.string.pm_padd, mContext), 0, add.pmid, "contact");
        }
    };
    
    PMNotificationObserver gotVideo = new PMNotificationObserver() {
        @Override
        public void notification(Object alerts) {
        	if (shouldSendNotification() == false) {
        		if (PMMyself.getInstance().getVibrate())
        			vibrator.vibrate(300);
        		if (PMMyself.getInstance().getSound())
        			SoundPlayer.playMsgSound();
        		return;
        	}
        	VDO vdo = (VDO)alerts;
            Cursor result = mContext.getContentResolver().
					query(PMSQLContact.CONTENT_URI,
							new String[]{"nickname"},
							"_id = ?",
							new String[]{Long.toString(vdo.pmid)},
							null);
            result.moveToFirst();
            sendNotification(result.getString(0), Util.getString(R.string.pm_pvdo, mContext), vdo.adler, vdo.pmid, "chat");
            result.close();
        }
    };
    
    PMNotificationObserver gotMeo = new PMNotificationObserver() {
        @Override
        public void notification(Object alerts) {
        	if (shouldSendNotification() == false) {
        		if (PMMyself.getInstance().getVibrate())
        			vibrator.vibrate(300);
        		if (PMMyself.getInstance().getSound())
        			SoundPlayer.playMsgSound();
        		return;
        	}
        	MEO meo = (MEO)alerts;
            Cursor result = mContext.getContentResolver().
					query(PMSQLContact.CONTENT_URI,
							new String[]{"nickname"},
							"_id = ?",
							new String[]{Long.toString(meo.pmid)},
							null);
            result.moveToFirst();
            sendNotification(result.getString(0), Util.getString(R.string.pm_pmeo, mContext), meo.adler, meo.pmid, "chat");
            result.close();
        }
    };
    
    PMNotificationObserver gotGroupmessage = new PMNotificationObserver() {
        @Override
        public void notification(Object alerts) {
        	if (shouldSendNotification() == false) {
        		if (PMMyself.getInstance().getVibrate())
        			vibrator.vibrate(300);
        		if (PMMyself.getInstance().getSound())
        			SoundPlayer.playMsgSound();
        		return;
        	}
        	GRM grm = (GRM)alerts;
            Cursor result = mContext.getContentResolver().
					query(PMSQLGroups.CONTENT_URI,
							new String[]{"name"},
							"_id = ?",
							new String[]{Long.toString(grm.gid)},
							null);
            result.moveToFirst();
            sendNotification(result.getString(0), grm.message, grm.gid, grm.pmid, "group");
            result.close();
        }
    };
    
    private void sendNotification(String name, String message, long id, long pmid, String page) {
        NotificationCompat.Builder mBuilder;
        
        Intent resultIntent;
        // Only the page value picks the branch: "group" gets a prefixed title and a groupId extra,
        // and any other value gets the bare name as title.
        if (page.equals("group")) {
        	mBuilder = new NotificationCompat.Builder(mContext)
        		    .setSmallIcon(R.drawable.ic_launcher)
        		    .setLargeIcon(PMTools.getIconForPMiD(pmid, null, null))
        		    .setContentTitle(Util.getString(R.string.pm_sends_notification_group, PeeeM.getAppContext()) + " "+ name)
        		    .setContentText(message)
        		    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        		    .setVibrate(new long[] {100, 200, 100, 800});
	    	resultIntent = new Intent(mContext, MainActivity.class);
	    	// These extras are what MainActivity receives when the notification is tapped: pmid
	    	// and name identify the sender, and page tells which kind of screen to open.
	    	resultIntent.putExtra("From", "Notification");
	    	resultIntent.putExtra("pmid", pmid);
	    	resultIntent.putExtra("name", name);
	    	resultIntent.putExtra("page", page);
	    	resultIntent.putExtra("groupId", id);
        }
        else {
        	mBuilder = new NotificationCompat.Builder(mContext)
		    .setSmallIcon(R.drawable.ic_launcher)
		    .setLargeIcon(PMTools.getIconForPMiD(pmid, null, null))
		    .setContentTitle(name)
		    .setContentText(message)
		    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
		    .setVibrate(new long[] {100, 200, 100, 800});
        	resultIntent = new Intent(mContext, MainActivity.class);
        	resultIntent.putExtra("From", "Notification");
        	resultIntent.putExtra("pmid", pmid);
        	resultIntent.putExtra("name", name);
        	resultIntent.putExtra("page", page);
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // Puts the parent activities declared for MainActivity, if any, under the result intent,
        // so Back from the opened screen goes through them.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The notification id is the request code, so each notification has its own PendingIntent.
        // FLAG_UPDATE_CURRENT gives a replacing notification's extras to it, and FLAG_ONE_SHOT
        // lets it fire only once.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                    (int) id,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        Notification notif = mBuilder.build();
        notif.ledARGB = 0xFF0000FF;
        // The long id is narrowed to int here and for the request code, so only its low 32 bits
        // pick the slot; posting again with the same int replaces the notification already shown.
        mNotificationManager.notify((int) id, notif);
    }
}
