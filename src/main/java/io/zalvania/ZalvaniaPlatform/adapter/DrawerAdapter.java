/*
 * Drives an ExpandableListView navigation drawer. Group 0 is always a profile header, and every
 * later group is a menu row with an optional icon and child rows looked up by its title. Text and
 * colours come from the "options.header" and "options.menu" objects of headerConfig when it is
 * present; otherwise the header reads the stored LOGIN_USER JSON and rows use fixed grey. The
 * public isShowInfo flag, flipped by the header's arrow, switches to an info mode: children are
 * hidden, groups 1 to 3 are relabelled About, Support Chat and Logout, and all others are hidden.
 * Each flip collapses every group and calls notifyDataSetChanged so all rows are rebuilt under the
 * new flag.
 */
package io.zalvania.ZalvaniaPlatform.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.squareup.picasso.Picasso;

import io.zalvania.ZalvaniaPlatform.R;
import io.zalvania.ZalvaniaPlatform.activity.MainActivity;
import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DrawerAdapter extends BaseExpandableListAdapter {

    /**
     * Used to inflate layouts, read shared preferences, give Picasso its context, and reach
     * MainActivity.loadData from the retry button.
     */
    private Context _context;
    private List<String> _listDataHeader; // header titles
    /**
     * Parallel to _listDataHeader by index; an empty string means the row keeps the layout's
     * default icon text.
     */
    private List<String> _listDataHeaderIcon; // Icon
    /**
     * Maps each header title to its child labels; getChild and getChildrenCount dereference the
     * lookup with no null check, so a title missing from the map throws.
     */
    private HashMap<String, List<String>> _listDataChild;
    /**
     * When null, every colour and header text falls back to the LOGIN_USER preference and the
     * fixed grey #505050.
     */
    private JSONObject headerConfig;
    /**
     * Fixed at construction; only decides whether the header's ly_error panel is shown.
     */
    private boolean isShowErrorLayout;
    /**
     * Public and toggled by the header arrow; when true, the list shows only the header plus the
     * About, Support Chat and Logout rows.
     */
    public boolean isShowInfo = false;

    public DrawerAdapter(Context context, List<String> listDataHeader,
                         List<String> listDataHeaderIcon,
                         HashMap<String, List<String>> listChildData,
                         JSONObject headerConfig, boolean isShowError) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataHeaderIcon = listDataHeaderIcon;
        this._listDataChild = listChildData;
        this.headerConfig = headerConfig;
        this.isShowErrorLayout = isShowError;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children are found by title, not by position, so two groups with the same title share
        // one child list.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);

        // Child rows reuse convertView, unlike group rows, which are inflated fresh on every call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.drawer_list_sub_group_item, null);
        }

        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.lblListItem);

        txtListChild.setText("   -   " + childText);
        if (headerConfig != null) {
            try {
                // A missing "options" or "menu" object yields null and a NullPointerException, and
                // an empty or malformed colour makes parseColor throw; both are swallowed, so the
                // text keeps whatever colour the view already had, possibly one left on a recycled
                // view.
                txtListChild.setTextColor(Color.parseColor(headerConfig.optJSONObject("options").optJSONObject("menu").optString("color")));
            }
            catch (Exception e) {
            }
        }
        else {
            txtListChild.setTextColor(Color.parseColor("#505050"));
        }

        // Info mode hides every child row, so expanded groups show nothing under them.
        if(isShowInfo){
            convertView.setVisibility(View.GONE);
        }
        else{
            convertView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // The count includes the header at position 0, so menu entries start at index 1.
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, final ViewGroup parent) {

        // The header is inflated anew on every call, so its text, image and listeners are all
        // rebuilt after each notifyDataSetChanged.
        if (groupPosition == 0) {

            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.drawer_header_layout, null);

            final ImageView headerBg = (ImageView) convertView
                    .findViewById(R.id.headerBg);

            final TextView txtName = (TextView) convertView
                    .findViewById(R.id.txtName);

            final TextView txtType = (TextView) convertView
                    .findViewById(R.id.txtType);
            // This outer catch mainly covers the LOGIN_USER branch, where getString and
            // getJSONObject throw on missing keys and leave the remaining fields as inflated.
            try {

                if (headerConfig != null) {
                    // optString returns an empty string for a missing "line1" or "line2", so the
                    // header shows blank lines rather than failing.
                    txtName.setText(headerConfig.optJSONObject("options").optJSONObject("header").optString("line1"));
                    txtType.setText(headerConfig.optJSONObject("options").optJSONObject("header").optString("line2"));
                    try {
                        txtName.setTextColor(Color.parseColor(headerConfig.optJSONObject("options").optJSONObject("header").optString("color")));
                        txtType.setTextColor(Color.parseColor(headerConfig.optJSONObject("options").optJSONObject("header").optString("color")));
                    }
                    catch (Exception e) {
                    }
                    try {
                        // The bundled bg drawable is the default; when "header" has a "background"
                        // key, the image is cleared and Picasso loads that string into the view
                        // asynchronously.
                        headerBg.setImageResource(R.drawable.bg);
                        if (headerConfig.optJSONObject("options").optJSONObject("header").has("background")) {
                            headerBg.setImageDrawable(null);
                            Picasso.with(_context).load(headerConfig.optJSONObject("options").optJSONObject("header").optString("background")).into(headerBg);
                        }
                        else {
                            headerBg.setImageResource(R.drawable.bg);
                        }
                    } catch (Exception e) {
                        // Any failure in the background setup, such as a missing "header" object,
                        // falls back to the bundled image.
                        e.printStackTrace();
                        headerBg.setImageResource(R.drawable.bg);
                    }
                }
                else {
                    // Without headerConfig, the header shows data.name and data.partner.name from
                    // the LOGIN_USER JSON saved in preferences.
                    if (SharedPrefsUtils.getStringPreference(_context, "LOGIN_USER") != null) {
                        JSONObject jsonObject = new JSONObject(SharedPrefsUtils.getStringPreference(_context, "LOGIN_USER"));
                        if (jsonObject != null && jsonObject.has("data")) {
                            txtName.setText(jsonObject.getJSONObject("data").getString("name"));
                            txtType.setText(jsonObject.getJSONObject("data").getJSONObject("partner").getString("name"));
                        }
                    }
                    headerBg.setImageResource(R.drawable.bg);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            final ImageView imgInfo = (ImageView) convertView
                    .findViewById(R.id.imgInfo);

            // The up arrow marks info mode and the down arrow marks normal mode.
            if (isShowInfo) {
                imgInfo.setImageResource(R.drawable.img_up);
            } else {
                imgInfo.setImageResource(R.drawable.img_down);
            }

            LinearLayout ly_error = (LinearLayout) convertView
                    .findViewById(R.id.ly_error);

            if (isShowErrorLayout) {
                ly_error.setVisibility(View.VISIBLE);
            } else {
                ly_error.setVisibility(View.GONE);
            }

            ImageView try_again = (ImageView) convertView
                    .findViewById(R.id.try_again);

            // The retry button only acts when the context is MainActivity, asking it to reload the
            // drawer data.
            try_again.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_context instanceof MainActivity) {
                        ((MainActivity) _context).loadData();
                    }
                }
            });

            imgInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Parent is the ExpandableListView hosting this adapter; every group is
                    // collapsed first so no group is left expanded when the row set changes.
                    ExpandableListView mExpandableListView = (ExpandableListView) parent;
                    // Collapse all groups
                    int count = getGroupCount();
                    for (int i = 0; i < count; i++)
                        mExpandableListView.collapseGroup(i);


                    // The arrow is updated at once, but notifyDataSetChanged then redraws every
                    // row, including this header, which reads the new isShowInfo value.
                    if(isShowInfo) {
                        isShowInfo = false;
                        imgInfo.setImageResource(R.drawable.img_down);
                        DrawerAdapter.this.notifyDataSetChanged();
                    }
                    else{
                        isShowInfo = true;
                        imgInfo.setImageResource(R.drawable.img_up);
                        DrawerAdapter.this.notifyDataSetChanged();
                    }

                }
            });
        }
        else {

            // Menu rows are likewise inflated fresh each call and ignore convertView.
            String headerTitle = (String) getGroup(groupPosition);

            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.drawer_list_group_item, null);

            TextView lblListHeader = (TextView) convertView
                    .findViewById(R.id.lblListHeader);
            lblListHeader.setText(headerTitle);

            IconTextView lblListHeaderIcon = (IconTextView) convertView
                    .findViewById(R.id.lblListHeaderIcon);
            // An icon name such as "home" becomes the Iconify markup "{fa-home}"; an empty name
            // leaves the layout's own icon text.
            if (_listDataHeaderIcon.get(groupPosition).length() > 0) {
                lblListHeaderIcon.setText("{fa-" + _listDataHeaderIcon.get(groupPosition) + "}");
            }


            ImageView lblListHeaderIndicator = (ImageView) convertView
                    .findViewById(R.id.lblListHeaderIndicator);

            // The arrow appears only for groups that have children, pointing up when expanded and
            // down when collapsed.
            if (getChildrenCount(groupPosition) > 0) {
                if (isExpanded) {
                    lblListHeaderIndicator.setImageResource(R.drawable.img_up);
                } else {
                    lblListHeaderIndicator.setImageResource(R.drawable.img_down);
                }
                lblListHeaderIndicator.setVisibility(View.VISIBLE);
            } else {
                lblListHeaderIndicator.setVisibility(View.GONE);
            }


            // Because position 0 is the header, a stored 0 means no highlight. For example, a
            // stored 2 paints group 2 in #4285f4, while other rows get the menu colour or #505050.
            int selectedItem = SharedPrefsUtils.getIntegerPreference(_context, "DRAWER_SELECTED_POSITION", 0);
            if (selectedItem != 0 && selectedItem == groupPosition) {
                lblListHeader.setTextColor(Color.parseColor("#4285f4"));
                lblListHeaderIcon.setTextColor(Color.parseColor("#4285f4"));
                lblListHeaderIndicator.setColorFilter(Color.parseColor("#4285f4"));
            } else {
                if (headerConfig != null) {
                    try {
                        lblListHeader.setTextColor(Color.parseColor(headerConfig.optJSONObject("options").optJSONObject("menu").optString("color")));
                        lblListHeaderIcon.setTextColor(Color.parseColor(headerConfig.optJSONObject("options").optJSONObject("menu").optString("color")));
                        lblListHeaderIndicator.setColorFilter(Color.parseColor(headerConfig.optJSONObject("options").optJSONObject("menu").optString("color")));
                    }
                    catch (Exception e) {
                    }
                }
                else {

                    lblListHeader.setTextColor(Color.parseColor("#505050"));
                    lblListHeaderIcon.setTextColor(Color.parseColor("#505050"));
                    lblListHeaderIndicator.setColorFilter(Color.parseColor("#505050"));
                }
            }

            // In info mode, groups 1, 2 and 3 are relabelled whatever their titles. With six
            // groups, for example, rows 4 and 5 are hidden, and the indicator disappears on every
            // row.
            if(isShowInfo){

                if(groupPosition == 1){
                    if (headerConfig != null) {
                        try
                        {
                            // Labels are set before parseColor is reached, so a bad menu colour
                            // still leaves the About text and icon in place.
                            lblListHeader.setText("About");
                            lblListHeaderIcon.setText("{fa-info}");
                            lblListHeader.setTextColor(Color.parseColor(headerConfig.optJSONObject("options").optJSONObject("menu").optString("color")));
                            lblListHeaderIcon.setTextColor(Color.parseColor(headerConfig.optJSONObject("options").optJSONObject("menu").optString("color")));
                            lblListHeaderIndicator.setColorFilter(Color.parseColor(headerConfig.optJSONObject("options").optJSONObject("menu").optString("color")));
                        }
                        catch (Exception e) {
                        }
                    }
                    else {
                        lblListHeader.setText("About");
                        lblListHeader.setTextColor(Color.parseColor("#505050"));
                        lblListHeaderIcon.setTextColor(Color.parseColor("#505050"));
                        lblListHeaderIcon.setText("{fa-info}");
                        lblListHeaderIndicator.setColorFilter(Color.parseColor("#505050"));
                    }
                }
                else if(groupPosition == 2) {
                    if (headerConfig != null) {

                        try {
                            lblListHeader.setText("Support Chat");
                            lblListHeaderIcon.setText("{fa-comments}");
                            lblListHeader.setTextColor(Color.parseColor(headerConfig.optJSONObject("options").optJSONObject("menu").optString("color")));
                            lblListHeaderIcon.setTextColor(Color.parseColor(headerConfig.optJSONObject("options").optJSONObject("menu").optString("color")));
                            lblListHeaderIndicator.setColorFilter(Color.parseColor(headerConfig.optJSONObject("options").optJSONObject("menu").optString("color")));
                        }
                        catch (Exception e) {
                        }
                    }
                    else {
                        lblListHeader.setText("Support Chat");
                        lblListHeader.setTextColor(Color.parseColor("#505050"));
                        lblListHeaderIcon.setTextColor(Color.parseColor("#505050"));
                        lblListHeaderIcon.setText("{fa-comments}");
                        lblListHeaderIndicator.setColorFilter(Color.parseColor("#505050"));
                    }
                }
                else if(groupPosition == 3){
                    if (headerConfig != null) {
                        try {
                            lblListHeader.setText("Logout");
                            lblListHeaderIcon.setText("{fa-sign-out}");
                            lblListHeader.setTextColor(Color.parseColor(headerConfig.optJSONObject("options").optJSONObject("menu").optString("color")));
                            lblListHeaderIcon.setTextColor(Color.parseColor(headerConfig.optJSONObject("options").optJSONObject("menu").optString("color")));
                            lblListHeaderIndicator.setColorFilter(Color.parseColor(headerConfig.optJSONObject("options").optJSONObject("menu").optString("color")));
                        }
                        catch (Exception e) {
                        }
                    }
                    else {

                        lblListHeader.setText("Logout");
                        lblListHeader.setTextColor(Color.parseColor("#505050"));
                        lblListHeaderIcon.setTextColor(Color.parseColor("#505050"));
                        lblListHeaderIcon.setText("{fa-sign-out}");
                        lblListHeaderIndicator.setColorFilter(Color.parseColor("#505050"));
                    }
                }
                else{
                    // Rows past position 3 are collapsed to GONE in info mode; the freshly
                    // inflated view is made VISIBLE again once the mode is off.
                    convertView.setVisibility(View.GONE);
                }
                lblListHeaderIndicator.setVisibility(View.GONE);
            }
            else{
                convertView.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which change whenever the header or child data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
