/*
 * Lists incoming and outgoing contact requests behind two tabs, and mType chooses which list the
 * single adapter shows. Both lists are cached as JSON in this activity's preferences and loaded in
 * onCreate. In onResume the activity registers the IFR/OFR observers, asks the server for fresh
 * lists, and resets the app-wide pending-request counter. Each server reply replaces a list and
 * its cached JSON, and onPause unregisters the observers. Row buttons remove an entry, send the
 * matching protocol command, persist the list and redraw. A footer offers share icons on the
 * incoming tab and an add-contact button on the outgoing tab.
 */
package com.alvovik.peeem.ui.add;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.protocol.IFR;
import com.alvovik.peeem.service.protocol.OFR;
import com.alvovik.peeem.tools.PMActivity;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class PMViewRequests extends PMActivity
{
	private ArrayList<Wrapper> ifrMenuList;
	private ArrayList<Wrapper> ofrMenuList;

	/**
	 * Values for mType; the adapter, getCount and the tab handlers all branch on them.
	 */
	private final int TYPE_INCOMING = 0;
	private final int TYPE_OUTGOING = 1;
	
	private int mType;
	private LayoutInflater mInflater = null;
	private final Gson gson = new Gson();
	
	private TextView incomingBtn;
	private TextView outgoingBtn;
	
	private LinearLayout share_footer;
	private TextView add_contact_button;
	private TextView footerLabel;
	
	/**
	 * Gson fills this by field name, so these names must match the keys in the server JSON and the
	 * cached JSON. Time is divided by 1000 before it becomes a Date, so it is stored in units a
	 * thousand times finer than milliseconds.
	 */
	public class Wrapper
	{
		String name;
		String status;
		String pmid;
		String AddedFrom;
		long Time;
	}
	
	@Override
	protected void onPause() 
	{
		// Removing the observers here stops server replies from changing the lists while the
		// activity is paused.
		PMNotification.getInstance().removeObserver("IFR",ifr);
		PMNotification.getInstance().removeObserver("OFR",ofr);
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		// The observers are registered before IFR and OFR are sent, so replies are delivered to
		// this activity.
		PMNotification.getInstance().addObserver("IFR", ifr);
		PMNotification.getInstance().addObserver("OFR", ofr);
		PMOutProtocol.IFR();
		PMOutProtocol.OFR();
		
		// Zeroes the shared "NB_REQUESTS" count in the "PeeeM" preferences and announces it, so
		// other observers can clear their request badges.
		SharedPreferences sp = PeeeM.getAppContext().getSharedPreferences("PeeeM", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putInt("NB_REQUESTS", 0);
    	editor.commit();
    	PMNotification.getInstance().postNotification("NB_REQUESTS_RESET", null);

		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}
	
	
	/**
	 * Writes the current outgoing list under "ofrJSON", the key onCreate reads at the next start,
	 * then redraws.
	 */
	private void saveOfr()
	{
		String newJson = gson.toJson(ofrMenuList);
		
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putString("ofrJSON", newJson);
	    editor.commit();
	    mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Incoming counterpart of saveOfr, stored under "ifrJSON".
	 */
	private void saveIfr()
	{
		String newJson = gson.toJson(ifrMenuList);
		
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putString("ifrJSON", newJson);
	    editor.commit();
	    mAdapter.notifyDataSetChanged();
	}
	
	private final BaseAdapter mAdapter = new BaseAdapter()
			{
				@Override
				public View getView(final int position, View convertView, ViewGroup parent) 
				{
					View v;
					// Recycled rows are rebound in full, including their click listeners.
					if (convertView == null)
						v = mInflater.inflate(R.layout.add_requests_row, parent, false);
					else
						v = convertView;
					
					TextView name = (TextView)v.findViewById(R.id.add_request_row_name);
					TextView AddedFrom = (TextView)v.findViewById(R.id.add_request_row_type);
					TextView date = (TextView)v.findViewById(R.id.add_request_row_date);
					ImageView icon = (ImageView)v.findViewById(R.id.add_request_row_img);
					LinearLayout withAccept = (LinearLayout)v.findViewById(R.id.add_request_with_accept);
					ImageView delete = (ImageView)v.findViewById(R.id.add_request_row_delete);
					TextView accept = (TextView)v.findViewById(R.id.add_request_row_accept);
					TextView ignore = (TextView)v.findViewById(R.id.add_request_row_ignore);
					
					Wrapper request;
					// Incoming rows show accept/ignore and hide delete; outgoing rows do the
					// reverse.
					if (mType == TYPE_INCOMING)
					{
						request = ifrMenuList.get(position);
						withAccept.setVisibility(View.VISIBLE);
						delete.setVisibility(View.GONE);
						
						
						final String pmid = request.pmid;
						final String Pname = request.name;
						final String Pstatus = request.status;
						accept.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v) 
							{
								// The row is removed locally before the server is told. The hex
								// pmid is parsed (for example "ff" becomes 255) for AOK and for
								// the new local contact in the "default" category, and NFO then
								// fetches the contact's details.
								ifrMenuList.remove(position);
								// Each listener keeps the position it was bound with;
								// notifyDataSetChanged rebinds rows so later clicks use current
								// positions.
								PMOutProtocol.AOK(Long.parseLong(pmid,16));
								saveIfr();
								PMSQLHandler.getInstance().addUser(Long.parseLong(pmid,16),
										Pname, Pstatus, 0, PMSQLHandler.getInstance().getCategoryIdFromName("default"), true, 0, false);
								PMOutProtocol.NFO(pmid);
								mAdapter.notifyDataSetChanged();
							}
					    });
						
						ignore.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v) 
							{
								ifrMenuList.remove(position);
								// Ignoring an incoming request sends RMF with flag 1; cancelling
								// an outgoing one sends flag 0.
								PMOutProtocol.RMF(1,pmid);
								saveIfr();
								mAdapter.notifyDataSetChanged();
							}
					    });
					}
					else
					{
						request = ofrMenuList.get(position);
						withAccept.setVisibility(View.GONE);
						delete.setVisibility(View.VISIBLE);
						
						final String pmid = request.pmid;
						delete.setOnClickListener(new OnClickListener() 
					    {
					              public void onClick(View v) 
					              {
					            	  ofrMenuList.remove(position);
					            	  PMOutProtocol.RMF(0,pmid);
					            	  saveOfr();
					            	  mAdapter.notifyDataSetChanged();
					              }
					    });
					}
					
					name.setText(request.name);
					// An empty AddedFrom is shown as "Added Manually".
					if(request.AddedFrom.length()!=0){
					AddedFrom.setText(request.AddedFrom);}
					else{
					AddedFrom.setText("Added Manually");
					}
					// A Time of 5,000,000 becomes 5,000 ms after the epoch before it is formatted
					// as a long date.
					date.setText(DateFormat.getLongDateFormat(getApplicationContext()).format(new Date(request.Time/1000)));
					
					return v;
				}
				
				@Override
				public long getItemId(int position)
				{
					return 0;
				}
				
				@Override
				public Object getItem(int position) {
					// Rows are bound by position straight from the lists, so getItem and getItemId
					// carry no data.
					return null;
				}
				
				@Override
				public int getCount() 
				{
					// The count follows the active tab, and a null list counts as 0 rows.
					if (mType == TYPE_INCOMING)
					{
						if (ifrMenuList != null)
							return ifrMenuList.size();
					}
					else
					{
						if (ofrMenuList != null)
							return ofrMenuList.size();
					}
					return 0;
				}
			};
	
			PMNotificationObserver add = new PMNotificationObserver(){
				@Override
				public void notification(Object obj) 
				{
					
				}
			};
		
	PMNotificationObserver ifr = new PMNotificationObserver()
	{
		@Override
		public void notification(Object obj) 
		{
			final IFR info = (IFR)obj;
			// The reply replaces the whole list. It is wrapped in an ArrayList because
			// Arrays.asList is fixed-size and the row buttons call remove. The raw server JSON is
			// cached as is.
			Wrapper [] wrappers = gson.fromJson(info.json, Wrapper[].class);
			ifrMenuList = new ArrayList<Wrapper>(Arrays.asList(wrappers));
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
		    editor.putString("ifrJSON", info.json);
		    editor.commit();
       	    mAdapter.notifyDataSetChanged();
		}
	};
	
	PMNotificationObserver ofr = new PMNotificationObserver()
	{
		@Override
		public void notification(Object obj) 
		{
			final OFR outgoing = (OFR)obj;
			// Same replacement and caching as the incoming observer, for outgoing requests.
			Wrapper [] wrappers = gson.fromJson(outgoing.json, Wrapper[].class);
			ofrMenuList = new ArrayList<Wrapper>(Arrays.asList(wrappers));
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
		    editor.putString("ofrJSON", outgoing.json);
		    editor.commit();
       	    mAdapter.notifyDataSetChanged();
		}
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The screen starts on the incoming tab, which matches the add-contact button being hidden
		// at the end of onCreate.
		mType = TYPE_INCOMING;
		setContentView(R.layout.activity_add_requests);
		mInflater = LayoutInflater.from(PeeeM.getAppContext());
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		// A default of "[]" gives empty lists on first launch, so the adapter never sees null
		// here.
		String ifrPref = sharedPref.getString("ifrJSON", "[]");
		String ofrPref = sharedPref.getString("ofrJSON", "[]");
		
		Wrapper [] ifrArray = gson.fromJson(ifrPref, Wrapper[].class);
		ifrMenuList = new ArrayList<Wrapper>(Arrays.asList(ifrArray));
		
		Wrapper [] ofrArray = gson.fromJson(ofrPref, Wrapper[].class);
		ofrMenuList = new ArrayList<Wrapper>(Arrays.asList(ofrArray));

		ListView lv = (ListView) findViewById(R.id.ifrListView);
		
		
		incomingBtn= (TextView)findViewById(R.id.add_request_incoming);
		outgoingBtn= (TextView)findViewById(R.id.add_request_outgoing);
		
		incomingBtn.setOnClickListener(new OnClickListener(){
			@Override
            public void onClick(View v) 
            {
				// Only a real tab switch recolours the tabs, swaps the footer parts and redraws.
				if(mType == TYPE_OUTGOING){
					mType = TYPE_INCOMING;
					outgoingBtn.setTextColor(Color.parseColor("#000000"));
					outgoingBtn.setBackgroundColor(Color.parseColor("#FFFFFF"));
					incomingBtn.setTextColor(Color.parseColor("#FFFFFF"));
					incomingBtn.setBackgroundColor(Color.parseColor("#00BAFF"));
					add_contact_button.setVisibility(View.GONE);
					share_footer.setVisibility(View.VISIBLE);
					mAdapter.notifyDataSetChanged();
					}
            }
		});
		
		outgoingBtn.setOnClickListener(new OnClickListener(){
			@Override
            public void onClick(View v) 
            {
				if(mType == TYPE_INCOMING){
					mType = TYPE_OUTGOING;
					outgoingBtn.setTextColor(Color.parseColor("#FFFFFF"));
					outgoingBtn.setBackgroundColor(Color.parseColor("#00BAFF"));
					incomingBtn.setTextColor(Color.parseColor("#000000"));
					incomingBtn.setBackgroundColor(Color.parseColor("#FFFFFF"));
					add_contact_button.setVisibility(View.VISIBLE);
					share_footer.setVisibility(View.GONE);
					mAdapter.notifyDataSetChanged();
				}
            }
		});
		
		 //footer
		final View footer_share = mInflater.inflate(R.layout.request_footer_share_layout, null);
	      // The footer is not selectable. Its views are assigned after the tab listeners are
	      // created, which works because those listeners only run after onCreate returns.
	      lv.addFooterView(footer_share, null, false);
	      footerLabel = (TextView)footer_share.findViewById(R.id.label);
	      share_footer = (LinearLayout)footer_share.findViewById(R.id.share_layout);
	      add_contact_button = (TextView)footer_share.findViewById(R.id.add_contact);
		       
	      final ImageView fb = (ImageView)footer_share.findViewById(R.id.facebook);
		  final ImageView	tw = (ImageView)footer_share.findViewById(R.id.twitter);
		  final ImageView gp = (ImageView)footer_share.findViewById(R.id.google);
		  
		  fb.setOnClickListener(new OnClickListener(){
				@Override
                public void onClick(View v) 
                {
					// The activity closes and posts the share request, leaving the sharing itself
					// to another observer.
					finish();
					PMNotification.getInstance().postNotification("SHARE_FB_FROM_REQUEST",null);
                }
			});	
		  
		  tw.setOnClickListener(new OnClickListener(){
				@Override
                public void onClick(View v) 
                {
					finish();
					PMNotification.getInstance().postNotification("SHARE_TW_FROM_REQUEST",null);
                }
			});
		  
		  gp.setOnClickListener(new OnClickListener(){
				@Override
                public void onClick(View v) 
                {
					finish();
					PMNotification.getInstance().postNotification("SHARE_GP_FROM_REQUEST",null);
                }
			});
		  
		  add_contact_button.setOnClickListener(new OnClickListener(){
				@Override
                public void onClick(View v) 
                {
					
					// Opens the add screen on top of this one without finishing it.
					Intent intent = new Intent( PMViewRequests.this,PMAddActivity.class);
					startActivity(intent);
                }
			});
		  
		 
		  add_contact_button.setVisibility(View.GONE);
		// The adapter is set after the footer is added, an order older Android versions require
		// for footer views.
		lv.setAdapter(mAdapter); 
	}
}
