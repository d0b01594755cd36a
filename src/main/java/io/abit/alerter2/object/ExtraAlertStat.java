/*
 * Public-field bag of extra alert statistics, held by AlertDataItem.ExtraStat.
 */
package io.abit.alerter2.object;

public class ExtraAlertStat {
    public long DateTimeStamp;
    public String HtmlDescription;
    public int RankLevel;
    public int TotalCount;
    public int NagetiveCount;
}
