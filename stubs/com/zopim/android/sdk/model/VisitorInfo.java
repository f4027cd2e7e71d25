// Stand-in for the support chat SDK (a remote service, not served here): who the chat visitor is.
package com.zopim.android.sdk.model;

public class VisitorInfo {
    private final String mName;
    private final String mEmail;

    private VisitorInfo(String name, String email) {
        mName = name;
        mEmail = email;
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    public static class Builder {
        private String mName;
        private String mEmail;

        public Builder name(String name) {
            mName = name;
            return this;
        }

        public Builder email(String email) {
            mEmail = email;
            return this;
        }

        public VisitorInfo build() {
            return new VisitorInfo(mName, mEmail);
        }
    }
}
