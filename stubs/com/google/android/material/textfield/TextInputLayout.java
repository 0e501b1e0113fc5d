// Stand-in for material TextInputLayout: a vertical LinearLayout holding its EditText and, under it, an error line.
package com.google.android.material.textfield;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputLayout extends LinearLayout {
    private TextView errorView;

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** A null or empty error hides the line. */
    public void setError(CharSequence error) {
        boolean show = error != null && error.length() > 0;
        if (show && errorView == null) {
            errorView = new TextView(getContext());
            errorView.setTextColor(Color.RED);
            addView(errorView);
        }
        if (errorView != null) {
            errorView.setText(error);
            errorView.setVisibility(show ? VISIBLE : GONE);
        }
    }
}
