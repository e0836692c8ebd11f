/*
 * Connects a native game engine to the Android activity through static state and static methods.
 * The native declarations carry results back into the engine, while the public static methods
 * serve as entry points for paths, display metrics, purchases, HTTP, sharing, game-center calls,
 * dialogs, notifications, the keyboard and version data. Almost every method works through the
 * shared static activity, which SetActivity or onResume sets and onDestroy clears. Because of
 * that, calls that use it belong between onResume and onDestroy. Optional helpers such as
 * purchases, keyboard and game center are registered through setters, and calls to them do nothing
 * while they are unset.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lanmenix.RSEngineJavaBridge.IGameCenter;
import com.lanmenix.RSEngineJavaBridge.IInAppPurchase;
import com.lanmenix.RSUtils.RSUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class NativeInterface
{
    static String TAG = "NativeInterface";

    /**
     * Entry points implemented in native code; Java-side results reach the engine only through
     * these, for example HTTP outcomes through nativeHttpRequestHandler and dialog button presses
     * through nativeMessageBoxCallback.
     */
    public native static void nativeInit(String cachesDir);
    public native static void nativeResize(int w, int h);
    public native static void nativeRender();
    public native static void nativeTouch(int ptId, int action, int x, int y, boolean bMouse);
    public native static void nativeKey(int code, boolean bDown);
    public native static void nativeCharacter(char character);
    public native static void nativeMessageBoxCallback(int btnId, long callback);
    public native static void nativeHttpRequestHandler(boolean bSuccess, String requestId, int statusCode, String responseHeaders, byte[] responseBody);
    public native static void nativeComposingText(String composingText);
    public native static void nativeGameOnShareDoneResult(String network, String link, boolean isSuccess, boolean isError, String errorDescription);
    public native static void nativeAvailableProductsStatus(int status, String product_id, String description, String marketingDescription, String currencyCode, float price);
    public native static void nativeGameCenterRankCallback(boolean bOk, String leaderBoardName, String playerName, long rankValue, int postHash);
    public native static void nativeAddResourceContainer(int index, String containerFileName, int startOffset, int size);
    public native static void nativePause();
    public native static void nativeResume();
    public native static void nativeInAppPurchaseResult(String productId, String jsonStatus, String applicationUserData);

    /**
     * Touch phase codes, numbered 1 to 4.
     */
    public static int Touch_Begin=0x01;
    public static int Touch_Move=0x02;
    public static int Touch_End=0x03;
    public static int Touch_Cancel=0x04;

    /**
     * Shared by nearly every method below; while it is null, any method that dereferences it
     * throws NullPointerException.
     */
    private static Activity activity=null;
    /**
     * Starts true so the first onResume gives no warning; onPause and onResume flip it to detect
     * calls made out of order.
     */
    private static boolean bPaused = true;

    /**
     * Created lazily by GetRSUtilsObject and kept across activity changes.
     */
    static RSUtils rsUtils = null;

    static RSEngineScheduledNotifications scheduledNotifications = null;
    static Class<?> notificationAlarmClass = null;
    
    private static IKeyboardControlClient keyboardProvider = null;
    static IGameCenter gameCenterProvider = null;

    public NativeInterface()
    {
    }

    /**
     * Caches and temp paths resolve to the same cache directory of the current activity.
     */
    public static String GetCachesPath()
    {
    	return activity.getCacheDir().getAbsolutePath();
    }
    
    public static String GetProfilesPath()
    {
        return activity.getApplicationInfo().dataDir;
    }
    
    public static String GetTempPath()
    {
    	return activity.getCacheDir().getAbsolutePath();
    }

    public static String GetCurrentLanguage()
    {
    	return Locale.getDefault().getLanguage();
    }

    public static void SetActivity(Activity act)
    {
    	activity=act;
    }

    /**
     * Reads the density of the default display of the current activity into a fresh
     * DisplayMetrics.
     */
    public static int getDPI()
    {
        DisplayMetrics dm=new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.densityDpi;
    }

    /**
     * API 13 and later use Display.getSize; older versions fall back to the deprecated getWidth
     * and getHeight, which the class-level SuppressWarnings covers.
     */
    private static int getCurDisplayWidth()
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            Point size = new Point();
            display.getSize(size);
            return size.x;
        }else{
            return display.getWidth();
        }
    }
    private static int getCurDisplayHeight()
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            Point size = new Point();
            display.getSize(size);
            return size.y;
        }else{
            return display.getHeight();
        }
    }

    // returns device resolution as int value: 0xHHHHWWWW
    public static long getDeviceResolution()
    {
        // Width must stay below 65536 or it spills into the height bits; the shift and OR run in
        // int arithmetic before widening to long, so width 1920 (0x780) and height 1080 (0x438)
        // give 0x04380780.
        int cw = getCurDisplayWidth();
        int ch = getCurDisplayHeight();
        return (ch << 16) | cw;
    }

    /**
     * Set by initInAppPurchases, destroyed and cleared in onDestroy; every purchase call below is
     * silently skipped while it is null.
     */
    private static IInAppPurchase iab = null;

    public static void initInAppPurchases(IInAppPurchase _iab)
    {
        iab = _iab;
    }

    public static void makePurchase(String productId)
    {
        // new String throws on a null productId, so callers must pass a non-null id.
        if(iab != null)
            iab.makePurchase(new String(productId));
    }

    public static void restorePurchases()
    {
        if(iab != null)
            iab.restorePurchases();
    }

    public static void consumePurchase(String productId)
    {
        if(iab != null)
            iab.consumePurchase(new String(productId));
    }
    
    public static void simulatorMode()
    {
        if(iab != null)
            iab.simulatorMode();
    }

    public static void requestAvailableProducts(String productList)
    {
        if(iab != null)
            iab.requestAvailableProducts(productList);
    }

    /**
     * Called only from onResume, and only when the app is in the foreground.
     */
    protected static void resumePurchases()
    {
        if(iab != null)
            iab.onResume();
    }

    public static IInAppPurchase debugGetIab()
    {
        return iab;
    }

    /**
     * Returns at once; requestId is the only link between the native request and its answer, so
     * every report for this request, including the failure path below, carries it.
     */
    public static void performHttpFileRequest(final String verb, final String url, final String requestId)
    {
        Log.i(TAG,"performHttpFileRequest. verb="+verb+" url="+url+" rid="+requestId);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // execute is started from the UI thread and returns at once; the task reports
                    // its outcome itself. An exception from execute is passed to native code as a
                    // failure with status 0 and null headers and body.
                    new HttpFileRequest(requestId).execute(verb,url);
                } catch (Exception e) {
                    NativeInterface.nativeHttpRequestHandler(false, requestId, 0, null, null);
                }
            }
        });
    }

    /**
     * Same flow as performHttpFileRequest, except headers and body are handed to the request
     * object when it is built on the UI thread.
     */
    public static void performHttpDataRequest(final String verb, final String url, final String headers, final byte[] requestData, final String requestId)
    {
        Log.i(TAG,"performHttpDataRequest. verb="+verb+" url="+url+" rid="+requestId);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    new HttpDataRequest(requestId,headers,requestData).execute(verb,url);
                } catch (Exception e) {
                    NativeInterface.nativeHttpRequestHandler(false, requestId, 0, null, null);
                }
            }
        });
    }

    static ShareTwitter twitter = null;

    /**
     * Rebinds the current activity on every call, so after the activity is recreated the shared
     * instance uses the new one.
     */
    static ShareTwitter getTwitter()
    {
        if(twitter == null)
            twitter = new ShareTwitter();
        twitter.setActivity(activity);
        return twitter;
    }

    public static void twitterInit(String key, String secret, String identifier)
    {
        getTwitter().init(key,secret,identifier);
    }

    public static void twitterLogout()
    {
        getTwitter().logout();
    }

    public static void twitterShareURL(String url, String text)
    {
        getTwitter().shareURL(new String(url),new String(text));
    }

    private static ShareFacebook facebook = null;

    /**
     * Lazily created like getTwitter and rebound to the current activity each time.
     */
    static ShareFacebook getFacebook()
    {
        if(facebook == null)
            facebook = new ShareFacebook();
        facebook.setActivity(activity);
        return facebook;
    }

    public static void facebookInit(String appId)
    {
        getFacebook().init(new String(appId));
    }

    public static void facebookShareFeed(ShareFacebookFeed feed, String identifier)
    {
        getFacebook().postFeed(feed,new String(identifier));
    }

    public static void facebookShareLike(String obj, boolean viaDialog, String id)
    {
        getFacebook().shareLike(new String(obj), viaDialog, new String(id));
    }

    public static void facebookCheckLike(String obj, String id)
    {
        getFacebook().checkLike(new String(obj), new String(id), null);
    }

    public static void facebookRequestFriends(String id)
    {
        getFacebook().requestFriends(new String(id));
    }

    public static void facebookRequestFriendPicture(String fbId, String fileName, int ppWidth, int ppHeight, String id)
    {
        getFacebook().requestFriendPicture(new String(fbId),new String(fileName),ppWidth,ppHeight,new String(id));
    }

    public static void facebookRequestMyCredentials(String id)
    {
        getFacebook().requestMyCredentials(new String(id));
    }

    /**
     * to, filter and requestName are optional and copied only when non-null, because new
     * String(null) throws; message and identifier must be non-null.
     */
    public static void facebookSendRequestToUsers(String message, String to, String filter, String requestName, String identifier)
    {
        String refTo = null;
        if(to != null)
            refTo = new String(to);

        String refFilter = null;
        if(filter != null)
            refFilter = new String(filter);

        String refTitle = null;
        if(requestName != null)
            refTitle = new String(requestName);

        getFacebook().sendRequestToUsers(new String(message),refTo,refFilter,refTitle,new String(identifier));
    }

    public static void facebookLogout()
    {
        getFacebook().logout();
    }

    public static ShareFacebook debugGetFacebook()
    {
        return getFacebook();
    }

    /**
     * Offers the result to purchases first and to Facebook only if purchases did not claim it, so
     * at most one handler consumes it; returns true if any did.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean result = false;
        if(iab != null)
        {
            if(result == false)
                result = iab.handleActivityResult(requestCode,resultCode,data);
        }

        if(facebook != null)
        {
            if(result == false)
                result = facebook.handleActivityResult(requestCode,resultCode,data);
        }

        return result;
    }

    /**
     * Warns with a toast on a second pause without a resume, but still releases the game center
     * and marks the app paused; activity is kept.
     */
    public static void onPause(Activity a)
    {
        if(bPaused == true)
        {
            Toast.makeText(a,"called NativeInterface.onPause without onResume. Make sure onPause/onResume are scheduled to NativeInterface",Toast.LENGTH_LONG).show();
        }
        gcPauseActivity();
        bPaused = true;
    }

    public static void onResume(Activity a, boolean appIsForeground)
    {
        // Must come first so resumePurchases and gcResumeActivity below work with the newly
        // resumed activity.
        SetActivity(a);

        if(bPaused == false)
        {
            Toast.makeText(a,"called NativeInterface.onResume without onPause. Make sure onPause/onResume are scheduled to NativeInterface",Toast.LENGTH_LONG).show();
        }

        // With appIsForeground false, purchase resume and game-center initialisation are skipped,
        // but the state is still marked as resumed.
        if(appIsForeground)
        {
            resumePurchases();
            gcResumeActivity();
        }

        bPaused = false;
    }

    /**
     * Treats every plain resume as a foreground resume.
     */
    public static void onResume(Activity a)
    {
        onResume(a,true);
    }

    public static void onStart(Activity a)
    {
        RSUtils rsu = GetRSUtilsObject();
        if(rsu != null)
            rsu.onStart();
    }

    public static void onStop(Activity a)
    {
        RSUtils rsu = GetRSUtilsObject();
        if(rsu != null)
            rsu.onStop();
    }

    /**
     * GetRSUtilsObject rebinds the activity before RSUtils is destroyed; afterwards activity is
     * null, so any call that uses it fails until SetActivity or onResume runs again. The Twitter,
     * Facebook and RSUtils instances are kept.
     */
    public static void onDestroy(Activity a)
    {
        RSUtils rsu = GetRSUtilsObject();
        if(rsu != null)
            rsu.onDestroy();

        if(iab != null)
        {
            iab.destroy();
            iab = null;
        }

        activity=null;
    }

    public static boolean onBackPressed(Activity a)
    {
        // GetRSUtilsObject always returns an object, so the answer comes from
        // RSUtils.onBackPressed.
        RSUtils rsu = GetRSUtilsObject();
        if(rsu != null)
        {
            return rsu.onBackPressed();
        }
        return false;
    }

    /**
     * Lazily creates the single RSUtils and rebinds it to the current activity on every call.
     */
    public static RSUtils GetRSUtilsObject()
    {
        if(rsUtils == null)
            rsUtils = new RSUtils();
        rsUtils.setActivity(activity);
        return rsUtils;
    }

    /**
     * The builder is filled on the calling thread, while the dialog is created and shown on the UI
     * thread. A button appears only when its text is non-null, and with setCancelable(false) the
     * dialog closes only through a button.
     */
    public static void showMessageBox(final String title, final String text, final String btn1Text, final String btn2Text, final String btn3Text, final long callback)
    {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NativeInterface.activity);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            // Holds the native callback pointer handed in through init, because an anonymous class
            // cannot declare a constructor.
            long nativePointer = 0;

            public DialogInterface.OnClickListener init(long ptr)
            {
                nativePointer = ptr;
                return this;
            }

            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                // The native callback runs on a new thread, not on the UI thread that delivered
                // the click.
                new Thread(new Runnable() {
                    public void run() {
                        // Maps the Android button constants to engine indices: positive -1 gives
                        // 0, negative -2 gives 1, neutral -3 gives 2, matching btn1Text to
                        // btn3Text.
                        int btnIndex = Math.abs(which) - 1;
                        // The int cast affects only the logged value; the full long pointer is
                        // passed to native code.
                        Log.i(TAG,String.format("Clicked %d %d %d",which,btnIndex,(int)nativePointer));
                        NativeInterface.nativeMessageBoxCallback(btnIndex, nativePointer);
                    }
                }).start();
            }
        }.init(callback);

        if(title != null)
            alertDialogBuilder.setTitle(title);
        if(text != null)
            alertDialogBuilder.setMessage(text);
        alertDialogBuilder.setCancelable(false);
        if(btn1Text != null)
            alertDialogBuilder.setPositiveButton(btn1Text, listener);
        if(btn2Text != null)
            alertDialogBuilder.setNegativeButton(btn2Text, listener);
        if(btn3Text != null)
            alertDialogBuilder.setNeutralButton(btn3Text, listener);

        NativeInterface.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Only the first call creates the scheduler; later calls with a different class are ignored.
     */
    public static void scheduledNotificationsInit(Class<?> alarmClass)
    {
        if(scheduledNotifications == null)
            scheduledNotifications = new RSEngineScheduledNotifications(alarmClass);
    }

    public static void createScheduledNotification(final String message, int badgeNumber, int seconds, final String btnText2)
    {
        if(scheduledNotifications != null)
        {
            // The activity title becomes the notification title.
            final String title = activity.getTitle().toString();
            scheduledNotifications.createScheduledNotification(activity,title,message,badgeNumber,seconds,btnText2);
        }else{
            Log.w(TAG,"scheduledNotifications==null. Scheduled notifications are disabled! Call scheduledNotificationsInit first!");
        }
    }

    public static void cancelAllNotifications()
    {
        if(scheduledNotifications != null)
            scheduledNotifications.cancelAllNotifications(activity);
        else
            Log.w(TAG,"scheduledNotifications==null. Scheduled notifications are disabled! Call scheduledNotificationsInit first!");
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, which yields false here.
     */
    public static boolean checkInternetConnection()
    {
        ConnectivityManager cm =
                (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected())
        {
            return true;
        }
        return false;
    }

    /**
     * Any failure, such as no app able to open the URI, is logged at info level and swallowed, so
     * the caller cannot tell it failed.
     */
    public static void launchUrl(String url)
    {
        try
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(browserIntent);
        }catch(Exception e)
        {
            Log.i(TAG,"Failed to launch URL. Reason="+e.toString());
        }
    }

    public static void setKeyboardProvider(IKeyboardControlClient kbd)
    {
        keyboardProvider = kbd;
    }

    /**
     * Does nothing without a provider. On the UI thread the view is made focusable before the soft
     * input is requested, since the input method attaches to the view it is asked to show for.
     */
    public static void showKeyboard()
    {
        if(keyboardProvider != null)
        {
            final View gameView = keyboardProvider.getGameView();
            if(gameView != null)
            {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run()
                    {
                        gameView.setFocusableInTouchMode(true);
                        gameView.setFocusable(true);
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(gameView,0);
                    }
                });
            }else{
                Log.i(TAG,"showKeyboard: gameView==null");
            }
        }
    }

    /**
     * Reverses showKeyboard in the opposite order: the keyboard is hidden using the view's window
     * token first, then the view stops taking focus.
     */
    public static void hideKeyboard()
    {
        if(keyboardProvider != null)
        {
        	final View gameView = keyboardProvider.getGameView();
            if(gameView != null)
            {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(gameView.getWindowToken(),0);

                        gameView.setFocusableInTouchMode(false);
                        gameView.setFocusable(false);
                    }
                });
            }else{
                Log.i(TAG,"hideKeyboard: gameView==null");
            }
        }
    }

    /**
     * Each gc method below does nothing, or returns false, while no provider is set.
     */
    public static void setGameCenterProvider(IGameCenter p)
    {
        gameCenterProvider = p;
    }

    public static boolean gcIsAuth()
    {
        if(gameCenterProvider != null)
            return gameCenterProvider.isAuth(activity);
        return false;
    }

    public static void gcSubmitScore(long score, String leaderBoardName)
    {
        if(gameCenterProvider != null)
            gameCenterProvider.submitScore(activity,score,leaderBoardName);
    }

    public static void gcSubmitAchievement(int percentComplete, String achievementId, boolean bShowBanner)
    {
        if(gameCenterProvider != null)
            gameCenterProvider.submitAchievement(activity,percentComplete,achievementId,bShowBanner);
    }

    public static void gcShowScores(String leaderBoardName)
    {
        if(gameCenterProvider != null)
            gameCenterProvider.showScores(activity,leaderBoardName);
    }

    public static void gcShowAchievements()
    {
        if(gameCenterProvider != null)
            gameCenterProvider.showAchievements(activity);
    }

    public static void gcRequestRank(String leaderBoardName)
    {
        if(gameCenterProvider != null)
            gameCenterProvider.requestRank(activity,leaderBoardName);
    }

    /**
     * Called from onResume in the foreground and paired with gcPauseActivity, which onPause calls
     * to release the provider.
     */
    private static void gcResumeActivity()
    {
        if(gameCenterProvider != null)
            gameCenterProvider.initialize(activity);
    }

    private static void gcPauseActivity()
    {
        if(gameCenterProvider != null)
            gameCenterProvider.release(activity);
    }

    /**
     * Filled by rememberResourceContainer and replayed to the engine by setupResourceContainers;
     * it survives activity changes.
     */
    private static List<NativeInterfaceResourceContainerInfo> resourceContainers = null;

    private static class NativeInterfaceResourceContainerInfo
    {
        public NativeInterfaceResourceContainerInfo(String container, int startOffset, int size)
        {
            mContainerFileName = container;
            mStartOffset = startOffset;
            mSize = size;
        }

        public String mContainerFileName;
        public int mStartOffset;
        public int mSize;
    };

    /**
     * A negative index clears the list; any other index is ignored apart from its sign, and the
     * entry is appended. Calling with 5 for pack a and then 9 for pack b stores a and b in that
     * order.
     */
    public static void rememberResourceContainer(int index, String respackPath, int startOffset, int size)
    {
        if(resourceContainers == null)
            resourceContainers = new ArrayList<NativeInterfaceResourceContainerInfo>();

        if(index < 0)
            resourceContainers.clear();
        else
            resourceContainers.add(new NativeInterfaceResourceContainerInfo(respackPath,startOffset,size));
    }

    public static void setupResourceContainers()
    {
        // reset resource containers in the game
        nativeAddResourceContainer(-1,null,0,0);

        if(resourceContainers != null)
        {
            int counter = 0;
            for(NativeInterfaceResourceContainerInfo c : resourceContainers)
            {
                nativeAddResourceContainer(counter++,c.mContainerFileName,c.mStartOffset,c.mSize);
            }
        }
    }

    /**
     * Returns null only if UUID generation throws.
     */
    public static String generateNewGuid()
    {
        String uuid = null;
        try
        {
            uuid = UUID.randomUUID().toString();
        }catch(Exception ex)
        {
        }
        return uuid;
    }
    /**
     * Plain holder filled by getProductVersionInformation; fields that are never set stay null or
     * 0.
     */
    public static class VersionInformation
    {
        private String mProductId;
        private String mProductName;

        private long mVersion;
        private String mVersionString;
        private int mBuildNumber;


        public void setProductId(String id)
        {
            mProductId = id;
        }

        public void setProductName(String name)
        {
            mProductName = name;
        }


        /**
         * Packs major into bits 16 and above, minorHi into bits 8 to 15 and minorLo into bits 0 to
         * 7, using int arithmetic. Version 2.3.4 gives 0x020304, or 131844, and minor parts above
         * 255 overlap their neighbour.
         */
        public void setVersion(int major, int minorHi, int minorLo)
        {
            mVersion = (major << 16) | (minorHi << 8) | minorLo;
        }

        /**
         * Stores the display string only; the packed numeric version is set separately.
         */
        public void setVersion(String versionString)
        {
            mVersionString=versionString;
        }

        public void setBuildNumber(int number)
        {
            mBuildNumber=number;
        }

        public String getProductId() {
            return mProductId;
        }

        public String getProductName() {
            return mProductName;
        }


        public long getVersion()
        {
            return mVersion;
        }

        public String getVersionString()
        {
            return mVersionString;
        }

        public int getBuildNumber()
        {
            return mBuildNumber;
        }
    };

    /**
     * Each failure is caught, so the caller always gets an object that may be only partly filled.
     */
    public static VersionInformation getProductVersionInformation()
    {
        VersionInformation v = new VersionInformation();
        try
        {
            String pName = activity.getPackageName();
            v.setProductId(pName);
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(pName, 0);
            // Produces a string such as 1.2.3[45], with the version code in brackets.
            v.setVersion(pInfo.versionName + "[" + pInfo.versionCode + "]");
            // A null versionName makes split throw; the outer catch then leaves the numeric
            // version, build number and product name unset.
            String[] versionParts = pInfo.versionName.split("\\.");

            // A missing or non-numeric part becomes 0. For example, 1.2 has no third part, so its
            // parse throws, the catch leaves 0, and the packed value is 0x010200.
            int major = 0;
            try {
                major = Integer.parseInt(versionParts[0]);
            } catch(Exception ex) {}

            int minorHi = 0;
            try {
                minorHi = Integer.parseInt(versionParts[1]);
            } catch(Exception ex) { }

            int minorLo = 0;
            try {
                minorLo = Integer.parseInt(versionParts[2]);
            } catch(Exception ex) { }

            v.setVersion(major, minorHi, minorLo);

            // getIdentifier returns 0 when the app has no such resource, in which case the build
            // number stays 0 and, below, the product name stays null.
            int buildNumberId = activity.getResources().getIdentifier("app_build_number", "integer", pName);
            if(buildNumberId != 0)
            {
                v.setBuildNumber(activity.getResources().getInteger(buildNumberId));
            }

            int productNameId = activity.getResources().getIdentifier("app_product_name", "string", pName);
            if(productNameId != 0)
            {
                v.setProductName(activity.getResources().getString(productNameId));
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return v;
    }
}
