/*
 * Builds a credential string of authzid, user and password joined by NUL characters.
 */
package QuabeTix;

class PlainAuth extends IndexedSetting {
    public PlainAuth() {
        super();
    }

    public String buildResponse(String user, String password, String authzid) {
        String userPassword = authzid + '\0' + user + '\0' + password;
        // An index of -1 returns the joined text as is; any other index is passed to base64Encode,
        // and index 1 also has CR and LF removed from the result.
        if (this.index != -1) {
            userPassword = StringUtil.base64Encode(this.index, userPassword);

            if (this.index == 1)
                userPassword = userPassword.replace("\r", "").replace("\n", "");
        }
        return userPassword;
    }

}
