/*
 * An EditText that reports the back key, together with its current text, to an optional listener
 * before the input method handles it, so callers can react when the keyboard is closed with back.
 */
package it.norrezo.android.parkappy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Custom EditText with back key event listener
 */
public class EditTextBackEvent extends EditText {
    private EditTextBackListener backListener;

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme (int keyCode, KeyEvent event) {
        // Only the key-up of back is reported, so one press notifies once instead of twice.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
           if(backListener != null) {
               backListener.onEditTextBack(this, this.getText().toString());
           }
        }

        return super.dispatchKeyEvent(event);
    }

    public void setEditTextBackListener(EditTextBackListener listener) {
        backListener = listener;
    }
}
