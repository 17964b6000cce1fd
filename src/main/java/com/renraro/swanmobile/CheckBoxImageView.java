/*
 * ImageView that works as a checkbox. A click flips the checked state, shows the matching checked
 * or unchecked drawable and tells the listener. The drawables and the starting state come from
 * styled XML attributes that init reads.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class CheckBoxImageView extends ImageView implements View.OnClickListener{
    int uncheckedImageRes;
    int checkedImageRes;
    boolean checked;
    OnCheckedChangeListener onCheckedChangeListener;
    public interface OnCheckedChangeListener {
        public void onCheckedChanged(View view, boolean isChecked);
    }
    /**
     * This constructor skips init, so no click listener is set and both resource IDs stay 0.
     */
    public CheckBoxImageView(Context context) {
        super(context);
    }
    public CheckBoxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // -1 marks "no default style", so init uses the two-argument obtainStyledAttributes.
        init(attrs, -1);
    }

    public CheckBoxImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Changing the state in code updates the image but does not call the listener; only clicks
     * notify it.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        setImageResource(checked?checkedImageRes:uncheckedImageRes);
    }

    private void init(AttributeSet attrs, int defStyle){

        TypedArray a;
        if (defStyle != -1) {
            a = getContext().obtainStyledAttributes(attrs, R.styleable.com_renraro_swanmobile_CheckBoxImageView,defStyle,0);
        }else{
            a = getContext().obtainStyledAttributes(attrs, R.styleable.com_renraro_swanmobile_CheckBoxImageView);
        }
        // Styleable indices: 0 = checked, 1 = checked image, 2 = unchecked image
        uncheckedImageRes = a.getResourceId(2,0);
        checkedImageRes = a.getResourceId(1,0);
        checked = a.getBoolean(0,false);
        // The TypedArray is recycled once all three values have been read.
        a.recycle();
        setImageResource(checked?checkedImageRes:uncheckedImageRes);
        setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        checked = !checked;        
        setImageResource(checked?checkedImageRes:uncheckedImageRes);
        // Precondition: a listener must be set before the first click.
        onCheckedChangeListener.onCheckedChanged(CheckBoxImageView.this, checked);
    }
    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener){
        this.onCheckedChangeListener = onCheckedChangeListener;
    }
}
