/*
 * A page view whose children come from inflated XML and are found in onFinishInflate. It has three
 * states: showAlertMessage hides the figures and paints the alert colour, and setTrafficUsedOnly
 * shows just the used amount. In the third, setTrafficDetail stores used, total and warning level,
 * which showTrafficDetail later draws as text, background colour and water percent.
 * setLeisureTrafficDetail adds a leisure line, which setTrafficDetail hides again.
 */
package com.miui.networkassistant.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.networkassistant.R;
import com.miui.networkassistant.utils.FormatBytesUtil;

/**
 * One page of the main screen: the month's used traffic of a SIM over a water level that shows the
 * share of the package left, or an alert message when there is nothing to show.
 */
public class MainTrafficUsedView extends FrameLayout {
    private V6WaterView mWaterView;
    private View mDetailLayout;
    private TextView mUsedTextView;
    private TextView mDetailTextView;
    private TextView mRemainTextView;
    private TextView mLeisureTextView;
    private TextView mAlertTextView;

    private long mUsed;
    private long mTotal;
    private float mWarningLevel;

    public MainTrafficUsedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The fields stay null when this view is built in code rather than inflated with these
        // child ids.
        mWaterView = (V6WaterView) findViewById(R.id.water_view);
        mDetailLayout = findViewById(R.id.traffic_detail);
        mUsedTextView = (TextView) findViewById(R.id.tv_traffic_used);
        mDetailTextView = (TextView) findViewById(R.id.tv_traffic_detail);
        mRemainTextView = (TextView) findViewById(R.id.tv_traffic_remain);
        mLeisureTextView = (TextView) findViewById(R.id.tv_traffic_leisure);
        mAlertTextView = (TextView) findViewById(R.id.bt_adjust_message);
    }

    public void showAlertMessage(int resId) {
        mAlertTextView.setText(resId);
        // The click listener is cleared, so setAlertMessageClickListener must come after
        // showAlertMessage for the alert to respond.
        mAlertTextView.setOnClickListener(null);
        mAlertTextView.setClickable(false);
        mAlertTextView.setVisibility(View.VISIBLE);
        mDetailLayout.setVisibility(View.GONE);
        mWaterView.setPercent(0);
        setBackgroundResource(R.color.main_state_alert);
    }

    public void setAlertMessageClickListener(View.OnClickListener listener) {
        mAlertTextView.setOnClickListener(listener);
    }

    /** Shows the used traffic alone, beside the alert, when no package total is set. */
    public void setTrafficUsedOnly(long used) {
        mUsedTextView.setText(FormatBytesUtil.formatBytes(used, 2));
        // The alert text is not hidden here, so an earlier alert stays visible beside the used
        // amount.
        mDetailTextView.setVisibility(View.GONE);
        mRemainTextView.setVisibility(View.GONE);
        mLeisureTextView.setVisibility(View.GONE);
        mDetailLayout.setVisibility(View.VISIBLE);
    }

    public void setTrafficDetail(long used, long total, float warningLevel) {
        mUsed = used;
        mTotal = total;
        mWarningLevel = warningLevel;
        // Call setLeisureTrafficDetail after this one, or the leisure line stays hidden.
        mLeisureTextView.setVisibility(View.GONE);
    }

    public void setLeisureTrafficDetail(long used, long total) {
        mLeisureTextView.setText(getContext().getString(R.string.main_secondary_message_traffic_used_leisure,
                FormatBytesUtil.formatBytes(used, 2), FormatBytesUtil.formatBytes(total, 2)));
        mLeisureTextView.setVisibility(View.VISIBLE);
    }

    /** Shows the figures given to setTrafficDetail; the colour tells normal, warning and over the package. */
    public void showTrafficDetail() {
        Context context = getContext();
        mUsedTextView.setText(FormatBytesUtil.formatBytes(mUsed, 2));
        mDetailTextView.setText(context.getString(R.string.main_secondary_message_traffic_used_normal,
                FormatBytesUtil.formatBytes(mUsed, 2), FormatBytesUtil.formatBytes(mTotal, 2)));
        // remain also drives the water level. For total 1000 and used 250 it is 750, drawn as
        // 750*100/1000 = 75. For used 1200 it is -200, so the text shows 200 over and the percent
        // clamps to 0. With no total, the percent is 0.
        long remain = mTotal - mUsed;
        mRemainTextView.setText(remain >= 0
                ? context.getString(R.string.main_secondary_message_traffic_remain, FormatBytesUtil.formatBytes(remain, 2))
                : context.getString(R.string.main_secondary_message_traffic_over, FormatBytesUtil.formatBytes(-remain, 2)));
        if (remain < 0) {
            setBackgroundResource(R.color.main_state_overlimit);
        } else if (mUsed >= mTotal * mWarningLevel) {
            setBackgroundResource(R.color.main_state_warning);
        } else {
            setBackgroundResource(R.color.main_state_normal);
        }
        // V6WaterView wraps 100 to 1, so a full package is drawn at 99.
        mWaterView.setPercent(mTotal > 0 ? (int) Math.max(0, Math.min(99, remain * 100 / mTotal)) : 0);
        mDetailTextView.setVisibility(View.VISIBLE);
        mRemainTextView.setVisibility(View.VISIBLE);
        // Hides the alert left by showAlertMessage; the leisure line keeps whatever visibility it
        // had.
        mAlertTextView.setVisibility(View.GONE);
        mDetailLayout.setVisibility(View.VISIBLE);
    }

    public void toggleWaterAnimation(boolean show) {
        // INVISIBLE keeps the water view's space, so the layout does not shift.
        mWaterView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
}
