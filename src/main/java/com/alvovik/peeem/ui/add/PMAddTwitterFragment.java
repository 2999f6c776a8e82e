/*
 * Shows a list of Twitter contacts with rounded avatars and, on a tap, offers one of two actions.
 * For contacts who already use the app, it sends a contact request after checking the local
 * friends table. For other contacts, it posts a tweet inviting them. The list comes in through
 * setTwitterList, which may be called before or after the view exists. Both onCreateView and
 * setTwitterList therefore attach an adapter once a list is present, and the adapter reads mList
 * live.
 */
package com.alvovik.peeem.ui.add;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.model.TwitterUser;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

import twitter4j.TwitterException;

public class PMAddTwitterFragment extends Fragment 
{
	private List<TwitterUser> mList;
	private ListView lv;
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Empty URIs, loading and failures all show no_icon; images are cached in memory and on
		// disk and drawn with corners rounded by 60.
		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.no_icon)
			.showStubImage(R.drawable.no_icon)
			.showImageForEmptyUri(R.drawable.no_icon)
			.showImageOnFail(R.drawable.no_icon)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.displayer(new RoundedBitmapDisplayer(60))
			.build();
		// Creating a ListView here gives setTwitterList a non-null target before onCreateView
		// runs; onCreateView replaces it and reattaches the adapter if a list already arrived.
		lv = new ListView(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout fl = new FrameLayout(getActivity());
		fl.setLayoutParams(params);
		
		lv = new ListView(getActivity());
		lv.setLayoutParams(params);
		// Without a list yet, the adapter is left unset and setTwitterList attaches it later.
		if (mList != null)
			lv.setAdapter(new TwitterListAdapter());
		fl.addView(lv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,final int position, long id) 
			{
				// Positions match mList directly because the list has no header or footer views.
				final TwitterUser user = mList.get(position);
				if (user.is_app_user) 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(Util.getString(R.string.app_name, getActivity()));
					builder.setMessage(Util.getString(R.string.pm_add_to_contacts, getActivity()));
					builder.setPositiveButton(Util.getString(R.string.pm_yes, getActivity()), new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// peeemId is a hexadecimal string, so "1f" is checked against the
							// friends table as 31.
							if (PMSQLHandler.getInstance().userExistOnFriends(Long.parseLong(user.peeemId, 16)))
					    	{
								PMTools.showToastMessage(PeeeM.getAppContext(),Util.getString(R.string.pm_contact_exist, getActivity()));
					    	}
					    	else
					    	{
					    		// The contact request and the info request are both sent with the
					    		// raw hex id string.
					    		PMOutProtocol.ADD(mList.get(position).peeemId); 
					    		PMOutProtocol.NFO(mList.get(position).peeemId);
					    		PMTools.showToastMessage(PeeeM.getAppContext(),Util.getString(R.string.pm_request_sent, getActivity()));
					    	}
						}
					});
					builder.setNegativeButton(Util.getString(R.string.pm_no, getActivity()), null);
					builder.show();
				}
				else 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(Util.getString(R.string.app_name, getActivity()));
					builder.setMessage(Util.getString(R.string.pm_no_peeem_account_found, getActivity()));
					builder.setPositiveButton(Util.getString(R.string.pm_yes, getActivity()), new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							try
							{
								// For twiterName "bob" the status is "@bob " followed by the join
								// text, a space and the share message; the call runs inside the
								// click handler.
								PMAddActivity.twitter.updateStatus("@"+ user.twiterName + " " + 
										Util.getString(R.string.pm_join_peeem, getActivity()) + " "+ 
										Util.getString(R.string.pm_join_share_msg, getActivity()));
								PMTools.showToastMessage(PeeeM.getAppContext(),Util.getString(R.string.pm_twitter_wall_updated, getActivity()));
							}catch(TwitterException e)
							{
								e.printStackTrace();
							}
						}
					});
					builder.setNegativeButton(Util.getString(R.string.pm_no, getActivity()), null);
					builder.show();
				}
			}
		});
		return fl;
	}
	
	public void setTwitterList(List<TwitterUser> list)
	{
		// Swapping the list reattaches a fresh adapter so the rows reflect the new data
		// immediately.
		mList = list;
		if (lv != null)
			lv.setAdapter(new TwitterListAdapter());
	}
	
	public class TwitterListAdapter extends BaseAdapter
	{
		@Override
		public int getCount() 
		{
			return mList.size();
		}
		
		@Override
		public Object getItem(int position) 
		{
			return mList.get(position);
		}
		
		@Override
		public long getItemId(int position) 
		{
			return 0;
		}
		
		@Override
		public View getView(int position, View v, ViewGroup container) 
		{
			// A recycled row is reused and only its icon and name are rebound.
			if (v == null)
				v = LayoutInflater.from(PeeeM.getAppContext()).inflate(R.layout.fb_row, container, false);
			
			ImageView imv = (ImageView) v.findViewById(R.id.fb_icon);
			TextView name = (TextView) v.findViewById(R.id.fb_name);
			
			imageLoader.displayImage(mList.get(position).icon_url,imv,options);
			name.setText(mList.get(position).displayName);
			// Selecting the name lets a marquee-ellipsized TextView scroll a long name.
			name.setSelected(true);

			return v;
		}
	}
}
