/*
 * Builds the value of an HTTP Digest Authorization header. parseChallenge reads realm, nonce,
 * opaque, algorithm and qop from a server challenge. setCredentials and setRequest supply the
 * user, method, URI and body. getAuthorizationHeader then counts one more nonce use and adds the
 * response hash from computeDigest. reset clears everything, while resetChallenge clears only the
 * challenge state.
 */
package QuabeTix;

class DigestAuthenticator
{
    private String realm;
    private String qop;
    private String nonce;
    private String opaque;
    private String algorithm;
    private String cnonce;
    private int nonceCount;
    private String username;
    private String password;
    private String uri;
    private String method;
    private byte[] entityBody;

    public DigestAuthenticator()
    {
        realm = "";
        qop = "";
        nonce = "";
        opaque = "";
        algorithm = "";
        cnonce = "";
        nonceCount = 0;
        username = "";
        password = "";
        uri = "";
        method = "";
        entityBody = new byte[0];
        // reset overwrites the values above, so after construction algorithm is "MD5" rather than
        // empty.
        reset();
    }

    public void resetChallenge()
    {
        realm = "";
        qop = "";
        nonce = "";
        opaque = "";
        algorithm = "MD5";
        cnonce = "";
        nonceCount = 0;
    }

    public void reset()
    {
        resetChallenge();
        username = "";
        password = "";
        uri = "";
        method = "";
        entityBody = new byte[0];
    }

    public void setCredentials(String user, String pass)
    {
        username = user;
        password = pass;
    }

    public void setRequest(String method_, String uri_, byte[] entityBody_)
    {
        method = method_;
        uri = uri_;
        entityBody = entityBody_;
        if(entityBody == null)
            entityBody = new byte[0];
    }

    public void parseChallenge(String auth)
    {
        resetChallenge();
        qop = extractParam(auth, "qop");
        algorithm = extractParam(auth, "algorithm");
        if(algorithm.length() == 0)
            algorithm = "MD5";
        realm = extractParam(auth, "realm");
        nonce = extractParam(auth, "nonce");
        opaque = extractParam(auth, "opaque");
        // From a list such as "auth-int,auth" the first auth or auth-int entry wins, here
        // auth-int. If neither appears, qop ends empty and no qop fields are used.
        if(qop.length() > 0)
        {
            String oqop[] = StringUtil.split(qop, ",", true);
            qop = "";
            for(int j = 0; j < oqop.length; j++)
                if(oqop[j].equals("auth") || oqop[j].equals("auth-int"))
                {
                    qop = oqop[j];
                    break;
                }

        }
        if(qop.length() > 0 && !cnonce.startsWith("*"))
        {
            // The client nonce is a hash of the challenge values plus the current time, so it
            // changes with each challenge. The nonce count restarts at 0.
            cnonce = qop + algorithm + realm + nonce + opaque + System.currentTimeMillis();
            cnonce = hashHex(6, cnonce);
            nonceCount = 0;
        }
    }

    /**
     * Returns hash(hash(HA1A) : nonce : [nc : cnonce : qop :] hash(HA2)), each hash rendered
     * through hashHex. It reads nonceCount as left by getAuthorizationHeader, so the nc it hashes
     * matches the header's.
     */
    public String computeDigest()
    {
        int prefix = -1;
        String HA1A = "";
        String tmpcnonce = cnonce;
        // A leading '*' on cnonce is never part of the value sent or hashed.
        if(tmpcnonce.startsWith("*"))
            tmpcnonce = tmpcnonce.substring(1);
        if(algorithm.startsWith("MD5"))
        {
            prefix = 6;
            HA1A = username + ":" + realm + ":" + password;
            // For MD5-sess, HA1A becomes hash(user:realm:password) : nonce : cnonce, so it also
            // depends on the client nonce.
            if(algorithm.equals("MD5-sess"))
            {
                HA1A = hashHex(6, HA1A) + ":" + nonce + ":" + tmpcnonce;
            }
        }
        String HA2 = method + ":" + uri;
        // With auth-int, the hash of the entity body given to setRequest is appended to
        // method:uri.
        if(qop.equalsIgnoreCase("auth-int"))
            HA2 = HA2 + ":" + hashHex(prefix, StringUtil.bytesToString(entityBody));
        String digest = nonce + ":";
        if(qop.length() > 0)
        {
            digest = digest + StringUtil.bytesToString(StringUtil.encode(8, StringUtil.intToBytes(nonceCount, 4))) + ":" + tmpcnonce + ":" + qop + ":";
        }
        HA2 = hashHex(prefix, HA2);
        digest = digest + HA2;
        digest = hashConcat(prefix, hashHex(prefix, HA1A), digest);
        return digest;
    }

    public String getAuthorizationHeader()
    {
        // Without a user name or a parsed nonce, no header can be built and "" is returned.
        if(username.length() != 0 && nonce.length() != 0)
        {
            StringBuffer response = new StringBuffer(("Digest username=\"" + username + "\"").toString());
            response.append(", realm=\"" + realm + "\"");
            if(qop.length() > 0)
                response.append(", qop=\"" + qop + "\"");
            response.append(", algorithm=\"" + algorithm + "\"");
            response.append(", uri=\"" + uri + "\"");
            response.append(", nonce=\"" + nonce + "\"");
            // nonceCount is incremented before computeDigest runs, so the first request after a
            // challenge sends and hashes a count of 1.
            response.append(", nc=" + StringUtil.bytesToString(StringUtil.encode(8, StringUtil.intToBytes(++nonceCount, 4))));
            String tmpcnonce = cnonce;
            if(tmpcnonce.startsWith("*"))
                tmpcnonce = tmpcnonce.substring(1);

            response.append(", cnonce=\"" + tmpcnonce + "\"");
            response.append(", response=\"" + computeDigest() + "\"");
            if(opaque.length() > 0)
                response.append(", opaque=\"" + opaque + "\"");
            return response.toString();
        } else
        {
            return "";
        }
    }

    /**
     * Returns the value after the first "param=" in auth, or "" if absent. For realm in
     * realm="a,b", nonce=x, the opening quote sets eq to 1 and is skipped. The inner comma is
     * passed over, and the closing quote drops eq to 0. The next comma sets end, which then steps
     * back over the quote, giving a,b.
     */
    private static String extractParam(String auth, String param)
    {
        // 1 while inside a quoted value
        int eq = 0;
        int start = 0;
        int end = -1;
        int index = auth.indexOf(param + "=");
        if(index == -1)
        {
            return "";
        } else
        {
            start = index + (param.length() + 1);
            if(auth.charAt(start) == '"')
            {
                eq = 1;
                start++;
            }
            // An unquoted value stops at the first comma.
            for(int i = start; end == -1 && i < auth.length(); i++)
                if(auth.charAt(i) == '"')
                    eq--;
                else
                if(auth.charAt(i) == ',')
                {
                    if(eq == 0)
                        end = i;
                    if(end > 0 && auth.charAt(end - 1) == '"')
                        end--;
                }

            // With no closing comma the value runs to the end, dropping a final closing quote.
            if(end == -1)
            {
                end = auth.length();
                if(end > start && auth.charAt(end - 1) == '"')
                    end--;
            }
            return auth.substring(start, end);
        }
    }

    private static String hashHex(int hashAlgorithm, String in_)
    {
        byte digestRaw[] = StringUtil.encode(hashAlgorithm, StringUtil.toBytes(in_));
        digestRaw = StringUtil.encode(8, digestRaw);
        return StringUtil.bytesToString(digestRaw);
    }

    private static String hashConcat(int hashAlgorithm, String a, String b)
    {
        return hashHex(hashAlgorithm, a + ":" + b);
    }

}
