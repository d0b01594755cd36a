/*
 * Bean holding an unread-alert count, a push-channel-mismatch flag and a status; its
 * package-private fields are reachable outside the package only through the accessors.
 */
package io.abit.alerter2.object;

public class Count {
    int UnreadAlertCount;
    boolean PushChannelMismatch;
    /**
     * Until set, the fields keep Java defaults: zero count, false flag, zero status.
     */
    int status;

    public int getUnreadAlertCount() {
        return UnreadAlertCount;
    }

    public void setUnreadAlertCount(int unreadAlertCount) {
        UnreadAlertCount = unreadAlertCount;
    }

    public boolean isPushChannelMismatch() {
        return PushChannelMismatch;
    }

    public void setPushChannelMismatch(boolean pushChannelMismatch) {
        PushChannelMismatch = pushChannelMismatch;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
