/*
 * Signs in with the Facebook SDK and reports the outcome through the shared result callback.
 * login() registers a handler on a lazily created CallbackManager and then starts the
 * read-permission flow. The owner activity must pass its onActivityResult through this class so
 * the manager can route the result to that handler. On success a Graph me request fetches the
 * profile fields asynchronously, and handleResult() copies the fields that are present into a
 * Bundle before reporting loggedIn. Cancel maps to CANCELED and error maps to LOGIN_FAILED.
 */
package com.velsadex.slib.oauth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

class SFacebookLogin extends SOAuthLoginBase {
    private static final String TAG = "SFacebookLogin";
    private static final boolean DEBUG = false;

    /**
     * Comma-separated field list sent as the fields parameter of the me request.
     */
    private static final String PROFILE_FIELDS = "id,cover,name,first_name,last_name,age_range,link,gender,locale,picture,timezone,updated_time,birthday,location,verified";
    /**
     * Read permissions requested when the login flow starts.
     */
    private static final String[] PERMISSIONS = new String[]{
            "public_profile",
            "email",
            "user_birthday"};

    /**
     * Created only when login() starts a flow; onActivityResult() treats null as an unexpected
     * result.
     */
    private CallbackManager mCallbackManager;

    SFacebookLogin(FragmentActivity owner){
        super(owner);
    }

    private CallbackManager getCallbackManager(){
        if(mCallbackManager == null) mCallbackManager = CallbackManager.Factory.create();
        return mCallbackManager;
    }

    private LoginManager getLoginManager(){
        return LoginManager.getInstance();
    }

    /**
     * Reports loggedIn only after every present field is copied. A missing id, or any field that
     * cannot be read as a string, ends the method early with no callback at all.
     */
    private void handleResult(final JSONObject obj){
        Log.i(TAG, "login handleResult");
        Bundle profile = new Bundle();
        try {
            String id = obj.getString("id");
            try{
                // The picture address is built from the id with a fixed size of 200 by 150.
                URL profile_pic = new URL(
                        "https://graph.facebook.com/" + id + "/picture?width=200&height=150");
                        profile.putString("profile_pic", profile_pic.toString());
            }catch(MalformedURLException e){
                e.printStackTrace();
                // Without a picture address no other field is read and nothing is reported.
                return;
            }
            profile.putString("id", id);
            // Each optional field is copied only if the response contains it, and it keeps the
            // same key.
            if (obj.has("name")) profile.putString("name", obj.getString("name"));
            if (obj.has("first_name"))
                profile.putString("first_name", obj.getString("first_name"));
            if (obj.has("last_name"))
                profile.putString("last_name", obj.getString("last_name"));
            if (obj.has("age_range"))
                profile.putString("age_range", obj.getString("age_range"));
            if (obj.has("link"))
                profile.putString("link", obj.getString("link"));
            if (obj.has("gender"))
                profile.putString("gender", obj.getString("gender"));
            if (obj.has("locale"))
                profile.putString("locale", obj.getString("locale"));
            if (obj.has("picture"))
                profile.putString("picture", obj.getString("picture"));
            if (obj.has("timezone"))
                profile.putString("timezone", obj.getString("timezone"));
            if (obj.has("updated_time"))
                profile.putString("updated_time", obj.getString("updated_time"));
            if (obj.has("birthday"))
                profile.putString("birthday", obj.getString("birthday"));
            if (obj.has("location"))
                profile.putString("location", obj.getString("location"));
            if (obj.has("verified"))
                profile.putString("verified", obj.getString("verified"));
            if (obj.has("email"))
                profile.putString("email", obj.getString("email"));
        }
        catch (JSONException e) {
            Log.d(TAG, "Error parsing JSON");
            return;
        }
        if(mOnResultCallback != null) mOnResultCallback.loggedIn();
    }

    @Override
    void login() {
        // When AccessToken.getCurrentAccessToken() is already non-null, no login flow starts and
        // loggedIn is reported at once.
        if(AccessToken.getCurrentAccessToken() == null){ // login first
            // The handler must be registered before the flow starts, because the result arrives
            // later through onActivityResult().
            getLoginManager().registerCallback(
                    getCallbackManager(),
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onCancel() {
                            if(mOnResultCallback != null) mOnResultCallback.failed(SOAuthLogin.FailCause.CANCELED);
                        }

                        @Override
                        public void onError(FacebookException e) {
                            if(mOnResultCallback != null) mOnResultCallback.failed(SOAuthLogin.FailCause.LOGIN_FAILED);
                        }

                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // Success here means only that a token was granted; loggedIn waits
                            // until the profile request completes.
                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(
                                                JSONObject object,
                                                GraphResponse response) {
                                            handleResult(object);
                                        }
                                    });
                            // The fields parameter asks for exactly the PROFILE_FIELDS list in the
                            // response.
                            Bundle parameters = new Bundle();
                            parameters.putString("fields", PROFILE_FIELDS);
                            request.setParameters(parameters);
                            request.executeAsync();
                        }
                    });
            // Opens the Facebook login screen from the owner activity.
            getLoginManager().logInWithReadPermissions(mOwner, Arrays.asList(PERMISSIONS));
        }else{
            if(mOnResultCallback != null) mOnResultCallback.loggedIn();
        }
    }

    @Override
    void logout() {
        // Without a current token there is nothing to log out of.
        if(AccessToken.getCurrentAccessToken() != null) getLoginManager().logOut();
    }

    @Override
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that arrives before any flow was started reports UNKNOWN, for example after
        // login() found an existing token.
        if(mCallbackManager == null){
            if(mOnResultCallback != null) mOnResultCallback.failed(SOAuthLogin.FailCause.UNKNOWN);
        }else {
            // The manager dispatches to the FacebookCallback registered in login().
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    void revoke() {

    }
}
