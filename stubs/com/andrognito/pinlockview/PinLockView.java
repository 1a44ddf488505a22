/*
 * Replacement for the PIN pad library com.andrognito.pinlockview, which no registry here serves,
 * written from this app's calls: a keypad of the digits 0 to 9 and a delete key.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.GridLayout;

/**
 * A GridLayout of Buttons labelled with their digits and Del that reads no XML attributes, while
 * the library's PinLockView is a RecyclerView keypad styled from its attributes, with an image
 * delete key.
 */
public class PinLockView extends GridLayout {
    private static final String DELETE = "Del";

    private final StringBuilder pin = new StringBuilder();
    private int pinLength = 4;
    private int textColor;
    private IndicatorDots indicatorDots;
    private PinLockListener pinLockListener;

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(3);
        for (String key : "1 2 3 4 5 6 7 8 9 0 Del".split(" ")) {
            Button button = new Button(context);
            button.setText(key);
            button.setOnClickListener(v -> press(key));
            addView(button);
        }
        textColor = ((Button) getChildAt(0)).getCurrentTextColor();
    }

    private void press(String key) {
        if (key.equals(DELETE)) {
            if (pin.length() == 0) {
                return;
            }
            pin.setLength(pin.length() - 1);
        } else if (pin.length() < pinLength) {
            pin.append(key);
        } else {
            return;
        }
        updateDots();
        if (pinLockListener == null) {
            return;
        }
        if (pin.length() == 0) {
            pinLockListener.onEmpty();
        } else {
            pinLockListener.onPinChange(pin.length(), pin.toString());
        }
        if (pin.length() == pinLength) {
            pinLockListener.onComplete(pin.toString());
        }
    }

    private void updateDots() {
        if (indicatorDots != null) {
            indicatorDots.update(pin.length(), pinLength);
        }
    }

    public void resetPinLockView() {
        pin.setLength(0);
        updateDots();
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        this.indicatorDots = indicatorDots;
        updateDots();
    }

    public void setPinLockListener(PinLockListener pinLockListener) {
        this.pinLockListener = pinLockListener;
    }

    public int getPinLength() {
        return pinLength;
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        updateDots();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        for (int i = 0; i < getChildCount(); i++) {
            ((Button) getChildAt(i)).setTextColor(textColor);
        }
    }
}
