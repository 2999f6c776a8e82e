/*
 * Keeps the app's local database in step with the server protocol. Each incoming protocol code is
 * handled by an observer that writes the result through the shared ContentResolver into the
 * contact, category, message, file-transfer, notification, group and shout-activity tables, and
 * some observers send a reply through PMOutProtocol. The public helpers are the query and update
 * layer the observers use, and other code can call them too. The static message_adlers map is
 * shared state: the image, video and voice-note inserts fill it, and the CCC observer reads and
 * removes entries. The instance must exist before any observer can fire, so createInstance or
 * getInstance has to run first.
 */
package com.alvovik.peeem.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.structure.PMSQLCategory;
import com.alvovik.peeem.db.structure.PMSQLContact;
import com.alvovik.peeem.db.structure.PMSQLFiles;
import com.alvovik.peeem.db.structure.PMSQLGroups;
import com.alvovik.peeem.db.structure.PMSQLGroupsMessage;
import com.alvovik.peeem.db.structure.PMSQLGroupsRef;
import com.alvovik.peeem.db.structure.PMSQLMessage;
import com.alvovik.peeem.db.structure.PMSQLNotification;
import com.alvovik.peeem.db.structure.PMSQLShoutActivity;
import com.alvovik.peeem.service.Communication2;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.PeeeMService;
import com.alvovik.peeem.service.protocol.ACK;
import com.alvovik.peeem.service.protocol.ADD;
import com.alvovik.peeem.service.protocol.ADM;
import com.alvovik.peeem.service.protocol.ADO;
import com.alvovik.peeem.service.protocol.AGP;
import com.alvovik.peeem.service.protocol.AGR;
import com.alvovik.peeem.service.protocol.AOK;
import com.alvovik.peeem.service.protocol.CCC;
import com.alvovik.peeem.service.protocol.ERR;
import com.alvovik.peeem.service.protocol.FBG;
import com.alvovik.peeem.service.protocol.FLS;
import com.alvovik.peeem.service.protocol.GRC;
import com.alvovik.peeem.service.protocol.GRM;
import com.alvovik.peeem.service.protocol.IMG;
import com.alvovik.peeem.service.protocol.INV;
import com.alvovik.peeem.service.protocol.MEO;
import com.alvovik.peeem.service.protocol.MGA;
import com.alvovik.peeem.service.protocol.MTP;
import com.alvovik.peeem.service.protocol.NFO;
import com.alvovik.peeem.service.protocol.PMConstants;
import com.alvovik.peeem.service.protocol.RED;
import com.alvovik.peeem.service.protocol.RGR;
import com.alvovik.peeem.service.protocol.RUI;
import com.alvovik.peeem.service.protocol.SGA;
import com.alvovik.peeem.service.protocol.STM;
import com.alvovik.peeem.service.protocol.STP;
import com.alvovik.peeem.service.protocol.STT;
import com.alvovik.peeem.service.protocol.VDO;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.ui.login.Credentials;
import com.alvovik.peeem.util.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PMSQLHandler
{
	/**
	 * The single shared instance; only createInstance and getInstance assign it, and both do so
	 * only while it is null.
	 */
	private static PMSQLHandler mInstance = null;
	/**
	 * Replaced on every createInstance call, even when the instance already exists.
	 */
	static Context appContext;

	/**
	 * Instance field initializers run before this body, so every observer field is already
	 * non-null when it is registered. Several codes share one observer, for example MGA and MGT
	 * both go to mga, and FLS and FLT both go to fls. The constructor is private and runs once per
	 * instance, so each code is registered once for the singleton.
	 */
	private PMSQLHandler(Context context)
	{
		PMNotification.getInstance().addObserver("EXT", ext);
		PMNotification.getInstance().addObserver("CCC", ccc);
		PMNotification.getInstance().addObserver("AGP", agp);
		PMNotification.getInstance().addObserver("ADO", ado);
		PMNotification.getInstance().addObserver("AOK", aok);
		PMNotification.getInstance().addObserver("ADD", add);
		PMNotification.getInstance().addObserver("MGA", mga);
		PMNotification.getInstance().addObserver("MGT", mga);
		PMNotification.getInstance().addObserver("FLS", fls);
		PMNotification.getInstance().addObserver("FLT", fls);
		PMNotification.getInstance().addObserver("IMG", img);
		PMNotification.getInstance().addObserver("IMT", img);
		PMNotification.getInstance().addObserver("VDO", video);
		PMNotification.getInstance().addObserver("VDT", video);
		PMNotification.getInstance().addObserver("ACK", ack);
		PMNotification.getInstance().addObserver("RED", red);
		PMNotification.getInstance().addObserver("LST", lst);
		PMNotification.getInstance().addObserver("USR", usr);
		PMNotification.getInstance().addObserver("ELS", els);
		PMNotification.getInstance().addObserver("LGD", lgd);
		PMNotification.getInstance().addObserver("RUI", rui);
		PMNotification.getInstance().addObserver("STP", stp);
		PMNotification.getInstance().addObserver("STT", stt);
		PMNotification.getInstance().addObserver("STM", stm);
		PMNotification.getInstance().addObserver("FBG", fbg);
		PMNotification.getInstance().addObserver("ERR", err);
		PMNotification.getInstance().addObserver("MTP", mtp);
		PMNotification.getInstance().addObserver("MEO", meo);
		PMNotification.getInstance().addObserver("MET", meo);
		PMNotification.getInstance().addObserver("STI", sti);
		PMNotification.getInstance().addObserver("GRC", grc);
		PMNotification.getInstance().addObserver("NFO", nfo);
		PMNotification.getInstance().addObserver("GRM", grm);
		PMNotification.getInstance().addObserver("GRT", grm);
		PMNotification.getInstance().addObserver("AGR", agr);
		PMNotification.getInstance().addObserver("AGT", agr);
		PMNotification.getInstance().addObserver("RGR", rgr);
		PMNotification.getInstance().addObserver("RGT", rgr);
		PMNotification.getInstance().addObserver("INV", inv);
		PMNotification.getInstance().addObserver("INT", inv);
		PMNotification.getInstance().addObserver("ADM", adm);
		PMNotification.getInstance().addObserver("SGA", sga);
	}

	/**
	 * Records the context, then builds the singleton only if none exists yet, so later calls
	 * return the same object.
	 */
	public static PMSQLHandler createInstance(Context context)
	{
		appContext = context;
		if (mInstance == null)
			mInstance = new PMSQLHandler(context);
		return mInstance;
	}

	/**
	 * Handles ADM by sending an ADD request for every run of eight hex digits found in the JSON
	 * text.
	 */
	PMNotificationObserver adm = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			ADM adm = (ADM) InObject;
			// The pattern is not anchored, so a longer hex run is cut into consecutive chunks:
			// "0123456789ABCDEF" yields "01234567" and then "89ABCDEF", and each chunk is sent. A
			// JSON of ["0A1B2C3D","00000000"] sends ADD("0A1B2C3D") only, because the all-zero
			// literal is skipped.
			Pattern p = Pattern.compile("[a-fA-F0-9]{8}");
			Matcher m = p.matcher(adm.json);
			while (m.find())
			{
				String pmid = m.group();
				if (!pmid.equalsIgnoreCase("00000000"))
					PMOutProtocol.ADD(pmid);
			}
		}
	};

	/**
	 * Handles a logout forced by the peer. It disconnects, stops the background service, wipes
	 * every table, removes the stored credentials and then opens the login screen.
	 */
	PMNotificationObserver ext = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			PMMyself.getInstance().setLogoutByPeer(true);
			PMMyself.getInstance().setPassword("");
			Communication2.getInstance().disconnect();
			PeeeM.getAppContext().stopService(new Intent(PeeeM.getAppContext(), PeeeMService.class));
			Intent credentialIntent = new Intent(PeeeM.getAppContext(), Credentials.class);
			credentialIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from the application
			// context instead of from an activity.
			credentialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getInstance().clearData();
			PMMyself.getInstance().removeLoginCredentials();
			// removeLoginCredentials clears the flag too; the login screen reads it to warn.
			PMMyself.getInstance().setLogoutByPeer(true);
			PeeeM.getAppContext().startActivity(credentialIntent);
		}
	};

	/**
	 * Adds the category from AGP at a position equal to the current row count, which appends it.
	 * With categories at positions 0 to 2, the new one gets 3. addCategory does nothing if the
	 * name already exists.
	 */
	PMNotificationObserver agp = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			AGP agp = (AGP) InObject;
			addCategory(agp.category, true, getNbRows(PMSQLCategory.CONTENT_URI, null, null, null), true);
		}
	};

	/**
	 * Handles an incoming contact request by showing a toast with the requester's name and adding
	 * one to the NB_REQUESTS counter in private preferences.
	 */
	PMNotificationObserver add = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			ADD add = (ADD) InObject;
			PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_padd, add.name);
			SharedPreferences settings = PeeeM.getAppContext().getSharedPreferences("PeeeM", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			int current = settings.getInt("NB_REQUESTS", 0) + 1;
			editor.putInt("NB_REQUESTS", current);
			// commit writes synchronously, so the new count is stored before the observer returns.
			editor.commit();
		}
	};

	/**
	 * Makes sure the category from ADO exists, then inserts or updates the contact as accepted
	 * with imAsking false. The category id is looked up again after the insert so that the new
	 * row's id is used.
	 */
	PMNotificationObserver ado = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			ADO ado = (ADO) InObject;
			if (getCategoryIdFromName(ado.category) == -1)
				addCategory(ado.category, true, getNbRows(PMSQLCategory.CONTENT_URI, null, null, null), true);
			if (userExist(ado.pmid))
				updateUser(ado.pmid, ado.name, ado.ss, ado.status, getCategoryIdFromName(ado.category), false, PMSQLContact.CONTACT_ACCEPTED, false);
			else
				addUser(ado.pmid, ado.name, ado.ss, ado.status, getCategoryIdFromName(ado.category), false, PMSQLContact.CONTACT_ACCEPTED, false);
		}
	};

	/**
	 * Inserts or updates the contact in the "default" category with imAsking true and accepted
	 * status, then starts a download of its icon.
	 */
	PMNotificationObserver aok = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			AOK aok = (AOK) InObject;
			if (userExist(aok.pmid))
				updateUser(aok.pmid, aok.name, aok.ss, aok.status, getCategoryIdFromName("default"), true, PMSQLContact.CONTACT_ACCEPTED, false);
			else
				addUser(aok.pmid, aok.name, aok.ss, aok.status, getCategoryIdFromName("default"), true, PMSQLContact.CONTACT_ACCEPTED, false);
			PMTools.downloadIconForPmid(aok.pmid, null);
		}
	};

	/**
	 * Handles both MGA and MGT. The message is stored and ACKed only when no row already has the
	 * same pmid and adler, so a repeated delivery is neither stored twice nor acknowledged twice.
	 */
	PMNotificationObserver mga = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			MGA mga = (MGA) InObject;
			String[] columns = new String[] { "_id" };
			String selection = "pmid=? AND adler = ?";
			String[] selectionArgs = new String[] { Long.toString(mga.pmid), Long.toString(mga.adler) };
			Cursor old_msg = cr.query(PMSQLMessage.CONTENT_URI, columns, selection, selectionArgs, null);
			// check if not already in Message DataBase
			if (old_msg.getCount() > 0)
				old_msg.close();
			else
			{
				old_msg.close();
				Log.d(" mga.status", "Status #############" + mga.status);
				addMessage(mga.pmid, mga.adler, mga.status, mga.type, false, mga.date.getTime(), mga.message);
				PMOutProtocol.ACK(mga.pmid, mga.adler);
			}
		}
	};

	/**
	 * Handles IMG and IMT. The ACK is sent before the insert and without a duplicate check.
	 * adlerServ is passed as null, so addImage records the message in message_adlers under the
	 * null key.
	 */
	PMNotificationObserver img = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			IMG img = (IMG) InObject;
			PMOutProtocol.ACK(img.pmid, img.adler);
			addImage(img.pmid, img.adler, null, img.status, img.type, false, img.date.getTime(), img.message, img.thumbnail);
		}
	};

	/**
	 * Handles VDO and VDT the same way as images, but stores no thumbnail bytes.
	 */
	PMNotificationObserver video = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			VDO video = (VDO) InObject;
			PMOutProtocol.ACK(video.pmid, video.adler);
			addVideo(video.pmid, video.adler, null, video.status, video.type, false, video.date.getTime(), video.message);
		}
	};

	/**
	 * Handles MEO and MET. It ACKs first, then stores a voice-note message row.
	 */
	PMNotificationObserver meo = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			MEO meo = (MEO) InObject;
			PMOutProtocol.ACK(meo.pmid, meo.adler);
			addVocalNote(meo.pmid, meo.adler, null, meo.status, meo.type, false, meo.date.getTime(), meo.message);
		}

	};

	/**
	 * Handles FLS and FLT. The payload is cast to MGA, so both codes must deliver an MGA object.
	 * It ACKs and then stores a message without checking for an existing row.
	 */
	PMNotificationObserver fls = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			MGA fls = (MGA) InObject;
			PMOutProtocol.ACK(fls.pmid, fls.adler);
			addMessage(fls.pmid, fls.adler, fls.status, fls.type, false, fls.date.getTime(), fls.message);
		}
	};

	/**
	 * Applies a nickname change only when the trimmed names differ, ignoring case, so "Bob "
	 * against "bob" is no change. It records a type 1 notification carrying the new name.
	 */
	PMNotificationObserver stp = new PMNotificationObserver()
	{
		// rec STP
		@Override
		public void notification(Object InObject)
		{
			STP stp = (STP) InObject;
			PMSQLContact contact = getContact(stp.pmid);
			if (contact != null && !contact.getNickname().trim().equalsIgnoreCase(stp.name.trim()))
			{
				ContentValues cv = new ContentValues();
				cv.put("nickname", stp.name);
				updateUserValue(stp.pmid, cv);
				addNotifications(stp.pmid, 1, Constants.NOTIFICATION_NOT_VIEWED, stp.name);
			}
		}
	};

	/**
	 * Applies a status change only when the numeric status differs, and records a type 3
	 * notification with the new status as text.
	 */
	PMNotificationObserver stt = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			STT stt = (STT) InObject;
			PMSQLContact contact = getContact(stt.pmid);
			if (contact != null && contact.getStatus() != stt.status)
			{
				ContentValues cv = new ContentValues();
				cv.put("status", stt.status);
				updateUserValue(stt.pmid, cv);
				addNotifications(stt.pmid, 3, Constants.NOTIFICATION_NOT_VIEWED, stt.status + "");
			}

		}
	};

	/**
	 * Stores the trimmed status text when it differs from the current one, ignoring case. The type
	 * 2 notification gets the untrimmed text.
	 */
	PMNotificationObserver stm = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			STM stm = (STM) InObject;
			PMSQLContact contact = getContact(stm.pmid);
			if (contact != null && !contact.getStringStatus().trim().equalsIgnoreCase(stm.ss.trim()))
			{
				ContentValues cv = new ContentValues();
				cv.put("stringStatus", stm.ss.trim());
				updateUserValue(stm.pmid, cv);
				addNotifications(stm.pmid, 2, Constants.NOTIFICATION_NOT_VIEWED, stm.ss);
			}

		}
	};

	/**
	 * Receives STI and takes no action.
	 */
	PMNotificationObserver sti = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
		}
	};

	/**
	 * Answers each LST notification by sending LST.
	 */
	PMNotificationObserver lst = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			PMOutProtocol.LST();
		}
	};

	/**
	 * Runs after login. A pmid of 0 means the account's own id is not known yet, so it seeds the
	 * non-editable "default" category at position 0 and sends INF. A contact-list transfer cut off
	 * between USR and ELS is then requested again.
	 */
	PMNotificationObserver lgd = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			if (PMMyself.getInstance().getPmid() == 0)
			{
				addCategory("default", false, 0, true);
				Communication2.getInstance().writeC("INF\n".getBytes(), true);
			}
			if (PMMyself.getInstance().getInMiddleLst())
				PMOutProtocol.LST();
		}
	};

	/**
	 * Marks that a contact-list transfer has started; els clears the mark, and lgd reads it.
	 */
	PMNotificationObserver usr = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			PMMyself.getInstance().setInMiddleLSt(true);
		}
	};

	PMNotificationObserver els = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			PMLog.d("PeeeM", "GOT ELS NO LONGER IN THE MIDDLE OF LST");
			PMMyself.getInstance().setInMiddleLSt(false);
		}
	};

	/**
	 * Handles RUI with a type 4 notification, deletes the cached profile picture and downloads it
	 * again, so the next display uses the new image.
	 */
	PMNotificationObserver rui = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			RUI rui = (RUI) InObject;
			addNotifications(rui.pmid, 4, Constants.NOTIFICATION_NOT_VIEWED, "4");
			PMTools.deleteUserProfielPic(rui.pmid);
			PMTools.downloadIconForPmid(rui.pmid, null);
		}
	};

	/**
	 * Raises a message to RECEIVED only when its stored status is RECEIVED or lower. An ACK
	 * therefore never lowers a status that another code has already set higher.
	 */
	PMNotificationObserver ack = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			ACK ack = (ACK) InObject;
			String[] columns = new String[] { "status" };
			String selection = "pmid = ? AND adler = ?";
			String[] selectionArgs = new String[] { Long.toString(ack.pmid), Long.toString(ack.adler) };
			Cursor cu = cr.query(PMSQLMessage.CONTENT_URI, columns, selection, selectionArgs, null);
			if (cu.getCount() == 0)
				cu.close();
			else
			{
				if (cu.getInt(0) > PMConstants.PM_MSG_STATUS_RECEIVED)
					cu.close();
				else
				{
					ContentValues cv = new ContentValues();
					cv.put("status", PMConstants.PM_MSG_STATUS_RECEIVED);
					cr.update(PMSQLMessage.CONTENT_URI, cv, selection, selectionArgs);
					cu.close();
				}
			}
		}
	};

	/**
	 * Sets the matching message to READ with no comparison, so READ overwrites whatever status was
	 * stored.
	 */
	PMNotificationObserver red = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			RED red = (RED) InObject;
			String selection = "pmid = ? AND adler = ?";
			String[] selectArgs = new String[] { Long.toString(red.pmid), Long.toString(red.adler) };
			ContentValues cv = new ContentValues();
			cv.put("status", PMConstants.PM_MSG_STATUS_READ);
			cr.update(PMSQLMessage.CONTENT_URI, cv, selection, selectArgs);

		}
	};

	/**
	 * Maps the server-side checksum of a media message to its (pmid, local adler) pair. addImage,
	 * addVideo and addVocalNote add entries after a successful insert. ccc looks an entry up and
	 * removes it once matching rows have been processed. It is a static, unsynchronized HashMap.
	 */
	public static final Map<Long, Pair<Long, Long>> message_adlers = new HashMap<Long, Pair<Long, Long>>();

	/**
	 * Handles CCC. It finds the local checksum for the server checksum, then marks each message
	 * with that adler and status NONE as SENT. The map entry is removed only when such rows were
	 * found; otherwise it stays for a later CCC.
	 */
	PMNotificationObserver ccc = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			CCC ccc = (CCC) InObject;
			Pair<Long, Long> localMessage = message_adlers.get(ccc.adler);
			if (localMessage != null)
			{
				String[] columns = new String[] { "pmid", "status" };
				String Selection = "status = ? AND adler = ?";
				String[] argument = new String[] { Integer.toString(PMConstants.PM_MSG_STATUS_NONE), Long.toString(localMessage.second) };
				Cursor cu = cr.query(PMSQLMessage.CONTENT_URI, columns, Selection, argument, null);
				if (cu.getCount() == 0)
					cu.close();
				else
				{

					ContentValues cv = new ContentValues();
					cv.put("status", PMConstants.PM_MSG_STATUS_SENT);
					while (!cu.isAfterLast())
					{
						if (cu.getInt(1) > 0)
							cu.moveToNext();
						else
						{
							Long pmid = cu.getLong(0);
							// Each row is updated by its own pmid, so the same adler used by
							// another contact is updated separately.
							cr.update(PMSQLMessage.CONTENT_URI, cv, "pmid = ? AND adler = ?", new String[] { Long.toString(pmid),
									Long.toString(localMessage.second) });
							cu.moveToNext();
						}
					}
					cu.close();
					message_adlers.remove(ccc.adler);

				}
			}
		}
	};

	/**
	 * Sends an ADD for a non-zero pmid, written as upper-case hex.
	 */
	PMNotificationObserver fbg = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			FBG fbg = (FBG) InObject;
			if (fbg.pmid != 0)
				PMOutProtocol.ADD(PMTools.toHexString(fbg.pmid).toUpperCase(Locale.getDefault()));
		}
	};

	/**
	 * Answers MTP by accepting the sender with AOK.
	 */
	PMNotificationObserver mtp = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			MTP mtp = (MTP) InObject;
			PMOutProtocol.AOK(mtp.pmid);
		}
	};

	/**
	 * Turns an ERR code into a toast. A numeric code is looked up on the error endpoint over HTTP
	 * on the calling thread. A non-numeric code is shown as it is, so "Bad login" becomes the
	 * toast text. If building the URL or reading the response fails, the method logs the error and
	 * returns with no toast.
	 */
	PMNotificationObserver err = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{

			String err_str = "";
			ERR err = (ERR) InObject;
			try
			{
				Integer.parseInt(err.errorCode);
				URL err_url;
				try
				{
					err_url = new URL("http://app.example/error.php?errorCode=" + err.errorCode);
				}
				catch (MalformedURLException e)
				{
					PMLog.e("PeeeM", "Getting Err Exception URL Malformed", e);
					return;
				}
				BufferedReader in;
				try
				{
					in = new BufferedReader(new InputStreamReader(err_url.openStream()));
				}
				catch (IOException e)
				{
					PMLog.e("PeeeM", "IOException getting err", e);
					return;
				}

				String inputLine = "";
				try
				{
					String getting_line = "";
					// Only the last line of the response is kept. A body of "a\nb" gives "b", and
					// an empty body gives "".
					while ((getting_line = in.readLine()) != null)
						inputLine = new String(getting_line);
					in.close();
				}
				catch (IOException e)
				{
					PMLog.e("PeeeM", "IOException getting err", e);
					return;
				}
				err_str = inputLine;
			}
			catch (NumberFormatException e)
			{
				err_str = err.errorCode;
			}
			final String err_str_final = err_str;
			// The toast is posted to the main looper so that it is shown on the UI thread whatever
			// thread delivered ERR.
			Handler uiHandler = new Handler(Looper.getMainLooper());
			uiHandler.post(new Runnable() {

				@Override
				public void run()
				{
					PMTools.showToastMessage(PeeeM.getAppContext(), err_str_final);
				}
			});
		}
	};

	/**********************************************************Group **********************************************************/

	// group created: store it and its members
	PMNotificationObserver grc = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			// Stores the new group, then adds one member row per pmid in the GRC list.
			GRC grc = (GRC) InObject;
			addNewGroup(grc.gid, grc.groupName, true, "");
			// Your own entry takes your own name, and the ids are compared by their string forms.
			// A known contact takes its nickname. An unknown pmid is stored with an empty name and
			// an NFO request is sent; the nfo observer later fills the name in.
			for (int index = 0; index < grc.pmids.length; index++)
			{
				// myself: use my own name
				if (PMMyself.getInstance().getPmid().toString().equals(grc.pmids[index].toString()))
					addContactsToGroup(grc.pmids[index], grc.gid, PMMyself.getInstance().getName());
				else
				{
					// check Availability in user
					Cursor cursor = contactAvailability(grc.pmids[index]);
					if (cursor != null)
					{
						addContactsToGroup(grc.pmids[index], grc.gid, cursor.getString(cursor.getColumnIndex("nickname")));
						// contactAvailability gives the open cursor to the caller, so it is closed
						// here.
						cursor.close();
					}
					else
					{
						// unknown contact: ask for its info
						addContactsToGroup(grc.pmids[index], grc.gid, "");
						PMOutProtocol.NFO(grc.pmids[index]);
					}
				}
			}
		}
	};

	// contact info: update the contact or the group member name
	PMNotificationObserver nfo = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			// For a known contact, updates the nickname, status text and status. For an unknown
			// pmid, renames that member in every group where it appears.
			NFO nfo = (NFO) InObject;
			if (userExist(nfo.pmid))
			{
				ContentValues cv = new ContentValues();
				cv.put("nickname", nfo.name);
				cv.put("stringStatus", nfo.status);
				cv.put("status", nfo.st);
				updateUserValue(nfo.pmid, cv);
			}
			else
			{
				updatePeemNameGroup(nfo.pmid, nfo.name);
			}
		}
	};
	// Group Messages
	PMNotificationObserver grm = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			// Stores the group message as incoming and unread.
			GRM grm = (GRM) InObject;
			getInstance().addIncomingGroupMessages(grm.gid, grm.message, grm.pmid, PMConstants.PM_GROUP_MESSAGE_IN, grm.date.getTime());
		}
	};

	// member added to group
	PMNotificationObserver agr = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			// Handles AGR and AGT. An existing member row is switched back to status 1; otherwise
			// a new row is added, using the contact's nickname or an empty name for an unknown
			// contact. An unknown contact also triggers an NFO request. Either way a join event is
			// logged for the group.
			AGR agr = (AGR) InObject;
			Cursor cursor = contactAvailability(agr.pmid);
			if (cursor != null)
			{
				// The contact cursor stays open until the end of the method, so its nickname can
				// still be read here.
				Cursor groupUser = contactAvailabilityinGroup(agr.gid, agr.pmid);
				if (groupUser != null)
				{
					updateGroupMessageContact(agr.gid, agr.pmid, 1);
					groupUser.close();
				}
				else
					addContactsToGroup(agr.pmid, agr.gid, cursor.getString(cursor.getColumnIndex("nickname")));
			}
			else
			{
				Cursor groupUser = contactAvailabilityinGroup(agr.gid, agr.pmid);
				if (groupUser != null)
				{
					updateGroupMessageContact(agr.gid, agr.pmid, 1);
					groupUser.close();
				}
				else
					addContactsToGroup(agr.pmid, agr.gid, "");
				PMOutProtocol.NFO(agr.pmid);
			}
			addGroupMessages(agr.gid, "", agr.pmid, PMConstants.PM_GROUP_USER_JOIN, agr.date.getTime());
			if (cursor != null)
				cursor.close();
		}
	};

	// remove from group
	PMNotificationObserver rgr = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			// Logs a leave event and sets the member's status to 0. The member row is kept, so the
			// group history can still show the name.
			RGR rgr = (RGR) InObject;

			Cursor cursor = getUserinGroup(rgr.pmid);
			addGroupMessages(rgr.groupId, "", rgr.pmid, PMConstants.PM_GROUP_USER_LEFT, rgr.date.getTime());
			updateGroupMessageContact(rgr.groupId, rgr.pmid, 0);
			cursor.close();
		}
	};

	// we are invited to group
	PMNotificationObserver inv = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			// Stores a group invitation as an ordinary message from the inviter: the gid goes into
			// the adler column and the group name is the text. addMessage drops the invitation if
			// the inviter is not a contact.
			INV inv = (INV) InObject;
			addMessage(inv.pmid, inv.gid, 0, PMConstants.PM_INV_IN, false, new Date().getTime(), inv.groupName);
		}
	};

	/****************************************************** Tier ***************************************************************/
	PMNotificationObserver sga = new PMNotificationObserver()
	{
		@Override
		public void notification(Object InObject)
		{
			// Parses the SGA JSON as an array of activity wrappers and stores each one unread,
			// converting its type text to an int. SGA-DONE is posted afterwards, including when
			// the array is empty.
			SGA sga = (SGA) InObject;
			Gson gson = new Gson();
			PMSQLShoutActivity.activityWrapper[] actWrapper = gson.fromJson(sga.json, PMSQLShoutActivity.activityWrapper[].class);

			for (int i = 0; i < actWrapper.length; ++i)
			{
				PMSQLShoutActivity.activityWrapper wrapper = actWrapper[i];
				addActivity(wrapper.Id, PMSQLShoutActivity.StringTypeToInt(wrapper.type), wrapper.date, wrapper.name);

			}
			PMNotification.getInstance().postNotification("SGA-DONE", null);
		}

	};

	/**
	 * Every query, insert, update and delete in this class goes through this resolver, which is
	 * taken from the application context when the instance is built.
	 */
	ContentResolver cr = PeeeM.getAppContext().getContentResolver();

	/**
	 * Synchronized lazy access. The first call creates the instance with the application context,
	 * which also registers every observer.
	 */
	public static synchronized PMSQLHandler getInstance()
	{
		if (mInstance == null)
			mInstance = createInstance(PeeeM.getAppContext());
		return mInstance;
	}

	/**
	 * Writes every row of the query to the debug log as "column: value | " pairs. The do/while
	 * reads the current row before moving, so it depends on the cursor already being on the first
	 * row.
	 */
	public void printTable(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// We Need Get Cursor
		Cursor c = cr.query(uri, projection, selection, selectionArgs, sortOrder);

		if (c.isAfterLast())
			return;

		String[] columns = c.getColumnNames();

		// Now, For Each Row In The Cursor, Log It As A String
		do
		{
			String res = new String();
			for (String column : columns)
				res += column + ": " + c.getString(c.getColumnIndex(column)) + " | ";
			PMLog.d("pMessenger", res);

		} while (c.moveToNext());

		// Dont Forget To Close The Cursor
		c.close();
	}

	/**
	 * Counts the contact's messages whose read flag is 0 with a single count(*) row.
	 */
	public Integer getNbUnreadMessageFor(Long pmid)
	{
		Cursor mCount = cr.query(PMSQLMessage.CONTENT_URI, new String[] { "count(*)" }, "pmid = ? AND read= ?",
				new String[] { Long.toString(pmid), "0" }, null);
		Integer count = 0;
		if (mCount != null)
			count = mCount.getInt(0);
		mCount.close();
		return count;
	}

	/**
	 * Counts the group's messages whose read flag is 0.
	 */
	public Integer getNbUnreadGroupMessageFor(Long gid)
	{
		Cursor mCount = cr.query(PMSQLGroupsMessage.CONTENT_URI, new String[] { "count(*)" }, "gid = ? AND read= ?",
				new String[] { gid + "", "0" }, null);
		Integer count = 0;
		if (mCount != null)
			count = mCount.getInt(0);
		mCount.close();
		return count;
	}

	/**
	 * Counts the notifications still marked NOTIFICATION_NOT_VIEWED.
	 */
	public Integer getNBUnreadNotifications()
	{
		Cursor mCount = cr.query(PMSQLNotification.CONTENT_URI, new String[] { "count(*)" }, "status = ?", new String[] { Constants.NOTIFICATION_NOT_VIEWED + "" },
				null);
		Integer count = 0;
		if (mCount != null)
			count = mCount.getInt(0);
		mCount.close();
		return count;
	}

	/**
	 * Sets the read flag, which the unread counts test, and leaves the delivery status column
	 * unchanged.
	 */
	public void readMessage(Long pmid, Long adler)
	{
		ContentValues cv = new ContentValues();
		cv.put("read", 1);
		cr.update(PMSQLMessage.CONTENT_URI, cv, "pmid = ? AND adler = ?", new String[] { pmid.toString(), adler.toString() });
	}

	/**
	 * Matches with LIKE, so the match ignores case for ASCII, and % or _ in the name act as
	 * wildcards. The id is read from column 0. If no category matches, it appends one with the
	 * name and repeats the lookup once, and that second lookup finds the new row.
	 */
	public Integer getCategoryIdFromName(String name)
	{
		Cursor idC = cr.query(PMSQLCategory.CONTENT_URI, null, "name LIKE ?", new String[] { name }, null);
		Integer id;

		if (idC.moveToFirst())
		{
			id = idC.getInt(0);
			idC.close();
		}
		else
		{
			// Category not found: add it
			if (name == PeeeM.getAppContext().getResources().getString(R.string.pm_group_default))
				id = -1;
			else
			{
				addCategory(name, true, -1, true);
				idC.close();
				id = getCategoryIdFromName(name);
			}
		}
		return id;
	}

	/**
	 * Does nothing when a name already matches. A position of -1 means append, so with 4
	 * categories the new one gets position 4. nbContact starts at 0 until reloadCategoriesNb
	 * recounts it.
	 */
	public void addCategory(String name, Boolean editable, Integer position, Boolean expanded)
	{
		if (!categoryExists(name))
		{
			if (position == -1)
			{
				position = getNbRows(PMSQLCategory.CONTENT_URI, null, null, null);
			}
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			cv.put("editable", editable);
			cv.put("expanded", expanded);
			cv.put("position", position);
			cv.put("nbContact", 0);
			cr.insert(PMSQLCategory.CONTENT_URI, cv);
		}
	}

	/**
	 * Deletes only the category row; contacts that point to its id keep their category_id.
	 */
	public void removeCategory(long id)
	{
		cr.delete(ContentUris.withAppendedId(PMSQLCategory.CONTENT_URI, id), null, null);
	}

	/**
	 * return whether a category with this name exists
	 */
	public Boolean categoryExists(String name)
	{
		// Uses the same LIKE match as getCategoryIdFromName, so "Work" also matches "work".
		Cursor idC = cr.query(PMSQLCategory.CONTENT_URI, null, "name LIKE ?", new String[] { name }, null);
		Boolean res = idC.getCount() > 0;
		idC.close();
		return res;
	}

	/**
	 * return the contact's cursor, or null if there is no such contact
	 */
	public Cursor contactAvailability(long pmid)
	{
		// Returns the open cursor, which the caller must close, or null after closing it when the
		// contact does not exist.
		Cursor c = cr.query(PMSQLContact.CONTENT_URI, null, "_id = ?", new String[] { Long.toString(pmid) }, null);
		if (c.getCount() == 0)
		{
			c.close();
			return null;
		}
		return c;
	}

	/**
	 * Same ownership rule as contactAvailability, but for one member row of one group.
	 */
	public Cursor contactAvailabilityinGroup(long groupId, long pmid)
	{
		Cursor c = cr.query(PMSQLGroupsRef.CONTENT_URI, null, "gid = ? AND pmid = ?",
				new String[] { Long.toString(groupId), Long.toString(pmid) }, null);
		if (c.getCount() == 0)
		{
			c.close();
			return null;
		}
		return c;
	}

	/**
	 * Returns true only when no member rows refer to the gid, which means the id is unused in
	 * GroupsRef. It returns false as soon as one row exists.
	 */
	public boolean groupAvailability(long groupId)
	{
		Log.d("group id", groupId + "");
		Cursor c = cr.query(PMSQLGroupsRef.CONTENT_URI, null, "gid = ?", new String[] { Long.toString(groupId) }, null);
		if (c.getCount() != 0)
		{
			c.close();
			return false;
		}
		c.close();
		return true;
	}

	/**
	 * Builds a contact object from the row, or returns null when there is none. isMyself is always
	 * set to false, whatever the stored value is.
	 */
	public PMSQLContact getContact(Long pmid)
	{
		// First, populate the cursor
		Cursor c = cr.query(Uri.withAppendedPath(PMSQLContact.CONTENT_URI, Long.toString(pmid)), null, "_id = ?", new String[] { Long.toString(pmid) }, null);
		PMSQLContact res = null;
		if (c.getCount() > 0)
		{
			res = new PMSQLContact();
			res.setPmid(pmid);
			res.setAccepted(c.getInt(c.getColumnIndex("accepted")));
			res.setCategory_id(c.getInt(c.getColumnIndex("category_id")));
			res.setImAsking(c.getInt(c.getColumnIndex("imAsking")));
			res.setIsMyself(false);
			res.setNickname(c.getString(c.getColumnIndex("nickname")));
			res.setStringStatus(c.getString(c.getColumnIndex("stringStatus")));
			res.setStatus(c.getInt(c.getColumnIndex("status")));
		}
		c.close();
		return res;
	}

	/**
	 * After the move, recounts every category and logs the category table.
	 */
	public void moveUser(long pmid, long category)
	{
		ContentValues cv = new ContentValues();
		cv.put("category_id", category);
		updateUserValue(pmid, cv);
		reloadCategoriesNb();
		printTable(PMSQLCategory.CONTENT_URI, null, null, null, null);
	}

	/**
	 * Reads the _id of the category at the given position.
	 */
	public long getCategoryIdFromPosition(int position)
	{
		Cursor cat = cr.query(PMSQLCategory.CONTENT_URI, null, "position = ?", new String[] { "" + position }, null);
		long res = cat.getLong(cat.getColumnIndex("_id"));
		cat.close();
		return res;
	}

	/**
	 * Swaps the category with the one at position - 1. For example, id 7 at 2 and id 5 at 1 become
	 * 7 at 1 and 5 at 2. The neighbour is looked up before either update; after the first update,
	 * that query would also match id itself. Position 0 is left unchanged.
	 */
	public void moveCategoryUp(long id)
	{
		Cursor cat = cr.query(PMSQLCategory.CONTENT_URI, null, "_id = ?", new String[] { Long.toString(id) }, null);
		int current_position = cat.getInt(cat.getColumnIndex("position"));
		if (current_position != 0)
		{
			Cursor category_below = cr.query(PMSQLCategory.CONTENT_URI, null, "position = ?", new String[] { Integer.toString(current_position - 1) }, null);
			setCategoryPosition(id, current_position - 1);
			setCategoryPosition(category_below.getLong(category_below.getColumnIndex("_id")), current_position);
			cat.close();
			category_below.close();
		}
	}

	public void setCategoryPosition(long id, int position)
	{
		ContentValues cv = new ContentValues();
		cv.put("position", position);
		cr.update(PMSQLCategory.CONTENT_URI, cv, "_id = ?", new String[] { Long.toString(id) });
	}

	/**
	 * Mirrors moveCategoryUp, swapping with position + 1. The last position is row count - 1, so
	 * with 5 categories position 4 stays where it is.
	 */
	public void moveCategoryDown(long id)
	{
		Cursor cat = cr.query(PMSQLCategory.CONTENT_URI, null, "_id = ?", new String[] { Long.toString(id) }, null);
		int current_position = cat.getInt(cat.getColumnIndex("position"));
		if (current_position != getNbRows(PMSQLCategory.CONTENT_URI, null, null, null) - 1)
		{
			Cursor category_after = cr.query(PMSQLCategory.CONTENT_URI, null, "position = ?", new String[] { Integer.toString(current_position + 1) }, null);
			setCategoryPosition(id, current_position + 1);
			setCategoryPosition(category_after.getLong(category_after.getColumnIndex("_id")), current_position);
			cat.close();
			category_after.close();
		}
	}

	/**
	 * Counts by loading the full matching cursor and reading its size.
	 */
	public Integer getNbRows(Uri uri, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor mCount = cr.query(uri, null, selection, selectionArgs, sortOrder);
		mCount.moveToFirst();
		Integer count = mCount.getCount();
		mCount.close();
		return count;
	}

	/**
	 * True when a contact row with this pmid as _id exists.
	 */
	public Boolean userExist(Long pmid)
	{
		Cursor mCount = cr.query(Uri.withAppendedPath(PMSQLContact.CONTENT_URI, Long.toString(pmid)), null, "_id = ?", new String[] { Long.toString(pmid) }, null);
		Boolean exist = mCount.getCount() > 0;
		mCount.close();
		return exist;
	}

	/**
	 * True only when the contact exists and its accepted column is 0.
	 */
	public Boolean userExistOnFriends(Long pmid)
	{
		Cursor mCount = cr.query(Uri.withAppendedPath(PMSQLContact.CONTENT_URI, Long.toString(pmid)), null, "_id = ? AND accepted = ?",
				new String[] { Long.toString(pmid), "0" }, null);
		Boolean exist = mCount.getCount() > 0;
		mCount.close();
		return exist;
	}

	/**
	 * Inserts with _id set to the pmid only if no such contact exists, so a repeated call keeps
	 * the first row. The category counts are then recomputed.
	 */
	public void addUser(Long pmid, String name, String ss, Integer mode, Integer category_id, Boolean imAsking, Integer accepted, Boolean isMySelf)
	{
		if (!userExist(pmid))
		{
			ContentValues cv = new ContentValues();
			Log.d("accepted", "###" + accepted);
			cv.put("_id", pmid);
			cv.put("nickname", name);
			cv.put("stringStatus", ss);
			cv.put("accepted", accepted);
			cv.put("category_id", category_id);
			cv.put("imAsking", imAsking);
			cv.put("status", mode);
			cv.put("isMyself", isMySelf);
			cr.insert(PMSQLContact.CONTENT_URI, cv);
			reloadCategoriesNb();
		}
	}

	/**
	 * Sets nbContact on each category to the number of contacts with that category_id. This costs
	 * one count query and one update per category, and an empty category table returns at once.
	 */
	public void reloadCategoriesNb()
	{
		Cursor c = cr.query(PMSQLCategory.CONTENT_URI, null, null, null, "_id ASC");
		if (c.isAfterLast())
			return;

		do
		{
			long id = c.getLong(c.getColumnIndex("_id"));
			int nb = getNbRows(PMSQLContact.CONTENT_URI, "category_id = ?", new String[] { Long.toString(id) }, null);
			ContentValues cv = new ContentValues();
			cv.put("nbContact", nb);
			cr.update(PMSQLCategory.CONTENT_URI, cv, "_id = ?", new String[] { Long.toString(id) });
		} while (c.moveToNext());

		c.close();
	}

	/**
	 * Overwrites every column, including isMyself. If the pmid has no row, the update matches
	 * nothing and no row is created.
	 */
	public void updateUser(Long pmid, String name, String ss, Integer mode, Integer category_id, Boolean imAsking, Integer accepted, Boolean isMySelf)
	{
		ContentValues cv = new ContentValues();
		cv.put("nickname", name);
		cv.put("stringStatus", ss);
		cv.put("accepted", accepted);
		cv.put("category_id", category_id);
		cv.put("imAsking", imAsking);
		cv.put("status", mode);
		cv.put("isMyself", isMySelf);
		cr.update(ContentUris.withAppendedId(PMSQLContact.CONTENT_URI, pmid), cv, "_id = ?", new String[] { Long.toString(pmid) });
		reloadCategoriesNb();
	}

	/**
	 * Deletes the contact row and then recounts the categories, so nbContact stays correct.
	 */
	public void deleteUser(long pmid)
	{
		cr.delete(ContentUris.withAppendedId(PMSQLContact.CONTENT_URI, pmid), null, null);
		reloadCategoriesNb();
	}

	/**
	 * Deletes the notification addressed by appending the pmid to the notification URI.
	 */
	public void deleteUserNotification(long pmid)
	{
		cr.delete(ContentUris.withAppendedId(PMSQLNotification.CONTENT_URI, pmid), null, null);
	}

	/**
	 * Adds _id to the caller's ContentValues, which changes the caller's object, then updates the
	 * row and recounts the categories.
	 */
	public void updateUserValue(Long pmid, ContentValues cv)
	{
		cv.put("_id", pmid);
		cr.update(ContentUris.withAppendedId(PMSQLContact.CONTENT_URI, pmid), cv, "_id = ?", new String[] { Long.toString(pmid) });
		reloadCategoriesNb();
	}

	/**
	 * Stores the message only when the pmid belongs to a contact; for anyone else the message is
	 * dropped without a trace.
	 */
	public void addMessage(Long pmid, Long adler, Integer status, Integer type, Boolean read, Long date, String message)
	{
		Cursor c = cr.query(PMSQLContact.CONTENT_URI, null, "_id = ?", new String[] { Long.toString(pmid) }, null);
		if (c.getCount() == 0)
			c.close();
		else
		{
			ContentValues cv = new ContentValues();
			cv.put("pmid", pmid);
			cv.put("adler", adler);
			cv.put("status", status);
			cv.put("type", type);
			cv.put("message", message);
			cv.put("date", date);
			cv.put("read", read);
			cr.insert(PMSQLMessage.CONTENT_URI, cv);
			c.close();
		}
	}

	/**
	 * Like addMessage, but also stores the image bytes in the data column.
	 */
	public void addImage(Long pmid, Long adler, Long adlerServ, Integer status, Integer type, Boolean read, Long date, String message, byte[] image)
	{
		Cursor c = cr.query(PMSQLContact.CONTENT_URI, null, "_id = ?", new String[] { Long.toString(pmid) }, null);
		if (c.getCount() == 0)
			c.close();
		else
		{
			ContentValues cv = new ContentValues();
			
			Log.i("pmid", pmid+"");
			cv.put("pmid", pmid);
			cv.put("adler", adler);
			cv.put("status", status);
			cv.put("type", type);
			cv.put("data", image);
			cv.put("message", message);
			cv.put("date", date);
			cv.put("read", read);
			cr.insert(PMSQLMessage.CONTENT_URI, cv);
			c.close();
			// The mapping is recorded only after a successful insert, so ccc can later mark this
			// image as sent.
			message_adlers.put(adlerServ, new Pair<Long, Long>(pmid, adler));
		}
	}

	/**
	 * Same as addImage but without binary data; it also records the message in message_adlers.
	 */
	public void addVideo(Long pmid, Long adler, Long adlerServ, Integer status, Integer type, Boolean read, Long date, String message)
	{
		Cursor c = cr.query(PMSQLContact.CONTENT_URI, null, "_id = ?", new String[] { Long.toString(pmid) }, null);
		if (c.getCount() == 0)
			c.close();
		else
		{
			ContentValues cv = new ContentValues();
			
			Log.i("pmid", pmid+"");
			cv.put("pmid", pmid);
			cv.put("adler", adler);
			cv.put("status", status);
			cv.put("type", type);
			cv.put("message", message);
			cv.put("date", date);
			cv.put("read", read);
			cr.insert(PMSQLMessage.CONTENT_URI, cv);
			c.close();

			message_adlers.put(adlerServ, new Pair<Long, Long>(pmid, adler));
		}
	}

	/**
	 * Same steps as addVideo, for a voice note.
	 */
	public void addVocalNote(Long pmid, Long adler, Long adlerServ, Integer status, Integer type, Boolean read, Long date, String message)
	{
		Cursor c = cr.query(PMSQLContact.CONTENT_URI, null, "_id = ?", new String[] { Long.toString(pmid) }, null);
		if (c.getCount() == 0)
			c.close();
		else
		{
			ContentValues cv = new ContentValues();

			cv.put("pmid", pmid);
			cv.put("adler", adler);
			cv.put("status", status);
			cv.put("type", type);
			cv.put("message", message);
			cv.put("date", date);
			cv.put("read", read);
			cr.insert(PMSQLMessage.CONTENT_URI, cv);
			c.close();

			message_adlers.put(adlerServ, new Pair<Long, Long>(pmid, adler));
		}
	}

	/**
	 * Records a transfer in WAITING state for a known contact only. A download is stored under
	 * rootPath + "Files/" + filename, so "a.pdf" gives rootPath + "Files/a.pdf". An upload keeps
	 * the given filePath.
	 */
	public void addSendP2P(long pmid, String filename, String filePath, long size, long adler, boolean sending)
	{
		Cursor c = cr.query(PMSQLContact.CONTENT_URI, null, "_id = ?", new String[] { Long.toString(pmid) }, null);
		if (c.getCount() == 0)
			c.close();
		else
		{
			String s = "";
			if (!sending)
				s = PMTools.rootPath + "Files/" + filename;
			else
				s = filePath;
			ContentValues cv = new ContentValues();
			cv.put("pmid", pmid);
			cv.put("adler", adler);
			cv.put("file_name", filename);
			cv.put("size", size);
			cv.put("file_path", s);
			if (sending)
				cv.put("transfer_type", PMSQLFiles.FT_TYPE_UPLOAD);
			else
				cv.put("transfer_type", PMSQLFiles.FT_TYPE_DOWNLOAD);
			cv.put("file_status", PMSQLFiles.FT_STATUS_WAITING);
			cr.insert(PMSQLFiles.FILE_URI, cv);
			c.close();
		}
	}

	/**
	 * True when a transfer row exists for this pmid and adler.
	 */
	public boolean queryP2P(long pmid, long adler)
	{
		Cursor c = cr.query(PMSQLFiles.FILE_URI, null, "pmid = ? AND adler = ?", new String[] { Long.toString(pmid), Long.toString(adler) }, null);
		if (c.getCount() != 0)
		{
			c.close();
			return true;
		}
		c.close();
		return false;

	}

	/**
	 * Stores the progress value for the transfer matching pmid and adler.
	 */
	public void updateP2PPercent(Long pmid, Long adler, int percent)
	{
		ContentValues cv = new ContentValues();
		cv.put("percent", percent);
		cr.update(PMSQLFiles.FILE_URI, cv, "pmid = ? AND adler = ?", new String[] { Long.toString(pmid), Long.toString(adler) });

	}

	/**
	 * Deletes by the row's own id, not by pmid and adler.
	 */
	public void deleteP2P(Long id)
	{
		cr.delete(ContentUris.withAppendedId(PMSQLFiles.FILE_URI, id), null, null);
	}

	/**
	 * Sets file_status on the transfer matching pmid and adler.
	 */
	public void setP2Pstatus(Long pmid, Long adler, int status)
	{
		ContentValues cv = new ContentValues();
		cv.put("file_status", status);
		cr.update(PMSQLFiles.FILE_URI, cv, "pmid = ? AND adler = ?", new String[] { Long.toString(pmid), Long.toString(adler) });
	}

	/**
	 * Stores a notification only for a known contact, stamped with the current time. It then posts
	 * "Notification" so that listeners refresh. The observers use type 1 for a nickname, 2 for
	 * status text, 3 for status and 4 for a picture change.
	 */
	public void addNotifications(long pmid, int notificationType, int status, String change)
	{
		Cursor c = cr.query(PMSQLContact.CONTENT_URI, null, "_id = ?", new String[] { Long.toString(pmid) }, null);
		if (c.getCount() == 0)
			c.close();
		else
		{
			ContentValues cv = new ContentValues();
			cv.put("pmid", pmid);
			cv.put("notification_type", notificationType);
			cv.put("date_added", new Date().getTime());
			cv.put("status", status);
			cv.put("notification_change", change);
			cr.insert(PMSQLNotification.CONTENT_URI, cv);
			c.close();

			PMNotification.getInstance().postNotification("Notification", null);
		}

	}

	// GROUP adding new group
	public void addNewGroup(long pmid, long groupid, String groupName, boolean activate, String description)
	{
		// Unlike the four-argument overload, writes no date column.
		ContentValues cv = new ContentValues();
		cv.put("_id", groupid);
		cv.put("activated", activate);
		cv.put("description", description);
		cv.put("name", groupName);
		cr.insert(PMSQLGroups.CONTENT_URI, cv);

	}

	// GROUP adding new group
	public void addNewGroup(long groupid, String groupName, boolean activate, String description)
	{
		// Uses the gid as _id and stamps the creation time.
		ContentValues cv = new ContentValues();
		cv.put("_id", groupid);
		cv.put("activated", activate);

		cv.put("description", description);
		cv.put("name", groupName);
		cv.put("date", new Date().getTime());
		cr.insert(PMSQLGroups.CONTENT_URI, cv);

	}

	// GROUP add new contact to current group
	public void addContactsToGroup(long pmid, long groupid, String name)
	{
		// Always inserts with status 1 and does not check for an existing row; agr checks before
		// calling, grc does not.
		ContentValues cv = new ContentValues();
		cv.put("gid", groupid);
		cv.put("pmid", pmid);
		cv.put("name", name);
		cv.put("status", 1);
		// GROUP status: 1 == in group, 0 == removed from group
		cr.insert(PMSQLGroupsRef.CONTENT_URI, cv);

	}

	// GROUP: adding messages
	public void addGroupMessages(long groupid, String message, long pmid, int type, Long date)
	{
		// Writes no read column, unlike addIncomingGroupMessages, which sets read to 0.
		ContentValues cv = new ContentValues();
		cv.put("date", date);
		cv.put("gid", groupid);
		cv.put("_message", message);
		cv.put("pmid", pmid);
		// 2==joined_the_group
		// 3==removed_from_the_group
		cv.put("type", type);
		cr.insert(PMSQLGroupsMessage.CONTENT_URI, cv);
	}

	// GROUP: adding incoming GROUP Messages
	public void addIncomingGroupMessages(long groupid, String message, long pmid, int type, Long date)
	{
		// Sets read to 0, so the message is counted by getNbUnreadGroupMessageFor.
		ContentValues cv = new ContentValues();
		cv.put("date", date);
		cv.put("gid", groupid);
		cv.put("_message", message);
		cv.put("pmid", pmid);
		cv.put("type", type);
		cv.put("read", 0);
		cr.insert(PMSQLGroupsMessage.CONTENT_URI, cv);
	}

	// GROUP: if not in User database
	public void updatePeemNameGroup(long pmid, String name)
	{
		// Renames the pmid in every group it belongs to, not in just one.
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cr.update(PMSQLGroupsRef.CONTENT_URI, cv, "pmid = ?", new String[] { Long.toString(pmid) });
	}

	// GROUP: delete a group
	public void deleteGroup(long groupId)
	{
		// Deletes only the group row; deleteFromGroupRef and deleteGroupMessages remove its
		// members and messages.
		cr.delete(ContentUris.withAppendedId(PMSQLGroups.CONTENT_URI, groupId), null, null);
	}

	// GROUP: remove a member from a group
	public void deleteUserFromGroup(Long groupId, Long pmid)
	{
		// Deletes the member row, unlike rgr, which keeps the row and sets its status to 0.
		cr.delete(PMSQLGroupsRef.CONTENT_URI, "gid= ? AND pmid= ?",
				new String[] { Long.toString(groupId), Long.toString(pmid) });
	}

	// Removing GROUP Refs
	public void deleteFromGroupRef(long groupId)
	{

		// Deletes every member row of the group.
		cr.delete(PMSQLGroupsRef.CONTENT_URI, "gid= ?", new String[] { Long.toString(groupId) });
	}

	/**
	 * Deletes every message of the group, including join and leave events.
	 */
	public void deleteGroupMessages(long groupId)
	{

		cr.delete(PMSQLGroupsMessage.CONTENT_URI, "gid= ?", new String[] { Long.toString(groupId) });
	}

	/**
	 * Despite the parameter name, writes to the read column of one group-message row, chosen by
	 * its _id.
	 */
	public void updateMessageStatus(long messagesID, int status)
	{
		ContentValues cv = new ContentValues();
		cv.put("read", status);
		cr.update(PMSQLGroupsMessage.CONTENT_URI, cv, "_id = ?", new String[] { Long.toString(messagesID) });
	}

	/**
	 * Sets a member's status in GroupsRef: 1 while in the group, 0 once removed.
	 */
	public void updateGroupMessageContact(long groupId, long peeemId, int status)
	{

		ContentValues cv = new ContentValues();
		cv.put("status", status);
		cr.update(PMSQLGroupsRef.CONTENT_URI, cv, "gid = ?  AND pmid= ?", new String[] { Long.toString(groupId),
				Long.toString(peeemId) });
	}

	/**
	 * get the group entries of a user
	 * 
	 * @param pmid
	 */
	public Cursor getUserinGroup(long pmid)
	{
		// Returns the name column of every group entry for the pmid; the caller must close the
		// cursor.
		String[] columns = new String[] { "name" };
		return cr.query(PMSQLGroupsRef.CONTENT_URI, columns, "pmid= ?", new String[] { "" + pmid }, null);
	}

	/**
	 * Returns the ids of contacts whose category_id is -1.
	 */
	public Cursor getUncategorizedUsers()
	{
		String[] projection = new String[] { "_id" };
		String selection = "category_id=-1";
		return cr.query(PMSQLContact.CONTENT_URI, projection, selection, null, null);
	}

	/**
	 * Empties all nine tables by writing through the provider's SQLite helper directly instead of
	 * through the resolver. Only rows are deleted; the tables remain.
	 */
	public void clearData()
	{
		SQLiteDatabase DB;
		PMSQLiteHelper helper = PMSQLContentProvider.mOpenHelper;
		DB = helper.getWritableDatabase();
		DB.delete("Contact", null, null);
		DB.delete("File", null, null);
		DB.delete("Groups", null, null);
		DB.delete("GroupMessage", null, null);
		DB.delete("GroupsRef", null, null);
		DB.delete("Message", null, null);
		DB.delete("MessageQueue", null, null);
		DB.delete("Notification", null, null);
		DB.delete("Category", null, null);

	}

	/******************************************************************** Shout Activity **************************************************/

	public void addActivity(String shoutId, Integer type, Long date, String name)
	{
		// Stores an activity as unread, so it counts toward getActivitiesNumber when its type is
		// below ACTIVITIES.
		ContentValues cv = new ContentValues();
		cv.put("shout_id", shoutId);
		cv.put("type", type);
		cv.put("date", date);
		cv.put("name", name);
		cv.put("read", 0);
		cr.insert(PMSQLShoutActivity.CONTENT_URI, cv);
	}

	// remove all tier activities
	public void removeAllTierActivity()
	{

		// Types below ACTIVITIES are activities received from others; types above it are the
		// user's own likes, which are kept here.
		cr.delete(PMSQLShoutActivity.CONTENT_URI, "type< ?", new String[] { new Integer(PMSQLShoutActivity.ACTIVITIES) + "" });
	}

	public boolean shoutIsLiked(String shoutId)
	{
		// Only the user's own likes count: the types above ACTIVITIES.
		Cursor mCount = cr.query(PMSQLShoutActivity.CONTENT_URI, null, "shout_id = ? AND type > ?",
				new String[] { shoutId, Integer.toString(PMSQLShoutActivity.ACTIVITIES.intValue()) }, null);
		Boolean exist = mCount.getCount() > 0;
		mCount.close();
		return exist;

	}

	/**
	 * Stored already read, with the current time as its date.
	 */
	public void likeShout(String shout)
	{
		ContentValues cv = new ContentValues();
		cv.put("shout_id", shout);
		cv.put("type", PMSQLShoutActivity.LIKE_SHOUT);
		cv.put("date", System.currentTimeMillis());
		cv.put("read", 1);
		cr.insert(PMSQLShoutActivity.CONTENT_URI, cv);
	}

	public void unlikeShout(String shout)
	{
		// Deletes only the user's own like; the shout's activities stay.
		cr.delete(PMSQLShoutActivity.CONTENT_URI, "shout_id= ? AND type > ?",
				new String[] { shout, Integer.toString(PMSQLShoutActivity.ACTIVITIES.intValue()) });

	}

	/**
	 * Counts unread activities from others only, so the user's own likes never add to the number.
	 */
	public int getActivitiesNumber()
	{
		Cursor activity = cr.query(PMSQLShoutActivity.CONTENT_URI, null, "type < ? AND read = 0",
				new String[] { Integer.toString(PMSQLShoutActivity.ACTIVITIES.intValue()) }, null);
		int nb = activity.getCount();
		activity.close();
		return nb;
	}

	/**
	 * Removes the same rows as removeAllTierActivity.
	 */
	public void deleteShoutTierActivity()
	{

		cr.delete(PMSQLShoutActivity.CONTENT_URI, "type< ?", new String[] { Integer.toString(PMSQLShoutActivity.ACTIVITIES.intValue()) });

	}
	
	/**
	 * Marks every row of the shout as read, the user's own likes included.
	 */
	public void readShout(String shoutId)
	{

		ContentValues cv = new ContentValues();
		cv.put("read", 1);
		cr.update(PMSQLShoutActivity.CONTENT_URI, cv, "shout_id= ?", new String[] { shoutId });

	}
}
