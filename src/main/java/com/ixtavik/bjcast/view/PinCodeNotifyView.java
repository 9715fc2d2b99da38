/*
 * A LinearLayout that shows a PIN of up to six characters, one per TextView. The three-argument
 * constructor, which the other two delegate to, inflates the layout and caches the six slots in
 * order. setPinCode then fills the slots from the start of the string and hides any slot past its
 * end.
 */
package com.ixtavik.bjcast.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtavik.bjcast.R;

import javax.annotation.Nullable;

public class PinCodeNotifyView extends LinearLayout {
    /**
     * The six digit views in display order, so index i shows character i of the PIN.
     */
    private final TextView[] mPinTextViewArray = new TextView[6];

    public PinCodeNotifyView(Context context) {
        this(context, null);
    }

    public PinCodeNotifyView(Context context, @Nullable AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public PinCodeNotifyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this view as the parent attaches the inflated children directly to it.
        View view = inflater.inflate(R.layout.activity_huawei_pin, this);

        final TextView pin1 = view.findViewById(R.id.pin_1);
        final TextView pin2 = view.findViewById(R.id.pin_2);
        final TextView pin3 = view.findViewById(R.id.pin_3);
        final TextView pin4 = view.findViewById(R.id.pin_4);
        final TextView pin5 = view.findViewById(R.id.pin_5);
        final TextView pin6 = view.findViewById(R.id.pin_6);

        mPinTextViewArray[0] = pin1;
        mPinTextViewArray[1] = pin2;
        mPinTextViewArray[2] = pin3;
        mPinTextViewArray[3] = pin4;
        mPinTextViewArray[4] = pin5;
        mPinTextViewArray[5] = pin6;
    }

    public void setPinCode(String pinCode) {
        // pinCode must not be null. An empty string returns early and leaves the previous digits
        // on screen.
        if (pinCode.isEmpty()) {
            return;
        }

        final char[] pinCharArray = pinCode.toCharArray();
        // Characters past the sixth are ignored. For example, "1234" fills slots 0 to 3 and hides
        // slots 4 and 5.
        for (int i =0 ; i < 6; i++) {
            if ( i > pinCharArray.length - 1) {
                mPinTextViewArray[i].setVisibility(GONE);
                continue;
            }
            mPinTextViewArray[i].setText(String.valueOf(pinCharArray[i]));
            // Visibility is set again because a shorter earlier PIN may have hidden this slot.
            mPinTextViewArray[i].setVisibility(VISIBLE);
        }
    }
}
