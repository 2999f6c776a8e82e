/*
 * Shows file transfers in an expandable list, grouped into uploads and downloads, and offers
 * actions on each file. A CursorLoader queries the grouped files URI for the group rows, and
 * onLoadFinished swaps that cursor into the tree adapter. The adapter then queries the files URI
 * for each group's children and looks up each child's contact for a name and icon. Tapping a child
 * passes that row's type, status, path and pmid to fileAction, which builds a dialog whose choices
 * depend on type and status. The loader must be registered in onCreate before onCreateView forces
 * it to load, and mInflater must be set there before the adapter inflates rows.
 */
package com.alvovik.peeem.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.db.structure.PMSQLContact;
import com.alvovik.peeem.db.structure.PMSQLFiles;
import com.alvovik.peeem.tools.FileTransfer.PMFileSender;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.util.ProgressWheel;
import com.alvovik.peeem.util.Util;

import java.io.File;
import java.io.FileNotFoundException;

public class PMFiles extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	ExpandableListView menuList = null;
	FileListAdapterCursor mAdapter = null;
	/**
	 * Request code handed to startActivityForResult when the add-file button opens the picker.
	 */
	public static int REQUEST_CODE = 367;
	public static boolean isSending = false;
	/**
	 * Loader id for the group cursor, shared by onCreate, onCreateView and onCreateLoader.
	 */
	private static final int OPENED_FILE_TRANSFERS = 2;
	int x = 0;
	
	/**
	 * Group rows come from the loader's cursor and carry a transfer_type; child rows are fetched
	 * per group by getChildrenCursor.
	 */
	public class FileListAdapterCursor extends CursorTreeAdapter {
		boolean running;
		int i=0;
		int progress=0;
		
		
		public FileListAdapterCursor(Cursor cursor, Context context) {
			super(cursor, context);
		}

		@Override
		protected void bindChildView(View v, Context context, Cursor cursor, boolean isExpanded) {

			Long pmid = cursor.getLong(cursor.getColumnIndex("pmid"));
			ImageView fileType = (ImageView) v.findViewById(R.id.file_type_icon_image);
			
			TextView Filename = (TextView) v.findViewById(R.id.file_name);
			Filename.setText(cursor.getString(cursor.getColumnIndex("file_name")));
			
			// The row's pmid is matched against the contact table's _id; with no match, the
			// defaults set just below stay in place.
			Cursor user = getActivity().getContentResolver().query(PMSQLContact.CONTENT_URI, null, "_id= ?", new String[] { cursor.getString(cursor.getColumnIndex("pmid"))}, null);
			
			ImageView recipientImage = (ImageView) v.findViewById(R.id.reciep_image);
			// Defaults are set before the lookup because row views are recycled, so a previous
			// row's name and picture would otherwise remain.
			recipientImage.setImageResource(R.drawable.no_icon);
			
			TextView recipientName = (TextView) v.findViewById(R.id.reciepion_name);
			recipientName.setText(Util.getString(R.string.pm_contact_not_available, getActivity()));
			
			if (user.moveToFirst()) {
				String name = user.getString(user.getColumnIndex("nickname"));
				 recipientName = (TextView) v.findViewById(R.id.reciepion_name);
				recipientName.setText(name);

				Bitmap icon = PMTools.getIconForPMiD(pmid, null, recipientImage);
														
				// The contact icon is drawn with corners rounded at radius 15.
				icon = PMTools.getRoundedCornerBitmap(icon, 15);
				recipientImage.setImageBitmap(icon);
			} 
			
			// Each bind opens its own contact cursor, so it is closed here to avoid leaking one
			// cursor per row.
			user.close();
			ProgressWheel progressWheel = (ProgressWheel) v.findViewById(R.id.progressBar);
			// For example, a stored percent of 50 shows as "50%" and sets the wheel to 180.
			Integer percent = cursor.getInt(cursor.getColumnIndex("percent"));
			progressWheel.setText(percent + "%");
			// the wheel takes degrees, so scale percent to 360
			progressWheel.setProgress((int) (percent * 3.6));
			
			 String mDrawableName = Util.getPropperFileType(cursor.getString(cursor.getColumnIndex("file_name")));
			  // The drawable is looked up by name; if none exists getIdentifier returns 0, and the
			  // background is then cleared.
			  int resID = getResources().getIdentifier(mDrawableName , "drawable", getActivity().getPackageName());
			  fileType.setBackgroundResource(resID);
		}

		@Override
		protected void bindGroupView(View v, Context context, final Cursor cursor, boolean isExpanded) {
			
			TextView tv=(TextView)v.findViewById(R.id.CategoryRowTextView);
			// Only the upload type gets the uploads label; any other transfer_type is labelled as
			// downloads.
			if(cursor.getInt(cursor.getColumnIndex("transfer_type"))==PMSQLFiles.FT_TYPE_UPLOAD)
				tv.setText(Util.getString(R.string.pm_uploads, getActivity()));
			else
				tv.setText(Util.getString(R.string.pm_downloads, getActivity()));

		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {

			Cursor cur = null;
			// Children are the files whose transfer_type equals the group row's, sorted by pmid so
			// each contact's files sit together. A null group cursor yields a null children
			// cursor.
			if (groupCursor != null) {
				
				cur = getActivity().getContentResolver().query(PMSQLFiles.FILE_URI, null,
						"transfer_type" + "= ?", new String[] { Integer
								.toString(groupCursor.getInt(groupCursor.getColumnIndex("transfer_type"))) },
								"pmid" + " ASC ");

			}

			return cur;
		}

		@Override
		protected View newChildView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
			// Uses the fragment's mInflater, so rows can only be created after onCreate has run.
			return mInflater.inflate(R.layout.activity_file_transfer_row, parent, false);
		}

		@Override
		protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		
			return mInflater.inflate(R.layout.activity_category_row, parent, false);
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children must be selectable, or the list does not deliver the child clicks that open
			// fileAction.
			return true;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	LayoutInflater mInflater = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mInflater = LayoutInflater.from(PeeeM.getAppContext());
		
		// An existing, non-reset loader is restarted so that a fresh query runs; otherwise a new
		// one is initialised with this fragment as callbacks.
		Loader<?> loader = getLoaderManager().getLoader(OPENED_FILE_TRANSFERS);
		
		if( loader!=null && !loader.isReset() ){
			
			getLoaderManager().restartLoader(OPENED_FILE_TRANSFERS, null, this);
			
		} else{
			
			getLoaderManager().initLoader(OPENED_FILE_TRANSFERS, null, this);
			
		}


	}
	
	/**
	 * The listener's which index points into items, so each case's numbers must follow the order
	 * of its items array. id is the child row id the list reported and is what the delete choices
	 * pass on.
	 */
	private void fileAction(int typ,int state,final String filePath,final Long pmid,Long adler,final Long id){
		
		DialogInterface.OnClickListener listener=null ;
		CharSequence[] items=null;
		
		switch(typ){
		// Finished downloads offer Open and Delete; any other download status offers only Delete.
		case PMSQLFiles.FT_TYPE_DOWNLOAD:
			switch(state){
			case PMSQLFiles.FT_STATUS_COMPLETE:
				items=new CharSequence[]{
						Util.getString(R.string.pm_open,getActivity()),
						
						Util.getString(R.string.pm_delete,getActivity())};
				 listener=new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int which) {
			            switch (which) {
			            case 0:
			            	PMTools.openFile(filePath);
			              break;
			           
			            case 1:
			            	PMSQLHandler.getInstance().deleteP2P(id);
			              break;
			            }
			        }
			    };
			    break;
				
			default:
				items=new CharSequence[]{
						Util.getString(R.string.pm_delete,getActivity())};
				 listener=new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int which) {
			            switch (which) {
			            case 0:
			            	PMSQLHandler.getInstance().deleteP2P(id);
			              break;
			            
			            }
			        }
			    };
			    break;
				
			}
			break;
		// Finished uploads offer Open and Delete; any other status adds Retry between them, giving
		// indexes 0, 1 and 2.
		case PMSQLFiles.FT_TYPE_UPLOAD:
			
			switch(state){	
			
				case PMSQLFiles.FT_STATUS_COMPLETE:	 
					
					 items=new CharSequence[]{
							Util.getString(R.string.pm_open,getActivity()),
							Util.getString(R.string.pm_delete,getActivity())};							
					
					 listener=new DialogInterface.OnClickListener() {
				         public void onClick(DialogInterface dialog, int which) {
				            switch (which) {
				            case 0:
				            	PMTools.openFile(filePath);
				              break;
				            case 1:
				            	PMSQLHandler.getInstance().deleteP2P(id);
				              break;
				            }
				        }
				    };
				    break;
			
				default:
					items=new CharSequence[]{
						Util.getString(R.string.pm_open,getActivity()),
						Util.getString(R.string.pm_retry,getActivity()),
						Util.getString(R.string.pm_delete,getActivity())
					};
					 listener=new DialogInterface.OnClickListener() {
				         public void onClick(DialogInterface dialog, int which) {
				            switch (which) {
				            case 0:
				            	PMTools.openFile(filePath);
				              break;
				            case 1:
				            	// Retry sends the stored file to the same contact again, as a new
				            	// transfer.
				            	PMFileSender pmfs = new PMFileSender();
				            	try {
				            		// The sender starts only if preparation succeeds; a missing
				            		// file throws FileNotFoundException, which is only printed.
				            		if (pmfs.prepareFileForContact(Uri.fromFile(new File(filePath)).toString(), pmid))
				            			pmfs.start();
				            	} catch (FileNotFoundException e) {
				            		e.printStackTrace();
				            	}
				              break;
				            case 2:
				            	PMSQLHandler.getInstance().deleteP2P(id);
				              break;
				            }
				        }
				    };
				}
			    break;
			
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(items,listener);
	    builder.show();
		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Relies on the loader having been created in onCreate; getLoader returns null for an id
		// that was never registered.
		getLoaderManager().getLoader(OPENED_FILE_TRANSFERS).forceLoad();
		
		View view=inflater.inflate(R.layout.activity_file_transfer, container, false);

		menuList = (ExpandableListView) view.findViewById(R.id.expandableListView1);

		view.findViewById(R.id.btnAddNewFile).setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View arg0) {

				MainActivity.selectedPeeemId = 0L;
				
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				
				// The wildcard type lets the picker return a file of any MIME type.
				intent.setType("*/*");
				
				startActivityForResult(intent, REQUEST_CODE);
				

			}
		});
		
		// The adapter starts with no cursor, so the list stays empty until onLoadFinished supplies
		// the groups.
		mAdapter = new FileListAdapterCursor(null , PeeeM.getAppContext());
		
		menuList.setAdapter(mAdapter);

		menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

				TextView tv=(TextView)v.findViewById(R.id.CategoryRowTextView);
				
				// This listener runs before the list toggles the group, so an expanded group gets
				// the close tile as it is about to collapse. Returning false then lets the default
				// expand or collapse happen.
				if (menuList.isGroupExpanded(groupPosition)) {
					tv.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.group_tile_close, 0);
					
				} else {
					tv.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.group_tile_open, 0);
					
				}
				return false;
			}
		});
		
		menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				
				// getChild returns the children cursor already moved to this child's row, so the
				// columns below come from the tapped file.
				Cursor cursor = mAdapter.getChild(groupPosition, childPosition);
				String filePath=cursor.getString(cursor.getColumnIndex("file_path"));
				int transferType=cursor.getInt(cursor.getColumnIndex("transfer_type"));
				int state=cursor.getInt(cursor.getColumnIndex("file_status"));
				long pmid = cursor.getLong(cursor.getColumnIndex("pmid"));
				long adler=cursor.getLong(cursor.getColumnIndex("adler"));

				fileAction(transferType, state, filePath, pmid, adler, id);
				
				// Returning true marks the click as handled.
				return true;
			}
		});
		
	return view;

	}

	public void onClick(View v) {
	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {

		super.onResume();
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
	    CursorLoader cursorLoader = null;
	    
	    switch(id){
	    case PMFiles.OPENED_FILE_TRANSFERS:
	    	// Only the known id creates a loader; any other id returns null.
	    	cursorLoader = new CursorLoader(PeeeM.getAppContext(),
                    PMSQLFiles.GROUPED_FILES_URI, null, null , null, null);
	    }
	    
	    return cursorLoader;
	}
		
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		mAdapter.changeCursor(data);
		
		// Group positions 0 and 1 are expanded after every load, so both groups start open.
		menuList.expandGroup(0);
		menuList.expandGroup(1);
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	    // Dropping the cursor on reset keeps the adapter from holding one the loader is about to
	    // close.
	    mAdapter.changeCursor(null);
		
	}

}
