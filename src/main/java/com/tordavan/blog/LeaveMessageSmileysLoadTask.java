/*
 * Fills the leave-message screen's smiley panel. Each MessageUtil.smileyMap key written as a
 * bracketed name is appended to body.smileys with its mapped value, and a SmileysAdapter over that
 * list is then set on body.smileyPanel.
 */
package com.tordavan.blog;

import com.tordavan.blog.adapter.item.SmileysAdapter;
import com.tordavan.blog.util.MessageUtil;
import com.tordavan.blog.model.KeyValue;

class LeaveMessageSmileysLoadTask implements Runnable {

    final DataLeaveMessageEditBody body;

    LeaveMessageSmileysLoadTask(DataLeaveMessageEditBody body) {
        this.body = body;
    }

    @Override
    public void run() {
        for (String key : MessageUtil.smileyMap.keySet()) {
            // The whole key must be one or more CJK ideographs, word characters or hyphens inside
            // square brackets: "[a-b]" passes, "[a b]" does not.
            if (key.matches("\\[[\\u4e00-\\u9fa5\\w\\-]+\\]")) {
                KeyValue item = new KeyValue();
                item.name = key;
                item.count = MessageUtil.smileyMap.get(key);
                body.smileys.add(item);
            }
        }

        SmileysAdapter smileyAdapter = new SmileysAdapter(body.getApplicationContext(), body.smileys);
        // This changes a view, so the task belongs on that view's UI thread.
        body.smileyPanel.setAdapter(smileyAdapter);
    }
}
