/*
 * Delayed task that fades out the owner's last-shown view and frees its layout space.
 */
package com.tordavan.blog.cache;

class HideTask implements Runnable {

    final FadeVisibility owner;

    HideTask(final FadeVisibility owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.fadeOut(this.owner.view, false);
    }

}
