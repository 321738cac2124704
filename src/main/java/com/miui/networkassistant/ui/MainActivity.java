/*
 * Shows this month's mobile data usage for one SIM or, on dual-SIM devices, for two SIM slots
 * paged in a ViewPager. onCreate binds TrafficManageService; when it connects, the connection
 * reads each slot's SimUserInfo and correction object, registers this activity as correction
 * listener and posts message 1, which does the first fill of the views. updateData(slot)
 * classifies the slot into a MobileStatus, then sets the shared adjust button, toolbar items and
 * usage numbers from it, and the click handlers branch on that same status. Correction callbacks
 * and manual input post message 2 to refresh the current slot. The binder, mCurrentOperateSlotNum
 * and mMobileStatus are state shared by all these paths.
 */
package com.miui.networkassistant.ui;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.networkassistant.R;
import com.miui.networkassistant.base.ui.BaseActivity;
import com.miui.networkassistant.dual.Sim;
import com.miui.networkassistant.dual.SimCardHelper;
import com.miui.networkassistant.model.SimUserInfo;
import com.miui.networkassistant.service.tm.TrafficManageService;
import com.miui.networkassistant.service.ts.TrafficStatisticService;
import com.miui.networkassistant.traffic.correction.ITrafficCorrection;
import com.miui.networkassistant.traffic.purchase.CooperationManager;
import com.miui.networkassistant.ui.activity.FirewallAcitvity;
import com.miui.networkassistant.ui.activity.TrafficSortedActivity;
import com.miui.networkassistant.ui.adapter.MainTrafficViewPagerAdapter;
import com.miui.networkassistant.ui.base.TransAnctionBarUniFragmentActivity;
import com.miui.networkassistant.ui.base.UniversalFragmentActivity;
import com.miui.networkassistant.ui.fragment.MonthTrafficSettingFragment;
import com.miui.networkassistant.ui.fragment.SettingFragment;
import com.miui.networkassistant.ui.fragment.TrafficAdjustDataFragment;
import com.miui.networkassistant.ui.fragment.TrafficSavingFragment;
import com.miui.networkassistant.ui.fragment.TrafficSettingFragment;
import com.miui.networkassistant.ui.view.MainIndicatorView;
import com.miui.networkassistant.ui.view.MainToolbarItemView;
import com.miui.networkassistant.ui.view.MainTrafficUsedView;
import com.miui.networkassistant.ui.view.TrafficInputDialog;
import com.miui.networkassistant.utils.AnalyticsUtil;
import com.miui.networkassistant.utils.DeviceUtil;
import com.miui.networkassistant.utils.TelephonyUtil;
import com.miui.networkassistant.utils.TextPrepareUtil;

import java.util.ArrayList;

import miui.os.Build;

/**
 * Acts as the listener for toolbar items, the adjust button, the action bar settings button and
 * traffic alert clicks, and receives correction results from both slots' correction objects.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener,
        ITrafficCorrection.TrafficCorrectionListener {
    private TrafficInputDialog mInputDialog;
    private Button mButtonAdjustUsage;
    private TextView mPreAdjustTimeTextView;
    private MainToolbarItemView mToolbarFirewall;
    private MainToolbarItemView mToolbarUsageSorted;
    private MainToolbarItemView mToolbarTrafficSaving;
    private MainToolbarItemView mToolbarUsagePurchase;

    /**
     * Read once when the activity is built and used only to pick the content layout; the other
     * dual-SIM branches read DeviceUtil.IS_HONGMI directly.
     */
    private final boolean mIsDual = DeviceUtil.IS_HONGMI;
    
    private MainTrafficUsedView mTrafficUsedView;
    private MainTrafficUsedView mTrafficUsedView2;
    private MainIndicatorView mMainIndicatorView;
    private ViewPager mMainViewPager;
    /**
     * Built only in dual mode, with the list index equal to the slot number (0 for the first view,
     * 1 for the second); it stays null on single-SIM devices.
     */
    private ArrayList<View> mPagerViews;

    private TrafficManageService.TrafficManageBinder mTrafficManageBinder;
    /**
     * Null until the service connects; the second slot's info and correction object are fetched
     * only on dual devices.
     */
    private SimUserInfo mSimUserInfo;
    private SimUserInfo mSimUserInfo2;

    private ITrafficCorrection mTrafficCorrection;
    private ITrafficCorrection mTrafficCorrection2;

    /**
     * checkMobileStatus assigns these in a fixed order of precedence; Init only holds before the
     * first check with a connected binder.
     */
    private enum MobileStatus {
        Init, NoSimCardInfo, OverSea, DataUsageNotSupported, NoTotalPackage, NoOperatorSetted, Normal
    }

    /**
     * Holds the status of whichever slot was checked last, and onClick, onLongClick and
     * onMainButtonClick act on that value.
     */
    private MobileStatus mMobileStatus = MobileStatus.Init;

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            // The code indexes pages 0 and 1 directly, so it relies on the dual layout having
            // exactly two pages.
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    // Once scrolling stops, the water animation restarts only on the page now
                    // shown.
                    MainTrafficUsedView usedView = (MainTrafficUsedView) mPagerViews.get(mCurrentOperateSlotNum);
                    usedView.toggleWaterAnimation(true);
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    // do nothing
                    break;
                // While the pager settles on a page, both animations are stopped and the idle
                // state turns the right one back on.
                case ViewPager.SCROLL_STATE_SETTLING:
                    ((MainTrafficUsedView) mPagerViews.get(0)).toggleWaterAnimation(false);
                    ((MainTrafficUsedView) mPagerViews.get(1)).toggleWaterAnimation(false);
                    break;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // no op
        }

        @Override
        public void onPageSelected(int position) {
            // The new page becomes the operating slot, and its data and indicator label are
            // refreshed, which also resets the shared button for that slot.
            mCurrentOperateSlotNum = position;
            updatePageData(mCurrentOperateSlotNum);
        }
    };

    /**
     * Created as an activity field, so it runs on the thread that builds the activity; message 1
     * is the first fill after the service connects and message 2 refreshes the current slot.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (DeviceUtil.IS_HONGMI) {
                        // On dual devices the first fill also picks the active slot and fills both
                        // pages, not just slot 0.
                        initDualData();
                    } else {
                        updateData(0);
                    }
                    break;
                case 2:
                    updateData();
                    break;
            }
        };
    };

    private ServiceConnection mTrafficManageConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is stored first because every later updateData call does nothing while it
            // is null.
            mTrafficManageBinder = (TrafficManageService.TrafficManageBinder) service;
            mSimUserInfo = mTrafficManageBinder.getSimUser(0);
            mTrafficCorrection = mTrafficManageBinder.getTrafficCorrection(0);
            if (mTrafficCorrection != null) {
                mTrafficCorrection.registerLisener(MainActivity.this);
            }
            if (DeviceUtil.IS_HONGMI) {
                mSimUserInfo2 = mTrafficManageBinder.getSimUser(1);
                mTrafficCorrection2 = mTrafficManageBinder.getTrafficCorrection(1);
                if (mTrafficCorrection2 != null) {
                    mTrafficCorrection2.registerLisener(MainActivity.this);
                }
            }
            // The first fill needs slot 0's correction object and user info; if either is null no
            // message is posted, and the views stay empty until a later updateData, for example
            // from onResume.
            if (mTrafficCorrection != null && mSimUserInfo != null) {
                mHandler.sendEmptyMessage(1);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the binder is cleared, so updateData becomes a no-op while the stored SIM info
            // and correction objects are kept.
            mTrafficManageBinder = null;
        }
    };

    /**
     * Both callbacks are empty; binding with BIND_AUTO_CREATE still creates the statistic service
     * and keeps it running while this binding exists.
     */
    private ServiceConnection mTrafficStatisticConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Slot whose data drives the shared controls: 0 or 1 on dual devices, and always 0 otherwise.
     */
    private int mCurrentOperateSlotNum;
    /**
     * The entered total goes to the binder as a manual correction for the current slot, and
     * message 2 is posted even when the binder is null, in which case the refresh does nothing.
     */
    private TrafficInputDialog.TrafficInputDialogListener mTrafficInputDialogListener = new TrafficInputDialog.TrafficInputDialogListener() {
        @Override
        public void onTrafficUpdated(long totalTraffixInputValue, int inputUnitSelected) {
            if (mTrafficManageBinder != null) {
                mTrafficManageBinder.manualCorrectNormalDataUsage(totalTraffixInputValue, mCurrentOperateSlotNum);
            }
            mHandler.sendEmptyMessage(2);
        }
    };

    @Override
    protected int onCreateContentView() {
        // The dual layout holds the ViewPager and indicator that initDualView looks up.
        return mIsDual ?
                R.layout.activity_main_toolbar_dual: R.layout.activity_main_toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the views are set up, so the month setting screen can be started on top of
        // this one straight from the launch intent.
        parseIntent(getIntent());
        initView();
        // Binding is asynchronous, so the views get their numbers only later, through the
        // handler's message 1.
        bindTrafficManageService();
        bindTrafficStatisticService();

        AnalyticsUtil.trackActiveNetworkAssistant(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes after returning from a setting or adjust screen; on the first resume the
        // binder is usually not yet connected and this does nothing.
        updateData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the new intent's action is handled; the activity's stored intent is not replaced
        // here.
        parseIntent(intent);
    }

    private void parseIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // Only this action opens the month traffic setting screen; any other action or a null
            // action leaves the main screen as it is.
            if ("android.intent.action.VIEW_TRAFFIC_SETTING".equals(action)) {
                UniversalFragmentActivity.startWithFragment(this, MonthTrafficSettingFragment.class);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both services are unbound first, and then this activity is removed as listener from each
        // correction object it registered with.
        unBindTrafficManageService();
        unBindTrafficStatisticService();
        if (mTrafficCorrection != null) {
            mTrafficCorrection.unRegisterLisener(this);
        }
        if (mTrafficCorrection2 != null) {
            mTrafficCorrection2.unRegisterLisener(this);
        }
    }

    private void initView() {
        // Dual mode builds two pager pages in code, while single mode uses the one usage view
        // already in the layout.
        if (DeviceUtil.IS_HONGMI) {
            initDualView();
        } else {
            mTrafficUsedView = (MainTrafficUsedView) findViewById(R.id.main_traffic_used_view);
        }

        // The view with id tab_to_be_continued is the firewall entry, as onClick shows.
        mToolbarFirewall = (MainToolbarItemView) findViewById(R.id.tab_to_be_continued);
        mToolbarUsageSorted = (MainToolbarItemView) findViewById(R.id.tab_usage_sorted);
        mToolbarTrafficSaving = (MainToolbarItemView) findViewById(R.id.tab_traffic_saving);
        mToolbarUsagePurchase= (MainToolbarItemView) findViewById(R.id.tab_usage_purchase);

        mButtonAdjustUsage = (Button) findViewById(R.id.btn_adjust_usage);
        mPreAdjustTimeTextView = (TextView) findViewById(R.id.tv_pre_adjust_time);

        mToolbarFirewall.setOnClickListener(this);
        mToolbarUsageSorted.setOnClickListener(this);
        mToolbarTrafficSaving.setOnClickListener(this);
        mToolbarUsagePurchase.setOnClickListener(this);

        mButtonAdjustUsage.setOnClickListener(this);
        // A long press acts only in Normal status; see onLongClick.
        mButtonAdjustUsage.setLongClickable(true);
        mButtonAdjustUsage.setOnLongClickListener(this);

        initForSpecialScreen();
    }

    private void initForSpecialScreen() {
        // Only on these two devices the toolbar menu gets left and right margins of space_l, with
        // no top or bottom margin.
        if (DeviceUtil.IS_NEXUS_5 || DeviceUtil.IS_GALAXYS_NEXUS) {
            LinearLayout menuLayout = (LinearLayout) findViewById(R.id.toolbar_menu_container);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) menuLayout.getLayoutParams();
            int marginWidth = (int) getResources().getDimension(R.dimen.space_l);
            params.setMargins(marginWidth, 0, marginWidth, 0);
            menuLayout.setLayoutParams(params);
        }
    }
    
    private void initDualView() {
        // Inflated without a parent; the pager adapter attaches them, so page 0 shows slot 0 and
        // page 1 shows slot 1.
        mTrafficUsedView = (MainTrafficUsedView) View.inflate(this, R.layout.main_traffic_used_view, null);
        mTrafficUsedView2 = (MainTrafficUsedView) View.inflate(this, R.layout.main_traffic_used_view, null);
        
        mPagerViews = new ArrayList<>();
        mPagerViews.add(mTrafficUsedView);
        mPagerViews.add(mTrafficUsedView2);
        
        mMainIndicatorView = (MainIndicatorView) findViewById(R.id.main_indicator);
        mMainViewPager = (ViewPager) findViewById(R.id.main_view_pager);
        mMainViewPager.setAdapter(new MainTrafficViewPagerAdapter(mPagerViews));
        mMainViewPager.setOnPageChangeListener(mPageChangeListener);
    }
    
    private void initDualData() {
        // Needs a connected binder; it runs only from message 1, which is posted after
        // mTrafficManageBinder is set.
        mCurrentOperateSlotNum = mTrafficManageBinder.getActiveSlotNum();
        Log.i("MainActivity", String.format("alex mCurrentMobileSlotNum:%d", mCurrentOperateSlotNum));
        
        // Only the active slot's page runs the water animation at start, matching what the pager
        // idle state does later.
        boolean showSlot1 = mCurrentOperateSlotNum == 0 ? true : false;
        mTrafficUsedView.toggleWaterAnimation(showSlot1);
        mTrafficUsedView2.toggleWaterAnimation(!showSlot1);
        
        // Jumps to the active page without a scroll animation.
        mMainViewPager.setCurrentItem(mCurrentOperateSlotNum, false);
        // The other slot is filled first and the active slot last, so that mMobileStatus and the
        // shared button end up showing the active slot; for example, with active slot 1 the order
        // is updatePageData(0) then updatePageData(1).
        updatePageData(1 - mCurrentOperateSlotNum);
        updatePageData(mCurrentOperateSlotNum);
    }

    /**
     * Refreshes the slot's data and then the indicator label, which is the plain slot string or,
     * when the SIM has an IMSI, the SIM name followed by the slot string in parentheses.
     */
    private void updatePageData(int slotNum) {
        updateData(slotNum);
        String simName;
        if (slotNum == 0) {
            simName = getString(R.string.sim1);
            if (mSimUserInfo != null && mSimUserInfo.hasImsi()) {
                simName = String.format("%s(%s)", mSimUserInfo.getSimName(), simName);
            }
        } else {
            simName = getString(R.string.sim2);
            if (mSimUserInfo2 != null && mSimUserInfo2.hasImsi()) {
                simName = String.format("%s(%s)", mSimUserInfo2.getSimName(), simName);
            }
        }
        // mMainIndicatorView exists only in the dual layout, and this method is reached only from
        // dual paths.
        mMainIndicatorView.toggleIndicator(slotNum, simName);
    }

    private MainTrafficUsedView getTrafficUsedView(int slotNum) {
        // Any slot number other than 0 maps to the second slot; the two helpers below follow the
        // same rule.
        return slotNum == 0 ? mTrafficUsedView : mTrafficUsedView2;
    }

    private SimUserInfo getSimUserInfo(int slotNum) {
        return slotNum == 0 ? mSimUserInfo : mSimUserInfo2;
    }

    private ITrafficCorrection getTrafficCorrection(int slotNum) {
        return slotNum == 0 ? mTrafficCorrection : mTrafficCorrection2;
    }

    private void checkTrafficPurchaseAvaliable(int slotNum) {
        // mMobileStatus was set for this same slot just before, because updateData calls
        // checkMobileStatus first; the CDMA model's slot 1 is always excluded.
        boolean isShow = DeviceUtil.IS_DATAUSAGE_PURCHASE_ENABLED &&
                (mMobileStatus != MobileStatus.OverSea) &&
                (!(DeviceUtil.IS_HONGMI_TWO_A_CDMA && slotNum == 1)) &&
                CooperationManager.isTrafficPurchaseAvailable(getApplicationContext(), getSimUserInfo(slotNum));
        // The item is shown only on non-international builds; on dual devices it is never set to
        // GONE here, so it keeps its visibility and is only disabled and deactivated.
        if (isShow && !Build.IS_INTERNATIONAL_BUILD) {
            mToolbarUsagePurchase.setVisibility(View.VISIBLE);
            AnalyticsUtil.trackDataUsagePurchaseShow(mContext);
        } else if (!DeviceUtil.IS_HONGMI) {
            mToolbarUsagePurchase.setVisibility(View.GONE);
        }
        // Enabled and activated state always follow isShow, whatever the visibility.
        mToolbarUsagePurchase.setEnabled(isShow);
        mToolbarUsagePurchase.setActivated(isShow);
    }

    private void checkTrafficSavingEnable() {
        boolean show = CooperationManager.isTrafficSavingEnable(mContext);
        // Applies to both slots alike, as it does not depend on the slot.
        mToolbarTrafficSaving.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            AnalyticsUtil.trackDataUsageSavingShow(mContext);
        }
    }

    /**
     * The first matching check wins, for example a SIM that has an IMSI but is roaming is OverSea
     * even if no total package is set; with no binder the status is left unchanged.
     */
    private void checkMobileStatus(int slotNum) {
        if (mTrafficManageBinder != null) {
            SimUserInfo simUserInfo = getSimUserInfo(slotNum);
            // On the CDMA dual model, slot 1 has no data usage support while slot 1's card exists
            // alongside an inserted SIM 1.
            if (DeviceUtil.IS_HONGMI_TWO_A_CDMA && slotNum == 1 && SimCardHelper.getInstance(mContext).isSim1Inserted()) {
                mMobileStatus = MobileStatus.DataUsageNotSupported;
            } else if (!simUserInfo.hasImsi()) {
                mMobileStatus = MobileStatus.NoSimCardInfo;
            } else if (simUserInfo.isOversea() || !(simUserInfo.isSmsAvaliable()) || TelephonyUtil.isAirModeOn(mContext)) {
                mMobileStatus = MobileStatus.OverSea;
            } else if (!simUserInfo.isTotalDataUsageSetted()) {
                mMobileStatus = MobileStatus.NoTotalPackage;
            } else if (!simUserInfo.isOperatorSetted()) {
                mMobileStatus = MobileStatus.NoOperatorSetted;
            } else {
                mMobileStatus = MobileStatus.Normal;
            }
        }
    }

    /**
     * Refreshes the slot currently operated on, which is always 0 on single-SIM devices.
     */
    private void updateData() {
        if (DeviceUtil.IS_HONGMI) {
            updateData(mCurrentOperateSlotNum);
        } else {
            updateData(0);
        }
    }

    /**
     * The shared button, time tip and sorted item are first reset to defaults and then changed per
     * status, so they show the last slot refreshed.
     */
    private void updateData(int slotNum) {
        if (mTrafficManageBinder != null) {
            checkMobileStatus(slotNum);
            checkTrafficPurchaseAvaliable(slotNum);
            checkTrafficSavingEnable();

            // 更新校正按钮状态
            mButtonAdjustUsage.setEnabled(true);
            mButtonAdjustUsage.setText(R.string.traffic_main_bt_adjust_usage);
            // Hidden here and shown again only by updateTrafficNumbers when the slot has a
            // recorded correction time.
            mPreAdjustTimeTextView.setVisibility(View.INVISIBLE);

            // 更新流量使用详单按钮状态
            mToolbarUsageSorted.setEnabled(true);
            mToolbarUsageSorted.setActivated(true);

            MainTrafficUsedView trafficUsedView = getTrafficUsedView(slotNum);
            SimUserInfo simUserInfo = getSimUserInfo(slotNum);
            ITrafficCorrection trafficCorrection = getTrafficCorrection(slotNum);

            // With a binder present checkMobileStatus always assigns a status other than Init, so
            // one branch below always runs.
            switch (mMobileStatus) {
                case DataUsageNotSupported:
                    // 双卡双待手机卡2为 CDMA 时，主界面展示该提示
                    mButtonAdjustUsage.setEnabled(false);
                    mToolbarUsageSorted.setEnabled(false);
                    mToolbarUsageSorted.setActivated(false);
                    trafficUsedView.showAlertMessage(R.string.traffic_main_alert_sim_not_support);
                    break;
                case NoSimCardInfo:
                    // 无插卡或者sim卡信息无效
                    mButtonAdjustUsage.setEnabled(false);
                    trafficUsedView.showAlertMessage(R.string.traffic_main_alert_no_sim_card);
                    break;
                case OverSea:
                    // 已配置总流量时进行手动校正，否则提示去设置
                    if (simUserInfo.isTotalDataUsageSetted()) {
                        mButtonAdjustUsage.setText(R.string.traffic_main_bt_adjust_usage_oversea);
                        updateTrafficNumbers(slotNum);
                    } else {
                        mButtonAdjustUsage.setText(R.string.traffic_main_bt_adjust_usage_setting);
                        trafficUsedView.showAlertMessage(R.string.traffic_main_alert_oversea);
                    }
                    break;
                case NoTotalPackage:
                    // 未配置总流量使用额度
                    mButtonAdjustUsage.setText(R.string.traffic_main_bt_adjust_usage_setting);
                    trafficUsedView.showAlertMessage(R.string.traffic_main_alert_oversea);
                    // Clicks on the alert go to onClick, which dispatches them by view id.
                    trafficUsedView.setAlertMessageClickListener(this);
                    // With no total package only the used amount can be shown, not a ratio.
                    updateTrafficNumberUsedOnly(trafficUsedView, slotNum);
                    break;
                // Falls through to Normal and shows the same, but onMainButtonClick sends this
                // status to the operator setting screen.
                case NoOperatorSetted:
                    // 未配置运营商信息
                    // 可以进行校正
                case Normal:
                    // 正常状态
                    if (trafficCorrection.isFinished()) {
                        mButtonAdjustUsage.setText(R.string.traffic_main_bt_adjust_usage);
                        mButtonAdjustUsage.setEnabled(true);
                    } else {
                        mButtonAdjustUsage.setText(R.string.traffic_main_bt_adjust_usage_now);
                        // 校正过程中，不允许进行重复校正
                        mButtonAdjustUsage.setEnabled(false);
                    }
                    updateTrafficNumbers(slotNum);
                    break;
            }
        }
    }

    private void updateTrafficNumberUsedOnly(MainTrafficUsedView trafficUsedView, int slotNum) {
        // Shows the corrected normal usage for the month with no total.
        trafficUsedView.setTrafficUsedOnly(mTrafficManageBinder.getCorrectedNormalMonthDataUsageUsed(slotNum));
    }

    /**
     * Takes totals from the binder and the warning level from the SIM info, and reads the time of
     * the last correction to fill the shared tip.
     */
    private void updateTrafficNumbers(int slotNum) {
        MainTrafficUsedView trafficUsedView = getTrafficUsedView(slotNum);
        SimUserInfo simUserInfo = getSimUserInfo(slotNum);
        long normalTrafficTotal = mTrafficManageBinder.getCurrentMonthTotalPackage(slotNum);
        float warningLevel = simUserInfo.getDataUsageWarning();
        // When leisure usage applies and a total is set, the binder returns an array in which
        // index 0 is the normal used amount and index 1 the leisure used amount, and each part is
        // shown against its own total.
        if (simUserInfo.isLeisureDataUsageEffective() && simUserInfo.isTotalDataUsageSetted()) {
            long[] correctedNormalLeisureUsed = mTrafficManageBinder.getCorrectedNormalAndLeisureMonthTotalUsed(slotNum);
            long leisureTrafficTotal = simUserInfo.getLeisureDataUsageTotal();
            trafficUsedView.setTrafficDetail(correctedNormalLeisureUsed[0], normalTrafficTotal, warningLevel);
            trafficUsedView.setLeisureTrafficDetail(correctedNormalLeisureUsed[1], leisureTrafficTotal);
        } else {
            trafficUsedView.setTrafficDetail(mTrafficManageBinder.getCorrectedNormalMonthDataUsageUsed(slotNum),
                    normalTrafficTotal, warningLevel);
        }
        trafficUsedView.showTrafficDetail();

        long correctedTime = simUserInfo.getDataUsageCorrectedTime();
        // A value of 0 or less means no correction yet, so the tip stays hidden from the reset in
        // updateData.
        if (correctedTime > 0) {
            mPreAdjustTimeTextView.setVisibility(View.VISIBLE);
            String preAdjustTimeTips = TextPrepareUtil.getPreAdjustTimeTips(this, correctedTime, System.currentTimeMillis());
            mPreAdjustTimeTextView.setText(preAdjustTimeTips);
        }
    }

    @Override
    protected void onCustomizeActionBar(ActionBar actionBar) {
        // The settings button is placed at the right of the action bar, vertically centered, and
        // its clicks go to onClick.
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg_networkassistant_main));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);

        Button settingButton = (Button) View.inflate(this, R.layout.activity_main_button_setting, null);
        settingButton.setOnClickListener(this);
        ActionBar.LayoutParams alp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        actionBar.setCustomView(settingButton, alp);
    }

    @Override
    public void onClick(View view) {
        // 记录当前操作的卡槽
        Sim.operateOnSlotNum(mCurrentOperateSlotNum);

        switch (view.getId()) {
            case R.id.tab_to_be_continued:
                startActivity(new Intent(this, FirewallAcitvity.class));
                AnalyticsUtil.trackDataUsageFirewallClicked(mContext);
                break;
            case R.id.tab_usage_sorted:
                startActivity(new Intent(MainActivity.this, TrafficSortedActivity.class));
                AnalyticsUtil.trackDataUsageStatisticClicked(mContext);
                break;
            case R.id.tab_traffic_saving:
                TransAnctionBarUniFragmentActivity.startWithFragment(this, TrafficSavingFragment.class);
                AnalyticsUtil.trackDataUsageSavingClicked(mContext);
                break;
            case R.id.tab_usage_purchase:
                // Purchase goes to the page for the current slot's SIM.
                CooperationManager.navigationToTrafficPurchasePage(this, getSimUserInfo(mCurrentOperateSlotNum));
                AnalyticsUtil.trackDataUsagePurchaseClicked(mContext);
                break;
            case R.id.btn_adjust_usage:
                onMainButtonClick();
                break;
            case R.id.imsi_settings:
                UniversalFragmentActivity.startWithFragment(this, SettingFragment.class);
                AnalyticsUtil.track(this, "enter_network_assistant_settings");
                break;
            // Opens the month total setting screen, the same one the adjust button opens when no
            // total package is set.
            case R.id.bt_adjust_message:
                UniversalFragmentActivity.startWithFragment(this, MonthTrafficSettingFragment.class);
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        boolean handled = false;
        // Outside Normal status the method returns false, leaving the long press unconsumed.
        if (mMobileStatus == MobileStatus.Normal) {
            // 正常状态下长按进入手动调整流量数据页面
            Sim.operateOnSlotNum(mCurrentOperateSlotNum);
            UniversalFragmentActivity.startWithFragment(this, TrafficAdjustDataFragment.class);
            handled = true;
        }
        return handled;
    }

    /**
     * Acts on mMobileStatus, so the result depends on the slot most recently passed to updateData.
     */
    private void onMainButtonClick() {
        switch (mMobileStatus) {
            case OverSea:
                // The null check is on slot 0's info, but the total package check reads the
                // current slot's info.
                if (mSimUserInfo != null) {
                    if (getSimUserInfo(mCurrentOperateSlotNum).isTotalDataUsageSetted()) {
                        overseaAdjustManually();
                    } else {
                        UniversalFragmentActivity.startWithFragment(this, MonthTrafficSettingFragment.class);
                    }
                }
                break;
            case NoTotalPackage:
                UniversalFragmentActivity.startWithFragment(this, MonthTrafficSettingFragment.class);
                break;
            case NoOperatorSetted:
                UniversalFragmentActivity.startWithFragment(this, TrafficSettingFragment.class);
                break;
            case Normal:
                // The button goes busy only when the correction actually starts; its end arrives
                // through onTrafficCorrected, which refreshes it, and the click is tracked either
                // way.
                if (mTrafficManageBinder.startCorrection(false, mCurrentOperateSlotNum)) {
                    mButtonAdjustUsage.setText(R.string.traffic_main_bt_adjust_usage_now);
                    mButtonAdjustUsage.setEnabled(false);
                }
                AnalyticsUtil.trackDataUsageCorrectClicked(mContext);
                break;
            default:
                break;
        }
    }

    private void bindTrafficManageService() {
        bindService(new Intent(this, TrafficManageService.class), mTrafficManageConnection, Context.BIND_AUTO_CREATE);
    }

    private void unBindTrafficManageService() {
        // Called from onDestroy to pair with the bind in onCreate.
        unbindService(mTrafficManageConnection);
    }

    private void bindTrafficStatisticService() {
        bindService(new Intent(this, TrafficStatisticService.class), mTrafficStatisticConnection, Context.BIND_AUTO_CREATE);
    }

    private void unBindTrafficStatisticService() {
        unbindService(mTrafficStatisticConnection);
    }

    @Override
    public void onTrafficCorrected(final ITrafficCorrection.TrafficUsedStatus trafficStatus) {
        // Posting through mHandler moves the refresh onto the handler's thread, and the 200 ms
        // delay lets the corrected figures be stored first; the status argument is not read here.
        mHandler.sendEmptyMessageDelayed(2, 200);
    }

    private void overseaAdjustManually() {
        if (mSimUserInfo != null) {
            // The dialog is built once and reused, so the same listener handles each later input.
            if (mInputDialog == null) {
                mInputDialog = new TrafficInputDialog(mContext, mTrafficInputDialogListener);
            }
            // Shows the roaming manual input prompt; the entered value comes back through
            // mTrafficInputDialogListener.
            mInputDialog.buildInputDialog(getString(R.string.traffic_main_oversea_manual_alert_title),
                    getString(R.string.traffic_main_oversea_manual_alert_message));
        }
    }
}
