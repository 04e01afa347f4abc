/*
 * Runs a one-screen storage clean inside a plugin host. On resume it asks the TMSDK clean manager
 * to scan the disk on an IO thread. The scan and clean callbacks arrive off the main thread, so
 * they post messages to a weak-referenced main-thread Handler, which drives each next step. A
 * finished scan starts a clean of the selected rubbish; a finished clean or any failure (feature
 * off, SDK not initialised, scan or clean error) stops a random-number animation, re-reads free
 * space and switches the view to a result layout. Free sizes are held in MB, captured before in
 * initData and after in refreshView, and the state and sizes are reported to statistics and
 * returned as the plugin result.
 */
package com.lanvenex.clearspace;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvenex.clearspace.utils.MemorySpaceUtils;
import com.lanvenex.clearspace.widget.RoundProgressBar;
import com.lanvenex.utils.log.TVCommonLog;
import com.lanvenex.video.util.ThreadPoolUtils;
import com.lanvenex.video.util.value.ValueCastUtil;
import com.tencent.qmethod.pandoraex.monitor.SilentCallMonitor;
import com.tencent.qqlivetv.dynamicload.core.DLBasePluginFragmentActivity;
import com.tencent.qqlivetv.dynamicload.internal.DLPluginPackage;
import com.tencent.qqlivetv.plugincenter.proxy.AppSettingProxy;
import com.tencent.qqlivetv.plugincenter.proxy.StatisticUtil;
import com.tencent.qqlivetv.plugincenter.proxy.TvLog;
import com.tencent.qqlivetv.uikit.widget.TvToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import tmsdk.common.ITMSApplicaionConfig;
import tmsdk.common.TMSDKContext;
import tmsdk.fg.creator.ManagerCreatorF;
import tmsdk.fg.module.cleanV2.CleanManager;
import tmsdk.fg.module.cleanV2.ICleanTaskCallBack;
import tmsdk.fg.module.cleanV2.IScanTaskCallBack;
import tmsdk.fg.module.cleanV2.IUpdateCallBack;
import tmsdk.fg.module.cleanV2.RubbishEntity;
import tmsdk.fg.module.cleanV2.RubbishHolder;

public class ClearSpaceActivity extends DLBasePluginFragmentActivity implements View.OnClickListener {
	private static final String TAG = "ClearSpaceActivity";
	public static final String TMSDK_HOST = "TMSDK_HOST";
	private static final String PAGE_ID = "page_clean_assist";

	// 桌面清理是否关闭
	public static final String SERVICE_CONTROL = "service_control";
	public static final String MODEL_QINGLI = "qingli";
	/**
	 * Read once in onCreate from the remote config; when true the SDK is never initialised and
	 * onResume goes straight to the failure path.
	 */
	private boolean mIsShutdownFunction = false; // 是否关闭功能

	public static final String CLEAR_SPACE_HEAD_LOGO = "clear_space_head_logo";
	public static final int CLEAR_SPACE_UNFINISHED = 4096;
	public static final int CLEAR_SPACE_FINISHED = 4097;
	public static final int CLEAR_SPACE_CLEANERROR = 4098;
	public static final String PAGE_NAME_CLEARSPACE_ACTIVITY = "TVMASTER";
	// 空间清理标签
	public static final String INTENT_CLEAR_SPACE_STATE = "clear_space_state";
	public static final String INTENT_CLEAR_SPACE_SIZE = "clear_space_size";// 清理的空间大小，以兆为单位

	private ImageView mWaitingView;

	private AnimationDrawable mWaitingAnim;

	private ObjectAnimator mAnimator;

	/**
	 * The scan and clean callbacks are single instances reused by every scan started from
	 * onResume; mCurrentRubbish holds the latest scan result, which clearSpace passes to the clean
	 * call.
	 */
	CleanManager mCleanV2Manager;
	RubbishHolder mCurrentRubbish;
	StringBuffer sbtips;
	ScanTaskCallBack mScanTaskCallBack = new ScanTaskCallBack();
	CleanCallback mCleanCallback = new CleanCallback();

	/**
	 * Running counts kept by writeRubbishEntity2Log: every path of every entity counts toward
	 * rubbishFileCnt, while only paths of suggested entities count toward rubbishSelectedFileCnt;
	 * nothing resets them between scans.
	 */
	long rubbishSelectedFileCnt = 0;
	long rubbishFileCnt = 0;
	/**
	 * Created during construction, so it binds to the main thread's Looper; every callback result
	 * is funnelled through it.
	 */
	private final MyHandler mUIHandler = new MyHandler(this);

	/**
	 * Message codes handled by MyHandler; scan error, clean error, init fail and shut down all
	 * share one failure branch there.
	 */
	private static final int MSG_SDSCANNER_END = 32;
	private static final int MSG_SDSCANNER_ERROR = 33;
	private static final int MSG_SDCLEAN_END = 34;
	private static final int MSG_SDCLEAN_ERROR = 35;
	private static final int MSG_TMSDK_INIT_FAIL = 36;
	private static final int MSG_TMSDK_SHUT_DOWN = 37;
	private static final int MSG_NUMBER_CHANGE = 38;
	private static final int MSG_SDCLEAN_STARTED = 39;

	private TextView mClearStateView;// 状态,清理垃圾结束,或者清理缓存结束
	private TextView mClearContentView;// 提示文字,为您清理垃圾空间,为您清理缓存空间
	private TextView mFailContentView; // 失败文字
	private TextView mClearHeadLogo;// 文字描述 logo
	private TextView mClearSubHeadLogo;// 文字副描述 logo
	private TextView mQrimgTitle;//二维码描述
	private ImageView mLoadingView;// 动画
	private RoundProgressBar mRoundProgressBar;// 进度及圆环环绕

	private Button mClearSuccessButton; // 结束按钮
	private Button mClearFailButton;//升级失败退出按钮

	/**
	 * Used fraction of storage, 1 minus available over total; for example 2048 MB free of 8192 MB
	 * gives 0.75, the kind of value refreshView passes to the progress ring.
	 */
	private float mInterAvailMemoeyRatio = 0;
	private float mSDAvailMemoeyRatio = 0;

	/**
	 * Available size shown on screen: SD card free MB when external storage is mounted, internal
	 * free MB otherwise.
	 */
	private double mViewAvailSize = 0;
	private double mClearSize = 0; // 扫描得到的待清理垃圾大小(MB)

	private double mInterTotalSize = 0;
	private double mSDTotalSize = 0;

	private double mInterAvailSizeBefore = 0;
	private double mSdAvailSizeBefore = 0;
	/**
	 * mIntAvailSizeBefore is the whole-MB available size at start; showDynamicChangeNumber uses
	 * only its digit count to choose a random range.
	 */
	private int mDynamicChangeSize = 0;
	private int mIntAvailSizeBefore = 0;

	private double mInterAvailSizeAfter = 0;
	private double mSDAvailSizeAfter = 0;
	private boolean mIsFromUpgrade = false;  // 是否来源于升级清理空间
	private boolean mIsSdcardMounted = false; // sdcard是否可用

	/**
	 * Changes to FINISHED or CLEANERROR only inside MyHandler; deliverData and
	 * reportClearSpaceData read it.
	 */
	private int mClearState = CLEAR_SPACE_UNFINISHED;
	private static final String INTENT_CLEAR_SPACE_REASON = "clear_space_reason"; //清理原因
	private static final int DOWNLOAD_NO_SPACE = 1;  // 下载升级空间不足
	private static final int INSTALL_NO_SPACE = 2;   // 安装更新空间不足

	/**
	 * Reason code from the intent, defaulting to DOWNLOAD_NO_SPACE; it selects which free-space
	 * threshold refreshView applies.
	 */
	private int mUpgradeErrorType;

	/**
	 * Binary multiples used both to convert byte counts to MB and by transformShortType to choose
	 * a unit.
	 */
	public static final long ONE_KB = 1024;
	public static final long ONE_MB = (1024 * ONE_KB);
	public static final long ONE_GB = (1024 * ONE_MB);
	public static final long ONE_TB = (1024 * ONE_GB);

	@Override
	public void attach(Activity base, DLPluginPackage dlpp) {
		super.attach(base, dlpp);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		if (null != window) {
			window.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_default));
		}
		try {
			setContentView(R.layout.activity_clear_space);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The feature switch is read before init, so a switched-off feature never loads the SDK;
		// the SDK context is set to this activity in either case.
		mIsShutdownFunction = isModelOff(MODEL_QINGLI);
		TMSDKContext.setCurrentContext(this);
		if (!TMSDKContext.isInitialized() && !mIsShutdownFunction) {
			initTMSDK();
		}
		initData();
		initView();
		StatisticUtil.setPageId(this, PAGE_ID);
	}

	/**
	 * Parses the service-control config as JSON and treats only the exact string off under the
	 * given key as switched off. For example, {"qingli":"off"} returns true, while an empty
	 * config, another value, or a missing key (getString throws JSONException) returns false.
	 */
	private boolean isModelOff(String model) {
		String sCfg = AppSettingProxy.getInstance().getCommonConfig(SERVICE_CONTROL);
		if (!TextUtils.isEmpty(sCfg)) {
			try {
				JSONObject jsonObject = new JSONObject(sCfg);
				String flag = jsonObject.getString(model);
				if (TextUtils.equals("off", flag)) {
					return true;
				}
			} catch (JSONException e) {
				TvLog.e(TAG, "error: " + e.getMessage() + ", cfg=" + sCfg);
				return false;
			}
		}
		return false;
	}

	private boolean mInited = false;

	private void initTMSDK() {
		long start = System.currentTimeMillis();
		TMSDKContext.setTMSDKLogEnable(true);
		try {
			// The config callback copies the SDK's defaults, forces use_ip_list to false and, only
			// when the host config names a server address, overrides tcp_server_address.
			TMSDKContext.init(this, null, new ITMSApplicaionConfig() {
				public HashMap<String, String> config(Map<String, String> preConfig) {
					HashMap<String, String> ret = new HashMap<String, String>(preConfig);
					ret.put("use_ip_list", "false");
					String tmsdkServerAddress = AppSettingProxy.getInstance().getCommonConfig(TMSDK_HOST);
					if (!TextUtils.isEmpty(tmsdkServerAddress)) {
						ret.put("tcp_server_address", tmsdkServerAddress);
					}
					return ret;
				}
			});
			// mInited only feeds the log line below; later code checks TMSDKContext.isInitialized
			// instead.
			mInited = true;
		} catch (Exception e) {
			mInited = false;
			TvLog.e(TAG, "TMSDK init exception " + e.getMessage());
		}

		long spend = System.currentTimeMillis() - start;
		TvLog.i(TAG, "TMSDK init spend =" + spend + ", inited: " + mInited);

		// After a random delay of 0 to 199 ms on the main handler, removes this package's own
		// uninstall entry and requests a rule update with an empty callback; exceptions are logged
		// rather than thrown. If onDestroy runs first, removeCallbacksAndMessages drops this task.
		mUIHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				CleanManager manager = ManagerCreatorF.getManager(CleanManager.class);
				if (null != manager) {
					try {
						manager.delUninstallPkg(getPackageName());
						manager.updateRule(new IUpdateCallBack() {
							public void updateEnd(int result) {
							}
						}, -1);
					} catch (Exception e) {
						TvLog.i(TAG, "TMSDK updateRule exception " + e.getMessage());
					}
				}
			}
		}, new Random().nextInt(200));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning to the page starts another scan; the two early cases
		// go straight to the handler's failure branch, which still shows a result screen.
		if (mIsShutdownFunction) { // 桌面清理关闭
			mUIHandler.sendEmptyMessage(MSG_TMSDK_SHUT_DOWN);
			TvLog.i(TAG, "tmsdk shut down");
		} else if (!TMSDKContext.isInitialized()) {
			mUIHandler.sendEmptyMessage(MSG_TMSDK_INIT_FAIL);
			TvLog.i(TAG, "tmsdk init error,may load TMSDK so fail");
		} else {
			mCleanV2Manager = ManagerCreatorF.getManager(CleanManager.class);
			if (mCleanV2Manager != null) {
				// Tag set handed to scanDisk along with the callback; the lowercase call keeps the
				// first path in the same case as the second.
				HashSet<String> rubbishTag = new HashSet<String>();
				rubbishTag.add("/Android/obb".toLowerCase(Locale.getDefault()));
				rubbishTag.add("/obb");
				// The scan starts on an IO pool thread so the main thread stays free; the field is
				// copied to a local because onDestroy may set it to null in the meantime.
				ThreadPoolUtils.execIo(() -> {
					try {
						CleanManager manager = mCleanV2Manager;
						if (null != manager) {
							manager.scanDisk(mScanTaskCallBack, rubbishTag);
						}
					} catch (Exception e) {
						TvLog.i(TAG, "TMSDK scanDisk exception " + e.getMessage());
					}
				});
			} else {
				mUIHandler.sendEmptyMessage(MSG_SDCLEAN_ERROR);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// An upgrade caller gets the state and freed size, while any other caller gets the intent
		// back with RESULT_OK; leaving before the clean ends also reports an unfinish event.
		super.onBackPressed();
		if (mIsFromUpgrade) {
			deliverData();
		} else {
			this.setPluginResult(Activity.RESULT_OK, this.getIntent());
		}
		if (mClearState == CLEAR_SPACE_UNFINISHED) {
			reportClearSpaceData("tvmaster_cleaning_finished", false);
		}
	}

	private void initData() {
		// Byte counts become MB as doubles, for example 2147483648 / 1048576 = 2048.0.
		mInterTotalSize = MemorySpaceUtils.readInternal_total() * 1.0 / ONE_MB;

		mInterAvailSizeBefore = MemorySpaceUtils.readInternal_avail() * 1.0 / ONE_MB;
		mInterAvailMemoeyRatio = (1 - (float) (mInterAvailSizeBefore / mInterTotalSize));
		// Only a mounted external storage switches the displayed size to the SD card; otherwise
		// mSdAvailSizeBefore and mSDTotalSize stay 0.
		mIsSdcardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (mIsSdcardMounted) {
			mSDAvailMemoeyRatio = (1 - (float) (mInterAvailSizeBefore / mInterTotalSize));
			mSDTotalSize = MemorySpaceUtils.getSDTotalSize() * 1.0 / ONE_MB;
			mViewAvailSize = mSdAvailSizeBefore = MemorySpaceUtils.getSDAvailableSize() * 1.0 / ONE_MB;
		} else {
			mViewAvailSize = mInterAvailSizeBefore;
		}

		Intent intent = getIntent();
		// Extras written by the caller; when they are absent the page behaves as opened from
		// settings and the reason defaults to a download shortage.
		mIsFromUpgrade = intent.getBooleanExtra("IS_FROM_UPGRADE", false);
		mUpgradeErrorType = intent.getIntExtra(INTENT_CLEAR_SPACE_REASON, DOWNLOAD_NO_SPACE);
		TVCommonLog.i(TAG, "initData mIsFromUpgrade:" + mIsFromUpgrade + " mUpgradeErrorType:" + mUpgradeErrorType);
	}

	private void initView() {
		// Formats the available MB with at most one decimal, then truncates to int. For example,
		// 2048.73 formats as 2048 (values of 1000 or more keep no decimals) and gives the starting
		// ring value 2048.
		mIntAvailSizeBefore = mDynamicChangeSize = (int) ValueCastUtil.parseFloat(getFloatValue(mViewAvailSize, 1));

		mRoundProgressBar = (RoundProgressBar) findViewById(R.id.clear_space_roundProgressBar);
		mRoundProgressBar.setAvailableValue(mDynamicChangeSize);
		mRoundProgressBar.setIsShowCircle(false);
		mClearStateView = (TextView) findViewById(R.id.clear_state);
		mClearContentView = (TextView) findViewById(R.id.clear_content);
		mFailContentView = (TextView) findViewById(R.id.clear_fail_content);
		mClearHeadLogo = (TextView) findViewById(R.id.clear_logohead);
		mClearSubHeadLogo = (TextView) findViewById(R.id.clear_logosubhead);
		mQrimgTitle = (TextView) findViewById(R.id.qrimg_title);
		mClearSuccessButton = (Button) findViewById(R.id.clear_button_success);
		mClearFailButton = (Button) findViewById(R.id.clear_button_fail);
		mLoadingView = (ImageView) findViewById(R.id.clear_space_loadingview);
		mWaitingView = (ImageView) findViewById(R.id.clear_image_waiting);

		// An endless 500 ms linear spin of the loading image that keeps running until onDestroy
		// cancels it.
		mAnimator = ObjectAnimator.ofFloat(mLoadingView, "rotation", 0f, 359f);
		mAnimator.setDuration(500);
		mAnimator.setRepeatMode(ValueAnimator.RESTART);
		mAnimator.setRepeatCount(ValueAnimator.INFINITE);
		mAnimator.setInterpolator(new LinearInterpolator());
		mAnimator.start();

		// The frame animation must be set as the background before getBackground can return it as
		// an AnimationDrawable.
		mWaitingView.setBackgroundResource(R.drawable.clear_space_waiting_anim);
		mWaitingAnim = (AnimationDrawable) mWaitingView.getBackground();
		mWaitingAnim.start();
		mClearSuccessButton.setOnClickListener(this);
		mClearFailButton.setOnClickListener(this);

		//DT上报
		doDTReport(mClearSuccessButton);
		showTitle();
	}

	/**
	 * Attaches an element id and a fixed set of module parameters to the button; onClick later
	 * reads them back through getViewParams when it reports the click.
	 */
	private void doDTReport(View v){
		StatisticUtil.setElementId(v, "open_btn");
		Map<String, String> params = new HashMap();
		params.put("mod_id_tv", "more_setting_detail");
		params.put("mod_type", "");
		params.put("mod_title", "更多设置详情");
		params.put("mod_idx", "0");
		params.put("group_idx", "0");
		params.put("component_idx", "0");
		params.put("line_idx", "0");
		params.put("grid_idx", "0");
		params.put("item_idx", "0");
		params.put("jump_to", "0");
		StatisticUtil.setElementParams(v, params);
	}

	/**
	 * 根据当值值配置展示不同的文本信息,如果当前值没有配置的话,原样展示不做更改
	 */
	private void showTitle() {
		// With isShow true the three texts are replaced by the config strings, and an absent
		// string becomes empty. With isShow false or absent all three are hidden, and malformed
		// JSON leaves the layout text unchanged.
		String logoHead = AppSettingProxy.getInstance().getCommonConfig(CLEAR_SPACE_HEAD_LOGO);
		if (!TextUtils.isEmpty(logoHead)) {
			try {
				JSONObject jsonObject = new JSONObject(logoHead);
				boolean title = jsonObject.optBoolean("isShow");
				String head = jsonObject.optString("headString");
				String subHead = jsonObject.optString("subheadString");
				String qrimgTitle = jsonObject.optString("qrimg_title");
				if (title) {
					mClearHeadLogo.setText(head);
					mClearSubHeadLogo.setText(subHead);
					mQrimgTitle.setText(qrimgTitle);
				} else {
					mClearHeadLogo.setVisibility(View.INVISIBLE);
					mClearSubHeadLogo.setVisibility(View.INVISIBLE);
					mQrimgTitle.setVisibility(View.INVISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Both result buttons report the click, hand back the result and close the page; other views
	 * are ignored.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.clear_button_success || id == R.id.clear_button_fail) {
			StatisticUtil.reportClickEvent(v, StatisticUtil.getViewParams("imp", v));
			deliverData();
			finish();
		}
	}

	/**
	 * 数据处理,返回清理结果
	 */
	private void deliverData() {
		// The extras go on the launching intent, which is then returned. The size is the shown
		// storage's free MB after minus before (the SD card when mounted), so with 1500 MB after
		// and 1200 before the caller receives 300.0; leaving before the clean ends gives 0.
		Intent intent = getIntent();
		intent.putExtra(INTENT_CLEAR_SPACE_STATE, mClearState);
		intent.putExtra(INTENT_CLEAR_SPACE_SIZE, (mViewAvailSize - (mIsSdcardMounted ? mSdAvailSizeBefore : mInterAvailSizeBefore)));
		this.setPluginResult(Activity.RESULT_OK, this.getIntent());
	}

	private void clearSpace() {
		// Needs both a scan result and a manager; otherwise the failure branch runs, so the page
		// still reaches a result screen.
		if (mCurrentRubbish != null && mCleanV2Manager != null) {
			TvLog.i(TAG, "mCurrentRubbish != null");
			mCleanV2Manager.SlowCleanRubbish(mCurrentRubbish, mCleanCallback);
		} else {
			mUIHandler.obtainMessage(MSG_SDCLEAN_ERROR).sendToTarget();
			TvLog.i(TAG, "mCurrentRubbish == null || mCleanV2Manager == null");
		}
	}

	/**
	 * 即将开始清理,如果从升级进来触发升级的广播.
	 */
	private void sendBroadcastIfFromUpgrade() {
		if (mIsFromUpgrade) {
			Context context = AppSettingProxy.getInstance().getApplication().getApplicationContext();
			TvLog.i(TAG, "sendBroadcastIfFromUpgrade " + context.getPackageName());

			// setPackage limits delivery to receivers in the host application's package.
			Intent intent = new Intent("com.lanvenex.video.clearspace.notify");
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 如果从升级进来触发空间清理完成后在ToastTips栏中添加重新加载才能正常使用的提示
	 */
	private void showClearFinishToastTipsIfFromUpgrade() {
		if (mIsFromUpgrade) {
			TvLog.i(TAG, "showClearFinishToastTipsIfFromUpgrade");
			Context context = AppSettingProxy.getInstance().getApplication().getApplicationContext();
			Toast toast = Toast.makeText(context, "空间清理后部分内容需重新加载", Toast.LENGTH_LONG);
			TvToastUtil.safeShow(toast);
		}
	}

	private void refreshView(boolean animFinish) {
		// Re-reads free space after the clean, using the same MB conversion as initData.
		mInterAvailSizeAfter = MemorySpaceUtils.readInternal_avail() * 1.0 / ONE_MB;
		if (mIsSdcardMounted) {
			mSDAvailSizeAfter = MemorySpaceUtils.getSDAvailableSize() * 1.0 / ONE_MB;
			mSDAvailMemoeyRatio = (1 - (float) (mSDAvailSizeAfter / mSDTotalSize));
			mViewAvailSize = mSDAvailSizeAfter;
			// The ring shows the used fraction after the clean, for example 3072 MB free of 8192
			// gives 0.625.
			mRoundProgressBar.setProgress(mSDAvailMemoeyRatio);
		} else {
			mInterAvailMemoeyRatio = (1 - (float) (mInterAvailSizeAfter / mInterTotalSize));
			mViewAvailSize = mInterAvailSizeAfter;
			mRoundProgressBar.setProgress(mInterAvailMemoeyRatio);
		}
		TvLog.i(TAG, "refreshView sdAvailSize=" + getFloatValue(mViewAvailSize, 1));
		// Only a false argument replaces the last random number with the real post-clean value;
		// both calls in MyHandler pass false.
		if (!animFinish) {
			mRoundProgressBar.setAvailableValue(
					(int) ValueCastUtil.parseFloat(getFloatValue(mViewAvailSize, 1)));
		}

		mLoadingView.clearAnimation();
		mLoadingView.setVisibility(View.INVISIBLE);

		mWaitingView.clearAnimation();
		mWaitingView.setVisibility(View.INVISIBLE);

		mRoundProgressBar.setIsShowCircle(true);
		mRoundProgressBar.start();

		// The failure layout applies only to upgrade callers still short of space. For a download
		// shortage, both internal and SD free MB must be under 40; with no SD card
		// mSDAvailSizeAfter stays 0, so only internal counts. For an install shortage, internal
		// free must be under 70, so 65 MB internal shows the fail button.
		if (mIsFromUpgrade && ((mUpgradeErrorType == DOWNLOAD_NO_SPACE && mInterAvailSizeAfter < 40.0 && mSDAvailSizeAfter < 40.0) || (mUpgradeErrorType == INSTALL_NO_SPACE && mInterAvailSizeAfter < 70.0))) {
			mClearStateView.setText(R.string.clear_space_lack_of_space);
			mClearContentView.setVisibility(View.INVISIBLE);

			mClearSuccessButton.setVisibility(View.INVISIBLE);
			mFailContentView.setVisibility(View.VISIBLE);
			mClearFailButton.setVisibility(View.VISIBLE);
			mClearFailButton.requestFocus();
		} else {
			mClearStateView.setText(R.string.clear_space_clear_rubbish_finish);
			mClearContentView.setVisibility(View.INVISIBLE);
			mClearSuccessButton.setVisibility(View.VISIBLE);

			mFailContentView.setVisibility(View.INVISIBLE);
			mClearFailButton.setVisibility(View.INVISIBLE);
			mClearSuccessButton.requestFocus();
		}
		// Calls the exposure traversal for the newly visible views, then reports the finish event
		// using the current mClearState.
		StatisticUtil.traverseExposure(10);
		reportClearSpaceData("tvmaster_cleaning_finished", false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the SDK manager and clears the SDK context; removing every handler message and
		// callback keeps queued scan or clean results from touching the destroyed views.
		if (mCleanV2Manager != null) {
			mCleanV2Manager.onDestroy();
		}
		mCleanV2Manager = null;
		TMSDKContext.setCurrentContext(null);
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		if (mWaitingAnim != null) {
			mWaitingAnim.stop();
		}
		if (mUIHandler != null) {
			mUIHandler.removeCallbacksAndMessages(null);
		}
	}

	class ScanTaskCallBack implements IScanTaskCallBack {

		/**
		 * Called by the SDK when scanning begins. MSG_SDCLEAN_STARTED sends the upgrade broadcast,
		 * MSG_NUMBER_CHANGE after 300 ms starts the random-number loop, and the start event
		 * carries the entrance.
		 */
		public void onScanStarted() {
			mUIHandler.sendEmptyMessage(MSG_SDCLEAN_STARTED);
			mUIHandler.sendEmptyMessageDelayed(MSG_NUMBER_CHANGE, 300);
			reportClearSpaceData("tvmaster_cleaning_start", true);

			TvLog.i(TAG, "ScanTaskCallBack onScanStarted");
		}

		/**
		 * Runs on an SDK thread. It logs each category and converts the selected size to MB for
		 * reporting; only for a non-null holder does it post MSG_SDSCANNER_END, which makes the
		 * handler call clearSpace with this holder on the main thread.
		 */
		public void onScanFinished(RubbishHolder rubbishHolder) {
			TvLog.i(TAG, "ScanTaskCallBack onScanFinished");
			mCurrentRubbish = rubbishHolder;
			sbtips = new StringBuffer();
			if (null != rubbishHolder) {
				if (rubbishHolder.getmApkRubbishes() != null) {
					sbtips.append("——————————————————————【APK】——————————————————————\n");
					for (RubbishEntity entity : rubbishHolder.getmApkRubbishes()) {
						writeRubbishEntity2Log(entity);
					}
				}

				if (rubbishHolder.getmSystemRubbishes() != null) {
					sbtips.append("——————————————————————【系统垃圾】——————————————————————\n ");
					for (Map.Entry<String, RubbishEntity> entity : rubbishHolder.getmSystemRubbishes().entrySet()) {
						writeRubbishEntity2Log(entity.getValue());
					}
				}
				if (rubbishHolder.getmInstallRubbishes() != null) {
					sbtips.append("——————————————————————【软件缓存】——————————————————————\n ");
					for (Map.Entry<String, RubbishEntity> entity : rubbishHolder.getmInstallRubbishes().entrySet()) {
						writeRubbishEntity2Log(entity.getValue());
					}
				}
				if (rubbishHolder.getmUnInstallRubbishes() != null) {
					sbtips.append("——————————————————————【卸载残余】——————————————————————\n ");
					for (Map.Entry<String, RubbishEntity> entity : rubbishHolder.getmUnInstallRubbishes().entrySet()) {
						writeRubbishEntity2Log(entity.getValue());
					}
				}

				// The summary is built after the per-entity logging, which empties sbtips each
				// time, so this text holds only the totals.
				sbtips.append("——————————————————————【汇总】 ——————————————————————\n ");
				sbtips.append("总的垃圾大小 ：：" + rubbishHolder.getAllRubbishFileSize()).append("\n");
				sbtips.append("建议删除大小 ：：" + rubbishHolder.getSuggetRubbishFileSize()).append("\n");
				sbtips.append("垃圾文件数 ：：").append(rubbishFileCnt).append(" 要删除的文件数 ：：").append(rubbishSelectedFileCnt).append("\n");
				sbtips.append("总的已选择大小 ：：" + rubbishHolder.getSelectedRubbishFileSize()).append("\n");

				// Selected bytes in MB, for example 52428800 bytes gives 50.0;
				// reportClearSpaceData rounds this up.
				mClearSize = rubbishHolder.getSelectedRubbishFileSize() * 1.0 / ONE_MB;
				mUIHandler.sendEmptyMessage(MSG_SDSCANNER_END);
				TvLog.i(TAG, "onScanFinished:mClearSize:" + mClearSize);
				TvLog.i(TAG, "onScanFinished:" + sbtips.toString());
			}
		}

		/**
		 * Progress callback used only to log the running file count and the current directory.
		 */
		public void onDirectoryChange(final String dirPath, final int scanedFileCount) {
			StringBuffer desc = new StringBuffer();

			desc.append(" 扫过文件数：").append(scanedFileCount);
			desc.append(" 正在扫：").append(dirPath);
			TvLog.i(TAG, "onDirectoryChange path =" + desc.toString());
		}

		/**
		 * Any scan error leads to the shared failure branch.
		 */
		public void onScanError(int scanTaskId, RubbishHolder rubbishHolder) {
			mUIHandler.sendEmptyMessage(MSG_SDSCANNER_ERROR);
			TvLog.i(TAG, "ScanTaskCallBack onScanError type = " + scanTaskId);
		}

		public void onRubbishFound(RubbishEntity rubbishEntity) {
			StringBuffer appShowLog = new StringBuffer();
			appShowLog.append("垃圾大小：").append(transformShortType(rubbishEntity.getSize(), true)).append(" ");
			appShowLog.append("所属应用：").append(rubbishEntity.getAppName()).append(" ");
			appShowLog.append("应用包名：").append(rubbishEntity.getPackageName()).append(" ");
			// Rubbish type 2 is logged with a fixed APK package label instead of the entity's own
			// description.
			if (2 == rubbishEntity.getRubbishType()) {
				appShowLog.append("垃圾描述：").append("APK　安装包").append("  ");
			} else {
				appShowLog.append("垃圾描述：").append(rubbishEntity.getDescription()).append(" ");
			}
			List<String> pathList = rubbishEntity.getRubbishKey();
			if (null != pathList) {
				appShowLog.append("file cnt ::" + pathList.size() + " :: " + pathList.get(0)).append(" ");
			}
			TvLog.i(TAG, "ScanTaskCallBack onRubbishFound=" + appShowLog.toString());
		}

		public void onScanCanceled(RubbishHolder rubbishHolder) {
		}
	}

	class CleanCallback implements ICleanTaskCallBack {

		public void onCleanStarted() {
			TvLog.i(TAG, "onCleanStarted.");
		}

		public void onCleanProcessChange(int percent, String path) {
			TvLog.i(TAG, "onCleanProcessChange : " + percent + "% ::" + path);
		}

		/**
		 * Clean results also arrive off the main thread, so both outcomes are posted to the
		 * handler; start, progress and cancel are only logged or ignored.
		 */
		public void onCleanFinished() {
			mUIHandler.obtainMessage(MSG_SDCLEAN_END).sendToTarget();
			TvLog.i(TAG, "ClearSpaceActivity onCleanFinish.");
		}

		public void onCleanError(int errorCode) {
			mUIHandler.obtainMessage(MSG_SDCLEAN_ERROR).sendToTarget();
			TvLog.i(TAG, "ClearSpaceActivity onCleanError : ");
		}

		public void onCleanCanceled() {
		}
	}

	/**
	 * Picks a unit by counting how many powers of 1024 fit into the absolute value. For example,
	 * 5242880 bytes passes 1024 and 1048576 but fails at 1073741824, so index 2 formats 5.0 as 5M.
	 * 1536 bytes gives index 1 and integer division 1536/1024 = 1, shown as 1K. Anything under
	 * 1024 bytes is 0K, and a negative input gets a leading minus.
	 */
	public String transformShortType(long pszSrc, boolean bConvertUnit) {
		String dst = null;
		long MK = ONE_KB;// 缺省单位 K
		long tmpSrc = pszSrc;
		boolean neg = false;
		if (tmpSrc < 0) {
			neg = true;
			tmpSrc = pszSrc * -1;
		}
		int index = 0;

		// Each pass multiplies the divisor by 1024, so index ends at the number of whole units
		// above bytes; an index above 4 matches no case and dst stays null.
		for (; tmpSrc / MK > 0; ++index) {
			MK *= ONE_KB;
		}
		StringBuilder sbInt = new StringBuilder();
		switch (index) {
			case 4: // 单位 T
				sbInt.append(getFloatValue(tmpSrc * 1.0 / ONE_TB, 2)).append("T");// 统一小数位
				dst = sbInt.toString();
				break;
			case 3: // 单位 G
				sbInt.append(getFloatValue(tmpSrc * 1.0 / ONE_GB, 2)).append("G");// 统一小数位
				dst = sbInt.toString();
				break;
			case 2:
				// 单位 MB tmpSrc
				sbInt.append(getFloatValue(tmpSrc * 1.0 / ONE_MB, 1)).append("M");
				dst = sbInt.toString();
				break;
			case 1:
				// 单位 KB tmpSrc
				sbInt.append(getFloatValue(tmpSrc / ONE_KB, 1)).append("K");
				dst = sbInt.toString();
				break;
			case 0:
				// 单位 B tmpSrc
				dst = "0K";
				break;
		}
		if (neg) {
			dst = "-" + dst;
		}
		return dst;
	}

	/**
	 * Truncates value to nums decimals and formats it with a dot separator and no trailing zeros;
	 * values of 100 or more use at most one decimal, and values of 1000 or more use none. For
	 * example, (56.78, 1) gives 56.7, (150.26, 2) gives 150.2, and (1234.9, 1) gives 1234.
	 */
	private String getFloatValue(double value, int nums) {
		if (value >= 1000.0) {
			nums = 0;
		} else if (value >= 100.0) {
			nums = 1;
		}
		// BigDecimal of the double keeps its exact binary value, so ROUND_DOWN cuts digits without
		// rounding up; the result is held as a float before formatting.
		BigDecimal big = new BigDecimal(value);

		try {
			if (nums > 0) {
				value = big.setScale(nums, BigDecimal.ROUND_DOWN).floatValue();
			} else {
				value = big.setScale(0, BigDecimal.ROUND_DOWN).floatValue();
			}
		} catch (ArithmeticException ex) {
			TvLog.w("Unit.getFloatValue", ex.getMessage());
		}
		StringBuilder builder = new StringBuilder();
		if (nums <= 0) {
			builder.append("#");
		} else {
			for (int i = 0; i < nums; i++) {
				builder.append("#");
			}
		}
		// One # per decimal place, so nums 2 gives the pattern ###.## and no zeros are padded;
		// nums 0 still yields ###.#, which prints nothing after the dot since the value is already
		// whole.
		DecimalFormat df = new DecimalFormat("###." + builder);
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		// Sets the decimal separator to a dot whatever the device locale, so the same value
		// formats the same way on every device.
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);
		return df.format(value);
	}

	/**
	 * Asks the system PackageManager to free cache space, requesting as many bytes as the total
	 * internal size. The observer only logs the outcome, and any failure to find or invoke the
	 * method is caught and logged with the platform release.
	 */
	public void clearCache() {
		TvLog.i(TAG, "clearCache");
		try {
			Application app = AppSettingProxy.getInstance().getApplication();
			PackageManager pm = app.getPackageManager();
			// 得到pm的Class对象
			Class<?> c = pm.getClass();
			// 通过反射调用隐藏接口 freeStorageAndNotify(long, IPackageDataObserver)
			Method mFreeStorage = c.getMethod("freeStorageAndNotify", Long.TYPE, IPackageDataObserver.class);
			mFreeStorage.invoke(pm, MemorySpaceUtils.readInternal_total(), new IPackageDataObserver.Stub() {

				public void onRemoveCompleted(String pkgName, boolean succeeded) throws RemoteException {
					TvLog.i(TAG, "clearCache-pkgName:" + pkgName + " succeeded=" + succeeded);
				}
			});
		} catch (Exception e) {
			TvLog.i(TAG, "invoke error freeStorageAndNotify not find in android version" + Build.VERSION.RELEASE);
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the external cache directory when storage is mounted and that directory exists, and
	 * the internal cache directory otherwise; a null context or no directory yields an empty
	 * string.
	 */
	public static final String getCacheRootDir(Context context) {
		String sdState = Environment.getExternalStorageState();
		String rootDir = "";
		if (context != null) {
			if (!TextUtils.isEmpty(sdState) && Environment.MEDIA_MOUNTED.equals(sdState) && context.getExternalCacheDir() != null) {
				File externalCacheDir = context.getExternalCacheDir();
				if (externalCacheDir != null) {
					rootDir = externalCacheDir.getPath();
				}
			} else if (context.getCacheDir() != null) {
				rootDir = context.getCacheDir().getPath();
			}
		}
		TvLog.i(TAG, "cachePath:" + rootDir);
		return rootDir;
	}

	private void clearSelfCache() {
		// Goes through the overridden getApplicationContext, so the host application's cache
		// directory is the one emptied.
		String cachePath = getCacheRootDir(getApplicationContext());
		deleteFolder(cachePath);
	}

	// 参数为要删除的文件路径
	private void deleteFolder(String fileFolderPath) {
		// Empties the folder first because File.delete removes only empty directories, then
		// deletes the folder itself; exceptions are printed and end only this call.
		try {
			deleteAllFiles(fileFolderPath); // 删除完里面所有内容
			File folderPath = new File(fileFolderPath);
			folderPath.delete(); // 删除空文件夹
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 参数为要删除的文件路径
	private void deleteAllFiles(String rubbishPath) {
		// Does nothing for a path that is not an existing directory. Subdirectories are emptied
		// recursively and then removed through deleteFolder, whose own deleteAllFiles pass finds
		// them already empty.
		File rubbishFile = new File(rubbishPath);
		if (rubbishFile.isDirectory() && rubbishFile.exists()) {
			File[] files = rubbishFile.listFiles();
			if (null != files && files.length > 0) {
				for (File file : files) {
					if (file.isFile() && file.exists()) {
						file.delete();
					} else if (file.isDirectory() && file.exists()) {
						deleteAllFiles(file.getAbsolutePath());
						deleteFolder(file.getAbsolutePath());
					}
				}
			}
		}
	}

	/**
	 * 需要上报的关键值 cache : 清理缓存-垃圾清理完成的状态 ： 成功、失败，未结束，
	 */
	private void reportClearSpaceData(String reportName, boolean isBegin) {
		// The start event (isBegin true) carries the entrance, upgrade or mine; every other event
		// carries the finish state derived from mClearState.
		Properties p = new Properties();
		if (isBegin) {
			p.put("entrance", mIsFromUpgrade ? "upgrade" : "mine");
		} else {
			if (mClearState == CLEAR_SPACE_FINISHED) {
				p.put("finish", "success");
			} else if (mClearState == CLEAR_SPACE_CLEANERROR) {
				p.put("finish", "cleanerror");
			} else {
				p.put("finish", "unfinish");
			}
		}
		// 转换为整数,且如果出现0.3的需要上报为1M
		double reportSize = Math.ceil(mClearSize);
		// For example, mClearSize 12.4 rounds up to 13.0 and is sent as 13; before any scan result
		// it is 0.
		p.put("size", getFloatValue(reportSize, 1));
		TvLog.d(TAG, "reportClearSpaceData  reportname = " + reportName + " isbegin = " + isBegin + " reportsize:" + reportSize);
		// Sends the same name and properties both as a page stream event and as a custom event.
		StatisticUtil.reportUAStream(PAGE_NAME_CLEARSPACE_ACTIVITY, null, null, null, null, null, reportName, p, null, "show", null);
		StatisticUtil.reportCustomEvent(reportName, p);
	}

	@Override
	public Context getApplicationContext() {
		return AppSettingProxy.getInstance().getApplication();
	}

	@Override
	public File getFilesDir() {
		return getApplicationContext().getFilesDir();
	}

	/**
	 * Appends one entity's size, suggestion flag, owner and paths to sbtips, logs it and clears
	 * sbtips. It also updates the counters, so the summary in onScanFinished can report them.
	 */
	private void writeRubbishEntity2Log(RubbishEntity item) {
		StringBuffer appShowLog = new StringBuffer();
		sbtips.append("垃圾大小：").append(transformShortType(item.getSize(), true)).append("\n");
		sbtips.append("垃圾描述：").append(item.getDescription()).append(" ");
		if (item.isSuggest()) {
			sbtips.append("是否建议：").append(item.isSuggest()).append(" TO_DEL");
			rubbishSelectedFileCnt += null != item.getRubbishKey() ? item.getRubbishKey().size() : 0;
		} else {
			sbtips.append("是否建议：").append(item.isSuggest()).append(" NOT_DEL");
		}
		sbtips.append("所属应用：").append(item.getAppName()).append(" ");
		sbtips.append("应用包名：").append(item.getPackageName()).append("\n");
		List<String> pathlist = item.getRubbishKey();
		if (null != pathlist) {
			for (String filePath : pathlist) {
				sbtips.append(filePath + " \n ");
				appShowLog.append(filePath).append("\n");
			}
			rubbishFileCnt += pathlist.size();
		}
		TvLog.i(TAG, "writeRubbishEntity2Log sbtips:" + sbtips.toString());
		// Clearing here keeps each log line to a single entity.
		sbtips.setLength(0);
	}

	/**
	 * Posts one frame that shows a random number with the same digit count as the starting
	 * available MB, so 2048 gives a value from 1000 to 9999. It then schedules the next
	 * MSG_NUMBER_CHANGE 50 ms later, so the loop repeats about 20 times a second until stopped.
	 */
	public void showDynamicChangeNumber() {
		mUIHandler.post(new Runnable() {
			public void run() {
				// removeMessages cannot reach a frame already posted as a runnable, so this flag
				// is what ends the loop once the clean ends or fails.
				if (isNeedToStop) {
					return;
				}
				TvLog.d(TAG, "showDynamicChangeNumber：" + mDynamicChangeSize);
				if (mIntAvailSizeBefore > 1000) { //1-10GB
					mRoundProgressBar.setAvailableValue(1000 + new Random().nextInt(9000));
				} else if (mIntAvailSizeBefore > 100) {
					mRoundProgressBar.setAvailableValue(100 + new Random().nextInt(900));
				} else if (mIntAvailSizeBefore > 10) {
					mRoundProgressBar.setAvailableValue(10 + new Random().nextInt(90));
				} else {
					mRoundProgressBar.setAvailableValue(1 + new Random().nextInt(9));
				}
				mUIHandler.sendEmptyMessageDelayed(MSG_NUMBER_CHANGE, 50);

			}
		});
	}

	/**
	 * Set on the main thread by the end and failure branches and read by the posted frames;
	 * nothing resets it.
	 */
	private boolean isNeedToStop = false;

	/**
	 * Holds the activity weakly so a queued message does not keep a finished activity alive; once
	 * the activity has been collected, messages are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<ClearSpaceActivity> mActivity;

		private MyHandler(ClearSpaceActivity activity) {
			mActivity = new WeakReference<ClearSpaceActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ClearSpaceActivity mActivityRef = mActivity.get();
			if (mActivityRef != null) {
				switch (msg.what) {
					// A finished scan starts the clean on the main thread.
					case MSG_SDSCANNER_END:
						mActivityRef.clearSpace();
						break;
					case MSG_SDCLEAN_END: {
						// Stopping the number loop before refreshView lets the real post-clean
						// value replace the last random one.
						mActivityRef.mUIHandler.removeMessages(MSG_NUMBER_CHANGE);
						mActivityRef.isNeedToStop = true;
						mActivityRef.mClearState = CLEAR_SPACE_FINISHED;
						mActivityRef.refreshView(false);
						mActivityRef.showClearFinishToastTipsIfFromUpgrade();
					}
						break;
					case MSG_SDCLEAN_ERROR:
					case MSG_TMSDK_INIT_FAIL:
					case MSG_SDSCANNER_ERROR:
					case MSG_TMSDK_SHUT_DOWN: {
						// Each of the four failure messages first deletes the host app's cache
						// folder and asks the system to trim caches, so cleanup is attempted
						// without the SDK; it then shows the result screen in the error state.
						mActivityRef.clearSelfCache();
						mActivityRef.clearCache();
						mActivityRef.mUIHandler.removeMessages(MSG_NUMBER_CHANGE);
						mActivityRef.isNeedToStop = true;
						mActivityRef.mClearState = CLEAR_SPACE_CLEANERROR;
						mActivityRef.refreshView(false);
						mActivityRef.showClearFinishToastTipsIfFromUpgrade();
					}
						break;
					case MSG_NUMBER_CHANGE: {
						mActivityRef.showDynamicChangeNumber();
					}
						break;
					case MSG_SDCLEAN_STARTED: {
						mActivityRef.sendBroadcastIfFromUpgrade();
					}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Page id for the statistics layer, the same one set in onCreate.
	 */
	public String getDTPageId() {
		return PAGE_ID;
	}

	@Override
	public void onUserInteraction() {
		// Notifies SilentCallMonitor before the normal handling.
		SilentCallMonitor.onUserInteraction();
		super.onUserInteraction();
	}
}
