/*
 * Public-field holder for one day's counts, heat and the list of messages to display.
 */
package io.abit.alerter2.object;

import java.util.List;

public class AlertDailySummaryItem {
    public int Date;
    public int MessageCount;
    public int InfluentialCount;
    public int NegativeCount;
    public float Heat;
    public List<AlertMessageItem> DisplayMessages;
}
