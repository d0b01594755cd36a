/*
 * Author record with public fields and matching getters and setters; AlertDataItem holds one as
 * its Author.
 */
package io.abit.alerter2.object;

public class AuthorDataItem {
    public int Domain;
    public String Id;
    public String DisplayName;
    /**
     * Type is a raw int; setType stores any value without a range check.
     */
    public int Type;

    public int getDomain() {return Domain;}
    public void setDomain(int domain) {Domain = domain;}

    public String getId() {return Id;}
    public void setId(String id) {Id = id;}

    public String getDisplayName() {return DisplayName;}
    public void setDisplayName(String displayName) {DisplayName = displayName;}
    public int getType() {return Type;}
    public void setType(int type) {Type = type;}
}
