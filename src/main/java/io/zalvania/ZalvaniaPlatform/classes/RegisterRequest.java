/*
 * Extracts an email and token from a registration link's query string, and can generate a random
 * password for the request. init clears any earlier email and token, then keeps the new ones only
 * if the link passes the checks below.
 */
package io.zalvania.ZalvaniaPlatform.classes;

import android.net.Uri;

import java.security.SecureRandom;
import java.util.Set;

public class RegisterRequest {

    public RegisterRequest() {
        this.email = "";
        this.token = "";
        this.password = "";
    }

    public RegisterRequest(String link) {
        this();
        this.init(link);
    }


    public void init(String link) {
        this.reset();

        if (link.length() > 0) {
            Uri uri = Uri.parse(link);
            Set<String> queryParameters = uri.getQueryParameterNames();
            if (queryParameters.size() == 2) {
                this.email = uri.getQueryParameter("email");
                this.token = uri.getQueryParameter("token");

                // A missing value, an empty email, or a token shorter than four characters rejects
                // both values.
                if (this.email == null || this.token == null
                        || this.email.length() == 0 || this.token.length() < 4) {
                    this.reset();
                }

            }

        }
    }

    /**
     * Leaves password untouched.
     */
    public void reset() {
        this.email = "";
        this.token = "";
    }

    /**
     * Five characters, each drawn uniformly from the 62 letters and digits in AB using
     * SecureRandom.
     */
    public void generatePassword() {
        this.password = randomString(5);
    }

    public boolean hasRequest() {
        return this.email.length() > 0 && this.token.length() > 0;
    }

    static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static SecureRandom rnd = new SecureRandom();

    private String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }


    public String email = "";
    public String token = "";
    public String password = "";


}
