/*
 * Shows a feed of cards in a RecyclerView, choosing a layout and a binding routine for each card
 * from its type and data. getItemViewType maps each FeedItem to a number, onCreateViewHolder
 * inflates the matching row from one of two layout families (picked by the host context's class
 * name), and onBindViewHolder sends the holder to a configure method that fills text, colours,
 * images and link buttons. Link taps can remove a card through removeItemAt, and card taps open a
 * detail screen through callDetailView, which passes the item in Global.detailFeedItem. The item
 * list is shared state: the add, remove and clear methods change it and then notify the
 * RecyclerView.
 */
package io.zalvania.ZalvaniaPlatform.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.joanzapata.iconify.widget.IconTextView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.zalvania.ZalvaniaPlatform.R;
import io.zalvania.ZalvaniaPlatform.activity.SingleCardActivity;
import io.zalvania.ZalvaniaPlatform.circle_transform.CircleTransform;
import io.zalvania.ZalvaniaPlatform.click_listener.ActionLinkClick;
import io.zalvania.ZalvaniaPlatform.click_listener.LinkClick;
import io.zalvania.ZalvaniaPlatform.event_listener.ActionLinkEventListener;
import io.zalvania.ZalvaniaPlatform.event_listener.LinkEventListener;
import io.zalvania.ZalvaniaPlatform.model.FeedItem;
import io.zalvania.ZalvaniaPlatform.theme.AppActionLink;
import io.zalvania.ZalvaniaPlatform.util.Global;
import io.zalvania.ZalvaniaPlatform.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the views of a story card: title, description, relative date, round icon, image with
     * its progress overlay, two link buttons, an overflow arrow, a divider line and an icon action
     * link. As a non-static inner class it can read the adapter's mContext, which the constructor
     * needs.
     */
    public class ViewHolder0 extends RecyclerView.ViewHolder {
        TextView title;
        TextView description;
        TextView date;
        ImageView icon;
        ImageView more;
        View line;
        TextView button1;
        TextView button2;
        ImageView media;
        CardView mCardView;
        ProgressBar progressBar;
        RelativeLayout progressContainer;
        IconTextView actionlink;

        public ViewHolder0(View itemView) {
            super(itemView);
            actionlink = (IconTextView) itemView.findViewById(R.id.actionlink);
            media = (ImageView) itemView.findViewById(R.id.media);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            more = (ImageView) itemView.findViewById(R.id.more);
            title = (TextView) itemView.findViewById(R.id.title);
            date = (TextView) itemView.findViewById(R.id.date);
            description = (TextView) itemView.findViewById(R.id.description);
            line = itemView.findViewById(R.id.line);
            button1 = (TextView) itemView.findViewById(R.id.button1);
            button2 = (TextView) itemView.findViewById(R.id.button2);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            progressContainer = (RelativeLayout) itemView.findViewById(R.id.progress_container);
            // When the inflated layout has no card_main view, a new CardView is created so that
            // later calls on mCardView (click listener, background colour) still have a target.
            // That card is not attached to itemView, so those calls show nothing for such a
            // layout.
            if (itemView.findViewById(R.id.card_main) != null) {
                mCardView = (CardView) itemView.findViewById(R.id.card_main);
            } else {
                mCardView = new CardView(mContext);
            }

            // The match is a substring of the host context's class name. When it contains
            // NotificationActivity, the description may grow to any number of lines and is not cut
            // off with an ellipsis.
            if (mContext.getClass().getName().contains("NotificationActivity")) {
                description.setMaxLines(Integer.MAX_VALUE);
                description.setEllipsize(null);
            }
        }
    }

    /**
     * Holders 1 to 4 and 7 look up no views, and their configure methods are empty, so those rows
     * show only the layout as inflated.
     */
    public class ViewHolder1 extends RecyclerView.ViewHolder {

        public ViewHolder1(View itemView) {
            super(itemView);
        }
    }

    public class ViewHolder2 extends RecyclerView.ViewHolder {

        public ViewHolder2(View itemView) {
            super(itemView);
        }
    }

    public class ViewHolder3 extends RecyclerView.ViewHolder {

        public ViewHolder3(View itemView) {
            super(itemView);
        }
    }

    public class ViewHolder4 extends RecyclerView.ViewHolder {

        public ViewHolder4(View itemView) {
            super(itemView);
        }
    }

    /**
     * Used for type 5, "basic" cards without a description key: a title and up to three link
     * buttons.
     */
    public class ViewHolder5 extends RecyclerView.ViewHolder {
        TextView title;
        TextView button1;
        TextView button2;
        TextView button3;
        CardView mCardView;

        public ViewHolder5(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            button1 = (TextView) itemView.findViewById(R.id.button1);
            button2 = (TextView) itemView.findViewById(R.id.button2);
            button3 = (TextView) itemView.findViewById(R.id.button3);
            if (itemView.findViewById(R.id.card_main) != null) {
                mCardView = (CardView) itemView.findViewById(R.id.card_main);
            } else {
                mCardView = new CardView(mContext);
            }
        }
    }

    /**
     * Used for type 6, "basic" cards that have a description key: the views of type 5 plus a
     * description.
     */
    public class ViewHolder6 extends RecyclerView.ViewHolder {
        TextView title;
        TextView button1;
        TextView button2;
        TextView button3;
        TextView description;
        CardView mCardView;

        public ViewHolder6(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            button1 = (TextView) itemView.findViewById(R.id.button1);
            button2 = (TextView) itemView.findViewById(R.id.button2);
            button3 = (TextView) itemView.findViewById(R.id.button3);
            description = (TextView) itemView.findViewById(R.id.description);
            if (itemView.findViewById(R.id.card_main) != null) {
                mCardView = (CardView) itemView.findViewById(R.id.card_main);
            } else {
                mCardView = new CardView(mContext);
            }
        }
    }


    /**
     * Serves null entries in the list, which getItemViewType maps to 7, and any other number
     * through the default branch of onCreateViewHolder.
     */
    public class ViewHolder7 extends RecyclerView.ViewHolder {

        public ViewHolder7(View itemView) {
            super(itemView);
        }
    }

    /**
     * The host context. Its class name selects the layout family and the description behaviour,
     * and it supplies resources, the image loaders and startActivity.
     */
    private Context mContext;
    /**
     * Positions from RecyclerView index straight into this list. A null entry is allowed and shows
     * as type 7.
     */
    private List<FeedItem> mFeedItemList;

    /**
     * Keeps the caller's list object itself, so clear, remove and add through this adapter change
     * the caller's list too. Changes the caller makes directly need a notify call before
     * RecyclerView sees them.
     */
    public RecyclerAdapter(Context context, List<FeedItem> mItemList) {
        mFeedItemList = mItemList;
        mContext = context;
    }

    /**
     * Starts with its own empty ArrayList, which addItemAtFirst and addItemAtLast then fill.
     */
    public RecyclerAdapter(Context context) {
        mFeedItemList = new ArrayList<>();
        mContext = context;
    }

    /**
     * RecyclerView calls this after onCreateViewHolder. The holder's view type picks both the cast
     * and the configure method. The casts hold because onCreateViewHolder builds the holder class
     * from the same type number. A type with no case is left unbound.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder customViewHolder, final int position) {

        final FeedItem mFeedItem = mFeedItemList.get(position);
        // Logs the view type and the item at every bind, at error level.
        Log.e("Dhims", "position: " + customViewHolder.getItemViewType());
        Log.e("mFeedItem", "by pos:: " + String.valueOf(mFeedItemList.get(position)));
        switch (customViewHolder.getItemViewType()) {
            case 0:
                ViewHolder0 vh0 = (ViewHolder0) customViewHolder;
                configureViewHolder0(vh0, position);
                break;
            case 1:
                ViewHolder1 vh1 = (ViewHolder1) customViewHolder;
                configureViewHolder1(vh1, position);
                break;
            case 2:
                ViewHolder2 vh2 = (ViewHolder2) customViewHolder;
                configureViewHolder2(vh2, position);
                break;
            case 3:
                ViewHolder3 vh3 = (ViewHolder3) customViewHolder;
                configureViewHolder3(vh3, position);
                break;
            case 4:
                ViewHolder4 vh4 = (ViewHolder4) customViewHolder;
                configureViewHolder4(vh4, position);
                break;
            case 5:
                ViewHolder5 vh5 = (ViewHolder5) customViewHolder;
                configureViewHolder5(vh5, position);
                break;
            case 6:
                ViewHolder6 vh6 = (ViewHolder6) customViewHolder;
                configureViewHolder6(vh6, position);
                break;
            case 7:
                ViewHolder7 vh7 = (ViewHolder7) customViewHolder;
                configureViewHolder7(vh7, position);
                break;
        }

    }


    /**
     * Returns the live list, not a copy. Adding to it without a notify call leaves the
     * RecyclerView out of step with the data.
     */
    public List<FeedItem> getFeedItemList() {
        return mFeedItemList;
    }

    /**
     * Behaves like List.get, so a position outside 0 to size minus 1 throws
     * IndexOutOfBoundsException.
     */
    public FeedItem getFeedItem(int position) {
        return mFeedItemList.get(position);
    }


    /*
    * Override to determine which layout to use
    * depending on type of card
    * */
    @Override
    public int getItemViewType(int position) {
        // The checks run in order: null gives 7; type "story" (any case) gives 0; "basic" whose
        // data has a description key gives 6, even if the value is empty; any other "basic" gives
        // 5; every other type gives 2. For example, type "Basic" with a description gives 6, and
        // type "video" gives 2. Types 1, 3 and 4 are never returned here.
        return mFeedItemList.get(position) == null ? 7 :
                mFeedItemList.get(position).getType().equalsIgnoreCase("story") ? 0 :
                        mFeedItemList.get(position).getType().equalsIgnoreCase("basic") && mFeedItemList.get(position).getData().has("description") ? 6 :
                        (mFeedItemList.get(position).getType().equalsIgnoreCase("basic") ? 5 : 2);

    }

    // Inflate a different layout depending on the view type
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The inflater comes from the parent's context, and attachToRoot is false because
        // RecyclerView attaches the row itself.
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View v;
        // Inside a host whose class name contains SingleCardActivity, the list_single_card_row
        // layouts are used; everywhere else the list_row layouts are used. The same type number
        // maps to the same holder class in both families.
        if (mContext.getClass().getName().contains("SingleCardActivity")) { //from Singlecard activity
            switch (viewType) {
                case 0:
                    v = inflater.inflate(R.layout.list_single_card_row1, viewGroup, false);
                    viewHolder = new ViewHolder0(v);
                    break;
                case 1:
                    v = inflater.inflate(R.layout.list_single_card_row2, viewGroup, false);
                    viewHolder = new ViewHolder1(v);
                    break;
                case 2:
                    v = inflater.inflate(R.layout.list_single_card_row3, viewGroup, false);
                    viewHolder = new ViewHolder2(v);
                    break;
                case 3:
                    v = inflater.inflate(R.layout.list_single_card_row4, viewGroup, false);
                    viewHolder = new ViewHolder3(v);
                    break;
                case 4:
                    v = inflater.inflate(R.layout.list_single_card_row5, viewGroup, false);
                    viewHolder = new ViewHolder4(v);
                    break;
                case 5:
                    v = inflater.inflate(R.layout.list_single_card_row6, viewGroup, false);
                    viewHolder = new ViewHolder5(v);
                    break;
                case 6:
                    v = inflater.inflate(R.layout.list_single_card_row7, viewGroup, false);
                    viewHolder = new ViewHolder6(v);
                    break;
                // Covers type 7 and any number not listed above.
                default:
                    v = inflater.inflate(R.layout.list_single_card_row8, viewGroup, false);
                    viewHolder = new ViewHolder7(v);
                    break;
            }
        } else {
            switch (viewType) {
                case 0:
                    v = inflater.inflate(R.layout.list_row1, viewGroup, false);
                    viewHolder = new ViewHolder0(v);
                    break;
                case 1:
                    v = inflater.inflate(R.layout.list_row2, viewGroup, false);
                    viewHolder = new ViewHolder1(v);
                    break;
                case 2:
                    v = inflater.inflate(R.layout.list_row3, viewGroup, false);
                    viewHolder = new ViewHolder2(v);
                    break;
                case 3:
                    v = inflater.inflate(R.layout.list_row4, viewGroup, false);
                    viewHolder = new ViewHolder3(v);
                    break;
                case 4:
                    v = inflater.inflate(R.layout.list_row5, viewGroup, false);
                    viewHolder = new ViewHolder4(v);
                    break;
                case 5:
                    v = inflater.inflate(R.layout.list_row6, viewGroup, false);
                    viewHolder = new ViewHolder5(v);
                    break;
                case 6:
                    v = inflater.inflate(R.layout.list_row7, viewGroup, false);
                    viewHolder = new ViewHolder6(v);
                    break;
                // Covers type 7 and any number not listed above.
                default:
                    v = inflater.inflate(R.layout.list_row8, viewGroup, false);
                    viewHolder = new ViewHolder7(v);
                    break;
            }
        }
        return viewHolder;
    }

    /**
     * Counts every entry, including null ones, which bind as empty type 7 rows.
     */
    @Override
    public int getItemCount() {
        return mFeedItemList.size();
    }

    /**
     * Converts set from dp to pixels for the current screen, then gives both the image and its
     * progress container that height. For example, 250 dp at density 3.0 becomes 750 px, and 0
     * collapses both views. Any exception is swallowed, which leaves the heights as they were.
     */
    private void hideShowImage(ViewHolder0 vh0, int set) {
        try {
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, set, vh0.itemView.getResources().getDisplayMetrics());
            vh0.media.getLayoutParams().height = height;
            vh0.progressContainer.getLayoutParams().height = height;
            vh0.media.requestLayout();
        } catch (Exception e) {
        }
    }

    /*
    * ViewType 0: story
    * */
    private void configureViewHolder0(final ViewHolder0 vh0, final int position) {
        // A tap anywhere on the card opens the detail view for the position captured at bind time.
        // removeItemAt rebinds the rows after a removed card, which renews this captured value.
        vh0.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callDetailView(position);
            }
        });

        final FeedItem mFeedItem = mFeedItemList.get(position);

        // optString returns an empty string for a missing key, so a card without a title or
        // description shows empty text instead of failing.
        vh0.title.setText(mFeedItem.getData().optString("title"));
        vh0.description.setText(mFeedItem.getData().optString("description"));

        // A recycled holder starts again from the layout's colours.
        vh0.mCardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.card_bg));
        vh0.title.setTextColor(mContext.getResources().getColor(R.color.text_dark));
        // Colours go through Color.parseColor, which takes forms such as "#RRGGBB" or "#AARRGGBB"
        // and throws IllegalArgumentException for other text; such a style, or one that is not an
        // object, keeps the layout's colours.
        try {
            if (mFeedItem.getData().has("style")) {
                if (mFeedItem.getData().optJSONObject("style").has("backgroundColor")) {
                    vh0.mCardView.setCardBackgroundColor(Color.parseColor(mFeedItem.getData().optJSONObject("style").optString("backgroundColor")));
                }
                if(mFeedItem.getData().optJSONObject("style").has("color")){
                    vh0.title.setTextColor(Color.parseColor(mFeedItem.getData().optJSONObject("style").optString("color")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The pattern expects a UTC timestamp with milliseconds and a literal trailing Z. The GMT
        // time zone keeps the parsed instant from shifting by the device's zone. Util.getTimeAgo
        // turns the result into relative text. When parsing fails, the text is cleared so a
        // recycled holder does not keep the previous card's date.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = sdf.parse(mFeedItem.getDate());
            vh0.date.setText(Util.getTimeAgo(date, mContext));
        } catch (ParseException e) {
            e.printStackTrace();
            vh0.date.setText("");
        }


        // A non-empty icon URL loads through Picasso: it shows the placeholder while loading, is
        // resized to 100x100, centre-cropped and cut into a circle, and shows the launcher icon if
        // loading fails.
        try {
            if (!mFeedItem.getData().optString("icon").isEmpty()) {
                Picasso
                        .with(mContext)
                        .load(mFeedItem.getData().optString("icon"))
                        .placeholder(R.drawable.icon_placeholder)
                        .error(R.drawable.ic_launcher)
                        .resize(100, 100)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(vh0.icon);
            } else {
                // With no icon URL, any pending load for this view is cancelled and then the
                // circular launcher icon is shown.
                Picasso.with(mContext).cancelRequest(vh0.icon);
                Picasso
                        .with(mContext)
                        .load(R.drawable.ic_launcher)
                        .transform(new CircleTransform())
                        .into(vh0.icon);
            }
        } catch (Exception e) {
            // Any exception while starting the icon load falls back to the same circular launcher
            // icon.
            e.printStackTrace();
            Picasso.with(mContext).cancelRequest(vh0.icon);
            Picasso
                    .with(mContext)
                    .load(R.drawable.ic_launcher)
                    .transform(new CircleTransform())
                    .into(vh0.icon);
        }


        if (mFeedItem.getData().has("actionlink")) {
            // Builds Iconify markup from the icon name. For example, icon "share" gives
            // "{fa-share}", which IconTextView draws as a FontAwesome glyph.
            vh0.actionlink.setText("{fa-" + mFeedItem.getData().optJSONObject("actionlink").optString("icon") + "}");
            vh0.actionlink.setVisibility(View.VISIBLE);
            vh0.actionlink.setClickable(true);

            // Theme colours for the action link are applied again on every bind, so a recycled
            // holder gets them too.
            AppActionLink.changeActionTextColor(mContext, vh0.actionlink);
            AppActionLink.changeActionBackgroundColor(mContext, vh0.actionlink);

            // The listener passed here takes no action of its own on the event.
            ActionLinkClick.onClickActionLink(mContext, vh0.actionlink, position, mFeedItem, "actionlink", new ActionLinkEventListener() {
                @Override
                public void onClickActionLinkEvent(Context mContext, View mView, int mPosition, FeedItem mFeedItem, String key, Object mEvent) {
                }
            });
        } else {
            // INVISIBLE keeps the link's space in the layout, unlike GONE.
            vh0.actionlink.setVisibility(View.INVISIBLE);
            vh0.actionlink.setClickable(false);
        }
        // Restores the 250 dp image height and shows the spinner before any load starts, because a
        // recycled holder may have been collapsed to 0 by an earlier card that had no image.
        hideShowImage(vh0,250);
        vh0.progressBar.setVisibility(View.VISIBLE);
        try {
            // Only media whose type is exactly "image" (case-sensitive equals) takes the loading
            // path.
            if (mFeedItem.getData().has("media") && mFeedItem.getData().optJSONObject("media").optString("type").equals("image")) {
                // The loader is chosen by the URL suffix. The check is case-sensitive, so a URL
                // ending in ".GIF" goes to Picasso, not Glide.
                if (mFeedItem.getData().optJSONObject("media").optJSONObject("data").optString("url").endsWith(".gif")) {
                    vh0.progressBar.setVisibility(View.VISIBLE);
                    // Glide decodes the animated image at 500x500, centre-cropped, with immediate
                    // priority. SOURCE caching keeps the original downloaded bytes on disk.
                    Glide.with(mContext)
                            .load(mFeedItem.getData().optJSONObject("media").optJSONObject("data").optString("url"))
                            .asGif().override(500, 500).centerCrop().priority(Priority.IMMEDIATE).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .listener(new RequestListener<String, GifDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    // Hides the spinner once the GIF is ready. Returning false
                                    // lets Glide still place the drawable into the media view.
                                    vh0.progressBar.setVisibility(View.INVISIBLE);
                                    return false;
                                }
                            })
                            .into(vh0.media);

                } else {
                    vh0.progressBar.setVisibility(View.VISIBLE);
                    // Still images load through Picasso, resized to 500x500 and centre-cropped.
                    // The callback hides the spinner on success.
                    Picasso
                            .with(mContext)
                            .load(mFeedItem.getData().optJSONObject("media").optJSONObject("data").optString("url"))
                            .resize(500, 500)
                            .centerCrop()
                            .into(vh0.media, new Callback() {
                                @Override
                                public void onSuccess() {
                                    vh0.progressBar.setVisibility(View.INVISIBLE);
                                }

                                // Failure does nothing here, so the spinner stays over the empty
                                // image area.
                                @Override
                                public void onError() {

                                }
                            });
                }
            } else {
                // For cards without image media, the pending Picasso load for this view is
                // cancelled, the image area collapses to 0 height and the spinner is hidden. The
                // action link is also hidden, which overrides the VISIBLE set earlier, so the
                // action link only appears on cards with an image.
                Picasso.with(mContext).cancelRequest(vh0.media);
                hideShowImage(vh0,0);
                vh0.progressBar.setVisibility(View.INVISIBLE);
                vh0.actionlink.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            // Reached, for example, when media has type "image" but its "data" is not an object:
            // optJSONObject returns null and optString then throws. Such a card is treated like
            // one with no image.
            Picasso.with(mContext).cancelRequest(vh0.media);
            hideShowImage(vh0,0);
            vh0.progressBar.setVisibility(View.INVISIBLE);
            vh0.actionlink.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }


        // Link buttons come from the "links" array. A JSONException from a malformed entry is
        // caught at the end of this block and logged, and the buttons keep whatever state the
        // steps before it had set.
        if (mFeedItem.getData().has("links")) {
            try {
                int size = mFeedItem.getData().getJSONArray("links").length();
                int btnMaxWidth = 0;
                if (size > 0) {
                    // With more than two links, a fixed 12 is subtracted. That equals the two-link
                    // case, because 25 / 2 is 12 in integer arithmetic.
                    if (size > 2) {
                        btnMaxWidth = (Util.getWidth(mContext) - 12);
                    } else {
                        // 25 / size is integer division: 1 link gives 25 and 2 give 12. The value
                        // is subtracted from Util.getWidth.
                        btnMaxWidth = (Util.getWidth(mContext) - (25 / size));
                    }
                    vh0.button1.setMaxWidth(btnMaxWidth);
                    vh0.button2.setMaxWidth(btnMaxWidth);
                }
                if (size > 0) {
                    vh0.line.setVisibility(View.VISIBLE);
                    vh0.button1.setVisibility(View.VISIBLE);
                    vh0.button2.setVisibility(View.VISIBLE);
                    vh0.more.setVisibility(View.VISIBLE);
                    // JSONArray.get returns JSONObject.NULL for a JSON null entry, and
                    // JSONObject.NULL.equals(null) is true, so this test fails for null entries. A
                    // null first link hides the line, both buttons and the arrow, then returns
                    // from configureViewHolder0.
                    if (!mFeedItem.getData().getJSONArray("links").get(0).equals(null)) {
                        vh0.button1.setText(mFeedItem.getData().getJSONArray("links").getJSONObject(0).optString("title").toUpperCase());
                        if (mFeedItem.getData().getJSONArray("links").getJSONObject(0).has("style") && mFeedItem.getData().getJSONArray("links").getJSONObject(0).getJSONObject("style").has("color")) {
                            // The button text colour comes from the link's own style.color,
                            // otherwise "#505050". It is set on every bind, so a recycled button
                            // does not keep an earlier link's colour.
                            vh0.button1.setTextColor(Color.parseColor(mFeedItem.getData().getJSONArray("links").getJSONObject(0).getJSONObject("style").getString("color")));
                        } else {
                            vh0.button1.setTextColor(Color.parseColor("#505050"));
                        }
                        // LinkClick gets the card position and link index 0. The callback removes
                        // this card when the event string equals "$card.dismiss", ignoring case.
                        LinkClick.onClickLink(mContext, vh0.button1, position, mFeedItem, "links", 0, new LinkEventListener() {
                            @Override
                            public void onClickLinkEvent(Context mContext, View mView, int mPosition, FeedItem mFeedItem, String key, int mLinkPosition, Object mEvent) {
                                if (((String) mEvent).equalsIgnoreCase("$card.dismiss")) {
                                    removeItemAt(mPosition);
                                }
                            }
                        });

                    } else {
                        vh0.line.setVisibility(View.GONE);
                        vh0.button1.setVisibility(View.GONE);
                        vh0.button2.setVisibility(View.GONE);
                        vh0.more.setVisibility(View.GONE);
                        return;

                    }
                    // The second button gets link index 1 and the same styling and dismiss
                    // handling as the first.
                    if (size >= 2) {

                        if (!mFeedItem.getData().getJSONArray("links").get(1).equals(null)) {
                            vh0.button2.setText(mFeedItem.getData().getJSONArray("links").getJSONObject(1).optString("title").toUpperCase());
                            if (mFeedItem.getData().getJSONArray("links").getJSONObject(1).has("style") && mFeedItem.getData().getJSONArray("links").getJSONObject(1).getJSONObject("style").has("color")) {
                                vh0.button2.setTextColor(Color.parseColor(mFeedItem.getData().getJSONArray("links").getJSONObject(1).getJSONObject("style").getString("color")));
                            } else {
                                vh0.button2.setTextColor(Color.parseColor("#505050"));
                            }
                            LinkClick.onClickLink(mContext, vh0.button2, position, mFeedItem, "links", 1, new LinkEventListener() {
                                @Override
                                public void onClickLinkEvent(Context mContext, View mView, int mPosition, FeedItem mFeedItem, String key, int mLinkPosition, Object mEvent) {
                                    if (((String) mEvent).equalsIgnoreCase("$card.dismiss")) {
                                        removeItemAt(mPosition);
                                    }
                                }
                            });
                        } else {
                            // A null second link hides button2 and the arrow, then returns, so no
                            // later links are offered.
                            vh0.button2.setVisibility(View.GONE);
                            vh0.more.setVisibility(View.GONE);
                            return;
                        }

                    } else {
                        // With exactly one link, button2 becomes INVISIBLE and keeps its width in
                        // the row; the basic cards use GONE here.
                        vh0.button2.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // A "links" array that is present but empty hides the line, both buttons and
                    // the arrow.
                    vh0.line.setVisibility(View.GONE);
                    vh0.button1.setVisibility(View.GONE);
                    vh0.button2.setVisibility(View.GONE);
                    vh0.more.setVisibility(View.GONE);
                }
                // The overflow arrow and its menu appear only when there are more than two links
                // and the third entry is not null.
                if (size > 2) {
                    if (!mFeedItem.getData().getJSONArray("links").get(2).equals(null)) {

                        vh0.more.setVisibility(View.VISIBLE);
                        vh0.more.setClickable(true);
                        // The popup and its list are built again on each bind, so the menu always
                        // matches this card's links. Only the arrow's click listener keeps a
                        // reference to the popup.
                        final PopupWindow popupWindow = new PopupWindow(mContext);
                        ArrayList<String> menuList = new ArrayList<>();
                        // Menu rows start at link index 2, so row i corresponds to link i + 2. A
                        // null entry hides the arrow and returns from the bind before the popup is
                        // attached.
                        for (int counter = 2; counter < size; counter++) {
                            if (mFeedItem.getData().getJSONArray("links").get(counter).equals(null)) {
                                vh0.more.setVisibility(View.GONE);
                                return;
                            }
                            menuList.add(mFeedItem.getData().getJSONArray("links").getJSONObject(counter).optString("title").toUpperCase());
                        }


                        // Menu titles are shown with the platform's one-line dropdown row layout.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                                android.R.layout.simple_dropdown_item_1line, menuList);
                        ListView listViewSort = new ListView(mContext);
                        listViewSort.setAdapter(adapter);
                        listViewSort.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int index,long id) {

                                // Closes the popup first. It then registers the chosen link on a
                                // throwaway TextView with index + 2 (the second menu row, index 1,
                                // is link 3), and callOnClick runs whatever click listener
                                // onClickLink set on it. The link is therefore handled as a button
                                // tap would be.
                                popupWindow.dismiss();
                                TextView moreTextView = new TextView(mContext);
                                LinkClick.onClickLink(mContext, moreTextView, position, mFeedItem, "links", (index + 2), new LinkEventListener() {
                                    @Override
                                    public void onClickLinkEvent(Context mContext, View mView, int mPosition, FeedItem mFeedItem, String key, int mLinkPosition, Object mEvent) {
                                        if (((String) mEvent).equalsIgnoreCase("$card.dismiss")) {
                                            removeItemAt(mPosition);
                                        }
                                    }
                                });
                                moreTextView.callOnClick();
                            }


                        });

                        // The popup is focusable so its list can take focus and the back key can
                        // dismiss it. It is 500 px wide and as tall as its rows.
                        popupWindow.setFocusable(true);
                        popupWindow.setWidth(500);
                        popupWindow.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
                        popupWindow.setContentView(listViewSort);

                        // Each tap on the arrow opens the menu as a dropdown anchored below the
                        // arrow.
                        vh0.more.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                popupWindow.showAsDropDown(vh0.more);
                            }
                        });
                    } else {
                        vh0.more.setVisibility(View.GONE);
                        vh0.more.setClickable(false);
                    }
                } else {
                    vh0.more.setVisibility(View.GONE);
                    vh0.more.setClickable(false);
                }
            } catch (JSONException e) {
                // Logs the failure. Views not yet updated keep the state from the holder's
                // previous bind.
                e.printStackTrace();
            }
        } else {
            // Without a "links" key, the whole button row and the arrow are hidden.
            vh0.line.setVisibility(View.GONE);
            vh0.button1.setVisibility(View.GONE);
            vh0.button2.setVisibility(View.GONE);
            vh0.more.setVisibility(View.GONE);
        }


    }

    /**
     * Empty: getItemViewType never returns 1.
     */
    private void configureViewHolder1(ViewHolder1 vh1, int position) {
    }

    /**
     * Empty: type 2 covers every type other than story and basic, and those cards show only their
     * inflated layout with no data.
     */
    private void configureViewHolder2(ViewHolder2 vh2, int position) {
    }

    /**
     * Empty: getItemViewType never returns 3.
     */
    private void configureViewHolder3(ViewHolder3 vh3, int position) {
    }

    /**
     * Empty: getItemViewType never returns 4.
     */
    private void configureViewHolder4(ViewHolder4 vh4, int position) {
    }

    /*
    * ViewType 5: basic cards
    * */
    private void configureViewHolder5(final ViewHolder5 vh5, final int position) {
        // A tap on the card opens the detail view for the position captured at this bind.
        vh5.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callDetailView(position);
            }
        });

        final FeedItem mFeedItem = mFeedItemList.get(position);
        vh5.title.setText(mFeedItem.getData().optString("title"));


        // Resets to the layout's colours before applying the item style, so a recycled holder does
        // not keep an earlier card's style. A bad colour string or a style that is not an object
        // is caught and logged.
        vh5.mCardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.card_bg));
        vh5.title.setTextColor(mContext.getResources().getColor(R.color.text_dark));
        try {
            if (mFeedItem.getData().has("style")) {
                if (mFeedItem.getData().optJSONObject("style").has("backgroundColor")) {
                    vh5.mCardView.setCardBackgroundColor(Color.parseColor(mFeedItem.getData().optJSONObject("style").optString("backgroundColor")));
                }
                if(mFeedItem.getData().optJSONObject("style").has("color")){
                    vh5.title.setTextColor(Color.parseColor(mFeedItem.getData().optJSONObject("style").optString("color")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unlike the story card, basic cards show up to three links as separate buttons and have
        // no overflow menu, so any link past index 2 is not shown.
        if (mFeedItem.getData().has("links")) {
            try {
                int size = mFeedItem.getData().getJSONArray("links").length();
                // Worked values for the subtraction: one link subtracts 25, two subtract 12, three
                // subtract 8, four subtract 6.
                if (size > 0) {
                    // Width minus 25 / size, using integer division.
                    vh5.button1.setMaxWidth((Util.getWidth(mContext) - (25 / size)));
                    vh5.button2.setMaxWidth((Util.getWidth(mContext) - (25 / size)));
                    vh5.button3.setMaxWidth((Util.getWidth(mContext) - (25 / size)));
                }

                // Buttons follow the link count: one link shows button1, two add button2, three or
                // more add button3. Unused buttons are GONE. Each button gets its title in upper
                // case, its colour, and dismiss handling for its link index.
                if (size > 0) {
                    vh5.button1.setVisibility(View.VISIBLE);
                    vh5.button1.setText(mFeedItem.getData().getJSONArray("links").getJSONObject(0).optString("title").toUpperCase());
                    if (mFeedItem.getData().getJSONArray("links").getJSONObject(0).has("style") && mFeedItem.getData().getJSONArray("links").getJSONObject(0).getJSONObject("style").has("color")) {
                        vh5.button1.setTextColor(Color.parseColor(mFeedItem.getData().getJSONArray("links").getJSONObject(0).getJSONObject("style").getString("color")));
                    } else {
                        vh5.button1.setTextColor(Color.parseColor("#505050"));
                    }
                    LinkClick.onClickLink(mContext, vh5.button1, position, mFeedItem, "links", 0, new LinkEventListener() {
                        @Override
                        public void onClickLinkEvent(Context mContext, View mView, int mPosition, FeedItem mFeedItem, String key, int mLinkPosition, Object mEvent) {
                            if (((String) mEvent).equalsIgnoreCase("$card.dismiss")) {
                                removeItemAt(mPosition);
                            }
                        }
                    });
                    if (size >= 2) {
                        vh5.button2.setVisibility(View.VISIBLE);
                        vh5.button2.setText(mFeedItem.getData().getJSONArray("links").getJSONObject(1).optString("title").toUpperCase());
                        if (mFeedItem.getData().getJSONArray("links").getJSONObject(1).has("style") && mFeedItem.getData().getJSONArray("links").getJSONObject(1).getJSONObject("style").has("color")) {
                            vh5.button2.setTextColor(Color.parseColor(mFeedItem.getData().getJSONArray("links").getJSONObject(1).getJSONObject("style").getString("color")));
                        } else {
                            vh5.button2.setTextColor(Color.parseColor("#505050"));
                        }
                        LinkClick.onClickLink(mContext, vh5.button2, position, mFeedItem, "links", 1, new LinkEventListener() {
                            @Override
                            public void onClickLinkEvent(Context mContext, View mView, int mPosition, FeedItem mFeedItem, String key, int mLinkPosition, Object mEvent) {
                                if (((String) mEvent).equalsIgnoreCase("$card.dismiss")) {
                                    removeItemAt(mPosition);
                                }
                            }
                        });
                    } else {
                        // GONE gives up the button's space, so the remaining buttons close the
                        // gap.
                        vh5.button2.setVisibility(View.GONE);
                    }
                    if (size >= 3) {
                        vh5.button3.setVisibility(View.VISIBLE);
                        vh5.button3.setText(mFeedItem.getData().getJSONArray("links").getJSONObject(2).optString("title").toUpperCase());
                        if (mFeedItem.getData().getJSONArray("links").getJSONObject(2).has("style") && mFeedItem.getData().getJSONArray("links").getJSONObject(2).getJSONObject("style").has("color")) {
                            vh5.button3.setTextColor(Color.parseColor(mFeedItem.getData().getJSONArray("links").getJSONObject(2).getJSONObject("style").getString("color")));
                        } else {
                            vh5.button3.setTextColor(Color.parseColor("#505050"));
                        }
                        LinkClick.onClickLink(mContext, vh5.button3, position, mFeedItem, "links", 2, new LinkEventListener() {
                            @Override
                            public void onClickLinkEvent(Context mContext, View mView, int mPosition, FeedItem mFeedItem, String key, int mLinkPosition, Object mEvent) {
                                if (((String) mEvent).equalsIgnoreCase("$card.dismiss")) {
                                    removeItemAt(mPosition);
                                }
                            }
                        });
                    } else {
                        vh5.button3.setVisibility(View.GONE);
                    }
                } else {
                    // An empty links array hides all three buttons.
                    vh5.button1.setVisibility(View.GONE);
                    vh5.button2.setVisibility(View.GONE);
                    vh5.button3.setVisibility(View.GONE);

                }
            } catch (JSONException e) {
                // A JSONException, such as a link that is not an object, is logged, and the
                // buttons keep whatever state was set before it.
                e.printStackTrace();
            }
        } else {
            // Without a "links" key, no buttons are shown.
            vh5.button1.setVisibility(View.GONE);
            vh5.button2.setVisibility(View.GONE);
            vh5.button3.setVisibility(View.GONE);
        }
    }

    /*
    * ViewType 6: basic cards with description
    * */
    private void configureViewHolder6(final ViewHolder6 vh6, final int position) {
        // A tap on the card opens the detail view for the position captured at this bind.
        vh6.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callDetailView(position);
            }
        });

        final FeedItem mFeedItem = mFeedItemList.get(position);


        vh6.title.setText(mFeedItem.getData().optString("title"));
        vh6.description.setText(mFeedItem.getData().optString("description"));


        vh6.mCardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.card_bg));
        vh6.title.setTextColor(mContext.getResources().getColor(R.color.text_dark));
        // The description starts from the layout's gray text colour, while the title starts from
        // the dark one.
        vh6.description.setTextColor(mContext.getResources().getColor(R.color.text_gray));
        try {
            if (mFeedItem.getData().has("style")) {
                if (mFeedItem.getData().optJSONObject("style").has("backgroundColor")) {
                    vh6.mCardView.setCardBackgroundColor(Color.parseColor(mFeedItem.getData().optJSONObject("style").optString("backgroundColor")));
                }
                // A single style.color colours both the title and the description.
                if(mFeedItem.getData().optJSONObject("style").has("color")){
                    vh6.title.setTextColor(Color.parseColor(mFeedItem.getData().optJSONObject("style").optString("color")));
                    vh6.description.setTextColor(Color.parseColor(mFeedItem.getData().optJSONObject("style").optString("color")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The link handling here matches configureViewHolder5: up to three buttons, chosen by link
        // count, with dismiss handling for each.
        if (mFeedItem.getData().has("links")) {
            try {
                int size = mFeedItem.getData().getJSONArray("links").length();
                if (size > 0) {
                    vh6.button1.setMaxWidth((Util.getWidth(mContext) - (25 / size)));
                    vh6.button2.setMaxWidth((Util.getWidth(mContext) - (25 / size)));
                    vh6.button3.setMaxWidth((Util.getWidth(mContext) - (25 / size)));
                }

                if (size > 0) {
                    vh6.button1.setVisibility(View.VISIBLE);
                    vh6.button1.setText(mFeedItem.getData().getJSONArray("links").getJSONObject(0).optString("title").toUpperCase());
                    if (mFeedItem.getData().getJSONArray("links").getJSONObject(0).has("style") && mFeedItem.getData().getJSONArray("links").getJSONObject(0).getJSONObject("style").has("color")) {
                        vh6.button1.setTextColor(Color.parseColor(mFeedItem.getData().getJSONArray("links").getJSONObject(0).getJSONObject("style").getString("color")));
                    } else {
                        vh6.button1.setTextColor(Color.parseColor("#505050"));
                    }
                    LinkClick.onClickLink(mContext, vh6.button1, position, mFeedItem, "links", 0, new LinkEventListener() {
                        @Override
                        public void onClickLinkEvent(Context mContext, View mView, int mPosition, FeedItem mFeedItem, String key, int mLinkPosition, Object mEvent) {
                            if (((String) mEvent).equalsIgnoreCase("$card.dismiss")) {
                                removeItemAt(mPosition);
                            }
                        }
                    });
                    if (size >= 2) {
                        vh6.button2.setVisibility(View.VISIBLE);
                        vh6.button2.setText(mFeedItem.getData().getJSONArray("links").getJSONObject(1).optString("title").toUpperCase());
                        if (mFeedItem.getData().getJSONArray("links").getJSONObject(1).has("style") && mFeedItem.getData().getJSONArray("links").getJSONObject(1).getJSONObject("style").has("color")) {
                            vh6.button2.setTextColor(Color.parseColor(mFeedItem.getData().getJSONArray("links").getJSONObject(1).getJSONObject("style").getString("color")));
                        } else {
                            vh6.button2.setTextColor(Color.parseColor("#505050"));
                        }
                        LinkClick.onClickLink(mContext, vh6.button2, position, mFeedItem, "links", 1, new LinkEventListener() {
                            @Override
                            public void onClickLinkEvent(Context mContext, View mView, int mPosition, FeedItem mFeedItem, String key, int mLinkPosition, Object mEvent) {
                                if (((String) mEvent).equalsIgnoreCase("$card.dismiss")) {
                                    removeItemAt(mPosition);
                                }
                            }
                        });
                    } else {
                        vh6.button2.setVisibility(View.GONE);
                    }
                    if (size >= 3) {
                        vh6.button3.setVisibility(View.VISIBLE);
                        vh6.button3.setText(mFeedItem.getData().getJSONArray("links").getJSONObject(2).optString("title").toUpperCase());
                        if (mFeedItem.getData().getJSONArray("links").getJSONObject(2).has("style") && mFeedItem.getData().getJSONArray("links").getJSONObject(2).getJSONObject("style").has("color")) {
                            vh6.button3.setTextColor(Color.parseColor(mFeedItem.getData().getJSONArray("links").getJSONObject(2).getJSONObject("style").getString("color")));
                        } else {
                            vh6.button3.setTextColor(Color.parseColor("#505050"));
                        }
                        LinkClick.onClickLink(mContext, vh6.button3, position, mFeedItem, "links", 2, new LinkEventListener() {
                            @Override
                            public void onClickLinkEvent(Context mContext, View mView, int mPosition, FeedItem mFeedItem, String key, int mLinkPosition, Object mEvent) {
                                if (((String) mEvent).equalsIgnoreCase("$card.dismiss")) {
                                    removeItemAt(mPosition);
                                }
                            }
                        });
                    } else {
                        vh6.button3.setVisibility(View.GONE);
                    }
                } else {
                    vh6.button1.setVisibility(View.GONE);
                    vh6.button2.setVisibility(View.GONE);
                    vh6.button3.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Without a "links" key, no buttons are shown.
            vh6.button1.setVisibility(View.GONE);
            vh6.button2.setVisibility(View.GONE);
            vh6.button3.setVisibility(View.GONE);
        }
    }

    /*
    * ViewType 7: no card
    * */
    private void configureViewHolder7(ViewHolder7 vh7, int position) {

    }

    /**
     * Clears the backing list (the caller's own list when one was passed in) and redraws every
     * row.
     */
    public void removeAllItems() {
        mFeedItemList.clear();
        notifyDataSetChanged();
    }

    /**
     * notifyItemRemoved animates the removal. notifyItemRangeChanged then rebinds the rows from
     * this position on, so the positions captured in their click listeners move down by one. For
     * example, after removing position 2 of 5, the items formerly at 3 and 4 rebind as 2 and 3. An
     * out-of-range position throws, as List.remove does.
     */
    public void removeItemAt(int position) {
        mFeedItemList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mFeedItemList.size());
    }

    /**
     * Merges by _id. An incoming item whose id matches an existing one replaces it in place; the
     * others are appended in incoming order. For example, existing [a, b] plus incoming [b2, c],
     * where b2 shares b's id, gives [a, b2, c]. Incoming items are compared only with the existing
     * list, so two incoming items with the same id are both appended.
     */
    public void addItemAtLast(List<FeedItem> feedItemList) {

        List<FeedItem> uniqueList = new ArrayList<>();
        for (int counterI = 0; counterI < feedItemList.size(); counterI++) {
            Boolean isUnique = true;
            for (int counterJ = 0; counterJ < mFeedItemList.size(); counterJ++) {
                if (mFeedItemList.get(counterJ).get_id().equals(feedItemList.get(counterI).get_id())) {
                    mFeedItemList.set(counterJ, feedItemList.get(counterI));
                    isUnique = false;
                    break;
                }
            }
            if (isUnique) {
                uniqueList.add(feedItemList.get(counterI));
            }
        }
        mFeedItemList.addAll(uniqueList);

        notifyDataSetChanged();
    }

    /**
     * With an empty list, all incoming items are inserted as they are, with no id check.
     */
    public void addItemAtFirst(List<FeedItem> feedItemList) {
        if (mFeedItemList.size() == 0) {
            mFeedItemList.addAll(0, feedItemList);
            notifyDataSetChanged();
        } else {
            // Otherwise it merges by _id as addItemAtLast does, but new items go to the front in
            // their incoming order. For example, existing [a, b] plus incoming [c, a2, d], where
            // a2 shares a's id, gives [c, d, a2, b].
            List<FeedItem> uniqueList = new ArrayList<>();
            for (int counterI = 0; counterI < feedItemList.size(); counterI++) {
                Boolean isUnique = true;
                for (int counterJ = 0; counterJ < mFeedItemList.size(); counterJ++) {
                    if (mFeedItemList.get(counterJ).get_id().equals(feedItemList.get(counterI).get_id())) {
                        mFeedItemList.set(counterJ, feedItemList.get(counterI));
                        isUnique = false;
                        break;
                    }
                }
                if (isUnique) {
                    uniqueList.add(feedItemList.get(counterI));
                }
            }
            mFeedItemList.addAll(0, uniqueList);
            notifyDataSetChanged();
        }
    }

    /**
     * The item goes to the next screen through the static Global.detailFeedItem; the Intent extra
     * carries only the key string "detailFeedItem". No new-task flag is set, so mContext must be
     * an Activity context for startActivity to work.
     */
    public void callDetailView(int position) {
        Global.detailFeedItem = mFeedItemList.get(position);
        Intent mIntent = new Intent(mContext, SingleCardActivity.class);
        mIntent.putExtra("FeedItem", "detailFeedItem");
        mContext.startActivity(mIntent);
    }

}
