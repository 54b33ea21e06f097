/*
 * An edit text that reports the Back key to a listener before the input method consumes it, so a
 * screen can react when the soft keyboard is closed with Back.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextBackEvent extends AppCompatEditText {

        public interface EditTextImeBackListener {
            public void onImeBack();
        }

        private EditTextImeBackListener mOnImeBack;

        public EditTextBackEvent(Context context) {
            super(context);
        }

        public EditTextBackEvent(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            super.onKeyPreIme(keyCode, event);

            // onKeyPreIme receives both the down and the up event of one press, so the listener
            // runs twice for a single Back press.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // setOnEditTextImeBackListener must have been called before any Back key arrives,
                // because the listener is invoked directly here.
                mOnImeBack.onImeBack();
            }
            // The return value comes from normal key dispatch. The result of the pre-IME call
            // above is discarded.
            return super.dispatchKeyEvent(event);
        }

        public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
            mOnImeBack = listener;
        }

}
