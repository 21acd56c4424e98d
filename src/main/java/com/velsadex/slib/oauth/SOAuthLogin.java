package com.velsadex.slib.oauth;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAccInfo;

/**
 * Front end choosing a provider implementation. The owner must forward its onActivityResult here.
 */
public class SOAuthLogin {
    private static final String TAG = "SOAuthLogin";
    private static final boolean DEBUG = false;

    public enum Provider{
        GOOGLE, FACEBOOK
    }

    public enum FailCause{
        UNKNOWN,
        CONNECTION_FAILED, // failed to start an session
        LOGIN_FAILED, // user failed to log in
        CANCELED, // user canceled the login process
    }

    public interface OnResultCallback{
        void loggedIn();
        void failed(FailCause cause);
    }

    private FragmentActivity mOwner;
    private SOAuthLoginBase mLoginIns;

    public SOAuthLogin(FragmentActivity owner){
        mOwner = owner;
    }

    /**
     * Compares enum names, so LOGIN_TYPE constants must be spelled like Provider's.
     */
    private static boolean alreadyLoggedIn(Provider want, SUserAccInfo has){
        if(has.loginType.toString().equals(want.toString())) return true;
        return false;
    }

    /**
     * Returns null for login types other than GOOGLE and FACEBOOK. The current instance is
     * returned when it is of the stored type, so no second client with its id is registered on
     * the owner.
     */
    private static SOAuthLoginBase loadLoginIns(
            final FragmentActivity owner,
            final SUserAccInfo has,
            final SOAuthLoginBase current){
        if(has.loginType == SUserAccInfo.LOGIN_TYPE.GOOGLE){
            return current instanceof SGoogleLogin ? current : new SGoogleLogin(owner);
        }else if(has.loginType == SUserAccInfo.LOGIN_TYPE.FACEBOOK){
            return current instanceof SFacebookLogin ? current : new SFacebookLogin(owner);
        }
        return null;
    }

    public void login(final Provider provider, final OnResultCallback callback){
        Log.i(TAG, "login");
        SUserAccInfo userAccInfo = SConfigsBase.getUserAccInfo();

        SOAuthLoginBase ins = loadLoginIns(mOwner, userAccInfo, mLoginIns);
        if(ins != null){
            // On the same provider, loggedIn is reported and the login ends there; its instance
            // is kept for later calls. A different stored provider is logged out first.
            if(alreadyLoggedIn(provider, userAccInfo)){
                if(mLoginIns == null) mLoginIns = ins;
                if(callback != null) callback.loggedIn();
                return;
            }else{
                ins.logout();
            }
        }
        // Created once. Later calls reuse it even if a different provider is passed.
        if(mLoginIns == null){
            switch(provider){
                case GOOGLE:
                    mLoginIns = new SGoogleLogin(mOwner);
                    break;
                case FACEBOOK:
                    mLoginIns = new SFacebookLogin(mOwner);
                    break;
                default:
                    return;
            }
        }
        mLoginIns.setOnResultCallback(callback);
        mLoginIns.login();
    }

    public void logout(){
        if(mLoginIns != null) mLoginIns.logout();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(mLoginIns != null) mLoginIns.onActivityResult(requestCode, resultCode, data);
    }
}
