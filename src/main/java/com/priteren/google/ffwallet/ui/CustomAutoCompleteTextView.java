/*
 * Auto-complete text field that drops its focus when the back key is released while the input
 * method is active, then passes the event on to normal key handling.
 */
package com.priteren.google.ffwallet.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

public class CustomAutoCompleteTextView extends AppCompatAutoCompleteTextView  {


    public CustomAutoCompleteTextView(Context context) {
        super(context);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteTextView(Context context,
                                      AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Logs every pre-IME key event at error level.
        Log.e("HIHI","onKeyPreIme code: "+keyCode+" action: "+event.getAction());
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(event.getAction()==KeyEvent.ACTION_UP)
                this.clearFocus();

        }
        // Always delegates to super, so the event is not consumed here even after focus is
        // cleared.
        return super.onKeyPreIme(keyCode, event);
    }
}
