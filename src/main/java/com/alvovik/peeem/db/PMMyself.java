/*
 * Keeps the signed-in user's profile and app settings in a private SharedPreferences file, reached
 * through one lazily created shared instance. Getters return fixed defaults for absent keys, and
 * removeLoginCredentials returns them all to those defaults. The constructor subscribes three
 * observers to PMNotification. The "USR" observer stores the user's pmid, name and status string,
 * or, when the name is still the hex form of the pmid during a Facebook or Google sign-in, reposts
 * the data as "FbUser" or "GPUser". Those observers store the provider's name instead, send it
 * with STP and start a profile picture download.
 */
package com.alvovik.peeem.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.protocol.USR;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.ui.login.NewAppInstallation;

public class PMMyself  {

	private final static String COL_LOGIN = "Login";
	private final static String COL_PASSWORD = "Password";
	private final static String COL_NAME = "Name";
	private final static String COL_SS = "StringStatus";
	private final static String COL_MODE = "Mode";
	private final static String COL_PMID = "Pmid";
	private final static String COL_IS_PREMIUM = "Premium";
	private final static String COL_DT = "DT";
	private final static String COL_SOUND = "Sound";
	private final static String COL_VIBRATE = "Vibrate";
	private final static String COL_IN_MIDDLE_LST = "lst";
	private final static String COL_LOGOUT_BY_PEER = "logoutByPeer";
	private final static String COL_BUBBLE = "bubble";
	private final static String  COL_FBID = "fbid";
	private final static String COL_BADGE = "badge";
	private final static String COL_FB_STATUS = "isFacebook";
	private final static String COL_GOOGLE_STATUS= "isGoogle";
	private final static String COL_FONT_POS = "font_pos";
	private final static String COL_FONT_SIZE_POS = "font_size_pos";
	private final static String COL_FONT = "font";
	private final static String COL_FONT_SIZE = "font_size";
	private final static String COL_CONTACTS_LOADED = "contacts_loaded";
	
	/**
	 * Created on the first getInstance call and then kept for the life of the process.
	 */
	private static PMMyself _instance = null;
	private Context mContext = null;
	/**
	 * The preferences file is named after this class's fully qualified name and opened in
	 * MODE_PRIVATE.
	 */
	private SharedPreferences sp = null;
	/**
	 * These four are held in memory (setFBid also stores the Facebook id for getFBid). They must be set before an "FbUser"
	 * or "GPUser" notification arrives, or the empty defaults get used.
	 */
	private String fbID 	= 	"";
	private String userFbname ="";
	private String googlePlusId 	= 	"";
	private String googlePlusName="";
	/**
	 * Field initializers run before this body, so the three observer fields are already set when
	 * they are registered. Because getInstance builds only one instance, each observer is
	 * registered once.
	 */
	private PMMyself()
	{
		mContext = PeeeM.getAppContext();
		sp = mContext.getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);
		PMNotification.getInstance().addObserver("USR", usr);
		PMNotification.getInstance().addObserver( "FbUser", fbUser );
		PMNotification.getInstance().addObserver( "GPUser", gpUser );
	}
	
	
	/**
	 * Synchronized so that two threads cannot each build an instance and register the observers
	 * twice.
	 */
	public synchronized static PMMyself getInstance()
	{
		if(_instance == null)
			_instance = new PMMyself();
		
		return _instance;
	}
	
	/**
	 * Unset keys read as "", so this is false until both a login and a password have been stored.
	 */
	public boolean hasCredentials()
	{
		return !getLogin().equals("") && !getPassword().equals("");
	}
	
	/**
	 * Reads the stored Facebook id rather than the in-memory fbID field, so the result outlives a
	 * restart.
	 */
	public boolean hasFBid()
	{		
		return !getFBid().equals("");
	}
	
	
	/**
	 * Each setter opens its own editor and commits at once, so every call is a separate
	 * synchronous write. Setters that take a Boolean or Long unbox it, so a null argument throws
	 * NullPointerException.
	 */
	public void setLogoutByPeer(Boolean value)
	{
		Editor e = sp.edit();
        e.putBoolean(COL_LOGOUT_BY_PEER, value);		
        e.commit();    	           				
	}
	
	public void setSound(Boolean value)
	{
		Editor e = sp.edit();
        e.putBoolean(COL_SOUND, value);		
        e.commit();    	           				
	}		
	
	public void setInMiddleLSt(Boolean value)
	{
		Editor e = sp.edit();
        e.putBoolean(COL_IN_MIDDLE_LST, value);		
        e.commit();    	           				
	}
	
	public void setVibrate(Boolean value)
	{
		Editor e = sp.edit();
        e.putBoolean(COL_VIBRATE, value);		
        e.commit();    	           				
	}
	
	public void setDT(String DT)
	{
		Editor e = sp.edit();
        e.putString(COL_DT, DT);		
        e.commit();    	           				
	}

	public void setPremium(Boolean value)
	{
		Editor e7 = sp.edit();
        e7.putBoolean(COL_IS_PREMIUM, value);		
        e7.commit();    	           				
	}
	
	
	
	public void setLogin(String login)
	{
		Editor e = sp.edit();
		e.putString(COL_LOGIN, login);
		e.commit();		
	}
	
	public void setPassword(String password)
	{
		Editor e = sp.edit();
		e.putString(COL_PASSWORD, password);
		e.commit();		
	}
	
	public void setName(String name)
	{
		Editor e = sp.edit();
		e.putString(COL_NAME, name);
		e.commit();		
	}
	
	public void setSS(String ss)
	{
		Editor e = sp.edit();
		e.putString(COL_SS, ss);
		e.commit();		
	}

	public void setMode(int mode)
	{
		Editor e = sp.edit();
		e.putInt(COL_MODE, mode);
		e.commit();		
	}
	
	/**
	 * getPmid returns 0 until this or one of the observers has stored a value.
	 */
	public void setPmid(Long pmid)
	{
		Editor e = sp.edit();
		e.putLong(COL_PMID, pmid);
		e.commit();		
	}
	
	public void setBubbleImage(int bubble)
	{
		Editor e = sp.edit();
		e.putInt(COL_BUBBLE, bubble);
		e.commit();		
	}
	public void setBadgeImage(int badge)
	{
		Editor e = sp.edit();
		e.putInt(COL_BADGE, badge);
		e.commit();		
	}
	/**
	 * Only ever writes true. The flag is cleared only by removeLoginCredentials.
	 */
	public void setFacebookStatus()
	{
		Editor e = sp.edit();
		e.putBoolean(COL_FB_STATUS, true);
		e.commit();		
	}
	public void setGoogleStatus()
	{
		Editor e = sp.edit();
		e.putBoolean(COL_GOOGLE_STATUS, true);
		e.commit();	
		
	}
	public void setFontStatus(String font)
	{
		Editor e = sp.edit();    		
		e.putString(COL_FONT, font);    	
		e.commit();
	}
	public void setFontSizeStatus(String fontSize)
	{
		Editor e = sp.edit();    		
		e.putString(COL_FONT_SIZE, fontSize);    	
		e.commit();
	}
	public void setFontPos(int pos)
	{
		Editor e = sp.edit();    		
		e.putInt(COL_FONT_POS, pos);    	
		e.commit();
	}
	public void setFontSizePos(int pos)
	{
		Editor e = sp.edit();    		
		e.putInt(COL_FONT_SIZE_POS, pos);    	
		e.commit();
	}
	public void setContatctsLoadedStatus(boolean s)
	{
		Editor e = sp.edit();    		
		e.putBoolean(COL_CONTACTS_LOADED, s);    	
		e.commit();
	}
	
	
	/**
	 * Sets both copies. getFBid and hasFBid read the stored one; the fbUser observer reads the
	 * field.
	 */
	public void setFBid(String fbId)
	{
		this.fbID = fbId;
		sp.edit().putString(COL_FBID, fbId).commit();
	}
	
	public void setUserName(String name)
	{
		this.userFbname = name;
				
	}
	public void setGoogleId(String googleId)
	{
		this.googlePlusId =googleId;
	}
	public void setGoogleName(String name)
	{
		this.googlePlusName = name;
	}
	
	
	
	/**
	 * Sound and vibrate default to on; premium and the other flags below default to off.
	 */
	public Boolean getSound()
	{
		return sp.getBoolean(COL_SOUND, true);
	}	
		
	public Boolean getVibrate()
	{
		return sp.getBoolean(COL_VIBRATE, true);
	}	
	
	public Boolean getIsPremium()
	{
		return sp.getBoolean(COL_IS_PREMIUM, false);
	}	
	
	
	public String getLogin()
	{
		return sp.getString(COL_LOGIN, "");
	}

	public String getPassword()
	{
		return sp.getString(COL_PASSWORD, "");
	}
		
	public String getName()
	{
		return sp.getString(COL_NAME, "");
	}
	
	public String getSS()
	{
		return sp.getString(COL_SS, "");
	}
	
	public Long getPmid()
	{
		return sp.getLong(COL_PMID, 0);
	}
	
	public int getMode()
	{
		return sp.getInt(COL_MODE, 0);
	}
	
	public String getDT()
	{		
		return sp.getString(COL_DT, "");
	}

	public Boolean getInMiddleLst()
	{
		return sp.getBoolean(COL_IN_MIDDLE_LST, false);
	}
	
	public Boolean getContactLoaded()
	{
		return sp.getBoolean(COL_CONTACTS_LOADED, false);
	}
	
	public Boolean getLogoutByPeer()
	{
		return sp.getBoolean(COL_LOGOUT_BY_PEER, false);
	}
	
	public String getFBid()
	{
		return sp.getString(COL_FBID, "");
	}
	/**
	 * With no stored value, this returns the outgoing_green drawable resource id, so callers treat
	 * the result as a resource id.
	 */
	public int getBubble()
	{
		return sp.getInt(COL_BUBBLE, R.drawable.outgoing_green);
	}
	public int getBadge()
	{
		return sp.getInt(COL_BADGE, 0);
	}
	public String getFont()
	{
		return sp.getString(COL_FONT, "normal");		
	}
	/**
	 * Both font strings and their list positions have defaults: "normal", "11", 0 and 0.
	 */
	public String getFontSize()
	{
		return sp.getString(COL_FONT_SIZE, "11");		
	}
	
	public int getFontPos()
	{
		return sp.getInt(COL_FONT_POS, 0);
	}
	public int getFontSizePos()
	{
		return sp.getInt(COL_FONT_SIZE_POS, 0);
	}
	
	
	
	/**
	 * Removes every key this class defines in a single commit. Afterward each getter returns its
	 * default, for example getSound true and getPmid 0. The in-memory Facebook and Google fields
	 * are left as they were.
	 */
	public void removeLoginCredentials()
	{
		Editor e = sp.edit();
		e.remove(COL_PMID);
		e.remove(COL_LOGIN);
		e.remove(COL_PASSWORD);
		e.remove(COL_NAME);
		e.remove(COL_SS);	
		e.remove(COL_MODE);
		e.remove(COL_LOGIN);
		e.remove(COL_IS_PREMIUM);
		e.remove(COL_DT);
		e.remove(COL_SOUND);
		e.remove(COL_VIBRATE);
		e.remove(COL_IN_MIDDLE_LST);
		e.remove(COL_LOGOUT_BY_PEER);
		e.remove(COL_BUBBLE);
		e.remove(COL_FBID);
		e.remove(COL_BADGE);
		e.remove(COL_FB_STATUS);
		e.remove(COL_GOOGLE_STATUS);
		e.remove(COL_CONTACTS_LOADED);
		e.remove(COL_FONT);
		e.remove(COL_FONT);
		e.remove(COL_FONT_SIZE);
		e.remove(COL_FONT_POS);
		e.remove(COL_FONT_SIZE_POS);
		
		e.commit();		
	}
	
	
    /**
     * The payload is cast to USR, so posting any other type under "USR" throws ClassCastException.
     */
    PMNotificationObserver usr	= new PMNotificationObserver(){
    	
		@Override
		public void notification(Object data)
		{			
			USR usr = (USR)data;
			
			Log.d("PMID","############ pmid"+usr.pmid);
			Log.d("PMID","############ pmid"+getInstance().getPmid());		
			
			// A name equal to the hex pmid means no display name has been set yet;
			// let the Facebook or Google login flow fill it in.
			if(usr.name.equals(PMTools.toHexString(usr.pmid))){
				
			// Only one provider is handled, with Facebook checked first. If neither flag is set,
			// the placeholder name is stored as it is.
			if(NewAppInstallation.isFacebook){
				
				// Nothing is written here; the fbUser observer stores the record when it receives
				// this same USR object.
				PMNotification.getInstance().postNotification("FbUser",usr);
				
			}else if(NewAppInstallation.isGoogle){
				
				PMNotification.getInstance().postNotification("GPUser",usr);
			}
			else{
		
				Editor e = sp.edit();
	        	e.putLong(COL_PMID	 	, usr.pmid		);        	
	        	e.putString(COL_NAME	, usr.name		);
	        	e.putString(COL_SS		, usr.ss		);        		        	
	        	e.putInt(COL_MODE		, 0		);        
	        	e.commit();				
			}
			}else{
				// A real display name is stored directly. The mode is reset to 0 on every USR,
				// whichever branch runs.
				Editor e = sp.edit();
	        	e.putLong(COL_PMID	 	, usr.pmid		);        	
	        	e.putString(COL_NAME	, usr.name		);
	        	e.putString(COL_SS		, usr.ss		);        		        	
	        	e.putInt(COL_MODE		, 0		);        
	        	e.commit();							
			}
		}
	};
    
    
	/**
	 * Same record as the USR observer, except that the name comes from setUserName instead of
	 * usr.name.
	 */
	PMNotificationObserver fbUser	= new PMNotificationObserver(){
		
		@Override
		public void notification(Object data){
			USR usr=(USR)data;
			Editor e = sp.edit();
        	e.putLong(COL_PMID	 	, usr.pmid		);        	
        	e.putString(COL_NAME	, userFbname);
        	e.putString(COL_SS		, usr.ss		);        		        	
        	e.putInt(COL_MODE		, 0		);        
        	e.commit();
        	
        	// The downloaded picture is keyed by fbID, which comes only from setFBid. The last
        	// argument is true here and false in the Google observer.
        	// The server still has the placeholder name: it gets the provider's name, as it gets the picture.
        	PMOutProtocol.STP(userFbname);
        	PMTools.downloadProfilePic( fbID,usr.pmid, "profile_icon_refresh",true );
			
		}
	};
	
	/**
	 * Mirror of fbUser for Google: the name comes from setGoogleName and the picture key from
	 * setGoogleId.
	 */
	PMNotificationObserver gpUser	= new PMNotificationObserver(){
		
		@Override
		public void notification(Object data){
			USR usr=(USR)data;
			Editor e = sp.edit();
        	e.putLong(COL_PMID	 	, usr.pmid		);        	
        	e.putString(COL_NAME	, googlePlusName);
        	e.putString(COL_SS		, usr.ss		);        		        	
        	e.putInt(COL_MODE		, 0		);        
        	e.commit();
        	
        	// The server still has the placeholder name: it gets the provider's name, as it gets the picture.
        	PMOutProtocol.STP(googlePlusName);
        	PMTools.downloadProfilePic( googlePlusId,usr.pmid, "profile_icon_refresh",false );
			
		}
    
};

}
