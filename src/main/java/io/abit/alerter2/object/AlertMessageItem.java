/*
 * Flat message record with public fields only; here Author is a plain String, not an
 * AuthorDataItem.
 */
package io.abit.alerter2.object;

public class AlertMessageItem {
    public String Id;
    public int Domain;
    public float RankerScore;
    public long PubTime;
    public String Text;
    public String Url;
    public String Author;
    public float NegativeScore;
    public float Heat;

}
