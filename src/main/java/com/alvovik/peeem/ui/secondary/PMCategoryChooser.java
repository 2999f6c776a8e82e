/*
 * An activity for choosing a category for the contact whose _id arrives in the intent extras, and
 * for reordering or creating categories. A cursor loader lists every category except the one named
 * "waiting", ordered by position, through CategoryAdapter. Tapping a row opens a menu. Select
 * sends MVU with the contact id, the category name and the row id, then finishes; up and down move
 * the row through PMSQLHandler. The add button opens a dialog with a name field and a create
 * button, which appends a new category.
 */
package com.alvovik.peeem.ui.secondary;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.db.structure.PMSQLCategory;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.tools.PMEmojiSpannable;
import com.alvovik.peeem.tools.PMFragmentActivity;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.util.Util;

@SuppressLint("NewApi")
public class PMCategoryChooser extends PMFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	 /**
	  * Id of the contact being categorized; it stays 0 when the intent carries no extras.
	  */
	 long mCurrentPMiD;
	 private Button addCategory;
	 
	 CategoryAdapter mAdapter;
	 ListView mList;
	 private static final int LOADER_CATEGORY_ID = -1;
	 LayoutInflater mInflater = null;
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pmcategory_chooser);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			mCurrentPMiD = b.getLong("_id");
		}
		
		mAdapter = new CategoryAdapter(PeeeM.getAppContext(), null, true);
		
		mList = (ListView)findViewById(R.id.listCategory);
		mList.setAdapter(mAdapter);
		
		addCategory = (Button)findViewById(R.id.add_category);
		addCategory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(PMCategoryChooser.this);
				dialog.setTitle(Util.getString(R.string.pm_new_category, PMCategoryChooser.this));
				LinearLayout layout = new LinearLayout(PMCategoryChooser.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText catName = new EditText(PMCategoryChooser.this);
				layout.addView(catName);
				dialog.setView(layout);
				// The dialog keeps a reference to the same layout, so the button added afterwards
				// still appears. The create handler captures dia so it can dismiss it.
				final AlertDialog dia = dialog.create();
				
				Button create = new Button(PMCategoryChooser.this);
				create.setBackgroundResource(R.drawable.button_blue);
				create.setText(Util.getString(R.string.pm_category_create, PMCategoryChooser.this));
				create.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// An empty name is ignored and the dialog stays open; whitespace-only
						// names are accepted.
						if (catName.getText().toString().length() == 0)
							return;
						// The position passed is the current row count of the whole category
						// table, so with 4 rows the new category gets position 4, after the
						// existing ones.
						PMSQLHandler.getInstance().addCategory(catName.getText().toString(), true, PMSQLHandler
								.getInstance().getNbRows(PMSQLCategory.CONTENT_URI, null, null, null), true);
						dia.dismiss();
					}
					
				});
				layout.addView(create);
				dia.show();
			}
			
		});
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					final int position, final long id) {
                 // The order of these items matches the which indexes 0 to 3 in the switch below;
                 // Cancel (3) falls through to default.
                 CharSequence[] items = { Util.getString(R.string.pm_category_select, PMCategoryChooser.this),
                		 Util.getString(R.string.pm_category_move_up, PMCategoryChooser.this), 
                		 Util.getString(R.string.pm_category_move_down, PMCategoryChooser.this),
                		 Util.getString(R.string.pm_cancel, PMCategoryChooser.this)};
                 
                 AlertDialog.Builder builder = new AlertDialog.Builder(PMCategoryChooser.this);
                 builder.setTitle(Util.getString(R.string.pm_category_category, PMCategoryChooser.this));
                 builder.setItems(items, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         switch (which) {
                         case 0:
                        	 // Only selection needs the network; the move cases act on the local
                        	 // database.
                        	 if (!Util.checkInternet(PMCategoryChooser.this)) {
                        		 PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_internet_not_available);
                        		 return ;
                        	 }
                        	 // position is captured from the item click and reads the name from
                        	 // that adapter row.
                        	 Cursor c = (Cursor)mAdapter.getItem(position);
                        	 PMOutProtocol.MVU(mCurrentPMiD, c.getString(c.getColumnIndex("name")), id);
                        	 finish();
                        	 break;
                         case 1:
							// Moves are made by category row id, not by list position.
							PMSQLHandler.getInstance().moveCategoryUp(id);
						break;
                         case 2:
							PMSQLHandler.getInstance().moveCategoryDown(id);
						break;
                         default:
 							break;
 						}
                     }
                 });
                 
                 builder.show();
			}
			
		});
		// Must be set before the loader can deliver rows, because newView inflates through it.
		mInflater = LayoutInflater.from(PeeeM.getAppContext());
	 	 // If a loader already exists and has not been reset, it is restarted so the query runs
	 	 // again instead of reusing old results.
	 	 Loader<?> loader = getSupportLoaderManager().getLoader(LOADER_CATEGORY_ID);
	 	  if (loader != null && !loader.isReset()) {
	 		  getSupportLoaderManager().restartLoader(LOADER_CATEGORY_ID, null, this);
	 	   } else {
	 		   getSupportLoaderManager().initLoader(LOADER_CATEGORY_ID, null, this);
	 	   }
	}
	
	 /**
	  * A cursor adapter showing each category's name in the simple_row layout.
	  */
	 class CategoryAdapter extends CursorAdapter {
			public CategoryAdapter(Context context, Cursor c, boolean autoRequery) {
				super(context, c, autoRequery);
			}

			@Override
			public void bindView(View contentView, Context context, Cursor cursor) {
				TextView tv = (TextView)contentView.findViewById(R.id.categoryName);	
				// Emoji are drawn 8 px larger than the text; a text size of 40 gives 48.
				tv.setText(PMEmojiSpannable
						.getSpannable(cursor.getString(cursor
										.getColumnIndex("name")),
								(int)tv.getTextSize() + 8));
			}

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return mInflater.inflate(R.layout.simple_row, parent, false);
			}
		}
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle b) {
			Loader<Cursor> l = null;
			switch(id) {
			case LOADER_CATEGORY_ID:
				// Excludes the category named "waiting" and keeps the stored order, so list
				// positions follow the position column.
				l = new CursorLoader(PeeeM.getAppContext(), PMSQLCategory.CONTENT_URI, null,
						"name!= ?", new String[] {"waiting"}, "position ASC");
				break;
			}
			return l;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			switch (loader.getId()) {
			case LOADER_CATEGORY_ID:
				mAdapter.changeCursor(cursor);
				break;
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			switch (loader.getId()) {
			case LOADER_CATEGORY_ID:
				// Releases the adapter's cursor when the loader's data is no longer valid.
				mAdapter.changeCursor(null);
				break;
			}
		}
}
