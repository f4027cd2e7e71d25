/*
 * Static holder for one FeedItem, readable and replaceable from anywhere in the process.
 */
package io.zalvania.ZalvaniaPlatform.util;

import io.zalvania.ZalvaniaPlatform.model.FeedItem;

public class Global {
    public static FeedItem detailFeedItem;
}
