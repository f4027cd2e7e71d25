// Stand-in for Google Play services app invitations (a host service, not served here): finds the
// invitation link the activity was launched with (its intent data), as the real service reads it
// from the referral intent. No link: the result fails.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class AppInviteApi {

    /** autoLaunchDeepLink is not supported: the caller gets the link in its callback. */
    public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client,
            Activity activity, boolean autoLaunchDeepLink) {
        Intent launchIntent = activity.getIntent();
        Uri link = launchIntent == null ? null : launchIntent.getData();
        AppInviteInvitationResult result;
        if (link != null) {
            Intent invitation = new Intent(Intent.ACTION_VIEW, link);
            invitation.setPackage(activity.getPackageName());
            result = new AppInviteInvitationResult(new Status(Status.SUCCESS), invitation);
        } else {
            result = new AppInviteInvitationResult(new Status(Status.ERROR), null);
        }
        return new PendingResult<AppInviteInvitationResult>(result);
    }
}
