/*
 * On a finger-down while the smiley panel shows, hides the panel and its delete button and resets
 * the toggle's background; it returns false so the touched view still handles the event.
 */
package com.tordavan.blog;

import android.view.MotionEvent;
import android.view.View;

class LeaveMessageTouchListener implements View.OnTouchListener {

    final DataLeaveMessageEditBody body;

    LeaveMessageTouchListener(DataLeaveMessageEditBody body) {
        this.body = body;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN && body.smileyHelper.isVisible(body.smileyPanel)) {
            body.smileyHelper.fadeOut(body.smileyPanel, false);
            body.smileyHelper.fadeOut(body.deleteSmileyButton, false);
            body.smileyToggleButton.setBackgroundResource(R.drawable.v1_0_smileys_button_bg);
        }
        return false;
    }
}
