/*
 * A screen that shows how much mobile traffic the saving feature has saved today and this month,
 * and lets the user switch the feature on or off. It binds to a separate traffic service on attach
 * and unbinds on detach; when that connection arrives, applySavingData queries it for today's and
 * this month's figures, stores them in fields and animates the counters up from zero. The on/off
 * state is read from and written to the inherited traffic manage binder, and is shown only once
 * the inherited mServiceConnected flag is true. initView must run before either path touches the
 * text views.
 */
package com.miui.networkassistant.ui.fragment;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.networkassistant.R;
import com.miui.networkassistant.dual.Sim;
import com.miui.networkassistant.dual.SimCardHelper;
import com.miui.networkassistant.model.SimUserInfo;
import com.miui.networkassistant.traffic.purchase.CooperationManager;
import com.miui.networkassistant.traffic.saving.TrafficSavingHelper;
import com.miui.networkassistant.ui.activity.TrafficSortedActivity;
import com.miui.networkassistant.ui.base.TrafficRelatedFragment;
import com.miui.networkassistant.ui.base.UniversalFragmentActivity;
import com.miui.networkassistant.utils.DeviceUtil;
import com.miui.networkassistant.utils.TextPrepareUtil;
import com.miui.networkassistant.utils.TypefaceHelper;
import com.opera.max.sdk.traffic.ITrafficService;

import java.util.Calendar;

public class TrafficSavingFragment extends TrafficRelatedFragment {
    
    private RelativeLayout mLayoutStarted;
    private RelativeLayout mLayoutNotStarted;
    private Button mButtonSorted;
    private Button mButtonSwitchSaving;
    private TextView mTextViewTodaySavingCount;
    private TextView mTextViewTodaySavingUnit;
    private TextView mTextViewNotStarted;
    private TextView mTextViewMonthTrafficValue;
    private TextView mTextViewMonthTrafficUnit;
    private TextView mTextViewMonthRateValue;
    private TextView mTextViewMonthMoneyValue;
    private TextView mTextViewMonthHistoryTitle;
    private TextView mTextViewMonthHistoryValue;
    
    private Typeface mMiuiBoldTypeface;
    private Typeface mMiuiRegularTypeface;
    
    private boolean mIsTrafficSavingStarted;
    
    /**
     * Saved bytes from local midnight until now, set by applySavingData and scaled by both
     * animators.
     */
    private long mTodaySaving;
    /**
     * Saved bytes from the first day of the current month until now; it also decides which history
     * header text is shown.
     */
    private long mMonthSaving;
    /**
     * Month saving as a percentage of saved plus used traffic, from 0 to 100.
     */
    private float mMonthRate;
    private float mMonthSavingMoney;

    
    /**
     * One listener serves the hint text, the switch button, the sorted button, the history header
     * and the action bar settings button, and dispatches on view id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.text_switch_off_hint:
                case R.id.button_switch_saving:
                    // The flipped flag only picks start or stop; updateSavingSwitchData then
                    // overwrites it with the state the binder reports.
                    mIsTrafficSavingStarted = !mIsTrafficSavingStarted;
                    if (mIsTrafficSavingStarted) {
                        mTrafficManageBinder.startTrafficSaving();
                    } else {
                        mTrafficManageBinder.stopTrafficSaving();
                    }
                    // Passing true re-runs today's counter animation when the switch has just
                    // turned saving on.
                    updateSavingSwitchData(true);
                    break;
                    
                case R.id.button_traffic_sorted:
                    onSortedClick();
                    break;
                    
                case R.id.header_month_history:
                    UniversalFragmentActivity.startWithFragment(mActivity, TrafficSavingHistoryFragment.class);
                    break;
                    
                case android.R.id.button1:
                    UniversalFragmentActivity.startWithFragment(mActivity, TrafficSavingSettingFragment.class);
                    break;
                    
                default:
                    break;
                    
            }
        }
    };
    
    /**
     * Null until the service connects and again after a disconnect; applySavingData reads it only
     * from the connect callback.
     */
    private ITrafficService mTrafficService;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mTrafficService = null;
            
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Converts the raw binder into the AIDL interface so TrafficSavingHelper can call it.
            mTrafficService = ITrafficService.Stub.asInterface(service);
            
            // The connection callback may not be on the UI thread, and applySavingData writes to
            // views, so the work is posted there.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applySavingData();
                }});
        }
    };
    
    private Button mActionBarButtonSetting;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// When the feature is disabled, the hosting activity is closed as soon as the fragment is
    	// created.
    	if(!CooperationManager.isTrafficSavingEnable(mAppContext)){
    		mActivity.finish();
    	}
    }
    
    @Override
    protected int onCreateViewLayout() {
        return R.layout.miuix_traffic_saving;
    }

    @Override
    protected int getTitle() {
        return R.string.traffic_tab_saving;
    }

    @Override
    protected int onCustomizeActionBar(ActionBar actionBar) {
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
        // Only the custom view is shown in the action bar, so the settings button takes the place
        // of the standard title.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        
        mActionBarButtonSetting = new Button(mActivity);
        // The button gets the platform button1 id so the shared click listener can send it to the
        // settings page.
        mActionBarButtonSetting.setId(android.R.id.button1);
        mActionBarButtonSetting.setBackgroundResource(R.drawable.action_bar_btn_set);
        mActionBarButtonSetting.setOnClickListener(mOnClickListener);
        ActionBar.LayoutParams alp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        actionBar.setCustomView(mActionBarButtonSetting, alp);
        return 0;
    }

    /**
     * Looks up every view the other methods write to and attaches the shared listener; it must run
     * before data or switch updates reach these fields.
     */
    @Override
    protected void initView() {
        mLayoutStarted = (RelativeLayout)findViewById(R.id.layout_saving_started);
        mLayoutNotStarted = (RelativeLayout)findViewById(R.id.layout_saving_not_started);
        mButtonSorted = (Button)findViewById(R.id.button_traffic_sorted);
        mButtonSwitchSaving = (Button)findViewById(R.id.button_switch_saving);
        mTextViewTodaySavingCount = (TextView)findViewById(R.id.text_saved_today);
        mTextViewTodaySavingUnit = (TextView)findViewById(R.id.text_saved_today_unit);
        mTextViewNotStarted = (TextView)findViewById(R.id.text_switch_off_hint);
        mTextViewMonthTrafficValue = (TextView)findViewById(R.id.text_traffic_month_value);
        mTextViewMonthTrafficUnit = (TextView)findViewById(R.id.text_traffic_month_unit);
        mTextViewMonthRateValue = (TextView)findViewById(R.id.text_traffic_month_percent);
        mTextViewMonthMoneyValue = (TextView)findViewById(R.id.text_traffic_month_money_value);
        mTextViewMonthHistoryTitle = (TextView)findViewById(R.id.text_month_history_title);
        mTextViewMonthHistoryValue = (TextView)findViewById(R.id.text_month_history_value);
        

        mTextViewNotStarted.setOnClickListener(mOnClickListener);
        mButtonSorted.setOnClickListener(mOnClickListener);
        mButtonSwitchSaving.setOnClickListener(mOnClickListener);
        
        mMiuiBoldTypeface = TypefaceHelper.getMiuiBoldTypeface(mAppContext);
        mMiuiRegularTypeface = TypefaceHelper.getMiuiRegularTypeface(mAppContext);
        
        mTextViewTodaySavingCount.setTypeface(mMiuiBoldTypeface);
        mTextViewMonthTrafficValue.setTypeface(mMiuiRegularTypeface);
        mTextViewMonthRateValue.setTypeface(mMiuiRegularTypeface);
        mTextViewMonthMoneyValue.setTypeface(mMiuiRegularTypeface);
        
        // The whole month history header is clickable and opens the history list.
        findViewById(R.id.header_month_history).setOnClickListener(mOnClickListener);
        
    }
    
    @Override
    protected void setTitle() {
    }

    @Override
    protected void onTrafficManageServiceConnected() {
        // Runs the switch refresh and notification refresh on the UI thread, because
        // updateSavingSwitchData changes view text and visibility.
        mActivity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                updateSavingSwitchData(false);
                refreshSavingNotify();
                
            }
        });
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Binding here, rather than in onCreate, means the connection exists for the whole time
        // the fragment is attached, and it is released in onDetach.
        bindTrafficService();
    }

    @Override
    public void onDetach() {
        unBindTrafficService();
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the on/off state on each return to the screen, since another screen may have
        // changed it.
        updateSavingSwitchData(false);
    }
    
    /**
     * Does nothing until the traffic manage service is connected; otherwise it copies the binder's
     * state into the flag, the button label and which of the two layouts is visible.
     */
    private void updateSavingSwitchData(boolean clicked) {
        if (mServiceConnected) {
            mIsTrafficSavingStarted = mTrafficManageBinder.isTrafficSavingStarted();
            mButtonSwitchSaving.setText(mIsTrafficSavingStarted?R.string.traffic_switch_is_on:R.string.traffic_switch_is_off);
            mLayoutStarted.setVisibility(mIsTrafficSavingStarted?View.VISIBLE:View.GONE);
            mLayoutNotStarted.setVisibility(mIsTrafficSavingStarted?View.GONE:View.VISIBLE);
            
            // The animation runs only after a user tap, so resuming the screen does not replay it.
            if (mIsTrafficSavingStarted && clicked) {
                doAnimationOnlyTodaySavingValue();
            }
        }
    }


    private void refreshSavingNotify() {
        if (mServiceConnected){
            mTrafficManageBinder.refreshTrafficSavingNotify();
        }
    }
    
    /**
     * On devices where DeviceUtil.IS_HONGMI is set and two SIMs are inserted, the user picks a SIM
     * first; in every other case the sorted page opens straight away.
     */
    private void onSortedClick() {
        if(DeviceUtil.IS_HONGMI) {
            if(SimCardHelper.getInstance(mAppContext).isDualSimInserted()) {
                buildDialog();
            } else {
                // With one SIM on such a device, the current active slot is chosen before the
                // sorted page opens.
                Sim.operateOnSlotNum(Sim.getCurrentActiveSlotNum());
                goToSavingSortedPage();
            }
        } else {
            goToSavingSortedPage();
        }
    }
    
    private void goToSavingSortedPage(){
        Intent intent = new Intent();
        // Tells the sorted activity to open in its traffic saving mode.
        intent.putExtra("show_traffic_saving", true);
        intent.setClass(mActivity, TrafficSortedActivity.class);
        startActivity(intent);
    }
    
    /**
     * Builds a two-item single choice dialog labelled with each SIM's name and slot hint; picking
     * an item selects that slot, opens the sorted page and closes the dialog.
     */
    private void buildDialog() {
        final SimUserInfo simUserInfo = SimUserInfo.getInstance(mAppContext, 0);
        final String sim1String = String.format("%s(%s)", simUserInfo.getSimName(), getString(R.string.dual_sim_one_hint));
        final SimUserInfo simUserInfo2 = SimUserInfo.getInstance(mAppContext, 1);
        final String sim2String = String.format("%s(%s)", simUserInfo2.getSimName(), getString(R.string.dual_sim_two_hint));
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);                
        builder.setTitle(R.string.traffic_sorted_sim_choose_title);
        // The item for the current active slot is preselected; for example, if slot 1 is active,
        // the second entry starts checked.
        builder.setSingleChoiceItems(new String[]{sim1String, sim2String}, Sim.getCurrentActiveSlotNum(), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case 0:
                    Sim.operateOnSlotNum(0);
                    break;
                case 1:
                    Sim.operateOnSlotNum(1);
                    break;
                }
                goToSavingSortedPage();
                dialog.dismiss();
            }
        });
                        
        // A null listener means cancel just dismisses the dialog, leaving the selected slot and
        // the page unchanged.
        builder.setNegativeButton(R.string.traffic_sorted_sim_choose_cancel, null);
        builder.show();
    }
    
    private void bindTrafficService() {
        // The explicit class name sends the binding to that one service package, and
        // BIND_AUTO_CREATE starts the service if it is not yet running.
        Intent intent = new Intent("com.opera.max.sdk.traffic.TrafficService");
        intent.setClassName("com.trafficctr.miui", "com.opera.max.sdk.traffic.TrafficService");
        mActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    private void unBindTrafficService() {
        mActivity.unbindService(mServiceConnection);
    }

    /**
     * Works out the day and month time windows, fetches the saved and used traffic for them,
     * derives the rate and the money value, fills in the history header, and then animates every
     * counter from zero.
     */
    private void applySavingData() {
        Calendar calendar = Calendar.getInstance();
        int nowYear = calendar.get(Calendar.YEAR);
        int nowMonth  = calendar.get(Calendar.MONTH);
        int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
        long now = calendar.getTimeInMillis();
        
        // Sets the clock fields to midnight of today, giving the start of today's window.
        calendar.set(nowYear, nowMonth, nowDay, 0, 0, 0);
        long todayStart = calendar.getTimeInMillis();
        
        // Sets the day of the month to 1 at midnight, giving the start of this month's window.
        calendar.set(nowYear, nowMonth, 1, 0, 0, 0);
        long monthStart = calendar.getTimeInMillis();
        
        mTodaySaving = TrafficSavingHelper.getSavingTraffic(mTrafficService, todayStart, now);
        
        // Element 0 of the result is the saved traffic and element 1 is the used traffic, both for
        // the same month window.
        long[] monthSavingAndUsedTraffic = TrafficSavingHelper.getSavingAndUsedTraffic(mTrafficService, monthStart, now);
        mMonthSaving = monthSavingAndUsedTraffic[0];
        long monthUsedTraffic = monthSavingAndUsedTraffic[1];
        
        
        // The rate stays 0 when no used traffic is reported, so the division below is only done
        // when used traffic is non-zero.
        mMonthRate = 0;
        if (monthUsedTraffic != 0) {
            // For example, 30 MB saved and 70 MB used give 30 * 100 / (30 + 70) = 30.00 percent.
            mMonthRate = (mMonthSaving * 100f) / (mMonthSaving + monthUsedTraffic);
        }
        
        mMonthSavingMoney = TextPrepareUtil.getSavedMoneyBySavingTraffic(mAppContext, mMonthSaving);
        
        // Below 2 MB (2,097,152 bytes) saved this month, a default tip is shown; from that amount
        // up, the saved value text from TextPrepareUtil is rendered as HTML.
        if (mMonthSaving < 1024 * 1024 * 2) { // < 2M
            mTextViewMonthHistoryTitle.setText(R.string.traffic_saving_float_layout_tips_header);
            mTextViewMonthHistoryValue.setText(Html.fromHtml(getString(R.string.traffic_saving_float_layout_tips_default)));
        } else {
            mTextViewMonthHistoryTitle.setText(R.string.traffic_saving_float_layout_tips_header2);
            String monthValueStr = TextPrepareUtil.getSavedValueStrBySavingTraffic(mAppContext, mMonthSaving);
            mTextViewMonthHistoryValue.setText(Html.fromHtml(monthValueStr));
        }
        
        
        // The zero values are written first, so the counters do not show the totals during the 200
        // ms start delay before the animation begins.
        initZeroValues();
        startAnimation();
    }
    
    /**
     * TrafficSavingHelper splits a byte count into a number string and a unit string; zero is
     * split the same way, so the number and unit views match the format the animation uses.
     */
    private void initZeroValues() {
        String[] zeroTrafficStr = TrafficSavingHelper.getTrafficStrSplited(0);
        mTextViewTodaySavingCount.setText(zeroTrafficStr[0]);
        mTextViewTodaySavingUnit.setText(zeroTrafficStr[1]);
        mTextViewMonthTrafficValue.setText(zeroTrafficStr[0]);
        mTextViewMonthTrafficUnit.setText(zeroTrafficStr[1]);
        mTextViewMonthRateValue.setText(String.format("%.02f", 0f));
        mTextViewMonthMoneyValue.setText(String.format("%.02f", 0f));
    }

    /**
     * Over one second, each frame multiplies every stored total by the animated fraction from 0 to
     * 1. For example, at fraction 0.5 a 10 MB saving shows as 5 MB and a 30 percent rate shows as
     * 15.00.
     */
    private void startAnimation() {
        ValueAnimator animation = ValueAnimator.ofFloat(0f, 1f);
        animation.setDuration(1000);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
               float value = (Float) animation.getAnimatedValue();
               // The product is cast to long before formatting, so byte values are truncated
               // rather than rounded.
               String[] todaySavingTrafficStr = TrafficSavingHelper.getTrafficStrSplited((long)(mTodaySaving * value));
               String[] monthSavingTrafficStrs = TrafficSavingHelper.getTrafficStrSplited((long)(mMonthSaving * value));
               mTextViewTodaySavingCount.setText(todaySavingTrafficStr[0]);
               mTextViewTodaySavingUnit.setText(todaySavingTrafficStr[1]);
               mTextViewMonthTrafficValue.setText(monthSavingTrafficStrs[0]);
               mTextViewMonthTrafficUnit.setText(monthSavingTrafficStrs[1]);
               mTextViewMonthRateValue.setText(String.format("%.02f", mMonthRate * value));
               mTextViewMonthMoneyValue.setText(String.format("%.02f", mMonthSavingMoney * value));
            }
        });
        // Starts counting 200 ms after start() is called.
        animation.setStartDelay(200);
        animation.start();
    }
    
    /**
     * A shorter 600 ms count-up that updates only the number text for today's saving and leaves
     * the unit label and the month figures as they are.
     */
    private void doAnimationOnlyTodaySavingValue() {
        ValueAnimator animation = ValueAnimator.ofFloat(0f, 1f);
        animation.setDuration(600);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
               float value = (Float) animation.getAnimatedValue();
               String[] todaySavingTrafficStr = TrafficSavingHelper.getTrafficStrSplited((long)(mTodaySaving * value));
               mTextViewTodaySavingCount.setText(todaySavingTrafficStr[0]);
            }
        });
        animation.start();
    }
    
}
