package com.synelix.commonlib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that takes focus when touched, so fields inside the loaded page can receive keyboard
 * input.
 */
public class FocusableWebView extends WebView {
    public static final String BLANK_PAGE_URL = "about:blank";
    public boolean isFristTime = true;
    public Dialog myDialog;

    public FocusableWebView(Context context) {
        super(context);
    }

    public FocusableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void loadBlankPage() {
        loadUrl(BLANK_PAGE_URL);
    }

    /**
     * Reporting itself as a text editor lets the soft keyboard connect to this view when a page
     * input is focused.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                // Focus is requested on both touch down and up. The event is still passed to
                // WebView afterwards, so clicks and scrolling keep working.
                if (!hasFocus()) {
                    requestFocus();
                }
                break;
        }

        return super.onTouchEvent(ev);
    }

}
