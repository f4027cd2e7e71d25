/*
 * RecyclerView holder that declares image, text, card and layout fields. The constructor only
 * hands the view to the superclass and assigns none of these fields, so each one starts null until
 * it is assigned.
 */
package io.zalvania.ZalvaniaPlatform.views;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomViewHolder extends RecyclerView.ViewHolder {
    protected ImageView imageView,iv_msg;
    protected ImageView imageView_icon;
    protected TextView textView,txt_time;
    protected TextView textView_desc;
    CardView card_main,card2,card3,card4;
    LinearLayout ly_sub;
    public CustomViewHolder(View view) {
        super(view);

    }
}
