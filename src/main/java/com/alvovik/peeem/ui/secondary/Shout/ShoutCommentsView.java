/*
 * Shows one shout and its comment thread as a single list, and lets the user reply, like, delete,
 * report or share from it. onCreate reads the shout id from the intent and binds the list, the
 * pull-to-refresh layout and the keyboard. fetchComments then downloads the thread as JSON into
 * _shoutComments, and refresh reattaches mAdapter and scrolls to the newest row. mAdapter draws
 * row 0 as the shout header and each later row from Reacts, choosing a text or sticker layout for
 * each comment. Sent replies, refresh gestures and every SHT notification all lead to another full
 * fetchComments, so the list is rebuilt from the server's copy; only comment like counts are
 * adjusted locally.
 */
package com.alvovik.peeem.ui.secondary.Shout;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravio.library.Fenravio;
import com.google.gson.Gson;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.custom_views.PMKeyboard;
import com.alvovik.peeem.custom_views.PMKeyboardListener;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.protocol.SHT;
import com.alvovik.peeem.tools.PMActivity;
import com.alvovik.peeem.tools.PMEmojiSpannable;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.tools.download.PMDownload;
import com.alvovik.peeem.ui.main.PMShoutView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;

public class ShoutCommentsView extends PMActivity{

    ListView listView;
    SwipyRefreshLayout refreshLayout;
    LayoutInflater mInflater;
    /**
     * Set once in onCreate from the "shout_id" extra. It is the key for the download path, for
     * replies sent through SHTADR and for readShout.
     */
    String _currentShoutId;
    PMKeyboard mKeyboard;
    PMShoutView.ShoutWrapper Shout;
    /**
     * Null until the first download is parsed. Every adapter method reads it, which is why
     * mAdapter is only attached from refresh, after a successful parse.
     */
    ShoutComment _shoutComments;
    View rootView;

    /**
     * View type ids returned by getItemViewType. They must stay within 0..2 because
     * getViewTypeCount reports 3 and ListView recycles views per type.
     */
    static final int TYPE_SHOUT = 0;
    static final int TYPE_COMMENT_TEXT = 1;
    static final int TYPE_COMMENT_FLS = 2;

    /**
     * Every "SHT" notification leads to a full refetch of this thread. Nothing in this method
     * checks which shout the payload concerns, so an update about any shout refetches this one.
     */
    PMNotificationObserver sht = new PMNotificationObserver() {
        @Override
        public void notification(Object obj) {
            SHT sht = (SHT) obj;
            Gson gson = new Gson();
            PMShoutView.shtWrapper wrapper = gson.fromJson(sht.json, PMShoutView.shtWrapper.class);

            fetchComments();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInflater = getLayoutInflater();
        // requestWindowFeature must run before setContentView below, because Android rejects
        // window features once content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        /** Get current shout id */
        Intent i = getIntent();
        // The starting intent must carry extras with a "shout_id" string, since getExtras() is
        // dereferenced directly.
        _currentShoutId = i.getExtras().getString("shout_id");

        setContentView(R.layout.activity_shout_comments);

        // Views are bound before fetchComments because the download callbacks use listView and
        // refreshLayout.
        bindSubViews();

        /** Fetch shout from server & set adapter */
        fetchComments();

        PMSQLHandler.getInstance().readShout(_currentShoutId);
        // The observer is registered here and removed in onDestroy, so notifications only trigger
        // fetches while this activity exists.
        PMNotification.getInstance().addObserver("SHT", sht);

        // rootView is only needed later, as the layout parent when the options dialogs inflate, so
        // finding it last is enough.
        rootView = findViewById(R.id.rootView);
    }

    public void onBackPressed() {
        // The first back press only closes an open keyboard panel. The activity finishes only when
        // no panel is up.
        if (mKeyboard.isAnyPanelUp()) {
            mKeyboard.removeAllPanel();
        }
        else
            super.onBackPressed();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Unregistering with the same key and observer instance stops SHT notifications from
        // refetching into a destroyed activity.
        PMNotification.getInstance().removeObserver("SHT", sht);
    }

    private void bindSubViews() {
        listView = (ListView) findViewById(R.id.commentsListView);
        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.comments_refresh_layout);
        // Both swipe directions reach the same listener, which refetches everything whatever the
        // direction.
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
        mKeyboard = (PMKeyboard) findViewById(R.id.keyboard);
        mKeyboard.setKeyboardListener(new PMKeyboardListener() {
            @Override
            public void send(String msg) {
                // Blank or whitespace-only messages are dropped; others are sent trimmed with type
                // "text", which getItemViewType renders as a text comment. Nothing here adds the
                // reply to the list, so it appears on a later fetch.
                if (!(msg.trim()).equalsIgnoreCase("")) {
                    PMOutProtocol.SHTADR(_currentShoutId, msg.trim(), "text");
                }
            }

            @Override
            public void sendSticker(String msg) {
                // Open panels are closed before the sticker is sent. The message goes out
                // untrimmed with type "fls", the value getItemViewType maps to TYPE_COMMENT_FLS.
                mKeyboard.removeAllPanel();
                PMOutProtocol.SHTADR(_currentShoutId, msg, "fls");
            }
        });
    }

    SwipyRefreshLayout.OnRefreshListener refreshListener = new SwipyRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(SwipyRefreshLayoutDirection direction) {
            fetchComments();
        }
    };

    private void scrollListViewToBottom() {
        // Posting delays the jump until the ListView has processed the new adapter. getCount() - 1
        // is the last comment, or 0 when only the header row exists.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(listView.getCount() - 1);
            }
        });
    }

    /**
     * Cached child views of the header row, stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    public class ShoutViewHolder {
        TextView name;
        TextView description;
        TextView plusButton;
        ImageView shoutOption;
        TextView time_ago;
        TextView nb_replies;
        TextView nb_replies_text;
    }

    /**
     * The same caching for comment rows. Text and sticker comments share one layout and this
     * holder.
     */
    public class CommentViewHolder {
        TextView name;
        TextView description;
        TextView plusButton;
        ImageView shoutOption;
        TextView time_ago;
    }

    /**
     * Implements ListAdapter directly with no-op observer registration, so changes to
     * _shoutComments are only picked up when refresh sets the adapter again. Positions are offset
     * by one: position 0 is the shout and position n is Reacts[n - 1].
     */
    ListAdapter mAdapter = new ListAdapter() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View tmp = null;
            switch (getItemViewType(position)) {
                case TYPE_SHOUT:
                    tmp = getShout(convertView, parent);
                    break;
                case TYPE_COMMENT_TEXT:
                    // Subtracting one turns the list position into an index into Reacts; for
                    // example, position 3 shows Reacts[2].
                    tmp = getCommentTXT(position - 1, convertView, parent);
                    break;
                case TYPE_COMMENT_FLS:
                    tmp = getCommentFLS(position - 1, convertView, parent);
                    break;
            }
            return tmp;
        }

        private View getShout(final View convertView_, ViewGroup parent) {
            final View convertView;
            // We don't have an existing view, inflate a new one
            if (convertView_ == null) {
                convertView = mInflater.inflate(R.layout.shout_row_layout, parent, false);
                // Build a holder
                ShoutViewHolder holder = new ShoutViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.shout_row_name);
                holder.description = (TextView) convertView.findViewById(R.id.shout_row_description);
                holder.plusButton = (TextView) convertView.findViewById(R.id.plusButton);
                holder.shoutOption = (ImageView) convertView.findViewById(R.id.shoutOption);
                holder.time_ago = (TextView) convertView.findViewById(R.id.time_ago);
                holder.nb_replies = (TextView) convertView.findViewById(R.id.nb_replies);
                holder.nb_replies_text = (TextView) convertView.findViewById(R.id.nb_replies_text);

                convertView.setTag(holder);
            } else {
                // ListView only hands back a recycled view of the same view type, so this row
                // already carries a ShoutViewHolder as its tag and the cast below holds.
                convertView = convertView_;
            }

            // Get the data
            ShoutViewHolder holder = (ShoutViewHolder) convertView.getTag();

            // The header is drawn from the shout inside the downloaded thread.
            final PMShoutView.ShoutWrapper shout = _shoutComments.Shout;

            // Date arrives in seconds and is scaled to milliseconds for DateUtils; for example,
            // 1,500 becomes 1,500,000 ms. The relative string has second resolution, such as "3
            // minutes ago".
            long Date = shout.Date * 1000L;
            long curDate = System.currentTimeMillis();

            // Show our data
            holder.name.setText(PMEmojiSpannable.getSpannable(shout.Name, holder.name.getTextSize()));
            holder.description.setText(PMEmojiSpannable.getSpannable(shout.Desc, holder.description.getTextSize()));
            holder.plusButton.setText(new Integer(shout.LoveNb).toString());
            CharSequence txt = DateUtils.getRelativeTimeSpanString(Date, curDate, DateUtils.SECOND_IN_MILLIS);
            holder.time_ago.setText(txt.toString());
            holder.nb_replies.setText(new Integer(shout.ReactNb).toString());
            // Only counts above one use the plural, so both 0 and 1 show "reply".
            if (shout.ReactNb > 1) holder.nb_replies_text.setText("replies");
            else holder.nb_replies_text.setText("reply");

            // The liked state comes from the local database on every bind: liked gives the
            // selected background with blue text, otherwise the plain background with black text.
            if (PMSQLHandler.getInstance().shoutIsLiked(shout.Id)) {
                holder.plusButton.setBackgroundResource(R.drawable.shoutplusselected);
                holder.plusButton.setTextColor(Color.parseColor("#00caff"));
            }
            else {
                holder.plusButton.setBackgroundResource(R.drawable.shoutplus);
                holder.plusButton.setTextColor(Color.parseColor("#000000"));
            }

            holder.plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The header's like button only calls SHTLIS. Its highlight and count change
                    // only when the row is redrawn from newly downloaded data.
                    PMOutProtocol.SHTLIS(shout);
                }
            });

            // A new dialog is built on each tap. The buttons capture alert so that each action can
            // dismiss it after sending.
            final View.OnClickListener shoutOption = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ShoutCommentsView.this);
                    final AlertDialog alert = alertBuilder.create();
                    View av = mInflater.inflate(R.layout.alert_shout_options, (ViewGroup) rootView, false);
                    TextView title = (TextView) av.findViewById(R.id.text);
                    Button b1 = (Button) av.findViewById(R.id.button1);
                    Button b2 = (Button) av.findViewById(R.id.button2);
                    Button b3 = (Button) av.findViewById(R.id.button3);
                    title.setText("Shout Options");
                    // Ownership is decided by comparing the shout's PMiD, ignoring case, with the
                    // hex form of the local pmid. Own shouts get Delete and no contact button;
                    // others get "Add this contact" and Signal.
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
                    }
                    else {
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
                    b2.setText("Share");
                    b2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                            TweetComposer.Builder builder = null;
                            try {
                                String desc = shout.Desc;
                                String payload = " ... #PeeeM #Shout";
                                // Keeps the tweet text within 140 characters. The payload is 18
                                // characters, so a long description is cut to 140 - 18 - 23 = 99
                                // characters plus the payload; a 150-character description becomes
                                // 117 characters. One of 122 or fewer just gets the payload
                                // appended. The cut only runs for descriptions of at least 123
                                // characters, so substring never passes the end.
                                if ((desc.length() + payload.length()) > 140)
                                    desc = desc.substring(0,  (140 - payload.length() - 23)) + payload;
                                else
                                    desc += payload;
                                // The share link is built from the shout Id, and the composer
                                // opens after the options dialog has been dismissed.
                                builder = new TweetComposer.Builder(ShoutCommentsView.this)
                                        .text(desc)
                                        .url(new URL("http://s.chatapp.example/s/?id=" + shout.Id));
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }

                            builder.show();
                        }
                    });

                    // The inflated layout is set on the created dialog before show, so the custom
                    // title and buttons make up its content.
                    alert.setView(av);
                    alert.show();
                }
            };

            holder.shoutOption.setOnClickListener(shoutOption);

            return convertView;
        }

        private View getCommentTXT(int position, final View convertView_, ViewGroup parent) {
            final View convertView;
            // We don't have an existing view, inflate a new one
            if (convertView_ == null) {
                convertView = mInflater.inflate(R.layout.row_shout_comment, parent, false);
                // Build a holder
                CommentViewHolder holder = new CommentViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.description = (TextView) convertView.findViewById(R.id.description);
                holder.plusButton = (TextView) convertView.findViewById(R.id.plusButton);
                holder.shoutOption = (ImageView) convertView.findViewById(R.id.shoutOption);
                holder.time_ago = (TextView) convertView.findViewById(R.id.time_ago);

                convertView.setTag(holder);
            } else {
                convertView = convertView_;
            }

            // Get the data
            CommentViewHolder holder = (CommentViewHolder) convertView.getTag();

            // position is already the Reacts index here, because getView subtracted one.
            final Comment reacts = _shoutComments.Reacts[position];

            long Date = reacts.Date * 1000L;
            long curDate = System.currentTimeMillis();

            // Show our data
            holder.name.setText(PMEmojiSpannable.getSpannable(reacts.Name));
            holder.description.setText(PMEmojiSpannable.getSpannable(reacts.Desc, holder.description.getTextSize()));
            holder.plusButton.setText(new Integer(reacts.Likes).toString());
            CharSequence txt = DateUtils.getRelativeTimeSpanString(Date, curDate, DateUtils.SECOND_IN_MILLIS);
            holder.time_ago.setText(txt.toString());

            // Comment likes use the same shoutIsLiked lookup as the header, keyed by the comment's
            // own Id.
            boolean shoutIsLiked = PMSQLHandler.getInstance().shoutIsLiked(reacts.Id);
            if (shoutIsLiked) {
                holder.plusButton.setBackgroundResource(R.drawable.shoutplusselected);
                holder.plusButton.setTextColor(Color.parseColor("#00caff"));
            }
            else {
                holder.plusButton.setBackgroundResource(R.drawable.shoutplus);
                holder.plusButton.setTextColor(Color.parseColor("#000000"));
            }

            // isLiked freezes the state seen at bind time. The click toggles from it, and refresh
            // rebinds the row so the next click sees the new state.
            final boolean isLiked = shoutIsLiked;

            holder.plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the header, a comment's like is applied locally at once. The database
                    // flag flips and Likes moves by one (5 becomes 6 on like, then back to 5 on
                    // unlike), and refresh redraws without waiting for a download.
                    PMOutProtocol.SHTLIR(reacts);

                    if (isLiked) {
                        PMSQLHandler.getInstance().unlikeShout(reacts.Id);
                        reacts.Likes -= 1;
                    }
                    else {
                        PMSQLHandler.getInstance().likeShout(reacts.Id);
                        reacts.Likes += 1;
                    }

                    refresh();
                }
            });

            final View.OnClickListener shoutOption = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ShoutCommentsView.this);
                    final AlertDialog alert = alertBuilder.create();
                    View av = mInflater.inflate(R.layout.alert_shout_options, (ViewGroup) rootView, false);
                    TextView title = (TextView) av.findViewById(R.id.text);
                    Button b1 = (Button) av.findViewById(R.id.button1);
                    Button b2 = (Button) av.findViewById(R.id.button2);
                    Button b3 = (Button) av.findViewById(R.id.button3);
                    title.setText("Shout Options");
                    if (reacts.PMiD.equalsIgnoreCase(PMTools.toHexString(PMMyself.getInstance().getPmid()))) {
                        b1.setVisibility(View.GONE);
                        b3.setText("Delete");
                        b3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Comment actions send both the comment Id and its parent
                                // Shout_Id.
                                PMOutProtocol.SHTRMR(reacts.Id, reacts.Shout_Id);
                                alert.dismiss();
                            }
                        });
                    }
                    else {
                        b1.setVisibility(View.VISIBLE);
                        b1.setText("Add this contact");
                        b1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PMOutProtocol.ADD(reacts.PMiD);
                                alert.dismiss();
                            }
                        });

                        b3.setText("Signal");
                        b3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PMOutProtocol.SHTSIG(reacts.Id, reacts.Shout_Id);
                                alert.dismiss();
                            }
                        });
                    }
                    b2.setText("Share");
                    b2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                            TweetComposer.Builder builder = null;
                            try {
                                String desc = reacts.Desc;
                                String payload = " ... #PeeeM #Shout";
                                if ((desc.length() + payload.length()) > 140)
                                    desc = desc.substring(0,  (140 - payload.length() - 23)) + payload;
                                else
                                    desc += payload;
                                // The text is the comment's own Desc, cut the same way as for the
                                // header, but the link uses Shout_Id, so sharing a comment points
                                // to its parent shout.
                                builder = new TweetComposer.Builder(ShoutCommentsView.this)
                                        .text(desc)
                                        .url(new URL("http://s.chatapp.example/s/?id=" + reacts.Shout_Id));
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }

                            builder.show();
                        }
                    });

                    alert.setView(av);
                    alert.show();
                }
            };

            holder.shoutOption.setOnClickListener(shoutOption);

            return convertView;
        }

        // Sticker comments use the same layout, like handling and options as text comments. They
        // differ only in how the description is drawn and in the hidden Share button.
        private View getCommentFLS(int position, final View convertView_, ViewGroup parent) {
            final View convertView;
            // We don't have an existing view, inflate a new one
            if (convertView_ == null) {
                convertView = mInflater.inflate(R.layout.row_shout_comment, parent, false);
                // Build a holder
                CommentViewHolder holder = new CommentViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.description = (TextView) convertView.findViewById(R.id.description);
                holder.plusButton = (TextView) convertView.findViewById(R.id.plusButton);
                holder.shoutOption = (ImageView) convertView.findViewById(R.id.shoutOption);
                holder.time_ago = (TextView) convertView.findViewById(R.id.time_ago);
                convertView.setTag(holder);
            } else {
                convertView = convertView_;
            }

            // Get the data
            CommentViewHolder holder = (CommentViewHolder) convertView.getTag();

            final Comment reacts = _shoutComments.Reacts[position];

            long Date = reacts.Date * 1000L;
            long curDate = System.currentTimeMillis();

            // Show our data
            holder.name.setText(PMEmojiSpannable.getSpannable(reacts.Name));
            // Desc goes to the sticker library's inlineStickers, which fills the description view
            // itself instead of going through PMEmojiSpannable.
            Fenravio.get().inlineStickers(holder.description, reacts.Desc);
            holder.plusButton.setText(new Integer(reacts.Likes).toString());
            CharSequence txt = DateUtils.getRelativeTimeSpanString(Date, curDate, DateUtils.SECOND_IN_MILLIS);
            holder.time_ago.setText(txt.toString());

            boolean shoutIsLiked = PMSQLHandler.getInstance().shoutIsLiked(reacts.Id);
            if (shoutIsLiked) {
                holder.plusButton.setBackgroundResource(R.drawable.shoutplusselected);
                holder.plusButton.setTextColor(Color.parseColor("#00caff"));
            }
            else {
                holder.plusButton.setBackgroundResource(R.drawable.shoutplus);
                holder.plusButton.setTextColor(Color.parseColor("#000000"));
            }

            final boolean isLiked = shoutIsLiked;

            holder.plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PMOutProtocol.SHTLIR(reacts);

                    if (isLiked) {
                        PMSQLHandler.getInstance().unlikeShout(reacts.Id);
                        reacts.Likes -= 1;
                    }
                    else {
                        PMSQLHandler.getInstance().likeShout(reacts.Id);
                        reacts.Likes += 1;
                    }

                    refresh();
                }
            });

            final View.OnClickListener shoutOption = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ShoutCommentsView.this);
                    final AlertDialog alert = alertBuilder.create();
                    View av = mInflater.inflate(R.layout.alert_shout_options, (ViewGroup) rootView, false);
                    TextView title = (TextView) av.findViewById(R.id.text);
                    Button b1 = (Button) av.findViewById(R.id.button1);
                    Button b2 = (Button) av.findViewById(R.id.button2);
                    Button b3 = (Button) av.findViewById(R.id.button3);
                    title.setText("Shout Options");
                    if (reacts.PMiD.equalsIgnoreCase(PMTools.toHexString(PMMyself.getInstance().getPmid()))) {
                        b1.setVisibility(View.GONE);
                        b3.setText("Delete");
                        b3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PMOutProtocol.SHTRMR(reacts.Id, reacts.Shout_Id);
                                alert.dismiss();
                            }
                        });
                    }
                    else {
                        b1.setVisibility(View.VISIBLE);
                        b1.setText("Add this contact");
                        b1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PMOutProtocol.ADD(reacts.PMiD);
                                alert.dismiss();
                            }
                        });

                        b3.setText("Signal");
                        b3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PMOutProtocol.SHTSIG(reacts.Id, reacts.Shout_Id);
                                alert.dismiss();
                            }
                        });
                    }
                    // Sticker comments cannot be shared
                    b2.setVisibility(View.GONE);

                    alert.setView(av);
                    alert.show();
                }
            };

            holder.shoutOption.setOnClickListener(shoutOption);

            return convertView;
        }

        @Override
        public int getCount() {
            // The extra row is the shout header, so an empty Reacts array still gives one row.
            return  _shoutComments.Reacts.length + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is reported disabled, so ListView treats none of them as a selectable
            // item. The buttons inside each row still handle their own clicks.
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return ShoutCommentsView.TYPE_SHOUT;
            }
            else {
                // Any Type other than "fls" (compared ignoring case) falls back to the text
                // layout.
                String type = _shoutComments.Reacts[position - 1].Type;
                if (type.equalsIgnoreCase("fls"))
                    return ShoutCommentsView.TYPE_COMMENT_FLS;
                return ShoutCommentsView.TYPE_COMMENT_TEXT;
            }
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {}

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {}

        @Override
        public int getViewTypeCount() {
            // Must equal the number of TYPE_ constants, since ListView keeps one recycling pool
            // per view type.
            return 3;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    };

    public void fetchComments() {
        PMDownload downloadShouts = new PMDownload(PeeeM.getAppContext()) {
            @Override
            public void downloadFailed(String e) {
                // A failure only logs and stops the spinner, so the list keeps what it showed
                // before.
                PMLog.d("PeeeM", "Download Failed: " + e);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void downloadUpdate(int p) {
                PMLog.d("PeeeM", "p: " + p);
            }

            @Override
            public void downloadFinished(byte[] data) {
                Gson gson = new Gson();
                // The bytes are decoded with the platform default charset and mapped by Gson onto
                // ShoutComment. Its field names must match the JSON keys exactly, including
                // capitals.
                _shoutComments = gson.fromJson(new String(data), ShoutComment.class);
                // The list is rebuilt before the spinner stops, so the new rows are in place when
                // the indicator disappears.
                refresh();
                refreshLayout.setRefreshing(false);
            }
        };
        // The shout id is appended to the download path. execute starts the transfer, and the
        // callbacks above report its outcome.
        downloadShouts.execute("http://shout.chatapp.example:4444/shout/" + _currentShoutId);
    }

    public void refresh() {
        // Reassigning the adapter makes the ListView re-read the count and every row, then the
        // view jumps to the newest comment. It runs after each download and after each comment
        // like.
        listView.setAdapter(mAdapter);
        scrollListViewToBottom();
    }

    /**
     * Shape of the downloaded JSON: the shout plus its comments, which are listed in array order
     * below the header.
     */
    private class ShoutComment {
        PMShoutView.ShoutWrapper Shout;
        Comment Reacts[];
    }

    /**
     * One comment as sent by the server. Date is in seconds, Type selects the layout, and Likes is
     * boxed, so the like handlers unbox and rebox it when they adjust the count.
     */
    public class Comment {
        public String Id;
        public String Shout_Id;
        public String PMiD;
        public String Name;
        public String Desc;
        public String Type;
        public Long Date;
        public Integer Likes;
    }
}
