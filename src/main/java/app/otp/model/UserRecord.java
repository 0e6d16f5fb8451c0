/*
 * Holds one user row's seed, alias, user type and registration date as strings. Getters other than
 * getSeed return an upper-cased, trimmed copy, while the setters and toString use the raw stored
 * value.
 */
package app.otp.model;

public class UserRecord {

    /**
     * Fields start as empty strings, so a record never filled from a query, such as the one
     * getUser returns when nothing matches, yields "" from every getter.
     */
    protected String seed = "";
    protected String userId = "";
    protected String userType = "";
    protected String regDate = "";



    public UserRecord(){   }

    public String getRegDate() {
        return regDate.toUpperCase().trim();
    }

    public String getSeed() {
        return seed;
    }

    public String getAlias() {
        // The alias is kept in the userId field; UserDatabase stores this upper-cased form, and
        // getUser upper-cases its lookup key to match it.
        return userId.toUpperCase().trim();
    }

    public String getUserType() {
        return userType.toUpperCase().trim();
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public void setAlias(String alias) {
        this.userId = alias;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    @Override
    public String toString() {

        StringBuffer result = new StringBuffer();
        String NEW_LINE = "\n";

        result.append(this.getClass().getName() + NEW_LINE );
        result.append("\tSEED=" + this.seed  + NEW_LINE);
        result.append("\tUSERID=" + this.userId  + NEW_LINE);
        result.append("\tUTYPE=" + this.userType  + NEW_LINE);
        result.append("\tREGDATE=" + this.regDate + NEW_LINE);

        return result.toString();
    }
}
