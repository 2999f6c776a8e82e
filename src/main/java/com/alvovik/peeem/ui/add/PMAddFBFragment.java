/*
 * Lists Facebook friends in a plain ListView, each row with a rounded avatar and a name, and acts
 * on a tap. The list arrives through setFBList, which sets the adapter on the view built in
 * onCreateView, so that method must have run first. Tapping a friend who already has the app
 * offers to send a contact request through PMOutProtocol.FBG with the friend's Facebook id.
 * Tapping anyone else offers a Facebook app-request dialog that invites them to join.
 */
package com.alvovik.peeem.ui.add;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.ui.add.PMAddByFb.fB_users;
import com.alvovik.peeem.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class PMAddFBFragment extends Fragment {
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built once in onCreate. no_icon is shown for a missing URL, while loading and on failure;
	 * images are cached in memory and on disc, and their corners are rounded with radius 60.
	 */
	DisplayImageOptions options;

	private ListView lv;
	/**
	 * Supplied by setFBList; the adapter and the click handler read it directly, so it must be set
	 * before rows are shown or tapped.
	 */
	private List<fB_users> mList;
	WebDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.no_icon)
				.showStubImage(R.drawable.no_icon)
				.showImageForEmptyUri(R.drawable.no_icon)
				.showImageOnFail(R.drawable.no_icon).cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(60))
				.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Shared by the frame and the list below; the margins are 15 pixels left and right and 10
		// top and bottom.
		params.setMargins(15, 10, 15, 10);

		FrameLayout fl = new FrameLayout(getActivity());
		fl.setLayoutParams(params);

		lv = new ListView(getActivity());
		// No divider is drawn, but an 8 pixel gap is still kept between rows.
		lv.setDivider(null);
		lv.setDividerHeight(8);
		lv.setScrollingCacheEnabled(false);
		lv.setLayoutParams(params);
		fl.addView(lv);

		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// position indexes mList directly, because the adapter lists mList in order with
				// no header rows.
				final fB_users user = mList.get(position);
				if (user.is_app_user) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle(Util.getString(R.string.app_name,
							getActivity()));
					builder.setMessage(Util.getString(
							R.string.pm_add_to_contacts, getActivity()));
					builder.setPositiveButton(
							Util.getString(R.string.pm_yes, getActivity()),
							new OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface,
										int which) {
									// The contact request is keyed by the Facebook id, not by a
									// peeem id.
									PMOutProtocol.FBG(user.id);
									PMTools.showToastMessage(
											PeeeM.getAppContext(),
											Util.getString(
													R.string.pm_request_sent,
													getActivity()));

								}
							});
					builder.setNegativeButton(
							Util.getString(R.string.pm_no, getActivity()), null);
					builder.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle(Util.getString(R.string.app_name,
							getActivity()));
					builder.setMessage(Util.getString(
							R.string.pm_no_peeem_account_found, getActivity()));
					builder.setPositiveButton(
							Util.getString(R.string.pm_yes, getActivity()),
							new OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface,
										int which) {

									sendAppRequest(user.id);
								}
							});
					builder.setNegativeButton(
							Util.getString(R.string.pm_no, getActivity()), null);
					builder.show();
				}

			}
		});

		return fl;
	}

	/**
	 * Fills the request fields (title, message, notification text, and the single target id under
	 * "to") and shows them in a Facebook requests dialog tied to the active session. The fragment
	 * keeps no reference to the dialog.
	 */
	private void sendAppRequest(String user) {

		Bundle postParams = new Bundle();
		postParams.putString("title",
				Util.getString(R.string.pm_join_peeem, getActivity()));
		postParams.putString("message",
				Util.getString(R.string.pm_join_share_msg, getActivity()));
		postParams.putString("notification_text",
				Util.getString(R.string.pm_check_this_out, getActivity()));
		postParams.putString("to", user);

		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
				getActivity(), Session.getActiveSession(), postParams)).build();
		requestsDialog.show();

	}

	/**
	 * Call only after onCreateView, which is where lv is created. A fresh adapter is attached each
	 * time, so the rows are rebuilt from the new list.
	 */
	public void setFBList(List<fB_users> list) {
		this.mList = list;
		lv.setAdapter(new fbListAdapter());

	}

	public class fbListAdapter extends BaseAdapter {

		public fbListAdapter() {

		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so taps are resolved by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row view when the list offers one and inflates fb_row only for new
			// rows.
			if (v == null) {
				v = LayoutInflater.from(PeeeM.getAppContext()).inflate(
						R.layout.fb_row, parent, false);
			}
			ImageView imv = (ImageView) v.findViewById(R.id.fb_icon);
			TextView name = (TextView) v.findViewById(R.id.fb_name);

			// Runs for every row, recycled or not, so a reused view shows this position's avatar,
			// or no_icon while loading or on failure.
			imageLoader.displayImage(mList.get(position).icon_url, imv,
					options);

			name.setText(mList.get(position).getName());
			name.setSelected(true);
			return v;
		}
	}

}
