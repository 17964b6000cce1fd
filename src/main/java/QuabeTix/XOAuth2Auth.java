package QuabeTix;

/**
 * SASL XOAUTH2 initial response: the user and the OAuth access token (given as the password).
 */
class XOAuth2Auth extends IndexedSetting {
    public XOAuth2Auth() {
        super();
    }

    public String buildResponse(String user, String accessToken, String authzid) {
        // "user=" user ^A "auth=Bearer " token ^A ^A; the authorization identity has no place here.
        String token = "user=" + user + '\u0001' + "auth=Bearer " + accessToken + '\u0001' + '\u0001';
        if (this.index != -1) {
            token = StringUtil.base64Encode(this.index, token);
            if (this.index == 1)
                token = token.replace("\r", "").replace("\n", "");
        }
        return token;
    }
}
