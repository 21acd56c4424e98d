package com.velsadex.slib.oauth;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.b;
import com.google.android.gms.common.a_2;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.d;
import com.google.android.gms.common.api.i;

/**
 * Sign-in through Google Play services. The client is built once, at construction.
 */
class SGoogleLogin extends SOAuthLoginBase {
    private static final String TAG = "SGoogleLogin";
    private static final boolean DEBUG = false;

    /**
     * onActivityResult ignores every other request code, so this value must not collide with
     * others used by the owner.
     */
    private static final int RC_SIGN_IN = 0x9001;
    private d mGoogleApiClient;
    private d.c mOnConnectionFailedListener;
    private i<Status> mResultCallback;

    SGoogleLogin(android.support.v4.app.i owner) {
        super(owner);
        mOnConnectionFailedListener = new d.c() {
            @Override
            public void onConnectionFailed(a_2 connectionResult) {
                if(mOnResultCallback != null) mOnResultCallback.failed(SOAuthLogin.FailCause.CONNECTION_FAILED);
            }
        };
        mGoogleApiClient = newInstance(mOwner, mOnConnectionFailedListener);
        // Shared by logout() and revoke(): a completion that did not succeed reports
        // failed(LOGIN_FAILED).
        mResultCallback = new i<Status>() {
            @Override
            public void onResult(Status status) {
                if(mOnResultCallback != null && !status.isSuccess()) mOnResultCallback.failed(SOAuthLogin.FailCause.LOGIN_FAILED);
            }
        };
    }

    /**
     * result.c() selects success. The account fields only feed the log line, each added when
     * non-empty and ended by CRLF.
     */
    private void handleResult(b result){
        if(result.c()){
            GoogleSignInAccount acc = result.a();
            String info = "";
            if(acc != null && !TextUtils.isEmpty(acc.a()))
                info += "Id: " + acc.a() + "\r\n";
            if(acc != null && !TextUtils.isEmpty(acc.c()))
                info += "Email: " + acc.c() + "\r\n";
            if(acc != null && !TextUtils.isEmpty(acc.e()))
                info += "DisplayName: " + acc.e() + "\r\n";
            if(acc != null && !TextUtils.isEmpty(acc.g()))
                info += "FamilyName: " + acc.g() + "\r\n";
            if(acc != null && !TextUtils.isEmpty(acc.f()))
                info += "GivenName: " + acc.f() + "\r\n";
            if(acc != null && acc.h() != null && !TextUtils.isEmpty(acc.h().toString()))
                info += "PhotoUrl: " + acc.h().toString();
            Log.i(TAG, "onActivityResult " + info);
            if(mOnResultCallback != null) mOnResultCallback.loggedIn();
        }else{
            Log.i(TAG, "onActivityResult " + result.b() + ", " + result.c());
            if(mOnResultCallback != null) mOnResultCallback.failed(SOAuthLogin.FailCause.LOGIN_FAILED);
        }
    }

    private static d newInstance(
            final android.support.v4.app.i owner,
            final d.c onConnectionFailedListener){
        GoogleSignInOptions gso = new GoogleSignInOptions.a_2(GoogleSignInOptions.f)
                .b()
                .d();
        return new d.a_2(owner)
                .a(owner, onConnectionFailedListener)
                .a(com.google.android.gms.auth.api.a_2.e_3, gso)
                .b();
    }

    @Override
    void login() {
        // Without an owner, login does nothing and no callback fires.
        if(mOwner != null) {
            Intent signInIntent = com.google.android.gms.auth.api.a_2.h.a(mGoogleApiClient);
            mOwner.startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    @Override
    void logout() {
        com.google.android.gms.auth.api.a_2.h.b(mGoogleApiClient)
                .a(mResultCallback);
    }

    @Override
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            b result = com.google.android.gms.auth.api.a_2.h.a(data);
            handleResult(result);
        }
    }

    @Override
    void revoke() {
        com.google.android.gms.auth.api.a_2.h.c(mGoogleApiClient)
                .a(mResultCallback);
    }
}
