/** Stand-in for Google Sign-In: the sign-in screen's result intent carries the chosen account's email under
 *  EXTRA_ACCOUNT_EMAIL; the last signed-in account is kept in memory for the process. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    public static final String EXTRA_ACCOUNT_EMAIL = "com.google.android.gms.auth.api.signin.ACCOUNT_EMAIL";
    static GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_EMAIL);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        lastAccount = new GoogleSignInAccount(email);
        return Tasks.forResult(lastAccount);
    }
}
