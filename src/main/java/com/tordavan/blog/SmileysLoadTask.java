/*
 * Fills the comment editor's smiley grid. Each bracketed MessageUtil.smileyMap key is appended to
 * body.smileys with its mapped value, and a SmileysAdapter over that list is then set on
 * body.smileysGrid.
 */
package com.tordavan.blog;

import com.tordavan.blog.adapter.item.SmileysAdapter;
import com.tordavan.blog.util.MessageUtil;
import com.tordavan.blog.model.KeyValue;

class SmileysLoadTask implements Runnable {

    final CommentEditBody body;

    SmileysLoadTask(CommentEditBody body) {
        this.body = body;
    }

    @Override
    public void run() {
        for (String key : MessageUtil.smileyMap.keySet()) {
            // Accepts only a whole bracketed name of CJK ideographs, word characters or hyphens.
            if (key.matches("\\[[\\u4e00-\\u9fa5\\w\\-]+\\]")) {
                KeyValue item = new KeyValue();
                item.name = key;
                item.count = MessageUtil.smileyMap.get(key);
                body.smileys.add(item);
            }
        }

        SmileysAdapter smileyAdapter = new SmileysAdapter(body.getApplicationContext(), body.smileys);
        body.smileysGrid.setAdapter(smileyAdapter);
    }
}
