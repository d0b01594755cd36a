/*
 * Push message text plus a badge number.
 */
package io.abit.alerter2.object;

public class PushPayload{
    public String text;
    /**
     * Starts at 1 unless changed.
     */
    public int badge = 1;
}
