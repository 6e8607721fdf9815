/*
 * Keeps one process-wide table of login provider plugins, keyed by NXToyLoginType values.
 * initialize builds the table on the UI thread. Providers whose SDK class is found by
 * Class.forName are added, together with a fixed set that is always added. A finalizer logs out
 * every connected plugin and empties the table. Facebook, Twitter and Google Games are also kept
 * in typed fields for direct access.
 */
package kr.co.callalin.npaccount.auth;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.callalin.core.android.NXPApplicationManager;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.NXPFinalizer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.android.sns.apple.NXPAppleSignIn;
import kr.co.callalin.android.sns.email.NPEmail;
import kr.co.callalin.android.sns.facebook.NPFacebook;
import kr.co.callalin.android.sns.google.NPGoogleGame;
import kr.co.callalin.android.sns.google.NPGoogleSignIn;
import kr.co.callalin.android.sns.naver.NPNaverChannel;
import kr.co.callalin.android.sns.nxarena.NXPArena;
import kr.co.callalin.android.sns.nxcom.NPNexonCom;
import kr.co.callalin.android.sns.nxnet.NPNexonNet;
import kr.co.callalin.android.sns.twitter.NPTwitter;

public class NXPProviderManager {

    /**
     * Uses the application context for logout; if it is null, the plugins and the map are left
     * untouched.
     */
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            Context context = NXPApplicationManager.getInstance().getApplicationContext();
            if(context == null) {
                ToyLog.i("NXPProviderManager finalizer is skipped. context is null");
                return;
            }
            Map<Integer, NPAuthPlugin> providerMap = NXPProviderManager.getInstance().providerMap;
            for(Integer key : providerMap.keySet()){
                NPAuthPlugin plugin = providerMap.get(key);
                // Only connected plugins are logged out, with a null callback, so the results are
                // not observed.
                if(plugin != null && plugin.isConnected()) {
                    plugin.logout(context, null);
                }
            }
            providerMap.clear();
        }
    };

    private static class Singleton {
        /**
         * The holder class is initialized on the first getInstance call, and JVM class
         * initialization makes that single creation thread-safe.
         */
        private static final NXPProviderManager instance = new NXPProviderManager();
    }

    public static NXPProviderManager getInstance() {
        return Singleton.instance;
    }

    private Map<Integer, NPAuthPlugin> providerMap = new HashMap<>();
    private NPFacebook facebookProvider;
    private NPTwitter twitterProvider;
    private NPGoogleGame googleGameProvider;


    public void initialize(@NonNull Activity activity) {
        // runOnUiThread runs the task immediately when called on the UI thread and otherwise posts
        // it, so providers may not be registered yet when initialize returns.
        activity.runOnUiThread(new InitializationTask(activity));
    }

    @Nullable
    public NPFacebook getFacebookProvider() {
        return facebookProvider;
    }

    @Nullable
    public NPTwitter getTwitterProvider() {
        return twitterProvider;
    }

    /**
     * Contains only the Facebook and Twitter providers, and only those that initialize created; it
     * is empty before initialization.
     */
    @NonNull
    public List<NPAuthPlugin> getAllSNSList() {
        List<NPAuthPlugin> snsList = new ArrayList<>();
        if(facebookProvider != null) {
            snsList.add(facebookProvider);
        }

        if(twitterProvider != null) {
            snsList.add(twitterProvider);
        }
        return snsList;
    }

    @Nullable
    public NPGoogleGame getGoogleGameProvider() {
        return googleGameProvider;
    }

    @Nullable
    public NPAuthPlugin getProvider(int loginType) {
        // Returns null for a login type whose provider was not registered or before initialization
        // finishes.
        return providerMap.get(loginType);
    }

    private class InitializationTask implements Runnable {
        private Activity activity;
        public InitializationTask(@NonNull Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // The Class.forName probe throws ClassNotFoundException when the SDK is absent, which
            // skips this provider and leaves its field null.
            try {
                Class.forName("com.facebook.FacebookSdk");
                facebookProvider = new NPFacebook(this.activity);
                providerMap.put(NXToyLoginType.LoginTypeFaceBook.getValue(), facebookProvider);
            } catch (Exception e) {
                ToyLog.d("Facebook sdk not found :"+ e);
            }

            try {
                Class.forName("twitter4j.Twitter");
                twitterProvider = new NPTwitter(this.activity);
                providerMap.put(NXToyLoginType.LoginTypeTwitter.getValue(), twitterProvider);
            } catch (Exception e) {
                ToyLog.d("Twitter sdk not found :"+ e);
            }

            try {
                Class.forName("com.google.android.gms.common.api.GoogleApiClient");
                googleGameProvider = new NPGoogleGame(this.activity);
                providerMap.put(NXToyLoginType.LoginTypeGameCenter.getValue(), googleGameProvider);
            } catch (Exception e) {
                ToyLog.d("GoogleApiClient not found :"+ e);
            }

            try {
                // The same Google class gates both Google Games and Google Sign-In, so both are
                // registered or both are skipped.
                Class.forName("com.google.android.gms.common.api.GoogleApiClient");
                NPAuthPlugin googleSignIn = new NPGoogleSignIn(this.activity);
                providerMap.put(NXToyLoginType.LoginTypeGoogle.getValue(), googleSignIn);
            } catch (Exception e) {
                ToyLog.d("GoogleApiClient not found :"+ e);
            }


            try {
                Class.forName("com.nhn.android.naverlogin.OAuthLogin");
                NPAuthPlugin naverChannelSignIn = new NPNaverChannel(this.activity);
                providerMap.put(NXToyLoginType.LoginTypeNaverChannel.getValue(), naverChannelSignIn);
                // One Naver instance serves both login types, so any state it holds is shared
                // between them.
                providerMap.put(NXToyLoginType.LoginTypeNaver.getValue(), naverChannelSignIn);
            } catch (Exception e) {
                ToyLog.d("Naver sdk not found :"+ e);
            }

            try {
                // Loaded by name and built through its Context constructor, so this provider needs
                // no compile-time reference.
                Class<?> clazz =  Class.forName("com.callalin.platform.auth.NXPVKontakte");
                Constructor<?> constructor = clazz.getDeclaredConstructor(Context.class);
                NPAuthPlugin vkontakteSignIn = (NPAuthPlugin) constructor.newInstance(this.activity);
                providerMap.put(NXToyLoginType.LoginTypeVKontakte.getValue(), vkontakteSignIn);
            } catch (Exception e) {
                ToyLog.d("VKontakte sdk not found :"+ e);
            }

            // These providers are registered unconditionally; a put with a type already in the map
            // replaces the earlier plugin.
            NPAuthPlugin nexonCom = new NPNexonCom(this.activity);
            providerMap.put(NXToyLoginType.LoginTypeNXCom.getValue(), nexonCom);

            NPAuthPlugin email = new NPEmail(this.activity);
            providerMap.put(NXToyLoginType.LoginTypeEmail.getValue(), email);

            NPAuthPlugin nexonNet = new NPNexonNet(this.activity);
            providerMap.put(NXToyLoginType.LoginTypeNXNet.getValue(), nexonNet);

            NPAuthPlugin nexonArena = new NXPArena(this.activity);
            providerMap.put(NXToyLoginType.LoginTypeNXArena.getValue(), nexonArena);

            NPAuthPlugin appleSignIn = new NXPAppleSignIn(this.activity);
            providerMap.put(NXToyLoginType.LoginTypeApple.getValue(), appleSignIn);

            // Clears the activity reference after setup so this task no longer holds the activity.
            this.activity = null;
        }
    }
}
