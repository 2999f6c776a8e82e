/*
 * Shows eight outgoing chat bubble colours in a list and records the one the user taps. onCreate
 * builds a list of bubble drawables and hands it to an inner BaseAdapter, which fills each row
 * with that drawable and a colour label chosen by row position. A tap stores the bubble drawable,
 * and the matching badge drawable from getBadgeImage, in the PMMyself singleton. It then moves the
 * selection marker from the row held in lastView to the tapped row. Row position is the only link
 * between drawable, label and badge.
 */
package com.alvovik.peeem.ui.preferences;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.tools.PMActivity;

import java.util.ArrayList;

public class PMCustomizeChatBubble extends PMActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Kept as a field so onItemClick can look up the bubble drawable for a tapped position.
	 */
	private CustomizeChatBubbleApater adapter;
	private ListView chatBubbleList;
	/**
	 * The row tapped last, whose selection marker is cleared on the next tap; it is null until the
	 * first tap, so the first tap clears nothing.
	 */
	private View lastView = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_customize_chat_bubble);

		chatBubbleList = (ListView) findViewById(R.id.customize_chat_bubble_list);
		chatBubbleList.setOnItemClickListener(this);

		// The order of this list is a contract. The same position picks the label in getView and
		// the badge in getBadgeImage, so reordering here alone mismatches colours.
		ArrayList<Integer> itemList = new ArrayList<Integer>();

		itemList.add(R.drawable.outgoing_green);
		itemList.add(R.drawable.outgoing_blue);
		itemList.add(R.drawable.outgoing_pink);
		itemList.add(R.drawable.outgoing_red);
		itemList.add(R.drawable.outgoing_orange);
		itemList.add(R.drawable.outgoing_turquoise);
		itemList.add(R.drawable.outgoing_violet);
		itemList.add(R.drawable.outgoing_yellow);

		adapter = new CustomizeChatBubbleApater(itemList, this);
		chatBubbleList.setAdapter(adapter);
	}

	private class CustomizeChatBubbleApater extends BaseAdapter {
		ArrayList<Integer> data;
		Context context;

		public CustomizeChatBubbleApater(ArrayList<Integer> data, Context c) {
			this.data = data;
			this.context = c;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			// A row is inflated only when the list offers no recycled view; a reused row has its
			// image and label overwritten below.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.cell_chat_bubble, null);
			}
			
			ImageView image = (ImageView) v.findViewById(R.id.bubble_image);
			image.setBackgroundResource(data.get(position));
			TextView text = (TextView) v.findViewById(R.id.text_color);
			
			// Labels follow the same position order as the drawable list.
			switch (position) {
			case 0:
				text.setText("Green");
				break;
			case 1:
				text.setText("Blue");
				break;
			case 2:
				text.setText("Pink");
				break;
			case 3:
				text.setText("Red");
				break;
			case 4:
				text.setText("Orange");
				break;
			case 5:
				text.setText("Turquoise");
				break;
			case 6:
				text.setText("Violet");
				break;
			case 7:
				text.setText("Yellow");
				break;
			}

			return v;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if(lastView != null)
			{
			// clear the previous selection marker
			ImageView selectionImage = (ImageView) lastView.findViewById(R.id.selection_image);
			// A resource ID of 0 removes the background, which hides the old marker.
			selectionImage.setBackgroundResource(0);
			}
		PMMyself.getInstance().setBubbleImage((Integer) adapter.getItem(position));
		// The badge uses the same position as the bubble, so position 2 stores the pink bubble and
		// the pink badge.
		PMMyself.getInstance().setBadgeImage(getBadgeImage(position));
		ImageView image = (ImageView) view.findViewById(R.id.selection_image);
		image.setBackgroundResource(getBadgeImage(position));
		lastView = view;
	}
	
	public int getBadgeImage(int position) {
	

		// Positions outside 0 to 7 fall through the switch and return 0.
		int image = 0;
		switch (position) {
		case 0:
			image = R.drawable.badge_green;
			break;

		case 1:
			image = R.drawable.badge_blue;
			break;
		case 2:
			image = R.drawable.badge_pink;
			break;
		case 3:
			image = R.drawable.badge_red;
			break;
		case 4:
			image = R.drawable.badge_orange;
			break;
		case 5:
			image = R.drawable.badge_turquoise;
			break;
		case 6:
			image = R.drawable.badge_violet;
			break;
		case 7:
			image = R.drawable.badge_yellow;
			break;
		}
		return image;
	}
}
