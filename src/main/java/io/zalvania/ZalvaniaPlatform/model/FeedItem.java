package io.zalvania.ZalvaniaPlatform.model;

import org.json.JSONObject;

/**
 * One card of a feed, as read from the items of a feed answer. The card's content (title,
 * description, links, style...) stays in the "data" JSON object.
 */
public class FeedItem {

    /**
     * Values are kept as set. A null dismissable means the card cannot be swiped.
     */
    private String _id;
    private String type;
    private String format;
    private String organization;
    private String residue;
    private String date;
    private JSONObject data;
    private String dismissable;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setResidue(String residue) {
        this.residue = residue;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * Keeps the given object itself. Later changes to it show through getData.
     */
    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getDismissable() {
        return dismissable;
    }

    public void setDismissable(String dismissable) {
        this.dismissable = dismissable;
    }
}
