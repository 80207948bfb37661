/*
 * A LinearLayout that plays the fade animation once it is inflated, using a duration taken from
 * its XML attributes (300 ms by default), and sets itself GONE when the animation ends. Its
 * visibility is saved with the instance state and restored, so a panel that was hidden stays
 * hidden after its view is recreated.
 */
package com.ixlerel.dev17782.app801295;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean expanded = false;
    private Animation slideAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Reads index 0 of the SlidingPanel styleable, keeping 300 when that attribute is absent.
        duration = styledAttrs.getInt(0, duration);
        styledAttrs.recycle();

        slideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade);
        // setDuration overrides whatever duration the animation resource declares.
        slideAnimation.setDuration(duration);
        // animationListener is already assigned here, because field initializers run right after
        // super() and before the rest of the constructor body.
        slideAnimation.setAnimationListener(animationListener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // An inflated panel runs its slide animation, and the listener hides it when it ends.
        startAnimation(slideAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.savedVisibility = getVisibility();
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState above.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setVisibility(ss.savedVisibility);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }
    };

    /**
     * Writes the parent's state, then one int. The Parcel constructor must read them back in the
     * same order.
     */
    static class SavedState extends BaseSavedState {
        int savedVisibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            savedVisibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedVisibility);
        }

        /**
         * The framework calls this CREATOR to rebuild the state from a Parcel when the view is
         * restored.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }
}
