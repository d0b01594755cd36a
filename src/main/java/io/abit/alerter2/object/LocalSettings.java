/*
 * Holds one local display flag, which is false until set.
 */
package io.abit.alerter2.object;

public class LocalSettings {
    public boolean displayNagetiveMessageOnly;
}
