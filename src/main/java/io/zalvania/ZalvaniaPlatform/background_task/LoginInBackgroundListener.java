/*
 * Invoked by LoginInBackground once a background login has stored the new token.
 */
package io.zalvania.ZalvaniaPlatform.background_task;

public interface LoginInBackgroundListener {
    void callback();
}
