/*
 * Application subclass that holds process-wide state and helpers: screen size, preference and user
 * keys, push and chat lists, and a stack of open activities. onCreate captures display metrics,
 * then initializes JPush, the LeanCloud chat kit with its profile provider, the crash handler and
 * the location service, in that order. The constructor stores the instance in a static field for
 * getAppInstance. pushActivity records an activity, popActivity finishes and removes one, and
 * clearAllActivity finishes every recorded activity, newest first. doubleAdd and doubleMulti do
 * decimal arithmetic through BigDecimal.
 */
package com.android.jcj.breedclient2.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.LCChatKitUser;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.services.LocationService;
import com.android.jcj.breedclient2.utils.CustomUserProvider;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.entitys.LeanchatUser;
import com.entitys.UserCompanyEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class MyApplication extends Application {
	
	public static final String FILE_IMAGE = "images";
	public static String FILE_FLAG = "BreedClient2";
	public static String FILE_INFO = "infos";
	public static String FILE_USER = "users";
	
	public static String LOGIN_ID = "login_id";
	public static String LOGIN_PWD = "login_pwd";
	
	public static String LOGIN_USER_ID = "user_id";
	public static String USER_ID = "";
	public static String USER_TYPE = "";
	
	public static boolean DEBUG;
	public static boolean debug = true;

	public String Bus_Conversation_ID = "";
	
	/**
	 * Stay 0 until onCreate runs, and hold the size measured at process start.
	 */
	public static int widthPixels = 0;
	public static int heightPixels = 0;

	private static MyApplication appInstance;

	public LocationService locationService;
	
	public int tmpPushType = -1;
	
	public HashMap<String, Integer> pushMaps = new HashMap<String, Integer>();
	
	public List<LCChatKitUser> partUsers = new ArrayList<LCChatKitUser>();
	
	private ArrayList<UserCompanyEntity> userCompanyEntities;

	public ArrayList<UserCompanyEntity> getUserCompanyEntities() {
		return userCompanyEntities;
	}

	public void setUserCompanyEntities(ArrayList<UserCompanyEntity> userCompanyEntities) {
		this.userCompanyEntities = userCompanyEntities;
	}

	// 活动Activity栈  
    private static Stack<Activity> mActivityStack = new Stack<Activity>();
		
	@Override
	public void onCreate() {
		super.onCreate();

		DisplayMetrics dm = getResources().getDisplayMetrics();
        widthPixels = dm.widthPixels;
        heightPixels = dm.heightPixels;
		
        //JPush初始化
		JPushInterface.setDebugMode(false); 	// 设置开启日志,发布时请关闭日志
		JPushInterface.init(this);     		// 初始化 JPush
		
		/** 配置appid appkey**/
		AVOSCloud.setDebugLogEnabled(true);
	    // SDK 初始化
		LCChatKit.getInstance().setProfileProvider(CustomUserProvider.getInstance());
		// Profile provider is set before init so the chat kit has user profiles from its first
		// use.
		LCChatKit.getInstance().init(this, "YOUR_LEANCLOUD_APP_ID", "YOUR_LEANCLOUD_APP_KEY");
				
		//异常处理机制
		CrashHandler.getInstance().init(getApplicationContext());
		
		locationService = new LocationService(getApplicationContext());
	}
	
	/**
	 * Incremented before each alias request, so the first call sends 2 and every later call a new
	 * number.
	 */
	private int sequence = 1;

	/**
	 * 处理极光推送的别名
	 */
	public void setJpushAlias(String alias){
		sequence ++;
		TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
		tagAliasBean.action = TagAliasOperatorHelper.ACTION_SET;
		tagAliasBean.alias = alias;   //String类型
		tagAliasBean.isAliasAction = true;  
		TagAliasOperatorHelper.getInstance().handleAction(getApplicationContext(), sequence,tagAliasBean);
	}
	
	/**
	 * 开启Jpush服务
	 */
	public void resumeJpush(){
		JPushInterface.resumePush(this);
	}
	
	/**
	 * 关闭Jpush服务
	 */
	public void stopJpush(){
		JPushInterface.stopPush(this);
	}
	
	/**
	 * Only penaltyLog is set, so violations are logged and never crash; the thread policy covers
	 * the calling thread only.
	 */
	public void openStrictMode(){
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
        .detectDiskReads()
        .detectDiskWrites()
        .detectNetwork()
        .penaltyLog()
        .build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
        .detectLeakedSqlLiteObjects()
        .detectLeakedClosableObjects()
        .penaltyLog()
        .build());
	}

	/**
	 * Android builds the Application before onCreate, so appInstance is filled before any activity
	 * can ask for it.
	 */
	public MyApplication(){
		appInstance = this;
	}
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

	public void quitChat(){
		// Close result is ignored, and logOut runs right away without waiting for the callback.
		LCChatKit.getInstance().close(new AVIMClientCallback() {
			@Override
			public void done(AVIMClient avimClient, AVIMException e) {

			}
		});
		LeanchatUser.logOut();
	}
	
	public static String getLoadingContent(Context context){
		return context.getResources().getString(R.string.loading_content);
	}
	
	public static MyApplication getAppInstance(){
		if(appInstance == null)
			appInstance = new MyApplication();
		return appInstance;
	}
	
	public static void showLog(String tag, String msg){
		// DEBUG defaults to false, so showLog stays silent unless it is set; the separate debug
		// flag is not read here.
		if(DEBUG)
			Log.e(tag, msg);
	}
	
    public void popActivity(Activity activity) {  
        if (activity != null) {  
            // 关闭并移除Activity  
            activity.finish();  
            // Stack.remove drops the first matching entry, after the activity has been told to
            // finish.
            mActivityStack.remove(activity);  
        }  
    }  
    
    /** 
     * 添加Activity到堆栈 
     */  
    public void pushActivity(Activity activity) {  
        Log.e("lp", "添加activity  " + activity);
        mActivityStack.add(activity);  
    }  
    
    /** 
     * 结束所有Activity 
     */  
    public void clearAllActivity() {  
        while (!mActivityStack.isEmpty()) {  
            // pop works last-in-first-out, so the most recently pushed activity is finished first.
            Activity activity = mActivityStack.pop();  
            Log.e("lp", "移除activity  " + activity);
            if (activity != null) {  
                activity.finish();  
            }  
        }
    }  
    
	public static Double doubleAdd(Double v1,Double v2){   
	    // Going through toString gives BigDecimal the short decimal text, so 0.1 + 0.2 yields
	    // exactly 0.3 instead of 0.30000000000000004; a null argument throws NullPointerException.
	    BigDecimal b1 = new BigDecimal(v1.toString());   
	    BigDecimal b2 = new BigDecimal(v2.toString());   
	    return new Double(b1.add(b2).doubleValue());   
	}
	
	public static Double doubleMulti(Double v1, Double v2){
		BigDecimal b1 = new BigDecimal(v1.toString());
		BigDecimal b2 = new BigDecimal(v2.toString());
		// Same approach for products: 1.1 × 3 becomes 3.3 rather than 3.3000000000000003.
		return new Double(b1.multiply(b2).doubleValue());
	}
}
