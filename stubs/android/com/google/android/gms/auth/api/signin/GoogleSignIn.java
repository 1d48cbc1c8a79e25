// Stand-in for Google sign-in (a sign-in service, not rebuilt here). The sign-in screen answers
// with an intent carrying EXTRA_ID_TOKEN and EXTRA_SERVER_AUTH_CODE; without them the sign-in
// failed or was cancelled. The last account is kept until signOut. See README, "Stand-ins".
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";

    static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("google-sign-in", Context.MODE_PRIVATE);
    }

    // Where the account from the sign-in screen is kept: the context of the last client asked for.
    private static Context lastContext;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        lastContext = context.getApplicationContext();
        return new GoogleSignInClient(lastContext);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences pref = preferences(context);
        if (!pref.contains(EXTRA_ID_TOKEN))
            return null;
        return new GoogleSignInAccount(pref.getString(EXTRA_ID_TOKEN, null), pref.getString(EXTRA_SERVER_AUTH_CODE, null));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_ID_TOKEN))
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN), data.getStringExtra(EXTRA_SERVER_AUTH_CODE));
        if (lastContext != null)
            preferences(lastContext).edit().putString(EXTRA_ID_TOKEN, account.getIdToken()).putString(EXTRA_SERVER_AUTH_CODE, account.getServerAuthCode()).apply();
        return Tasks.forResult(account);
    }
}
