/*
 * Lets the user set a display name and a profile picture, then moves on to MainActivity. onCreate
 * registers the "profile_icon_refresh" and "USR" observers and sends PMOutProtocol.INF(); the USR
 * reply fills in the name field and the icon. Tapping the icon offers camera or gallery.
 * onActivityResult squares the picture, scales it to 200x200, rotates it by its EXIF orientation,
 * sends the PNG bytes through PMOutProtocol.STI and shows it. Tapping login with a non-empty name
 * sends LST and waits for "ELS", whose observer sends STP when the name changed and then starts
 * MainActivity. tempImage links the picture launchers to onActivityResult and is kept across
 * recreation through the saved state.
 */
package com.alvovik.peeem.ui.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.protocol.GGP;
import com.alvovik.peeem.service.protocol.USR;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.ui.add.PMAddByGooglePlus;
import com.alvovik.peeem.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own login button and icon, and to every view through setUpTouchListener, which
 * hides the keyboard on touch.
 */
public class ProfileChange extends BaseActivity implements View.OnClickListener
{	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult branches on them together
	 * with RESULT_OK.
	 */
	public static final int RESULT_LOAD_IMAGE = 3125;
	private EditText statusName;
	private ImageView icon;
	private Button login;
	private Activity parent;
	/**
	 * Assigned only in onClick when login goes ahead, and dismissed by contactsListObserver.
	 */
	private Dialog progressDialog;
	public static final int RESULT_CAPTURE_IMAGE = 3124;
	private Boolean isFromNew;
	/**
	 * Fixed temp.jpg file under external storage that the camera writes to; read back when a
	 * result comes without data.
	 */
	private File tempImage;
	/**
	 * Registered only after a login click. It clears the in-middle flag and sends STP only when
	 * the typed text differs from the stored name, so an unchanged name sends nothing before
	 * MainActivity starts.
	 */
	PMNotificationObserver contactsListObserver = new PMNotificationObserver() {
		@Override
		public void notification(Object obj) {
			PMMyself.getInstance().setInMiddleLSt(false);
			if(!statusName.getText().toString().equals(PMMyself.getInstance().getName()))
			{
				PMOutProtocol.STP(statusName.getText().toString());
			}
			
			Bitmap iconImage = PMTools.getIconForPMiD(PMMyself.getInstance().getPmid(), null, null);
			saveProfilePic(iconImage);
			
				// The dialog must be dismissed before finish(), or the window of the finishing
				// activity still holds it.
				progressDialog.dismiss();
				Intent myIntent = new Intent(ProfileChange.this, MainActivity.class);
				Bundle bundle = new Bundle();
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				bundle.putBoolean("isFromFB", false);
				myIntent.putExtras(bundle);
				getBaseContext().startActivity(myIntent);
				finish();
		}};


	/**
	 * A json of exactly "[]" opens PMAddByGooglePlus and leaves the shared map untouched.
	 * Otherwise BaseActivity.peemGoogleUsers is replaced by a fresh map of each key to its string
	 * value, e.g. {"a":"b"} gives a→b. On a JSONException the map may be partly filled and no
	 * screen opens.
	 */
	PMNotificationObserver googlePlusObserver = new PMNotificationObserver()
	{
		@Override
		public void notification(final Object obj)
		{
			GGP ggp = (GGP) obj;
			ProfileChange.this.hideProgressDialog();

			if (ggp.json.equals("[]"))
			{
				Intent nextScreen = new Intent(getApplicationContext(), PMAddByGooglePlus.class);
				startActivity(nextScreen);

			} else
			{
				BaseActivity.peemGoogleUsers = new HashMap<String, String>();
				try
				{
					JSONObject ob = new JSONObject(ggp.json);
					Iterator<?> iter = ob.keys();
					while (iter.hasNext())
					{
						String key = (String) iter.next();
						String value = ob.getString(key);
						peemGoogleUsers.put(key, value);
					}

					Intent nextScreen = new Intent(getApplicationContext(), PMAddByGooglePlus.class);
					startActivity(nextScreen);

				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * A name equal to the hex form of the pmid (case ignored) counts as no real name. In that case
	 * the stored name is shown, but only if it is not itself that hex form; otherwise the field
	 * keeps what onCreate set.
	 */
	PMNotificationObserver userInfoObserver = new PMNotificationObserver() {
		@Override
		public void notification(Object obj) {
			USR usr = (USR) obj;
			
			if(!PMTools.toHexString(usr.pmid).equalsIgnoreCase(usr.name))
			{
				statusName.setText(usr.name);
			}
			else if(!PMTools.toHexString(usr.pmid).equalsIgnoreCase(PMMyself.getInstance().getName()))
			{
				// PMMyself's observer, which runs first, stored the Facebook or Google+ name.
				statusName.setText(PMMyself.getInstance().getName());
			}
			// When the icon is not available yet, getIconForPMiD is given the key and the view,
			// and the later "profile_icon_refresh" notification paints it.
			Bitmap iconImage = PMTools.getIconForPMiD(usr.pmid,"profile_icon_refresh",icon);
			if(iconImage != null )
			{
				PMNotification.getInstance().removeObserver("profile_icon_refresh", this);
				icon.setImageBitmap(PMTools.getRoundedCornerBitmap(iconImage,10));
			}
			// One-shot: after the first USR it unregisters itself, so later USR notifications no
			// longer overwrite what the user typed.
			PMNotification.getInstance().removeObserver("USR", this);			
		}};;
		
	PMNotificationObserver profile_icon_refresh = new PMNotificationObserver() {
		@Override
		public void notification(Object data) {
			// The view is touched inside a Runnable posted to the main looper, because Android
			// views may only be changed on the UI thread.
			Handler mainHandler = new Handler(getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Bitmap iconImage;
					iconImage = PMTools.getIconForPMiD(PMMyself.getInstance().getPmid(),null,icon);
					if(iconImage != null)
					{
						icon.setImageBitmap(PMTools.getRoundedCornerBitmap(iconImage,10));
					}
					else
					{
						icon.setImageResource(R.drawable.no_icon);
					}
				}
			});
		}
	};
		
	/**
	 * PMNotification is a shared singleton, so without these removals it would keep calling
	 * observers of a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		PMNotification.getInstance().removeObserver("ELS", contactsListObserver);
		PMNotification.getInstance().removeObserver("GGP", googlePlusObserver);
		PMNotification.getInstance().removeObserver("profile_icon_refresh", profile_icon_refresh);
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The camera's file, when this screen was recreated while the camera app was open.
		if (savedInstanceState != null)
			tempImage = (File) savedInstanceState.getSerializable("tempImage");
		// Both observers are in place before INF is sent, so its reply finds them registered.
		PMNotification.getInstance().addObserver("profile_icon_refresh", profile_icon_refresh);
		PMNotification.getInstance().addObserver("USR",userInfoObserver);
		
		PMOutProtocol.INF();
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pm_profile_pic);

		statusName = (EditText) findViewById(R.id.status_name);
		icon = (ImageView) findViewById(R.id.icon);
		icon.setOnClickListener(this);
		
		// An icon is looked up only for a nonzero pmid; with zero, the layout's own image stays.
		if(PMMyself.getInstance().getPmid().longValue() != 0L)
		{
			Bitmap iconImage;
			iconImage = PMTools.getIconForPMiD(PMMyself.getInstance().getPmid(),null,icon);
			if(iconImage != null)
			{
				icon.setImageBitmap(PMTools.getRoundedCornerBitmap(iconImage,10));
			}
			else
			{
				icon.setImageResource(R.drawable.no_icon);
			}
		}
		// A name that equals the hex form of the pmid is treated as a placeholder, so the field
		// starts empty and the user has to type a name.
		if(PMTools.toHexString(PMMyself.getInstance().getPmid()).equals(PMMyself.getInstance().getName()))
		{
			statusName.setText("");
		}
		else
			statusName.setText(PMMyself.getInstance().getName());
		login = (Button)findViewById(R.id.login);
		login.setOnClickListener(this);
		parent = this;
		setUpTouchListener(findViewById(R.id.LinearLayout1));
	}

	@Override
	public void onClick(View v) {
		progressDialog(this);
		if (v == login)
		{
			// An empty field stops the login with a toast; nothing is sent.
			if (!statusName.getText().toString().equals(""))
			{
				this.progressDialog = ProgressDialog.show(this, "PeeeM Login", "Please wait...", true);
				this.progressDialog.setCancelable(false);

				PMOutProtocol.LST();
				PMNotification.getInstance().addObserver("ELS", contactsListObserver);
				// The contacts-loaded flag is set at once, before the ELS reply arrives.
				PMMyself.getInstance().setContatctsLoadedStatus(true);
			}
			else
			{
				PMTools.showToastMessage(PeeeM.getAppContext(), "Please add your name");
			}
		}
		else if(v == icon)
		{
			uploadUserProfileImage();
		}
	}
	

	private void uploadUserProfileImage()
	{
		// The order of items sets the `which` index: 0 is camera, 1 is library.
		CharSequence[] items = {Util.getString(R.string.pm_camera,this),Util.getString(R.string.pm_library,this)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Util.getString(R.string.pm_upload_profile_pic,this));

		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which)
		    {
		    	switch(which)
				{
				case 0:
					takePicture();
					break;
				case 1:
					loadPicture();
					break;
				}
		    }
		});
		builder.show();
	}
	
	/**
	 * Puts the capture into the temp file through EXTRA_OUTPUT. The camera then may return null
	 * data, and onActivityResult falls back to tempImage. With no camera app, a toast is shown and
	 * the exception is logged.
	 */
	public void takePicture()
	{
		File tempFileFolder = new File(Environment.getExternalStorageDirectory() + "/Peeem/temp/");
		if(!tempFileFolder.exists())
		{
			tempFileFolder.mkdirs();
		}
		tempImage = new File(tempFileFolder,"temp.jpg");
		Uri outputFileUri = Uri.fromFile(tempImage);
		Intent camera =	new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		try
		{
			startActivityForResult(camera, RESULT_CAPTURE_IMAGE);
		}
		catch(ActivityNotFoundException a)
		{
			PMTools.showToastMessage(PeeeM.getAppContext(),"No Camera found");
			Crashlytics.logException(a);
		}
	}
	
	public void loadPicture()
	{
		File tempFileFolder = new File(Environment.getExternalStorageDirectory() + "/Peeem/temp/");
		if(!tempFileFolder.exists())
		{
			tempFileFolder.mkdirs();
		}
		tempImage = new File(tempFileFolder,"temp.jpg");
		Uri outputFileUri = Uri.fromFile(tempImage);
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

	    Intent.createChooser(intent, "File");

	    intent.setType("image/*");
	    
	    startActivityForResult(intent, RESULT_LOAD_IMAGE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK)
		{
			Bitmap fullImage = null;
			Bitmap image;
			String picturePath ="";			
	
			// Before KitKat the Uri is turned into a file path through the MediaStore DATA column.
			// If the query returns no cursor, the Uri's own path is used.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
		    {
				if(data != null)
				{
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				    if(cursor== null)
				    {
				    	picturePath = selectedImage.getPath();
				    }
				    else
				    {
				    	cursor.moveToFirst();
				    	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					    picturePath = cursor.getString(columnIndex);
					    cursor.close();
				    }
				    fullImage = PMTools.decodeFile(new File(picturePath));
				}
				else if(tempImage != null)
				{
					fullImage = PMTools.decodeFile(tempImage);
				}
		    }
			else
			{
				// From KitKat on, the image is decoded straight from a file descriptor and no path
				// is kept. If opening or reading fails, fullImage stays null.
				Uri selectedImageUri = data.getData();

				try
				{
					ParcelFileDescriptor parcelFileDescriptor =	getContentResolver().openFileDescriptor(selectedImageUri, "r");
					Bitmap image2 = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());	
					parcelFileDescriptor.close();
					fullImage = PMTools.scaleDown(image2, 1000, true);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}

			}
			
			fullImage = PMTools.squareImage(fullImage);
			// A NullPointerException here, as from an image that could not be read, shows the path
			// toast and returns before anything is sent.
			try
			{
				image = PMTools.scaleToFill(fullImage, 200, 200);
			}
	    	catch(NullPointerException e) 
	    	{
	    		PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_image_path_issue);
	            return ;
	        }
			
			try
			{
				ExifInterface exif = null;
				if(data != null)
				{
					PMLog.d("PeeeM", "Image from data");
					// On KitKat and later the image came from its Uri and there is no path to
					// read an orientation from; it is taken as normal.
					if(!picturePath.equals(""))
						exif = new ExifInterface(picturePath);
				}
				else
				{
					PMLog.d("PeeeM", "Image from tempImage");
					exif = new ExifInterface(tempImage.getPath());
				}
				int orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				
				// The cases fall through on purpose. ROTATE_270 adds 90 three times (270),
				// ROTATE_180 twice (180), ROTATE_90 once (90), and any other value leaves 0.
				int rotate = 0;
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate +=90;
					PMLog.d("PeeeM", "Orientation rotate 270");
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate +=90;
					PMLog.d("PeeeM", "Orientation rotate 180");
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate +=90;
					PMLog.d("PeeeM", "Orientation rotate 90");
					break;
				default:
					break;
				}
				PMLog.d("PeeeM", "Full rotation: "+rotate);
				Matrix matrix = new Matrix();
				matrix.postRotate(rotate);
				// The rotation is applied to the already scaled 200x200 bitmap, so only a small
				// image is copied.
				image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
				ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
	
				// PNG is lossless, so Android ignores the quality value 90.
				image.compress(Bitmap.CompressFormat.PNG, 90, stream);
				PMOutProtocol.STI(stream.toByteArray());
				// Deleting the temp folder right after the send also removes tempImage's file.
				PMTools.deleteTempImageDirectory(new File(Environment.getExternalStorageDirectory() + "/Peeem/temp"));
				icon.setImageBitmap( PMTools.getRoundedCornerBitmap(image,10));
			}
			catch(NullPointerException e) 
	    	{
	    		PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_image_path_issue);
	            return ;
	        }
	        catch(IOException e) 
	        {
				e.printStackTrace();
			}
			
		}
		else if(requestCode == RESULT_CAPTURE_IMAGE && resultCode == Activity.RESULT_OK)
		{
			// Unlike the gallery branch, orientation is read here before squaring and scaling, and
			// the EXIF source is always a file path.
			Bitmap fullImage = null;	
			Bitmap image;
			String picturePath ="";
			
			if(data != null)
			{
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				if(cursor== null)
			    {
			    	picturePath = selectedImage.getPath();
			    }
			    else
			    {
			    	cursor.moveToFirst();
				    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				    picturePath = cursor.getString(columnIndex);
				    cursor.close();
			    }
			    fullImage = PMTools.decodeFile(new File(picturePath));
			}
			else if(tempImage != null)
			{
				fullImage = PMTools.decodeFile(tempImage);
			}

			
			try
			{
				ExifInterface exif;
				// Null data means the camera wrote only to the EXTRA_OUTPUT file, so tempImage is
				// read.
				if(data != null)
					exif	= new ExifInterface(picturePath);
				else
					exif = new ExifInterface(tempImage.getPath());
				
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				
				int rotate = 0;
				// Same fall-through sum as the gallery branch: 270, 180, 90 or 0 degrees.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate +=90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate +=90;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate +=90;
					break;
				default:
					break;
				}
				
				fullImage = PMTools.squareImage(fullImage);
				image = PMTools.scaleToFill(fullImage, 200, 200);
				Matrix matrix = new Matrix();
				matrix.postRotate(rotate);
				image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
				ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
	
				image.compress(Bitmap.CompressFormat.PNG, 90, stream);
				PMOutProtocol.STI(stream.toByteArray());
				PMTools.deleteTempImageDirectory(new File(Environment.getExternalStorageDirectory() + "/Peeem/temp"));
				icon.setImageBitmap(PMTools.getRoundedCornerBitmap(image,10));
				icon.setImageBitmap( PMTools.getRoundedCornerBitmap(image,10));
	        } 
	        catch(IOException e) 
	        {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Null input returns at once; otherwise the bitmap is scaled to 200x200 and PNG-encoded into a
	 * local stream.
	 */
	private void saveProfilePic(Bitmap fullImage)
	{
		if (fullImage == null)
			return;
		Bitmap image = PMTools.scaleToFill(fullImage, 200, 200);
		ByteArrayOutputStream stream = new ByteArrayOutputStream(); 

		image.compress(Bitmap.CompressFormat.PNG, 90, stream);
		
	}
	
	 /**
	  * Walks the view tree depth-first. Every view except an EditText gets a listener that hides
	  * the keyboard, so tapping the name field keeps it open. Returning false lets each touch
	  * still reach the view's normal handling.
	  */
	 private void setUpTouchListener(View view)
	{
	    if (!(view instanceof EditText)) {
	        view.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent event) {
	            	hideSoftKeyboard(parent);  
	                return false;
	            }
	        });
	    }

	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	                View innerView = ((ViewGroup) view).getChildAt(i);
	                setUpTouchListener(innerView);
	            }
	        }
	    }
	 
	 	@Override
	   protected void onPause()
	 	{
	 		super.onPause();
	 	}

	/**
	 * Saving tempImage lets onCreate restore it if the activity is recreated while the camera app
	 * is open, so the capture can still be found.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("tempImage", tempImage);
	}
	    
	 
	    
	 
	    /**
	     * Hides the keyboard using the window token of the activity's currently focused view.
	     */
	    public void hideSoftKeyboard(Activity activity)
	    {
	        InputMethodManager inputMethodManager = (InputMethodManager)  activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	    }	 
	
}
