package io.abit.alerter2.object;

import java.util.List;

/**
 * One answer of the server's list APIs. Status 0 means success. GetAlertSummaryList fills
 * AlertSummaryList and LatestApkVersion, GetAlertList fills AlertMessage2List.
 */
public class AlertDataPack {
    public int Status;
    public int LatestApkVersion;
    public List<AlertDailySummaryItem> AlertSummaryList;
    public List<AlertMessageItem> AlertMessage2List;

    public int getStatus() {return Status;}
}
