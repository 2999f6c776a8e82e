/*
 * Shows a feed of short public posts ("shouts") for one selected category, plus a horizontal strip
 * of the user's categories, a text keyboard for posting, and a button for an activity screen.
 * Saved categories are read from shared preferences in onCreateView. The shout list is downloaded
 * by fetchShouts for mCurrentCategory and drawn by mAdapter from the Shouts array. Three
 * notification observers are registered in onCreateView and removed in onDestroy; they react to
 * shout, category and activity messages by reloading categories, refetching shouts or updating the
 * activity icon. The first time the fragment becomes visible, getCurrentCountry picks the starting
 * category, if needed through a remote lookup whose reply is cached in preferences.
 */
package com.alvovik.peeem.ui.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.custom_views.PMKeyboard;
import com.alvovik.peeem.custom_views.PMKeyboardListener;
import com.alvovik.peeem.custom_views.PMRoundedImageView;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.protocol.CAT;
import com.alvovik.peeem.service.protocol.SHT;
import com.alvovik.peeem.tools.PMEmojiSpannable;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.tools.download.PMDownload;
import com.alvovik.peeem.ui.secondary.Shout.PMAddShoutCategory;
import com.alvovik.peeem.ui.secondary.Shout.PMShoutActivity;
import com.alvovik.peeem.ui.secondary.Shout.ShoutCommentsView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;

public class PMShoutView extends Fragment {

    LayoutInflater mInflater;
    PMKeyboard mKeyboard;
    View rootView;
    /**
     * Preferences file "PeeeM", which holds the MY_CATEGORIES JSON and the MY_COUNTRY value; it is
     * set in onCreateView before any observer can use it.
     */
    SharedPreferences sp;

    ListView listView;
    SwipeRefreshLayout refreshLayout;

    /**
     * Stays null until the first shout download finishes; getCount treats null as an empty list.
     */
    ShoutWrapper[] Shouts;
    /**
     * Parsed from MY_CATEGORIES, with "[]" as the default, so it is an empty array rather than
     * null once onCreateView has run.
     */
    CategoryWrapper[] Categories;

    /**
     * Category code sent in both the list request and new posts; it may also hold a bare country
     * value taken from preferences or the lookup.
     */
    String mCurrentCategory = null;

    /**
     * Caches the child views of one recycled shout row, so getView calls findViewById only when it
     * inflates a new row.
     */
    private static class RowViewHolder {
        TextView name;
        TextView description;
        TextView plusButton;
        ImageView shoutOption;
        TextView time_ago;
        TextView nb_replies_text;
        TextView nb_replies;
        RelativeLayout button;
    }

    TextView categorieTitle;
    LinearLayout myCategoriesView;
    RelativeLayout ct_layout;

    ImageView mActivityButton;

    /**
     * Handles incoming SHT messages whose JSON carries Type, id and Action. A like change updates
     * the local liked-shout table before refetching, so getView colours the plus button from the
     * new state. A plain "Shout" message only refetches. Any other Type is ignored.
     */
    PMNotificationObserver sht = new PMNotificationObserver() {
        @Override
        public void notification(Object arg) {
            SHT shtMessage = (SHT) arg;
            Gson gson = new Gson();
            shtWrapper sw = gson.fromJson(shtMessage.json, shtWrapper.class);
            if (sw.Type.equalsIgnoreCase("LikeShout")) {
                if (sw.Action.equalsIgnoreCase("removed")) {
                    PMSQLHandler.getInstance().unlikeShout(sw.id);
                } else if (sw.Action.equalsIgnoreCase("added")) {
                    PMSQLHandler.getInstance().likeShout(sw.id);
                }
                fetchShouts();
            } else if (sw.Type.equalsIgnoreCase("Shout")) {
                fetchShouts();
            }
        }
    };

    /**
     * Persists the raw category JSON first and only then parses it, so the next onCreateView
     * starts from the latest list. reloadCategories then rebuilds the strip and selects the first
     * category.
     */
    PMNotificationObserver cat = new PMNotificationObserver() {
        @Override
        public void notification(Object arg) {
            final CAT cat = (CAT) arg;
            Gson gson = new Gson();

            SharedPreferences.Editor editor = sp.edit();
            editor.putString("MY_CATEGORIES", cat.json);
            editor.commit();
            Categories = gson.fromJson(cat.json, CategoryWrapper[].class);
            reloadCategories();
        }
    };

    /**
     * The argument is ignored, so onResume can call this directly with null. It shows the unread
     * icon whenever the local activity count is above zero.
     */
    PMNotificationObserver checkActivity = new PMNotificationObserver() {
        @Override
        public void notification(Object arg) {

            if (PMSQLHandler.getInstance().getActivitiesNumber() > 0)
                mActivityButton.setImageResource(R.drawable.shoutactivityunread);
            else
                mActivityButton.setImageResource(R.drawable.shoutactivity);
        }
    };

    /**
     * A pull-to-refresh reloads the current category; the spinner is stopped only in fetchShouts'
     * success callback.
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            fetchShouts();
        }
    };

    public class ActivityWrapper {

    }

    /**
     * Gson target for the JSON inside an SHT message; the field names must match the JSON keys
     * exactly, including case.
     */
    public static class shtWrapper {
        public String Type;
        public String id;
        public String Action;
    }

    /**
     * Gson target for one entry of the category JSON; Code is the value used in list requests and
     * posts, Name is the title shown to the user.
     */
    public class CategoryWrapper {
        public String Creator;
        public String Name;
        public String Code;
        public String ImgUrl;
        public String Parent;
    }

    /**
     * Scans Categories in order and returns the Name of the first entry whose Code matches. If
     * nothing matches, the code itself is returned, so a country value such as "FR" with no
     * categories loaded is shown as "FR".
     */
    public String getCategoryName(String Code) {
        String title = Code;
        for (int i = 0; i < Categories.length; i++) {
            if (Categories[i].Code.equals(Code)) {
                title = Categories[i].Name;
                break;
            }
        }
        return title;
    }

    /**
     * Rebuilds the category strip from scratch, so calling it again never duplicates icons. Each
     * category gets one inflated row, and the add button is always appended last. Any non-empty
     * list resets the selection to the first category and starts a fetch, even if another category
     * was chosen before.
     */
    public void reloadCategories() {

        myCategoriesView.removeAllViews();
        
        for (int i=0;i<Categories.length;i++) {
            View v = mInflater.inflate(R.layout.row_category, null);

            // Get the Image from the Cache and display it.
            PMRoundedImageView CatIcon = (PMRoundedImageView)v.findViewById(R.id.icon);
            ImageLoader.getInstance().displayImage(Categories[i].ImgUrl, CatIcon);

            // Copies the loop index into a final local, because the click listener needs a fixed
            // value for this row.
            final int j = i;
            CatIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an icon reads the Code at click time, so it uses the Categories
                    // array as it is then, not as it was when the row was built.
                    mCurrentCategory = Categories[j].Code;
                    fetchShouts();
                }
            });

            TextView title = (TextView)v.findViewById(R.id.title);
            title.setText(Categories[i].Name);
            
            myCategoriesView.addView(v);
        }

        /*
            Add the add button
         */
        {
            View v = mInflater.inflate(R.layout.simple_image, null);
            ImageView plus = (ImageView)v.findViewById(R.id.image);

            // The add button is a fixed 55dp square, converted to pixels for the layout params,
            // and centred in the strip.
            int w = PMTools.dpToPixel(PeeeM.getAppContext(),55);
            plus.setImageResource(R.drawable.addshoutcat);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, w);
            params.gravity = Gravity.CENTER;
            v.setLayoutParams(params);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), PMAddShoutCategory.class);
                    startActivity(intent);
                }
            });

            myCategoriesView.addView(v);
        }

        // With no categories, mCurrentCategory keeps its old value and no fetch is started here.
        if(Categories.length != 0) {
            mCurrentCategory = Categories[0].Code;
            fetchShouts();
        }
    }

    /**
     * Setup order matters: preferences and Categories must be loaded, and the views found, before
     * reloadCategories runs at the end, because it touches both. SHT and CAT observers are added
     * before the category request is sent, so a reply cannot arrive unobserved.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        mInflater = getActivity().getLayoutInflater();
        rootView = mInflater.inflate(R.layout.activity_shout, container, false);
        sp = PeeeM.getAppContext().getSharedPreferences("PeeeM", Context.MODE_PRIVATE);

        PMNotification.getInstance().addObserver("SHT",sht);
        PMNotification.getInstance().addObserver("CAT",cat);

        Gson gson = new Gson();
        Categories = gson.fromJson(sp.getString("MY_CATEGORIES", "[]"), CategoryWrapper[].class);

        ct_layout = (RelativeLayout) rootView.findViewById(R.id.ct_layout);

        listView = (ListView) rootView.findViewById(R.id.list_shout);
        // The adapter is attached now, while Shouts may still be null; getCount then returns 0.
        listView.setAdapter(mAdapter);

        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.shout_refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);

        /*
            My Categories View
         */
        myCategoriesView = (LinearLayout) rootView.findViewById(R.id.categoriesLayout);

        /*
            Keyboard
        */
        mKeyboard = (PMKeyboard) rootView.findViewById(R.id.keyboard);
        PMKeyboardListener keyboardListener = new PMKeyboardListener(){
            @Override
            public void send(String msg) {
                // Text is trimmed before the blank check and before sending, so input made only of
                // spaces is never posted.
                if (!msg.trim().equalsIgnoreCase("")) {
                    PMOutProtocol.SHTADS(msg.trim(), mCurrentCategory);
                }
            }

            // Stickers are accepted by the keyboard interface but nothing is sent for them here.
            @Override
            public void sendSticker(String uId) {
            }
        };
        mKeyboard.setKeyboardListener(keyboardListener);

        categorieTitle = (TextView) rootView.findViewById(R.id.shoutCategorie);
        // Tapping the title toggles the category strip. The sliding menu is disabled while the
        // strip is shown and enabled again when it is hidden; setUserVisibleHint also hides the
        // strip and re-enables the menu when the page is left.
        categorieTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myCategoriesView.getVisibility() == View.VISIBLE) {
                    myCategoriesView.setVisibility(View.GONE);
                    MainActivity.slidingMenu.setSlidingEnabled(true);
                } else {
                    myCategoriesView.setVisibility(View.VISIBLE);
                    MainActivity.slidingMenu.setSlidingEnabled(false);
                }
            }
        });

        mActivityButton = (ImageView)rootView.findViewById(R.id.activity);
        mActivityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PMShoutActivity.class);
                startActivity(intent);
            }
        });

        // The SGA-DONE observer refreshes the activity icon; getShoutActivity sends the request
        // that can lead to that message.
        PMNotification.getInstance().addObserver("SGA-DONE", checkActivity);

        // Asks for categories using the stored country, or an empty string if none has been saved
        // yet.
        PMOutProtocol.SHTCAT(sp.getString("MY_COUNTRY", ""), "Get");
        
        reloadCategories();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates the activity icon on every resume from the local count, without waiting for a
        // notification.
        checkActivity.notification(null);
    }

    /**
     * Observers are removed here rather than when the view is destroyed, so they last for the
     * whole fragment lifetime.
     */
    @Override
    public void onDestroy() {
        PMNotification.getInstance().removeObserver("SHT", sht);
        PMNotification.getInstance().removeObserver("CAT", cat);
        PMNotification.getInstance().removeObserver("SGA-DONE", checkActivity);
        super.onDestroy();
    }

    /**
     * Ensures getCurrentCountry runs only on the first time the page becomes visible; later visits
     * only request activity.
     */
    boolean firstOpen = true;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This method can be called before onCreateView, which is why the hidden branch checks
        // each view for null before using it.
        if (isVisibleToUser) {
            PMLog.d("PeeeM", "Shout are visible...");
            if (firstOpen) {
                getCurrentCountry();
                firstOpen = false;
            }
            getShoutActivity();
        } else {
            // Leaving the page closes any open keyboard panels, enables the sliding menu and hides
            // the category strip, so the page reopens in its default state.
            if (mKeyboard != null)
                mKeyboard.removeAllPanel();

            if (MainActivity.slidingMenu != null)
                MainActivity.slidingMenu.setSlidingEnabled(true);

            if (myCategoriesView != null)
                myCategoriesView.setVisibility(View.GONE);

            PMLog.d("PeeeM", "Shout are not visible...");
        }
    }

    public void getShoutActivity() {
        PMOutProtocol.SHTGAC();
    }

    /**
     * Gson target for the lookup reply; only the country field is read.
     */
    public class CountryWrapper {
        String ip;
        String city;
        String country;
        String hotsname;
        String postal;
    }

    /**
     * "PeeeM" in MY_COUNTRY means the country is unknown. In that case a JSON lookup fills it in,
     * stores it, selects it and asks for categories for it. If the reply cannot be parsed, the
     * sentinel is written back so the lookup runs again on a later first open. With a known
     * country, the first saved category is chosen, or the country itself when no categories exist.
     */
    public void getCurrentCountry() {
        final SharedPreferences.Editor editor = sp.edit();
        String Country = sp.getString("MY_COUNTRY", "PeeeM");

        if ("PeeeM".equals(Country)) {
            PMDownload download = new PMDownload(PeeeM.getAppContext()){
                @Override
                public void downloadUpdate(int p) {

                }

                @Override
                public void downloadFailed(String e) {

                }

                @Override
                public void downloadFinished(byte[] myStr) {
                    PMLog.d("PeeeM", "Result: " + new String(myStr));
                    Gson gson = new Gson();

                    try {
                        final CountryWrapper country = gson.fromJson(new String(myStr), CountryWrapper.class);
                        editor.putString("MY_COUNTRY", country.country);
                        editor.commit();
                        mCurrentCategory = country.country;

                        PMOutProtocol.SHTCAT(country.country, "Get");
                    } catch(Exception e) {
                        editor.putString("MY_COUNTRY", "PeeeM");
                        editor.commit();
                    } finally {
                        // Runs whether parsing worked or not, so the list is always requested once
                        // the lookup returns. After a failure it uses whatever mCurrentCategory
                        // already held.
                        fetchShouts();
                    }
                }
            };
            download.execute("http://ipinfo.io/json");
        } else {
            if(Categories.length != 0)
                mCurrentCategory = Categories[0].Code;
            else
                mCurrentCategory = Country;

            fetchShouts();
        }
    }

    /**
     * Starts an asynchronous download of the list for mCurrentCategory, with the code appended to
     * the path. The title is updated at once, before any result arrives. On success, Shouts is
     * replaced, the list is redrawn and the refresh spinner is stopped. On failure only a log line
     * is written.
     */
    public void fetchShouts() {
        PMDownload downloadShouts = new PMDownload(PeeeM.getAppContext()) {

            @Override
            public void downloadFailed(String e) {
                PMLog.d("PeeeM","Download Failed: " + e);
            }

            @Override
            public void downloadUpdate(int p) {
                PMLog.d("PeeeM","p: " + p);
            }

            @Override
            public void downloadFinished(byte[] shoutsJson) {
                Gson gson = new Gson();
                Shouts = gson.fromJson(new String(shoutsJson), ShoutWrapper[].class);
                refresh();
                refreshLayout.setRefreshing(false);
            }
        };
        downloadShouts.execute("http://shout.messenger.example:4444/list/"+mCurrentCategory);

        categorieTitle.setText(getCategoryName(mCurrentCategory));
    }

    /**
     * mAdapter ignores DataSetObserver registration, so setting it on the ListView again is what
     * makes the list re-read getCount and getView after Shouts changes.
     */
    public void refresh() {
        categorieTitle.setText(getCategoryName(mCurrentCategory));
        listView.setAdapter(mAdapter);
    }

    /**
     * Gson target for one shout. Date is in seconds, since getView multiplies it by 1000. PMiD
     * identifies the author and is compared with the user's own id in hex.
     */
    public class ShoutWrapper {
        public String Id;
        public String PMiD;
        public String Name;
        public String Desc;
        public long Date;
        public String Category;
        public int LoveNb;
        public int ReactNb;
    }

    /**
     * A hand-written adapter over Shouts. All rows are disabled for ListView item clicks, so taps
     * are handled only by the listeners set inside each row. There is one view type, and every
     * item id is 0.
     */
    ListAdapter mAdapter = new ListAdapter() {
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        }

        @Override
        public int getCount() {
            return (Shouts == null ? 0 : Shouts.length);
        }

        @Override
        public Object getItem(int i) {
            return Shouts[i];
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        // Binds one shout to a new or recycled row. Every listener and both plus-button styles are
        // set again on each call, so a recycled row never keeps the text, colour or click targets
        // of the shout it showed before.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowViewHolder viewHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.shout_row_layout, parent, false);
                viewHolder = new RowViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.shout_row_name);
                viewHolder.description = (TextView) convertView.findViewById(R.id.shout_row_description);
                viewHolder.plusButton = (TextView) convertView.findViewById(R.id.plusButton);
                viewHolder.shoutOption = (ImageView) convertView.findViewById(R.id.shoutOption);
                viewHolder.time_ago = (TextView) convertView.findViewById(R.id.time_ago);
                viewHolder.nb_replies = (TextView) convertView.findViewById(R.id.nb_replies);
                viewHolder.nb_replies_text = (TextView) convertView.findViewById(R.id.nb_replies_text);
                viewHolder.button = (RelativeLayout) convertView.findViewById(R.id.shoutLayout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RowViewHolder) convertView.getTag();
            }

            final ShoutWrapper shout = Shouts[position];

            // Converts the seconds value to milliseconds; for example, 1,000 seconds becomes
            // 1,000,000 ms. It is measured against the current time with second precision, giving
            // text such as "5 minutes ago".
            long t1 = shout.Date * 1000;
            long t2 = System.currentTimeMillis();

            viewHolder.name.setText(PMEmojiSpannable.getSpannable(shout.Name, viewHolder.name.getTextSize()));

            viewHolder.description.setText(PMEmojiSpannable.getSpannable(shout.Desc, viewHolder.description.getTextSize()));

            viewHolder.plusButton.setText(new Integer(shout.LoveNb).toString());

            CharSequence time_ago = DateUtils.getRelativeTimeSpanString(t1, t2, DateUtils.SECOND_IN_MILLIS);
            viewHolder.time_ago.setText(time_ago.toString());

            viewHolder.nb_replies.setText(new Integer(shout.ReactNb).toString());
            // Only counts above 1 get the plural: 0 and 1 show "reply", and 2 shows "replies".
            if (shout.ReactNb > 1) {
                viewHolder.nb_replies_text.setText("replies");
            } else {
                viewHolder.nb_replies_text.setText("reply");
            }

            viewHolder.plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The whole ShoutWrapper is passed to the like request; the liked state shown
                    // here changes only after an SHT LikeShout message updates the local table and
                    // triggers a refetch.
                    PMOutProtocol.SHTLIS(shout);
                }
            });

            // The liked state comes from the local database, not from the downloaded JSON; both
            // branches set background and text colour together.
            if (PMSQLHandler.getInstance().shoutIsLiked(shout.Id)) {
                viewHolder.plusButton.setBackgroundResource(R.drawable.shoutplusselected);
                viewHolder.plusButton.setTextColor(Color.parseColor("#00caff"));
            } else {
                viewHolder.plusButton.setBackgroundResource(R.drawable.shoutplus);
                viewHolder.plusButton.setTextColor(Color.parseColor("#000000"));
            }

            // Tapping the row body opens the comments screen, passing the shout id under the
            // "shout_id" key.
            View.OnClickListener openShout = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ShoutCommentsView.class);
                    Bundle b = new Bundle();
                    b.putString("shout_id", shout.Id);
                    intent.putExtras(b);
                    startActivity(intent);
                }
            };
            viewHolder.button.setOnClickListener(openShout);

            // Builds a three-button options dialog for this shout. The dialog is created before
            // the buttons are wired, so each button handler can dismiss it.
            View.OnClickListener shoutOption = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    final AlertDialog alert = alertBuilder.create();

                    View av = mInflater.inflate(R.layout.alert_shout_options, (ViewGroup)rootView, false);

                    TextView title = ((TextView) av.findViewById(R.id.text));
                    Button b1 = ((Button) av.findViewById(R.id.button1));
                    Button b2 = ((Button) av.findViewById(R.id.button2));
                    Button b3 = ((Button) av.findViewById(R.id.button3));

                    title.setText("Shout Options");

                    // The author check compares PMiD, ignoring case, with the hex form of the
                    // user's own id. Own shouts hide the add-contact button and offer Delete;
                    // other people's shouts offer Add contact and Signal.
                    if (shout.PMiD.equalsIgnoreCase(PMTools.toHexString(PMMyself.getInstance().getPmid()))) {
                        b1.setVisibility(View.GONE);
                        b3.setText("Delete");
                        b3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PMOutProtocol.SHTRMS(shout.Id);
                                alert.dismiss();
                            }
                        });
                    } else {
                        b1.setVisibility(View.VISIBLE);
                        b1.setText("Add this contact");
                        b1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PMOutProtocol.ADD(shout.PMiD);
                                alert.dismiss();
                            }
                        });

                        b3.setText("Signal");
                        b3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PMOutProtocol.SHTSIG(shout.Id);
                                alert.dismiss();
                            }
                        });
                    }

                    // Share is offered for every shout, whoever wrote it.
                    b2.setText("Share");
                    b2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();

                            TweetComposer.Builder builder = null;

                            // The tweet text is fitted to 140 characters. 23 characters are
                            // reserved for the link, and the 18-character suffix is always
                            // appended. A 200-character description is cut to its first 99
                            // characters, plus the suffix, which makes 117, plus the 23 reserved,
                            // which makes 140. A description of up to 122 characters is kept
                            // whole.
                            try
                            {
                                String message = shout.Desc;

                                String suffix = " ... #PeeeM #Shout";
                                if ((message.length()+suffix.length()) > 140) {
                                    int keepWsize = 140-suffix.length()-23; // 23 is the URL size
                                    message = message.substring(0, keepWsize);
                                    message = message + suffix;
                                } else {
                                    message = message + suffix;
                                }

                                builder = new TweetComposer.Builder(getActivity())
                                        .text(message);
                                builder.url(new URL("http://s.messenger.example/s/?id="+shout.Id));

                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                            builder.show();
                        }
                    });

                    // The custom view is set before show, so it replaces the default dialog
                    // content.
                    alert.setView(av);
                    alert.show();
                }
            };
            viewHolder.shoutOption.setOnClickListener(shoutOption);

            return convertView;
        }

        // A single row layout is used, so every item has type 0 and there is one view type in
        // total.
        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    };
}
