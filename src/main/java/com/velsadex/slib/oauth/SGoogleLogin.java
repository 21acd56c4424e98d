/*
 * Signs in with Google Sign-In through a GoogleApiClient that the constructor builds and binds to
 * the owner activity. login() launches the sign-in activity with request code RC_SIGN_IN. The
 * owner must pass its onActivityResult here so the returned intent can be parsed and reported as
 * loggedIn or LOGIN_FAILED. logout() and revoke() send their requests through the same client and
 * report only failures. A connection failure reports CONNECTION_FAILED.
 */
package com.velsadex.slib.oauth;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

class SGoogleLogin extends SOAuthLoginBase {
    private static final String TAG = "SGoogleLogin";
    private static final boolean DEBUG = false;

    /**
     * Request code that onActivityResult() matches to pick out this class's sign-in result.
     */
    private static final int RC_SIGN_IN = 0x9001;
    /**
     * Built once in the constructor and used by every later call.
     */
    private GoogleApiClient mGoogleApiClient;
    private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener;
    private ResultCallback<Status> mResultCallback;

    SGoogleLogin(FragmentActivity owner) {
        super(owner);
        // Called by the auto-managed client when it cannot connect.
        mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                if(mOnResultCallback != null) mOnResultCallback.failed(SOAuthLogin.FailCause.CONNECTION_FAILED);
            }
        };
        mGoogleApiClient = newInstance(mOwner, mOnConnectionFailedListener);
        // Shared by logout() and revoke(): a completion that did not succeed reports
        // failed(LOGIN_FAILED).
        mResultCallback = new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if(mOnResultCallback != null && !status.isSuccess()) mOnResultCallback.failed(SOAuthLogin.FailCause.LOGIN_FAILED);
            }
        };
    }

    /**
     * The account fields only feed the log line, each added when non-empty and ended by CRLF.
     */
    private void handleResult(GoogleSignInResult result){
        // Only a successful result reports loggedIn; if the account is null, the log line is
        // empty.
        if(result.isSuccess()){
            GoogleSignInAccount acc = result.getSignInAccount();
            String info = "";
            if(acc != null && !TextUtils.isEmpty(acc.getId()))
                info += "Id: " + acc.getId() + "\r\n";
            if(acc != null && !TextUtils.isEmpty(acc.getEmail()))
                info += "Email: " + acc.getEmail() + "\r\n";
            if(acc != null && !TextUtils.isEmpty(acc.getDisplayName()))
                info += "DisplayName: " + acc.getDisplayName() + "\r\n";
            if(acc != null && !TextUtils.isEmpty(acc.getFamilyName()))
                info += "FamilyName: " + acc.getFamilyName() + "\r\n";
            if(acc != null && !TextUtils.isEmpty(acc.getGivenName()))
                info += "GivenName: " + acc.getGivenName() + "\r\n";
            if(acc != null && acc.getPhotoUrl() != null && !TextUtils.isEmpty(acc.getPhotoUrl().toString()))
                info += "PhotoUrl: " + acc.getPhotoUrl().toString();
            Log.i(TAG, "onActivityResult " + info);
            if(mOnResultCallback != null) mOnResultCallback.loggedIn();
        }else{
            // The failure status is logged before LOGIN_FAILED is reported.
            Log.i(TAG, "onActivityResult " + result.getStatus() + ", " + result.isSuccess());
            if(mOnResultCallback != null) mOnResultCallback.failed(SOAuthLogin.FailCause.LOGIN_FAILED);
        }
    }

    private static GoogleApiClient newInstance(
            final FragmentActivity owner,
            final GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener){
        // Default sign-in plus the email address, which the returned account then carries.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Auto-manage connects and disconnects the client along with the owner's lifecycle and
        // sends connection failures to the given listener.
        return new GoogleApiClient.Builder(owner)
                .enableAutoManage(owner, onConnectionFailedListener)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    void login() {
        // Without an owner activity nothing starts and no callback fires.
        if(mOwner != null) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            mOwner.startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    @Override
    void logout() {
        // Completion reaches mResultCallback, which reports only a sign-out that did not succeed.
        Auth.GoogleSignInApi.signOut(mGoogleApiClient)
                .setResultCallback(mResultCallback);
    }

    @Override
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are left to other handlers.
        if (requestCode == RC_SIGN_IN) {
            // Builds the sign-in result from the returned intent; its status decides between
            // loggedIn and LOGIN_FAILED.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleResult(result);
        }
    }

    @Override
    void revoke() {
        // Revoking withdraws the granted access as well as signing out; a failure goes through the
        // same callback.
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient)
                .setResultCallback(mResultCallback);
    }
}
