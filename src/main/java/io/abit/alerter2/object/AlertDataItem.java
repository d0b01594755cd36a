/*
 * Mutable record of one alert, covering its identity, timing, text, link, author and extra
 * statistics. Most fields are reachable both directly as public fields and through bean-style
 * getters and setters.
 */
package io.abit.alerter2.object;

public class AlertDataItem {
    public int Level;
    public long BatchTime;
    public int Position;
    public String Id;
    public int Domain;
    public long PubTime;
    /**
     * The setters store the given reference as is, with no null check or copy, so Text and Title
     * may be null.
     */
    public String Text;
    public String Title;
    public String Url;
    /**
     * Author is shared by reference, so changing the AuthorDataItem also changes what this alert
     * reports.
     */
    public AuthorDataItem Author;

    /**
     * ExtraStat is the only field without a getter or setter, so code that works only through
     * accessors cannot read or set it.
     */
    public ExtraAlertStat ExtraStat;

    public int getLevel() {return Level;}
    public void setLevel(int level) {Level = level;}

    public long getBatchTime() {return BatchTime;}
    public void setBatchTime(long batchTime) {BatchTime = batchTime;}

    public int getPosition() {return Position;}
    public void setPosition(int position) {Position = position;}

    public String getId() {return Id;}
    public void setId(String id) {Id = id;}

    public int getDomain() {return Domain;}
    public void setDomain(int domain) {Domain = domain;}

    public long getPubTime() {return PubTime;}
    public void setPubTime(long pubTime) {PubTime = pubTime;}

    public String getTitle() {return Title;}
    public void setTitle(String title) {Title = title;}

    public String getText() {return Text;}
    public void setText(String text) {Text = text;}

    public String getUrl() {return Url;}
    public void setUrl(String url) {Url = url;}

    public AuthorDataItem getAuthor() {return Author;}
    public void setAuthor(AuthorDataItem author) {Author = author;}
}
