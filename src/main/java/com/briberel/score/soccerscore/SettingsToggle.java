/*
 * Provides an animated on/off switch built from two stacked oval backgrounds and a sliding circle
 * inflated from settings_toggle. A tap on the inner FrameLayout slides the circle between x = 0
 * and x = dimen / 2 over 250 ms, crossfades the ovals, writes 0 or 1 to DataHolder's toggle status
 * and then calls the listener stored through setOnClickListener. setChecked and toggle jump to the
 * new state without the slide and refresh the drawable state so checked-state selectors apply.
 */
package com.briberel.score.soccerscore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class SettingsToggle extends RelativeLayout implements View.OnClickListener, Checkable {

    private int dimen;
    private View background_oval_off;
    private View background_oval_on;
    private View toggleCircle;
    private ObjectAnimator _oaLeft;
    private ObjectAnimator _oaRight;
    /**
     * True from the start of a crossfade until its fade-out ends; onClick ignores taps while it or
     * either slide is running.
     */
    private Boolean _crossfadeRunning = false;
    FrameLayout layout;


    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    /**
     * Starts true, so a new toggle is shown in the on position.
     */
    private boolean mChecked = true;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public SettingsToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.settings_toggle, this, true);

        TypedArray args = getContext().obtainStyledAttributes(attrs, R.styleable.SettingsToggle);
        // Optional drawable names from XML; each one given is resolved by name in the app's
        // package and replaces that oval's background.
        String bgDrawableOff = args.getString(3);
        String bgDrawableOn = args.getString(4);
        args.recycle();

        background_oval_off = (View)findViewById(R.id.background_oval_off);
        background_oval_on = (View)findViewById(R.id.background_oval_on);
        toggleCircle = findViewById(R.id.toggleCircle);
        layout = (FrameLayout)findViewById(R.id.layout);

        if(bgDrawableOff != null) {
            int resId = getResources().getIdentifier(bgDrawableOff, "drawable", context.getPackageName());
            background_oval_off.setBackground(getResources().getDrawable(resId));
        }
        if(bgDrawableOn != null) {
            int resId = getResources().getIdentifier(bgDrawableOn, "drawable", context.getPackageName());
            background_oval_on.setBackground(getResources().getDrawable(resId));
        }

        // Listens on the inner layout, because setOnClickListener on this view is overridden to
        // store the outside listener.
        layout.setOnClickListener(this);

        dimen = getResources().getDimensionPixelSize(R.dimen.settings_toggle_width);
        // The circle travels half the toggle width; e.g. with a width of 61 px, integer division
        // gives 30, so it moves between x = 30 and x = 0.
        _oaLeft = ObjectAnimator.ofFloat(toggleCircle,"x",new float[]{dimen/2, 0}).setDuration(250);
        _oaRight = ObjectAnimator.ofFloat(toggleCircle,"x",new float[]{0, dimen/2}).setDuration(250);
        setState();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void setState() {
        // Skips positioning and animation in the layout editor's preview.
        if (!this.isInEditMode()) {
            if (mChecked) {
                toggleCircle.setX(dimen / 2);
                _crossfadeViews(background_oval_off,background_oval_on, 1);
            } else {
                toggleCircle.setX(0);
                _crossfadeViews(background_oval_on,background_oval_off, 1);
            }
        }
    }

    /**
     * Fades end in from 0 to 1 while fading begin out and then hiding it; a duration of 1 ms gives
     * an instant jump.
     */
    public void _crossfadeViews( final View begin, final View end, int duration) {
        _crossfadeRunning = true;
        end.setAlpha(0f);
        end.setVisibility(View.VISIBLE);
        end.animate()
                .alpha(1f)
                .setDuration(duration)
                .setListener(null);
        begin.animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        begin.setVisibility(View.GONE);
                        _crossfadeRunning = false;
                    }
                });
    }

    @Override
    public void onClick(View view) {
        if (!_oaLeft.isRunning() && !_oaRight.isRunning() && !_crossfadeRunning) {
            if (mChecked) {
                DataHolder holder = DataHolder.getInstance();
                holder.setToogleStatus(0);
                _oaLeft.start();
                // Turning off fades over 110 ms, turning on over 400 ms.
                _crossfadeViews(background_oval_on, background_oval_off, 110);
                mChecked = false;
            } else {
                DataHolder holder = DataHolder.getInstance();
                holder.setToogleStatus(1);
                _oaRight.start();
                _crossfadeViews(background_oval_off, background_oval_on, 400);
                mChecked = true;
            }
            // Runs after mChecked flips, so the listener sees the new state from isChecked.
            if (mListener != null) {
                mListener.onClick(view);
            }
        }
    }

    /**
     * Jumps without a slide and does not change mChecked; setChecked sets mChecked before calling
     * it.
     */
    public void toggleView(int status) {
        if (status == 0) {
            DataHolder holder = DataHolder.getInstance();
            holder.setToogleStatus(0);
            toggleCircle.setX(0);
            _crossfadeViews(background_oval_on,background_oval_off, 1);
        } else {
            DataHolder holder = DataHolder.getInstance();
            holder.setToogleStatus(1);
            toggleCircle.setX(dimen / 2);
            _crossfadeViews(background_oval_off,background_oval_on, 1);
        }
    }

    private OnClickListener mListener = null;
    @Override
    public void setOnClickListener(OnClickListener p) {
        mListener = p;
    }

    @Override
    public void setChecked(boolean b) {
        // Does nothing when the state is unchanged, so no DataHolder write or redraw happens.
        if(mChecked != b) {
            mChecked = b;
            refreshDrawableState();
            int status = b?1:0;
            toggleView(status);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so state_checked can be merged in.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if(isChecked())
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        return drawableState;
    }
}
