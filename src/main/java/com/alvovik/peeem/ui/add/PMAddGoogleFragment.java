/*
 * Lists Google+ people, each with a rounded avatar and a name, and acts on a tap, checking the
 * local friends database first. A tapped person with a peeem id who is already a friend only gets
 * a toast. Otherwise a dialog offers to send ADD and then NFO with that peeem id. A person without
 * an account is offered a Google+ share addressed to them that invites them to join. Data arrives
 * through setGoogleList, which attaches a new adapter whenever a list view exists.
 */
package com.alvovik.peeem.ui.add;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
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

import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.ui.add.PMAddByGooglePlus.GoogleUser;
import com.alvovik.peeem.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class PMAddGoogleFragment extends Fragment {
	private final ImageLoader imageLoader = ImageLoader.getInstance();

	private ListView lv;
	private List<GoogleUser> mList;
	/**
	 * Built once in onCreate: no_icon is used for missing, loading and failed images, images are
	 * cached in memory and on disc, and corners are rounded with radius 60.
	 */
	DisplayImageOptions options;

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

		// Gives lv a value from onCreate onward; onCreateView then replaces it with the list it
		// puts on screen.
		lv = new ListView(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Unlike the Facebook list, no margins are set, so the list fills its frame.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		FrameLayout fl = new FrameLayout(getActivity());
		fl.setLayoutParams(params);

		lv = new ListView(getActivity());
		lv.setLayoutParams(params);
		fl.addView(lv);

		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {

				// user is captured for the invite path; the add path reads mList.get(position)
				// again when the button is pressed.
				final GoogleUser user = mList.get(position);
				if (user.is_app_user) {
					if (PMSQLHandler.getInstance().userExistOnFriends(
							Long.parseLong(user.peeemId, 16))) {
						PMTools.showToastMessage(
								PeeeM.getAppContext(),
								Util.getString(R.string.pm_contact_exist,
										getActivity()));
					} else {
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
									public void onClick(
											DialogInterface dialog, int which) {
										// Both calls get the peeem id string as stored, not the
										// parsed number, read from the tapped position when the
										// button is pressed.
										PMOutProtocol.ADD(mList.get(position).peeemId);
										PMOutProtocol
												.NFO(mList.get(position).peeemId);
										PMTools.showToastMessage(
												PeeeM.getAppContext(),
												Util.getString(
														R.string.pm_request_sent,
														getActivity()));

									}
								});
						builder.setNegativeButton(
								Util.getString(R.string.pm_no, getActivity()),
								null);
						builder.show();
					}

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
								public void onClick(DialogInterface dialog,
										int which) {

									ArrayList<Person> recipients = new ArrayList<Person>();

									// Builds a Google+ recipient from the person's Google id and
									// display name, so the share is addressed to them alone.
									Person person = PlusShare.createPerson(
											user.id, user.name);
									recipients.add(person);

									// The shared text is the join title and the join message,
									// joined by a single space.
									Intent shareIntent = new PlusShare.Builder(
											getActivity())
											.setType("text/plain")
											.setText(
													Util.getString(
															R.string.pm_join_peeem,
															getActivity())
															+ " "
															+ Util.getString(
																	R.string.pm_join_share_msg,
																	getActivity()))
											.setRecipients(recipients)
											.getIntent();
									startActivityForResult(shareIntent, 0);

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
	 * Stores the list and, whenever a list view exists, attaches a fresh adapter so the rows are
	 * rebuilt from it.
	 */
	public void setGoogleList(List<GoogleUser> list) {
		this.mList = list;
		if (lv != null)
			lv.setAdapter(new GoogleListAdapter());

	}

	public class GoogleListAdapter extends BaseAdapter {

		public GoogleListAdapter() {

		}

		@Override
		public int getCount() {
			// Reads mList on each call; setGoogleList stores the list before attaching the
			// adapter, so it is set by then.
			return mList.size();
		}

		@Override
		public Object getItem(int position) {

			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// Reuses a recycled row view when one is given and inflates fb_row only for new rows.
			if (v == null) {
				v = LayoutInflater.from(PeeeM.getAppContext()).inflate(
						R.layout.fb_row, parent, false);
			}
			ImageView imv = (ImageView) v.findViewById(R.id.fb_icon);
			TextView name = (TextView) v.findViewById(R.id.fb_name);

			imageLoader.displayImage(mList.get(position).icon_url, imv,
					options);

			// Uses the name field directly, the same value that the invite passes to PlusShare as
			// the recipient's display name.
			name.setText(mList.get(position).name);
			name.setSelected(true);
			return v;
		}

	}

}
