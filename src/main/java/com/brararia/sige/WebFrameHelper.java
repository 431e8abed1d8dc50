/*
 * Shows a web page in a full-screen popup window over an activity and removes it on request.
 * openFrame and closeFrame post their work to the UI thread, and openFrame first dismisses any
 * open frame, so m_popup holds at most one popup and isShown reports whether it is set. The popup
 * holds a RelativeLayout containing a JavaScript-enabled WebView that fills it and a close button
 * at its top-right corner. An empty LinearLayout is also added over the activity's content, and
 * the popup's dismiss listener takes it out again.
 */
package com.brararia.sige;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

class WebFrameHelper {

    /**
     * One client instance is shared by every WebView this helper creates.
     */
    private SimpleWebViewClient m_client = new SimpleWebViewClient();
    private PopupWindow m_popup = null;
    private Activity m_activity = null;

    WebFrameHelper(Activity aActivity) {
        m_activity = aActivity;
    }

    /**
     * Must run on the UI thread; does nothing when no frame is open.
     */
    private void close() {
        if (m_popup == null) return;
        m_popup.dismiss();
        m_popup = null;
    }

    private void open(String aUrl) {

        PopupWindow pw = new PopupWindow(m_activity);
        pw.setBackgroundDrawable(null);
        // Turning clipping off lets the popup extend past the screen edges, and sizing it to the
        // display's pixel width and height makes it cover the whole screen.
        pw.setClippingEnabled(false);

        // Get display info
        Resources r = m_activity.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        pw.setWidth(metrics.widthPixels);
        pw.setHeight(metrics.heightPixels);

        // Create a container for the webview
        ViewGroup container = new RelativeLayout(m_activity);
        ViewGroup.MarginLayoutParams fillParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fillParams.setMargins(0, 0, 0, 0);

        // Set the container as the PopupWindow's content
        pw.setContentView(container);

        //create a ll container first
        final LinearLayout ll = new LinearLayout(m_activity);

        //add over the activity's own view, which stays; removed when the popup closes
        m_activity.addContentView(ll, fillParams);
        // This runs on every dismissal, including close(), so the overlay layout goes away
        // whenever the popup does.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ((ViewGroup) ll.getParent()).removeView(ll);
            }
        });

        // Create the WebView and set as content
        WebView wv = new WebView(m_activity);
        wv.setWebViewClient(m_client);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(aUrl);
        wv.setVisibility(View.VISIBLE);
        container.addView(wv, fillParams);

        // Create a close button
        ImageButton cb = new ImageButton(m_activity);
        // 32 by 32 is in raw pixels, so the button's size on screen varies with screen density.
        RelativeLayout.LayoutParams cblp = new RelativeLayout.LayoutParams(32, 32);
        cblp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        cblp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        cb.setLayoutParams(cblp);
        cb.setImageResource(R.drawable.wf_close_btn);
        cb.setOnClickListener(mCloseClickListener);
        cb.setBackgroundColor(Color.GREEN);
        container.addView(cb);

        pw.update();
        // m_popup is set before showing, so isShown is already true once the frame opens.
        m_popup = pw;
        m_popup.showAtLocation(container, Gravity.NO_GRAVITY, 0, 0);
    }

    public void closeFrame() {
        m_activity.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                close();
            }

        });
    }

    /**
     * The button calls this on the UI thread, so it can call close() directly without posting.
     */
    private View.OnClickListener mCloseClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            close();
        }

    };

    public boolean isShown() {
        return m_popup != null;
    }

    public void openFrame(final String aUrl) {
        m_activity.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                if (m_popup != null) {
                    // close
                    close();
                }

                open(aUrl);
            }

        });
    }
}
