/*
 * Hosts the game's view, which comes from the SGE object inside SgeApp, and passes each lifecycle,
 * key, activity-result and new-intent callback to SgeApp first. On top of that it adds Metaps
 * analytics, immersive screen modes, a background advertising ID lookup, screen on/off tracking,
 * and Google Play Games sign-in, leaderboards and achievements. The public call* methods expose
 * these features as plain int, String and void calls. Several of them read fields, such as the
 * sign-in state, ad ID and screen flag, that callbacks and a worker thread write later. onCreate
 * has to run first, because it creates app and registers the receiver that onDestroy unregisters.
 */
package jp.veltavia.sge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.metaps.analytics.Analytics;
import com.metaps.common.Metaps;

public class SgeActivity extends BaseGameActivity {
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    private SgeApp  app;
    /**
     * Null until onCreate assigns it.
     */
    public final SgeApp  getSgeApp() { return app; }

    /**
     * Holds the last type passed to callScreenMode. The posted runnable reads this field when it
     * runs, so two quick calls both apply the later type.
     */
    private int    	mSettingScreenModeType = SCREEN_MODE_NORMAL;
    /**
     * Sign-in state. It is NONE (0) after a fresh user sign-in request, and OK (1) after success
     * or when already signed in. It is FAILED (2) only when the sign-in screen (request 9001)
     * returns without RESULT_OK.
     */
    private int 	mGooglePlayGamesSignInResult = GPG_SIGNIN_RESULT_NONE;
    /**
     * Both fields stay null until onSignInSucceeded reads the current person, and they are reset
     * to null whenever a new sign-in starts.
     */
    private String  mGooglePlusAccountID = null;
    private String  mGooglePlusUserName = null;
    /**
     * Gate for every Metaps call. While it is anything other than 1, the analytics wrappers and
     * the start/stop calls do nothing.
     */
    private int     mMetapsUse;
    
    /**
     * Stays "" until the background lookup finishes, and stays "" if it fails; volatile, as the
     * lookup thread writes it.
     */
    volatile String AdvertisingId = "";
    /**
     * Starts true and is then changed only by screenStatusReceiver broadcasts.
     */
    private boolean    mIsScreenOn = true;
    
    /*--------------------------------------------------------------------------------------------*/
    /*    general																				*/
    /*--------------------------------------------------------------------------------------------*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize
        app = new SgeApp(this);
        // app.onCreate hands the SGE context to GCM before the view is created and set.
        app.onCreate();
        
        // set view
        ViewGroup vg = app.getSGE().onCreate();
        setContentView(vg);

        // Metaps 有効化チェック
        mMetapsUse = 1;
        if(mMetapsUse == 1) {
        	// Initialization happens once here. The start and stop calls in onStart and onStop
        	// depend on it under the same flag.
        	Metaps.initialize(this, "YOUR_METAPS_APP_ID");	
        }
        
        //Android AdID 取得
        Thread adIdThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // getAdvertisingIdInfo blocks and must not be called on the main thread, which
                    // is why it runs on its own thread.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    AdvertisingId = adInfo.getId();
                    Debug.logI("AndroidAdID : "+AdvertisingId);
                } catch(Exception e) {
                	// Any failure leaves AdvertisingId as the empty string.
                	Debug.logI("ERROR : AndroidAdID");
                }
            }
        });
        // The thread is never joined, so callGetAdvertisingId can run before it finishes and then
        // returns the empty string.
        adIdThread.start();
        
        // 画面On/Off Intentを取得する
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on/off broadcasts only reach receivers registered in code, so the receiver is
        // registered here and unregistered in onDestroy.
        this.registerReceiver(this.screenStatusReceiver, screenFilter);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        app.onStart();
        
        //metaps Start
        if(mMetapsUse == 1) {
        	// Metaps session tracking covers the visible period: it starts here and stops in
        	// onStop.
        	Analytics.start(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.onStop();

        //metaps Stop
        if(mMetapsUse == 1) {
        	Analytics.stop(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        app.onRestart();
    }

    @Override
    protected void onDestroy() {
        // SGE is torn down before the base class, and the screen receiver is unregistered last.
        app.onDestroy();
        super.onDestroy();
        
        if( this.screenStatusReceiver != null ) {
            this.unregisterReceiver( this.screenStatusReceiver );
        }
    }
    
    /*--------------------------------------------------------------------------------------------*/
    /*    LifeCycle																				*/
    /*--------------------------------------------------------------------------------------------*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // SGE gets the first chance at every key. Only keys it declines reach default handling,
        // such as Back finishing the activity.
        if (app.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that SGE claims stop here. The base class sign-in handling and the 9001 check
        // below see only results that SGE declines.
        if (app.onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        // The base class handles its own sign-in flow first. A sign-in screen (request 9001) that
        // returns anything but RESULT_OK then sets the state to FAILED. For example, Back gives
        // RESULT_CANCELED and the state becomes 2.
        super.onActivityResult(requestCode, resultCode, data);

        // 9001: サインイン要求
        if (requestCode == 9001 && resultCode != RESULT_OK) {
        	
        	//サインイン拒否
        	mGooglePlayGamesSignInResult = GPG_SIGNIN_RESULT_FAILED;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        app.onNewIntent(intent);
    }
    
    /********************************************************************/
    //Metaps Event Wrapper
    public void callEventWitchCategory(String i_pCategory, String i_pName) {
    	//event category , event name
    	if(mMetapsUse == 1) {
    		// Each wrapper forwards to Metaps Analytics only while mMetapsUse is 1, and otherwise
    		// returns without effect.
    		Analytics.trackEvent(i_pCategory, i_pName);
    	}
    }
    public void callEventWitchCategory(String i_pCategory, String i_pName, int i_Value) {
    	//event category , event name , value
    	if(mMetapsUse == 1) {
    		Analytics.trackEvent(i_pCategory, i_pName, i_Value);
    	}
    }
    public void callSpendWitchCategory(String i_pCategory, String i_pName, int i_Value) {
    	//event category , event name , value
    	if(mMetapsUse == 1) {
    		Analytics.trackSpend(i_pCategory, i_pName, i_Value);
    	}
    }
    public void callPurchase(String i_pProductID, double i_Price, String i_Currency) {
    	//productID , price , Currency
    	if(mMetapsUse == 1) {
    		// Price and currency code are passed through unchanged.
    		Analytics.trackPurchase(i_pProductID, i_Price, i_Currency);
    	}
    }
    public void callEnableLog(boolean i_bSwitch) {
    	if(mMetapsUse == 1) {
    		Analytics.setLogEnabled(i_bSwitch);
    	}
    }

    /********************************************************************/
    //ScreenMode
    public int getApiLv(){
    	return Build.VERSION.SDK_INT;
    }
    /**
     * Immersive flags exist only from API 19. Below that, both screen-mode methods do nothing.
     */
    private static final int SCREEN_MODE_API_LV = 19;
    private static final int SCREEN_MODE_NORMAL = 0;
    private static final int SCREEN_MODE_IMMERSIVE = 1;
    private static final int SCREEN_MODE_IMMERSIVE_STICKY = 2;
    /**
     * Types other than 0, 1 or 2 leave the decor flags unchanged.
     */
    public void setScreenMode(int i_Type){
    	if(getApiLv() >= SCREEN_MODE_API_LV){
	    	View decor = getWindow().getDecorView();
	    	// NORMAL clears the flags and shows both bars. IMMERSIVE hides the bars until the user
	    	// swipes from an edge, which clears the flags. IMMERSIVE_STICKY shows the bars only
	    	// briefly after a swipe and keeps the flags set.
	    	if(i_Type == SCREEN_MODE_NORMAL) decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	    	else if(i_Type == SCREEN_MODE_IMMERSIVE) decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
	    	else if(i_Type == SCREEN_MODE_IMMERSIVE_STICKY) decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    	}
    }
    public void callScreenMode(int i_Type){
    	if(getApiLv() >= SCREEN_MODE_API_LV){
    		mSettingScreenModeType = i_Type;
        	// setSystemUiVisibility must run on the UI thread, so the change is posted instead of
        	// applied on the calling thread.
        	runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	setScreenMode(mSettingScreenModeType);
	            }
	        });
    	}
    }
    
    /********************************************************************/
    //AndroidAdID
    public String callGetAdvertisingId(){
        Debug.logI("SgeActivity::callGetAdvertisingId()");
        // Returns the empty string until the lookup thread stores an ID.
        return this.AdvertisingId;
    }
    
    /********************************************************************/
    // Screen ON/OFF
	public boolean callIsDisplayOn() {
		return this.mIsScreenOn;
	}
	private BroadcastReceiver screenStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The two checks are independent, and an intent carries one action, so each broadcast
			// writes the field at most once.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				mIsScreenOn = false;
			} 
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				mIsScreenOn = true;
			}
		}
	};
	
    /********************************************************************/
    // Google Plus SignIn
    private static final int GPG_SIGNIN_RESULT_NONE = 0;
    private static final int GPG_SIGNIN_RESULT_OK = 1;
    private static final int GPG_SIGNIN_RESULT_FAILED = 2;
    
    /**
     * Failure from an automatic sign-in is left as is; only onActivityResult marks
     * GPG_SIGNIN_RESULT_FAILED.
     */
    @Override
    public void onSignInFailed() {
    }

    @Override
    public void onSignInSucceeded() {
        // プレイヤー情報の取得
        this.getGooglePlusInfo();
        
    	// The account ID and name are read before the state becomes OK, so once OK is set they are
    	// already filled if the lookup succeeded.
    	mGooglePlayGamesSignInResult = GPG_SIGNIN_RESULT_OK;
    }
    /********************************************************************/
    // Google Play Games Service
    // サインイン結果取得
    private int getGooglePlaySignInResult(){
    	return mGooglePlayGamesSignInResult;
    }
    // SignIn
    public void callSignInGooglePlayGames() {
    	// When not signed in, the state goes to NONE, the cached account data is cleared, and the
    	// user-facing sign-in flow starts. That flow ends either in onSignInSucceeded (OK) or in
    	// onActivityResult (FAILED). When already signed in, the state becomes OK at once and the
    	// cached data is kept.
    	if(isSignedIn() == false){
        	mGooglePlayGamesSignInResult = GPG_SIGNIN_RESULT_NONE;
        	mGooglePlusAccountID = null;
        	mGooglePlusUserName = null;
	    	Debug.logI("SgeActivity::callSignInGooglePlayGames()");
    		beginUserInitiatedSignIn();
    	}else {
    		mGooglePlayGamesSignInResult = GPG_SIGNIN_RESULT_OK;
    	}
    }
    // SignOut
    public void callSignOutGooglePlayGames() {
    	Debug.logI("SgeActivity::callSignOutGooglePlayGames()");
    	// Does nothing when not signed in. The state field and cached account data are left as
    	// they are either way.
    	if(isSignedIn() == true){
    		signOut();
    	}
    }
    // サインインチェック
    public int callIsSignInGooglePlayGames(){
    	// Maps isSignedIn to 1 or 0.
    	if(isSignedIn() == true){
    		return 1;
    	}else {
    		return 0;	
    	}
    }
    // ランキング登録
    public void callSendLeaderBoardScore(int ScoreNum,String id) {
    	Debug.logI("SgeActivity::callSendLeaderBoardScore()  ID:"+id+" Num:"+ScoreNum);
    	// Each Games call in this section is skipped without notice while isSignedIn is false.
    	if(isSignedIn() == true){
			Games.Leaderboards.submitScore(getApiClient(), id, ScoreNum);
    	}
    }
    // ランキング表示
    public void callShowLeaderBoardScore(String id) {
    	Debug.logI("SgeActivity::callShowLeaderBoardScore()");
    	if(isSignedIn() == true){
			// Request 9002 is shared by all three viewer screens, and onActivityResult gives it no
			// handling of its own.
			startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), id), 9002);
    	}
    }
    // ランキング表示
    public void callShowLeaderBoardScoreAll() {
    	Debug.logI("SgeActivity::callShowLeaderBoardScoreAll()");
    	if(isSignedIn() == true){
			startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), 9002);
    	}
    }
    // アチーブメント送信
    public void callSendAchievement(String id) {
    	Debug.logI("SgeActivity::callSendAchievement()  ID:"+id );
    	if(isSignedIn() == true){
    		Games.Achievements.unlock(getApiClient(), id);
    	}
    }
    // アチーブメント表示
    public void callShowAchievement() {
    	Debug.logI("SgeActivity::callShowAchievement()");
    	if(isSignedIn() == true){
    		startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), 9002);
    	}
    }
    
	public void getGooglePlusInfo(){
		GoogleApiClient googleApiClient = getApiClient();

    	if(googleApiClient != null) {
			try {
				// getCurrentPerson may return null. In that case both fields keep their earlier
				// values, which are null after a fresh sign-in.
				if (Plus.PeopleApi.getCurrentPerson(googleApiClient) != null) {
					//GooglePlus 登録ID&ユーザー名取得
					Person mainUser = Plus.PeopleApi.getCurrentPerson(googleApiClient);
			    	mGooglePlusAccountID = mainUser.getId();
			    	mGooglePlusUserName = mainUser.getDisplayName();
				}
			} catch (Exception e) { 
				// Any exception is printed and swallowed, leaving the fields as they were.
				e.printStackTrace(); 
			}
    	}    	
	}

    private String getGoogleAccountID(){
    	return mGooglePlusAccountID;
    }
	private String getGooglePlusUserName() {
    	return mGooglePlusUserName;
	}
}
