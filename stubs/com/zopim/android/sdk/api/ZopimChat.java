// Stand-in for the support chat SDK (a remote service, not served here): keeps the visitor's info
// for the chat screen and logs tracked events; the session config names the department and tags.
package com.zopim.android.sdk.api;

import android.util.Log;

import com.zopim.android.sdk.model.VisitorInfo;

public class ZopimChat {
    private static VisitorInfo sVisitorInfo;

    public static void setVisitorInfo(VisitorInfo visitorInfo) {
        sVisitorInfo = visitorInfo;
    }

    public static VisitorInfo getVisitorInfo() {
        return sVisitorInfo;
    }

    public static void trackEvent(String event) {
        Log.i("SupportChat", "event: " + event);
    }

    public static class SessionConfig {
        private String[] mTags = new String[0];
        private String mDepartment;

        public SessionConfig tags(String... tags) {
            mTags = tags;
            return this;
        }

        public SessionConfig department(String department) {
            mDepartment = department;
            return this;
        }

        public String[] getTags() {
            return mTags;
        }

        public String getDepartment() {
            return mDepartment;
        }
    }
}
