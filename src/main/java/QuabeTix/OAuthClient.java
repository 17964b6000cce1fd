/*
 * Obtains OAuth access tokens over HTTP by one of several flows, chosen by oauthFlow and, for
 * flows 0 and 3, by grantType. obtainAuthorization dispatches to a flow method. Browser flows
 * build an authorization URL, may launch a browser, and listen on a local HttpRequestReceiver;
 * processHeader then parses the redirect and stores the code or token. Token-endpoint calls all go
 * through postTokenRequest, which turns the JSON reply into response entries in the shared
 * parameters vector and copies access_token, refresh_token, token_type and expires_in into fields.
 * Settings and state persist across calls until reset clears them.
 */
package QuabeTix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Holds one authorization session, so values left by one call, such as a code, a device code or a
 * refresh token, change what the next obtainAuthorization call does.
 */
public class OAuthClient extends HttpClient {

    //<editor-fold defaultstate="collapsed" desc="OAuthClient variable declarations">
    private String accessToken;
    /**
     * Holds the code taken from the browser redirect; in flow 2 it instead holds the device_code
     * returned by requestDeviceAuthorization, which pollForDeviceToken then sends.
     */
    private String authorizationCode;
    private String scope;
    /**
     * Cached authorization URL; it is rebuilt by buildAuthorizationUrl only while authUrlNeeded is
     * true, and can be read or overridden through the AuthorizationURL config entry.
     */
    private String authorizationUrl;
    private String clientId;
    private String clientSecret;
    private String refreshToken;
    private String redirectUri;
    private String serverAuthUrl;
    private String serverTokenUrl;
    /**
     * Stays null unless the owner object passed to the constructor implements
     * ProtocolEventListener; every notify and fire method checks it for null, so events are simply
     * dropped without a listener.
     */
    private ProtocolEventListener listener = null;

    /**
     * False only after a non-empty AuthorizationURL config value or during requestAdminConsent;
     * every browser-URL path sets it back to true after use, so an override applies to a single
     * call.
     */
    private boolean authUrlNeeded = true;
    /**
     * Selects the branch in obtainAuthorization and several checks elsewhere; flows 0 and 3 share
     * the grantType dispatch, and in the browser paths flow 3 differs only by clearing the launch
     * command. setOAuthFlow does no range check, so an unknown value takes the default branch.
     */
    private int oauthFlow = 0;
    /**
     * Mixes two kinds of Parameter: request entries (isRequestParam true), added by addParameter
     * and addParameterValue and written into authorization URLs, and response entries (false)
     * taken from token replies or redirect queries. postTokenRequest clears the whole vector,
     * request entries included.
     */
    private Vector parameters = new Vector();

    private HttpRequestReceiver webServer = null;
    private PropertyBatch browserResponses = null;
    /**
     * When true, the local listener is left running after a browser wait so the next call reuses
     * the same port and redirect URI.
     */
    private boolean reuseWebServer = true;
    private String webServerHost = "localhost";
    /**
     * 0 is the only value obtainAuthorization accepts; it is updated from a token_type field in a
     * reply or a redirect, and any other stored value makes obtainAuthorization throw 806.
     */
    private int tokenType = 0;
    /**
     * Seconds between device-token polls; it is overwritten by the interval field of a device
     * authorization reply and can be set through PollingInterval.
     */
    private int pollingInterval = 5;
    /**
     * Seconds taken from expires_in; during device polling it doubles as the remaining time
     * budget, reduced by pollingInterval on each round. With expires_in 1800 and interval 5 there
     * are at most 360 polls.
     */
    private int accessTokenExpiry = 1000;
    /**
     * browserTimeout is in seconds, with 0 meaning the browser wait has no limit; browserDeadline
     * is the absolute time in milliseconds, computed when a wait starts.
     */
    private int browserTimeout = 0;
    private long browserDeadline = 0;
    /**
     * Set by interrupt and cleared at the start of every obtainAuthorization call; the polling and
     * browser wait loops test it on each pass.
     */
    private boolean cancelled = false;
    private int grantType = 0;
    private String state = "";
    private String responseType = "";
    private String tokenInfoUrl = "";
    private Vector tokenInfoNames = new Vector();
    private Vector tokenInfoValues = new Vector();
    /**
     * The assembled token in three dot-joined parts: encoded header, encoded claims and encoded
     * signature.
     */
    private String jwt;
    /**
     * setJwtJsonKey sets this to 7 and puts the key text itself into jwtCertStore; the type,
     * store, password and subject are passed together to CertHandle both when signing and when
     * taking the x5t thumbprint.
     */
    private int jwtCertStoreType = 0;
    private String jwtCertStore = "";
    private String jwtCertStorePassword = "";
    private String jwtCertSubject = "*";
    private String jwtSubject = "";
    private String jwtIssuer = "";
    private String jwtAudience = "";
    private String jwtSignatureAlgorithm = "";
    /**
     * Seconds added to the issued-at time to form the exp claim.
     */
    private int jwtValidityTime = 3600;
    private String jwtJsonKey = "";
    /**
     * Chooses the shape of the token request in flow 5 (0 for an assertion grant, 1 for a client
     * assertion with client_credentials) and whether the header carries x5t.
     */
    private int jwtServiceProvider = 0;
    /**
     * Parallel lists of extra form fields, appended after the standard fields of every token
     * request built by updateAuthorization and by the password and client-credentials flows; index
     * i of one list always pairs with index i of the other. The entry named resource doubles as
     * the Office 365 resource.
     */
    private StringList formVarNames = new StringList();
    private StringList formVarValues = new StringList();
    private String office365Capability = "";
    private String office365ApiVersion = "";
    private String office365Endpoint = "";
    /**
     * Filled only by processHeader in flow 6 from the consent redirect's query;
     * requestAdminConsent fails with 812 when no tenant arrived.
     */
    private String microsoft365Tenant = "";
    private boolean microsoft365AdminConsent = false;
    private String microsoft365Error = "";
    private String microsoft365ErrorDesc = "";

    /**
     * When true, a code exchange sends redirect_uri even if it is empty.
     */
    private boolean includeEmptyRedirectUri = true;
    /**
     * When true, a token-mode redirect is first answered with a script page that resends the URL
     * fragment as a query to the local listener.
     */
    private boolean useFragmentResolver = false;
    private boolean tokenRequired = true;
    /**
     * 1 moves the client id and secret out of the form into the HTTP credentials for code and
     * refresh exchanges.
     */
    private int authMethod = 0;
    /**
     * 0 sends no code challenge, 1 sends the verifier itself as the challenge, and 2 sends a
     * SHA-256 challenge together with code_challenge_method S256.
     */
    private int codeChallengeMethod = 0;
    /**
     * Created by generateCodeChallenge while the authorization URL is built, and sent back as
     * code_verifier in the code exchange, so both steps must run on the same instance.
     */
    private String codeVerifier = "";
    private String pendingText = "";
    private boolean pendingFlag = false;
    private List<String> spareNames = new ArrayList<>();
    private List<String> spareValues = new ArrayList<>();
    /**
     * Appended unencoded as the grant_type of every device-token poll.
     */
    private String deviceGrantType = "http://oauth.net/grant_type/device/1.0";
    private boolean createNoWindow = true;

    /**
     * One reader shared by token replies, discovery and token validation; each use calls reset
     * before parsing, and readJsonField relies on the XPath position the caller has set.
     */
    private JsonReader jsonReader;
    /**
     * Bodies sent back to the browser after a redirect: successHtml when a code or token was
     * found, failureHtml otherwise, unless the listener replaces them.
     */
    private String successHtml;
    private String failureHtml;
    // </editor-fold>

    public OAuthClient(Object obj, Object objBase) {
        // The base client is set up first because the helper objects below receive this instance
        // as their owner.
        super(obj, objBase);
        if (obj instanceof ProtocolEventListener)
            this.listener = (ProtocolEventListener) obj;

        // The receiver, the batch of queued browser responses and the JSON reader are created once
        // and reused for the life of the client.
        this.webServer = new HttpRequestReceiver(this, objBase);
        this.browserResponses = new PropertyBatch(this, objBase);
        this.jsonReader = new JsonReader(this, objBase);
        this.successHtml = "<html><body><h3 style='color:green;margin:30px'>OAuth Get Authorization Successful!</h3></body></html>";
        this.failureHtml = "<html><body><h3 style='color:red;margin:30px'>OAuth Get Authorization Failed!</h3></body></html>";

        this.setFollowRedirects(1);
        // Needed so the string fields start as empty strings rather than null;
        // requestPasswordToken, requestClientCredentialsToken and updateAuthorization call
        // length() on scope and redirectUri directly.
        this.resetOAuthFields();
    }

    // <editor-fold defaultstate="collapsed" desc="OAuthClient public properties">
    public String getAccessToken() {
        return accessToken;
    }
    public void setAccessToken(String ac) {
        this.accessToken = ac;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }
    public void setAuthorizationCode(String code) {
        this.authorizationCode = code;
    }

    public String getAuthorizationScope() {
        return scope;
    }
    public void setAuthorizationScope(String sc) {
        this.scope = sc;
    }

    public String getClientId() {
        return clientId;
    }
    public void setClientId(String cp) {
        this.clientId = cp;
    }

    public int getOAuthFlow() {
        return this.oauthFlow;
    }
    public void setOAuthFlow(int flow) {
        this.oauthFlow = flow;
    }

    public String getClientSecret() {
        return clientSecret;
    }
    public void setClientSecret(String cs) {
        this.clientSecret = cs;

    }

    public int getGrantType() {
        return grantType;
    }
    /**
     * Values outside 0 to 3 fall back to 0; for example 5 stores 0.
     */
    public void setGrantType(int cpr) {
        this.grantType = cpr;
        if (cpr < 0 || cpr > 3)
            this.grantType = 0;
    }

    /**
     * Returns the live vector, so changes made by the caller affect the next URL built, and its
     * contents are replaced by the next token reply.
     */
    public Vector getParams() {
        return parameters;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
    public void setRefreshToken(String rt) {
        this.refreshToken = rt;
    }

    public String getReturnUrl() {
        return redirectUri;
    }
    public void setReturnUrl(String ruri) {
        this.redirectUri = ruri;
    }

    public String getServerAuthUrl() {
        return serverAuthUrl;
    }
    public void setServerAuthUrl(String sau) {
        this.serverAuthUrl = sau;
    }

    public String getServerTokenUrl() {
        return serverTokenUrl;
    }
    public void setServerTokenUrl(String stu) {
        this.serverTokenUrl = stu;
    }

    /**
     * Matching ignores case, so "Bearer" and "BEARER" both store 0; an unrecognized value leaves
     * the previous type unchanged.
     */
    public void setTokenType(String tt) {
        String itt = tt.toLowerCase();
        if (itt.equals("bearer")) {
            this.tokenType = 0;
        } else if (itt.equals("mac")) {
            this.tokenType = 1;
        }
    }
    public String getTokenType() {
        switch (tokenType) {
            case 0:
                return "Bearer";
            case 1:
                return "MAC";
        }
        return "Unknown";
    }

    public int getAccessTokenExpiry() {
        return accessTokenExpiry;
    }
    /**
     * Empty or missing values keep the previous expiry; anything else is converted with
     * parseLeadingInt.
     */
    private void applyExpiresIn(String value) {
        if (isNullOrEmpty(value)) {
            return;
        }
        accessTokenExpiry = parseLeadingInt(value);
    }

    public String getJwtJsonKey() {
        return jwtJsonKey;
    }
    /**
     * Accepts either JSON text or the path of an existing file containing it; the raw argument is
     * stored first, so the getter returns exactly what was passed. The private_key field becomes
     * the certificate store and client_email becomes the issuer. Any failure is swallowed, leaving
     * whatever fields were already updated.
     */
    public void setJwtJsonKey(String val) {
        jwtJsonKey = val;
        FileInputStream file = null;
        try {
            // handle JSON string
            String json = val;

            // handle file path
            File f = new File(val);
            // Text that happens to name an existing file is read as a file rather than parsed as
            // JSON.
            if (f.exists()) {
                file = new FileInputStream(f);
                // The buffer is sized from available() and filled with one read call.
                int fileSize = file.available();
                byte[] fileBytes = new byte[fileSize];
                file.read(fileBytes, 0, fileSize);
                json = StringUtil.bytesToString(fileBytes);
            }


            // A separate reader keeps the shared jsonReader, and the XPath position that other
            // methods rely on, undisturbed.
            JsonReader reader = new JsonReader(null, new Object());
            reader.setIgnoreExtraChars(true);
            reader.parseText(json);

            // read private key
            String pvtKeyProp = "/json/private_key";
            String pvtKey = readJsonFieldFrom(reader, pvtKeyProp);
            // A missing private_key leaves the certificate store settings unchanged.
            if (pvtKey.length() > 0) {
                this.jwtCertStore = pvtKey;
                // Password and subject are reset at the same time so that key text from an earlier
                // file is not paired with stale values.
                this.jwtCertStoreType = 7;
                this.jwtCertStorePassword = "";
                this.jwtCertSubject = "*";
            }

            // read client email
            String clientEmailProp = "/json/client_email";
            String clientEmail = readJsonFieldFrom(reader, clientEmailProp);
            if (clientEmail.length() > 0) {
                this.jwtIssuer = clientEmail;
            }


        } catch (Exception e) {
            // do nothing
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception e2) {
                    // ignore
                }
            }
        }
    }

    /**
     * The SSL flag, port and certificate belong to the receiver; setting them before the listener
     * starts determines the scheme and port of the derived redirect URI.
     */
    public boolean isWebServerSslEnabled() {
        return this.webServer.isSslEnabled();
    }

    public void setWebServerSslEnabled(boolean val) {
        this.webServer.setSslEnabled(val);
    }

    public int getWebServerPort() {
        return webServer.getLocalPort();
    }

    public void setWebServerPort(int val) {
        this.webServer.setLocalPort(val);
    }

    public CertHandle getWebServerCertificate() {
        return this.webServer.getSslCertificate();
    }

    public void setWebServerCertificate(CertHandle cert) {
        this.webServer.setSslCertificate(cert);
    }

    public boolean isUseFragmentResolver() {
        return this.useFragmentResolver;
    }

    public boolean isTokenRequired() {
        return this.tokenRequired;
    }

    public String getWebServerResponse() {
        return this.successHtml;
    }

    public void setWebServerResponse(String value) {
        this.successHtml = value;
    }

    public String getWebServerFailedResponse() {
        return this.failureHtml;
    }

    public void setWebServerFailedResponse(String value) {
        this.failureHtml = value;
    }

    /**
     * Clears session state and JWT and form settings. clientId, clientSecret, both server URLs,
     * tokenType, pollingInterval, accessTokenExpiry, authMethod, includeEmptyRedirectUri,
     * webServerHost, jwtJsonKey, the Microsoft 365 result fields and the HTML bodies are left as
     * they are.
     */
    private void resetOAuthFields() {
        accessToken = "";
        authorizationCode = "";
        scope = "";
        authorizationUrl = "";
        authUrlNeeded = true;
        // Drops request and response entries alike, so extra parameters added with
        // addParameterValue must be added again after a reset.
        parameters.clear();
        refreshToken = "";
        redirectUri = "";
        cancelled = false;
        browserTimeout = 0;
        browserDeadline = 0;
        tokenInfoNames.clear();
        tokenInfoValues.clear();
        // Restores the default token-info endpoint used by validateToken.
        tokenInfoUrl = "https://www.googleapis.com/oauth2/v1/tokeninfo";
        deviceGrantType = "http://oauth.net/grant_type/device/1.0";
        createNoWindow = true;

        jwtCertStoreType = 0;
        jwtCertStore = "";
        jwtCertStorePassword = "";
        jwtCertSubject = "*";
        jwtIssuer = "";
        jwtAudience = "";
        jwtSubject = "";
        jwtValidityTime = 3600;
        // RS256 is the only algorithm requestJwtBearerToken accepts, so this default lets flow 5
        // sign without further setup.
        jwtSignatureAlgorithm = "RS256";
        jwt = "";
        jwtServiceProvider = 0;

        formVarNames.clearAll();
        formVarValues.clearAll();
        office365Capability = "";
        office365ApiVersion = "";
        office365Endpoint = "";

        grantType = 0;
        state = "";
        responseType = "";
        useFragmentResolver = false;
        tokenRequired = true;
        codeChallengeMethod = 0;
        codeVerifier = "";
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="OAuthClient helpers">
    private boolean matchesGrantType(int grantTypeSetting) {
        // True only when the grant type matches and the flow is 0 or 3; for example grantType 1
        // with flow 3 gives true, while the same grantType with flow 1 gives false.
        return grantTypeSetting == this.grantType
                && (this.oauthFlow == 0
                || this.oauthFlow == 3);
    }

    /**
     * Treats null and the empty string alike.
     */
    private static boolean isNullOrEmpty(String value) {
        return !(value != null && value.length() > 0);
    }

    /**
     * An empty or null side never matches, so ("", "") is false; the device polling loop relies on
     * this to stop once the error field is gone.
     */
    private static boolean equalsIgnoreCaseIfSet(String lhs, String rhs) {
        if (isNullOrEmpty(lhs) || isNullOrEmpty(rhs)) {
            return false;
        }
        return lhs.equalsIgnoreCase(rhs);
    }

    /**
     * Searches response entries only and returns "" when the name is absent, so an absent field
     * and an empty one look the same.
     */
    private String getResponseParam(String key) {
        int index = findParameterIndex(key, false);
        if (index < 0) {
            return "";
        }
        return ((Parameter) parameters.get(index)).getValue();
    }

    /**
     * Only the wanted name is lowercased; stored names are compared as they are, so a response
     * field stored as "Access_Token" is not found by a lookup for access_token. requestFlag picks
     * request entries (true) or response entries (false).
     */
    private int findParameterIndex(String fieldName, boolean requestFlag) {
        String wantedName = fieldName.toLowerCase();
        for (int i = 0; i < parameters.size(); i++) {
            Parameter parameter = (Parameter) parameters.get(i);
            if (parameter.isRequestParam() != requestFlag) {
                continue;
            }
            if (parameter.getName().equals(wantedName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An empty value neither adds nor clears anything, so a request entry keeps its earlier value
     * when the new one is empty; for example an empty state leaves a state set by a previous call
     * in the URL.
     */
    private void addParameter(String key, String val) {
        int index = findParameterIndex(key, true);
        if (index < 0) {
            if (!isNullOrEmpty(val)) {
                parameters.add(new Parameter(key, val));
            }
        } else if (!isNullOrEmpty(val)) {
            ((Parameter) parameters.get(index)).setValue(val);
        }
    }

    /**
     * Picks the launcher from os.name: names containing "win" use cmd start, names containing
     * "mac" use open, and everything else uses xdg-open.
     */
    private static String getBrowserCommand() {
        String name = System.getProperty("os.name");
        String lower = name.toLowerCase();
        if (lower.indexOf("win") >= 0) {
            return "cmd.exe /C start";
        }
        if (lower.indexOf("mac") >= 0) {
            return "open";
        }
        return "xdg-open";
    }

    /**
     * On Windows the command and URL go through cmd as one string, with shell metacharacters in
     * the URL escaped; elsewhere the command is split on whitespace and the URL is added as a
     * separate argument, so no shell parses it. An IOException becomes a ProtocolException.
     */
    private static void launchCommand(String cmd, String url) throws ProtocolException {
        try {
            String os = System.getProperty("os.name").toLowerCase();
            if (os.indexOf("win") >= 0) {
                String target = escapeCmdMetaChars(url);
                Runtime.getRuntime().exec(cmd + " " + target);
            } else {
                String[] parts = cmd.trim().split("\\s+");
                String[] command = Arrays.copyOf(parts, parts.length + 1);
                command[parts.length] = url;
                Runtime.getRuntime().exec(command);
            }
        } catch (IOException e) {
            throw new ProtocolException(e);
        }
    }

    /**
     * Puts a caret before each of ^ & | < > ( ) % ! and the double quote; for example a&b becomes
     * a^&b.
     */
    private static String escapeCmdMetaChars(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ("^&|<>()%!\"".indexOf(c) >= 0) {
                sb.append('^');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Appends tokens without clearing target, which is why callers run clearAll on a reused list
     * first.
     */
    private void splitInto(String line, String delim, StringList target) {
        TokenEnumeration tokens = new TokenEnumeration(line, delim, false);
        while (tokens.hasMoreTokens()) {
            String tok = tokens.nextTokenValue();
            target.addString(tok);
        }
    }

    /**
     * Returns once the interval has passed or cancel is requested, calling waitRemaining on each
     * pass; the parameter hides the field of the same name.
     */
    private void waitPollingInterval(int pollingInterval) {
        DateTime base = new DateTime();
        DateTime deadline = base.addSeconds(pollingInterval);
        while (true) {
            if (cancelled) {
                break;
            }
            DateTime now = DateTime.create();
            if (deadline.compareWith(now) <= 0) {
                break;
            }
            waitRemaining();
        }
    }

    /**
     * Posts client_id and, when set, scope to serverAuthUrl, then stores device_code as
     * authorizationCode, expires_in as accessTokenExpiry and interval as pollingInterval. The
     * reply is checked for an error field, so a rejected request throws 811 before any field is
     * read.
     */
    private void requestDeviceAuthorization() throws ProtocolException {
        if (isNullOrEmpty(clientId)) {
            throw new ProtocolException(803, "The ClientId property must be set before calling this method.");
        }
        if (isNullOrEmpty(serverAuthUrl)) {
            throw new ProtocolException(802, "The ServerAuthURL property must be set before calling this method.");
        }
        ContentLines form = new ContentLines();
        form.append("client_id=");
        form.appendEncoded(clientId);
        if (!isNullOrEmpty(scope))   // include scope if it has been set
        {
            form.append("&scope=");
            form.appendEncoded(scope);
        }
        postTokenRequest(serverAuthUrl, form.build(), true);
        authorizationCode = getResponseParam("device_code");
        applyExpiresIn(getResponseParam("expires_in"));
        String interval = getResponseParam("interval");
        if (!isNullOrEmpty(interval)) {
            pollingInterval = parseLeadingInt(interval);
        }
    }

    /**
     * Needs the device code left in authorizationCode by requestDeviceAuthorization, which
     * buildAuthorizationUrl runs for flow 2.
     */
    private void pollForDeviceToken() throws ProtocolException {
        if (isNullOrEmpty(clientId)) {
            throw new ProtocolException(803, "The ClientId property must be set before calling this method.");
        }
        if (isNullOrEmpty(serverTokenUrl)) {
            throw new ProtocolException(810, "The ServerTokenURL property must be set before calling this method.");
        }
        if (isNullOrEmpty(authorizationCode)) {
            throw new ProtocolException(809, "No AuthorizationCode specified. Call GetAuthorizationURL first to populate AuthorizationCode automatically.");
        }

        ContentLines form = new ContentLines();
        form.append("code=");
        form.appendEncoded(authorizationCode);
        form.append("&client_id=");
        form.appendEncoded(clientId);
        if (!isNullOrEmpty(clientSecret)) {
            form.append("&client_secret=");
            form.appendEncoded(clientSecret);
        }
        form.append("&grant_type=");
        form.append(deviceGrantType);
        String error;
        // error starts as authorization_pending so the loop is entered, and is re-read from each
        // reply. The loop stops when a token arrives, the budget runs out, cancel is requested or
        // the error changes. With accessTokenExpiry 15 and interval 5 it posts at most three
        // times; if the error is still authorization_pending at that point, the code below throws.
        for (error = "authorization_pending";
             !cancelled
                     && accessTokenExpiry > 0
                     && isNullOrEmpty(accessToken)
                     && equalsIgnoreCaseIfSet(error, "authorization_pending");
             error = getResponseParam("error")) {
            // The wait comes before each post, so the first poll is sent one interval after the
            // call.
            waitPollingInterval(pollingInterval);
            accessTokenExpiry -= pollingInterval;
            // Error fields are not checked here, because authorization_pending is the expected
            // reply while the user has not yet approved.
            postTokenRequest(serverTokenUrl, form.build(), false);
        }
        // Any remaining error, pending included, becomes 811; a successful reply has no error
        // field and passes.
        if (!isNullOrEmpty(error)) {
            throw new ProtocolException(811, "Error: " + error);
        }
    }

    /**
     * postData true sends a refresh_token grant and false sends an authorization_code exchange. In
     * flow 5 the form is built from the signed jwt instead, and the client id and code checks are
     * skipped.
     */
    private void updateAuthorization(boolean postData) throws ProtocolException {
        if (oauthFlow != 5) {
            if (isNullOrEmpty(clientId)) {
                throw new ProtocolException(803, "The ClientId property must be set before calling this method.");
            }
            if (!postData && isNullOrEmpty(authorizationCode)) {
                throw new ProtocolException(809, "No AuthorizationCode specified.");
            }
        }
        if (isNullOrEmpty(serverTokenUrl)) {
            throw new ProtocolException(810, "The ServerTokenURL property must be set before calling this method.");
        }
        ContentLines form = new ContentLines();
        if (oauthFlow == 5) {
            // Provider 1 sends the token as a client assertion together with scope and client_id;
            // provider 0 sends it as the assertion grant. Any other provider value leaves the form
            // starting with the first extra form field.
            if (jwtServiceProvider == 1) {
                form.append("scope=");
                form.appendEncoded(scope);
                form.append("&client_id=");
                form.appendEncoded(clientId);
                form.append("&client_assertion_type=");
                form.appendEncoded("urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
                form.append("&client_assertion=");
                form.appendEncoded(jwt);
                form.append("&grant_type=client_credentials");
            }
            else if (jwtServiceProvider == 0) {
                form.append("grant_type=");
                form.appendEncoded("urn:ietf:params:oauth:grant-type:jwt-bearer");
                form.append("&assertion=");
                form.appendEncoded(jwt);
            }
        } else {
            if (postData) {
                form.append("refresh_token=");
                form.appendEncoded(refreshToken);
            } else {
                form.append("code=");
                form.appendEncoded(authorizationCode);
                // By default redirect_uri is sent even when empty; IncludeEmptyRedirectURI set to
                // false drops it only while it is empty.
                if (redirectUri.length() > 0 || includeEmptyRedirectUri) {
                    form.append("&redirect_uri=");
                    form.appendEncoded(redirectUri);
                }
            }
            // With authMethod 1 the id and secret go into the HTTP credentials, and they stay set
            // on the client after the call, unlike in the password and client-credentials flows.
            if (authMethod == 1) {
                setAuthScheme(0);
                setUserName(clientId);
                setPassword(clientSecret);
            } else {
                form.append("&client_id=");
                form.appendEncoded(clientId);
                if (!isNullOrEmpty(clientSecret)) {
                    form.append("&client_secret=");
                    form.appendEncoded(clientSecret);
                }
            }
            // Sent only under the same condition that made buildAuthorizationUrl generate a
            // challenge, so the verifier matches the one behind that URL.
            if (grantType == 0 && codeChallengeMethod != 0) {
                form.append("&code_verifier=");
                form.appendEncoded(codeVerifier);
            }
            form.append("&grant_type=" + (postData ? "refresh_token" : "authorization_code"));
        }
        // When a capability and API version are configured but no resource is set, the discovery
        // resource is filled in so the token is issued for the discovery call below.
        if (!isNullOrEmpty(office365Capability) && !isNullOrEmpty(office365ApiVersion)) // If Office365Resource is not set by client, the resource gets defaulted
        {   // to discovery URI
            if (isNullOrEmpty(getOffice365Resource()))
                setOffice365Resource("https://api.office.com/discovery/");
        }
        // Each name is appended as it is and each value encoded, each pair prefixed with '&'.
        for (int i = 0; i < formVarNames.size(); i++) {
            form.append("&");
            form.append(formVarNames.getString(i));
            form.append("=");
            form.appendEncoded(formVarValues.getString(i));
        }
        postTokenRequest(serverTokenUrl, form.build(), true);

        // Office 365 service discovery
        if (!postData && !isNullOrEmpty(accessToken) && !isNullOrEmpty(office365Capability) && !isNullOrEmpty(office365ApiVersion)) {
            discoverOffice365Service();
        }
    }

    /**
     * Sends a request to the discovery endpoint with the new token as a Bearer header, picks the
     * first service whose capability and API version match the settings (ignoring case), and
     * stores its endpoint. Its resource id then becomes the resource form field and the token is
     * refreshed for it. The caller's Authorization header is restored whatever happens.
     */
    private void discoverOffice365Service() {
        String origAuthHeader = this.getAuthorization();
        ProtocolException discErr = null;
        try {
            this.close();
            setAuthorization("Bearer " + StringUtil.encode(3, accessToken));
            this.setRequestUrl("https://api.office.com/discovery/v2.0/me/services");
            this.perform(1);
        } catch (ProtocolException ex) {
            discErr = ex;
        } finally {
            setAuthorization(origAuthHeader);
        }
        String json = charsetConverter.decode(this.getResponseBody());
        // A failed request with an empty body rethrows at once; with a body, the reply is still
        // parsed so the endpoint can be captured, and the failure is rethrown afterwards.
        if (discErr != null && isNullOrEmpty(json)) {
            throw discErr;
        }

        json = json.trim();
        if (!json.startsWith("{")) {
            throw new ProtocolException(811, "Unexpected response: " + json);
        }

        jsonReader.reset();
        jsonReader.setIgnoreExtraChars(true);
        jsonReader.parseText(json);
        String serviceResourceId = null;
        if (jsonReader.matchesXPath("/json/value")) {
            jsonReader.setXPath("/json/value");
            int count = jsonReader.getChildren().size();
            // JSON array positions in the XPath start at 1, so i runs from 1 to count inclusive.
            for (int i = 1; i <= count; i++) {
                String basePath = "/json/value/[" + i + "]";
                jsonReader.setXPath(basePath);

                // The paths are relative to the array element chosen above; readJsonField steps
                // back to it after each read.
                String capability = readJsonField("capability");
                String apiVer = readJsonField("serviceApiVersion");
                if (capability.equalsIgnoreCase(office365Capability) && apiVer.equalsIgnoreCase(office365ApiVersion)) {
                    office365Endpoint = readJsonField("serviceEndpointUri");
                    serviceResourceId = readJsonField("serviceResourceId");
                    break;
                }
            }
        }
        if (discErr != null) {
            throw discErr;
        }

        // Reached only when no entry matched both capability and API version, or the match had no
        // resource id.
        if (isNullOrEmpty(serviceResourceId)) {
            throw new ProtocolException(812, "An Office 365 service matching the specified capability and API version could not be found.");
        }
        setOffice365Resource(serviceResourceId);
        updateAuthorization(true);
    }

    /**
     * Reads a child of the reader's current node and returns to that node with "..", so repeated
     * calls read siblings; it returns "" when the child is absent.
     */
    private String readJsonField(String path) {
        String res = "";
        if (jsonReader.matchesXPath(path)) {
            jsonReader.setXPath(path);
            res = jsonReader.getText();
            jsonReader.setXPath("..");
        }
        return res;
    }

    /**
     * Posts form-encoded data and replaces the parameters vector with the top-level fields of the
     * JSON reply. A transport failure is held back so an error body can still be read. It is
     * rethrown only after the token fields have been copied, and it takes precedence over an error
     * field in the body.
     */
    private void postTokenRequest(String url, String formData, boolean validateToken) throws ProtocolException {
        ProtocolException tempEx = null;
        try {
            setPostData(StringUtil.toBytes(formData));
            setContentType("application/x-www-form-urlencoded");
            setRequestUrl(url);
            perform(2);
        } catch (ProtocolException ex) {
            tempEx = ex;
        }
        String json = charsetConverter.decode(this.getResponseBody());
        if (tempEx != null && isNullOrEmpty(json)) {
            throw tempEx;
        }
        // Clearing comes before the JSON check, so a non-JSON reply leaves the vector empty as
        // well as throwing 811.
        parameters.clear();
        json = json.trim();
        if (!json.startsWith("{")) {
            throw new ProtocolException(811, "Unexpected response: " + json);
        }
        jsonReader.reset();
        jsonReader.setIgnoreExtraChars(true);
        jsonReader.parseText(json);
        jsonReader.setXPath("/");
        // Only first-level fields of the reply become response entries, with their names kept
        // exactly as sent.
        JsonNode node = jsonReader.documentInfo.getFirstChild();
        while (node != null) {
            parameters.add(new Parameter(node.getName(), node.getValue(), false));
            node = node.getNext();
        }
        for (int i = 0; i < parameters.size(); i++) {
            Parameter parameter = (Parameter) parameters.get(i);
            if (!parameter.isRequestParam()) {
                // Names are lowercased for this match, so a field sent as "Access_Token" still
                // sets the token even though getResponseParam would not find it.
                String field = parameter.getName().toLowerCase();
                if (field.equals("access_token")) {
                    setAccessToken(parameter.getValue());
                } else if (field.equals("refresh_token")) {
                    setRefreshToken(parameter.getValue());
                } else if (field.equals("token_type")) {
                    setTokenType(parameter.getValue());
                } else if (field.equals("expires_in")) {
                    applyExpiresIn(parameter.getValue());
                }
            }
        }

        // For example, a reply with an error status and a JSON error body throws the original
        // transport exception, while the parsed fields stay in parameters for the caller to
        // inspect.
        if (tempEx != null) {
            throw tempEx;
        }
        if (validateToken) {
            String error = getResponseParam("error");
            if (!isNullOrEmpty(error)) {
                // In flow 6 the message also carries error_description when the server sent one.
                if (oauthFlow == 6) {
                    String desc = getResponseParam("error_description");
                    throw new ProtocolException(811, "Error: " + error + (desc.length() > 0 ? ", description: " + desc : ""));
                }
                throw new ProtocolException(811, "Error: " + error);
            }
        }
    }

    /**
     * Runs one browser round: it makes sure a listener and redirect URI exist, builds or reuses
     * the authorization URL, lets the listener adjust it, launches the browser and waits for
     * processHeader to finish collecting. allowIncomplete forces the listener to start even when a
     * redirect URI is already set.
     */
    private void runBrowserFlow(boolean validateToken, boolean allowIncomplete) {
        if (isNullOrEmpty(redirectUri) || allowIncomplete) {
            if (!webServer.isListening()) {
                startWebServer();
            }
            if (isNullOrEmpty(redirectUri)) {
                String scheme = isWebServerSslEnabled() ? "https" : "http";
                redirectUri = (new StringBuilder()).append(scheme).append("://").append(webServerHost).append(":").append(webServer.getLocalPort()).toString();
            }
        }
        if (authUrlNeeded) {
            authorizationUrl = buildAuthorizationUrl();
        }
        // Reset to true so a URL supplied through configuration is used only once.
        authUrlNeeded = true;
        String cmd[] = new String[1];
        cmd[0] = getBrowserCommand();
        // In flow 3 no browser is launched unless the listener supplies a command through the
        // launch event.
        if (oauthFlow == 3) {
            cmd[0] = "";
        }
        String url[] = new String[1];
        url[0] = authorizationUrl;
        webServer.setCollecting(webServer.isListening()); // a redirect may arrive as soon as the browser is launched
        // The one-element arrays let the listener replace both the URL and the command; the
        // replaced URL is stored back into authorizationUrl.
        notifyLaunchBrowser(url, cmd);
        authorizationUrl = url[0];
        if (!isNullOrEmpty(cmd[0])) {
            launchCommand(cmd[0], authorizationUrl);
        }
        if (webServer.isListening()) {
            webServer.setCollecting(true);
            if (browserTimeout > 0) {
                // A 60-second timeout, for example, gives a deadline 60,000 ms after the wait
                // starts.
                browserDeadline = System.currentTimeMillis() + browserTimeout * 1000L;
            }
            // Ends when processHeader clears collecting after answering a root-path request, or
            // when interrupt sets cancelled.
            while (webServer.isCollecting() && !cancelled) {
                waitRemaining();
                webServer.waitRemaining();
                if (cancelled) {
                    webServer.setCollecting(false);
                }
                if (browserTimeout > 0 && System.currentTimeMillis() > browserDeadline) {
                    webServer.setCollecting(false);
                    stopWebServer();
                    // On timeout the listener is stopped even when reuseWebServer is true, so the
                    // next call starts a fresh listener.
                    throw new ProtocolException(201, "Timeout.");
                }
            }
            if (!reuseWebServer) {
                stopWebServer();
            }
        } else {
            // Reached only when a redirect URI was supplied and no listener was running; with
            // nothing to wait for, the code-exchange path requires the caller to provide the code.
            if (!validateToken) {
                throw new ProtocolException(809, "The AuthorizationCode property must be set before calling this method.");
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="1. AUTHORIZATION flow implementation">
    private void ensureAccessToken() throws ProtocolException {
        // An existing token returns at once with no network traffic; otherwise a missing code is
        // first fetched through the browser, then exchanged.
        if (!isNullOrEmpty(accessToken)) {
            return;
        }
        if (isNullOrEmpty(authorizationCode)) {
            runBrowserFlow(false, false);
        }
        updateAuthorization(false);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="2. POST AUTHORIZATION CODE flow implementation">
    private void requireAuthorizationCode() {
        // Without a code it prepares the authorization URL, readable through the AuthorizationURL
        // config entry, then throws 809 so the caller can send the user there, set
        // AuthorizationCode and call again.
        if (!isNullOrEmpty(accessToken)) {
            return;
        }
        if (isNullOrEmpty(authorizationCode)) {
            if (authUrlNeeded) {
                authorizationUrl = buildAuthorizationUrl();
            }
            authUrlNeeded = true;
            throw new ProtocolException(809, "The AuthorizationCode property must be set before calling this method.");
        }
        updateAuthorization(false);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="JWT Bearer Token flow implementation">
    private void requestJwtBearerToken() {
        // Builds a signed token from header and claims and exchanges it through
        // updateAuthorization. With provider 1, an empty issuer or subject falls back to clientId.
        if (!isNullOrEmpty(accessToken)) {
            return;
        }
        if (jwtServiceProvider == 1) {
            if (StringUtil.isBlank(jwtIssuer)) {
                jwtIssuer = clientId;
            }
            if (StringUtil.isBlank(jwtSubject)) {
                jwtSubject = clientId;
            }
        }
        this.jwt = "";

        // JWT Header
        StringBuffer sbJwtHeader = new StringBuffer();
        openJsonObject(sbJwtHeader);
        appendJsonField("typ", "JWT", sbJwtHeader);
        appendJsonField("alg", this.jwtSignatureAlgorithm, sbJwtHeader);
        if (jwtServiceProvider == 1) {
            // The x5t value is the SHA-1 thumbprint, read as hex and re-encoded as Base64.
            String sha1Thumbprint = StringUtil.encodeBase64(StringUtil.hexToBytes(new CertHandle(jwtCertStoreType,
                    jwtCertStore, jwtCertStorePassword, jwtCertSubject).getSha1Thumbprint()));
            appendJsonField("x5t", sha1Thumbprint, sbJwtHeader);
        }

        closeJsonObject(sbJwtHeader);
        this.jwt = StringUtil.encode(14, sbJwtHeader.toString());

        // JWT Claims
        long iat = DateTime.create().getGmtMillis() / 1000;
        long exp = iat + this.jwtValidityTime;
        StringBuffer sbClaimSet = new StringBuffer();
        openJsonObject(sbClaimSet);
        appendJsonField("iss", this.jwtIssuer, sbClaimSet);
        appendJsonField("scope", this.scope, sbClaimSet);
        appendJsonField("aud", this.jwtAudience, sbClaimSet);
        appendJsonField("iat", iat, sbClaimSet);
        appendJsonField("exp", exp, sbClaimSet);
        appendJsonField("sub", this.jwtSubject, sbClaimSet);
        closeJsonObject(sbClaimSet);
        this.jwt += "." + StringUtil.encode(14, sbClaimSet.toString());

        // JWT Signature
        if (isNullOrEmpty(jwtSignatureAlgorithm)
                || !StringUtil.equalsIgnoreCase(jwtSignatureAlgorithm, "RS256")) {
            throw new ProtocolException(814, "Invalid JWT signature algorithm.");
        }
        // The signing input is the dot-joined header and claims text; the key comes from the same
        // store settings used for the thumbprint.
        byte[] signature = signJwt(this.jwt, this.jwtCertStoreType, this.jwtCertStore,
                this.jwtCertStorePassword, this.jwtCertSubject);
        this.jwt += "." + StringUtil.bytesToString(StringUtil.encode(14, signature));

        updateAuthorization(false);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="3. BROWSER AUTHORIZATION CODE flow implementation">
    private void runBrowserCodeFlow() {
        // Used when grantType is 1 under flow 0 or 3. It runs the same browser round as
        // runBrowserFlow, but processHeader runs in token mode and sets the access token straight
        // from the redirect query. When no listener runs it returns quietly, leaving
        // obtainAuthorization to report the missing token.
        if (!isNullOrEmpty(accessToken)) {
            return;
        }
        if (isNullOrEmpty(redirectUri)) {
            if (!webServer.isListening())
                startWebServer();
            String scheme = isWebServerSslEnabled() ? "https" : "http";
            redirectUri = scheme + "://" + webServerHost + ":" + webServer.getLocalPort();
        }
        if (authUrlNeeded)
            authorizationUrl = buildAuthorizationUrl();
        authUrlNeeded = true;

        String[] cmd = new String[1];
        cmd[0] = getBrowserCommand();
        if (oauthFlow == 3)
            cmd[0] = "";

        String[] url = new String[1];
        url[0] = authorizationUrl;
        webServer.setCollecting(webServer.isListening()); // a redirect may arrive as soon as the browser is launched
        notifyLaunchBrowser(url, cmd);
        authorizationUrl = url[0];
        if (!isNullOrEmpty(cmd[0])) {
            launchCommand(cmd[0], authorizationUrl);
        }
        if (webServer.isListening()) {
            webServer.setCollecting(true);
            if (browserTimeout > 0) {
                browserDeadline = System.currentTimeMillis() + browserTimeout * 1000L;
            }
            while (webServer.isCollecting() && !cancelled) {
                waitRemaining();
                webServer.waitRemaining();

                if (cancelled) {
                    webServer.setCollecting(false);
                }
                if (browserTimeout > 0 && System.currentTimeMillis() > browserDeadline) {
                    webServer.setCollecting(false);
                    stopWebServer();
                    throw new ProtocolException(201, "Timeout.");
                }
            }
            if (!reuseWebServer) {
                stopWebServer();
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="5. RESOURCE OWNER PASSWORD CREDENTIALS flow implementation">
    private void requestPasswordToken() {
        // The client id and secret are sent both as username and password form fields and as HTTP
        // credentials; the finally block clears the credentials even when the request fails.
        ContentLines form = new ContentLines();
        form.append("grant_type=password");
        form.append("&username=");
        form.appendEncoded(this.clientId);
        form.append("&password=");
        form.appendEncoded(this.clientSecret);
        if (this.scope.length() > 0) {
            form.append("&scope=");
            form.appendEncoded(this.scope);
        }
        for (int i = 0; i < formVarNames.size(); i++) {
            form.append("&");
            form.append(formVarNames.getString(i));
            form.append("=");
            form.appendEncoded(formVarValues.getString(i));
        }

        try {
            setUserName(this.clientId);
            setPassword(this.clientSecret);
            postTokenRequest(this.serverTokenUrl, form.build(), true);
        } finally {
            setUserName("");
            setPassword("");
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="6. CLIENT CREDENTIALS TOKEN flow implementation">
    private void requestClientCredentialsToken() {
        // Sends only the grant type, an optional scope and the extra form fields, with the client
        // id and secret as HTTP credentials that are cleared afterwards.
        ContentLines form = new ContentLines();
        form.append("grant_type=client_credentials");
        if (this.scope.length() > 0) {
            form.append("&scope=");
            form.appendEncoded(this.scope);
        }
        for (int i = 0; i < formVarNames.size(); i++) {
            form.append("&");
            form.append(formVarNames.getString(i));
            form.append("=");
            form.appendEncoded(formVarValues.getString(i));
        }

        try {
            setUserName(this.clientId);
            setPassword(this.clientSecret);
            postTokenRequest(this.serverTokenUrl, form.build(), true);
        } finally {
            setUserName("");
            setPassword("");
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="7. ADMIN CONSENT flow implementation">
    private void requestAdminConsent() {
        // Builds the consent URL and runs a browser round that always starts the listener. Every
        // request entry already in parameters, not only the three added here, goes into the query.
        // The round succeeds only if the redirect supplies a tenant; processHeader also records
        // admin_consent, error and error_description for the config getters.
        if (isNullOrEmpty(clientId)) {
            throw new ProtocolException(803,
                    "The ClientId property must be set before calling this method.");
        }

        String consentUrl = "https://login.microsoftonline.com/common/adminconsent?";

        ContentLines form = new ContentLines();
        form.setBase(consentUrl);
        addParameter("client_id", clientId);
        addParameter("redirect_uri", redirectUri);
        addParameter("state", state);
        int i = 0;
        for (int numberOfParams = parameters.size(); i < numberOfParams; i++) {
            Parameter parameter = (Parameter) parameters.get(i);
            if (parameter.isRequestParam()) {
                form.appendEncoded(parameter.getName());
                form.appendChar('=');
                form.appendEncoded(parameter.getValue());
                form.appendChar('&');
            }
        }

        // Drops the trailing '&' left after the last pair.
        int numberOfChars = form.length() - 1;
        form.setLength(numberOfChars);
        authorizationUrl = form.build();
        boolean authUrlNeededSaved = this.authUrlNeeded;
        try
        {
            // False forces runBrowserFlow to use the consent URL just built instead of a regular
            // authorization URL; the previous value is restored even on failure.
            this.authUrlNeeded = false;
            runBrowserFlow(false, true);
        } finally
        {
            this.authUrlNeeded = authUrlNeededSaved;
        }

        if (this.microsoft365Tenant.length() == 0)
            throw new ProtocolException(812, "Failed to get tenant");
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="JWT + JSON helpers">

    private static byte[] signJwt(String thumbprint, int certStoreType, String certStore, String certStorePassword, String certSubject) {
        // Any failure while loading the key or signing with SHA-256 becomes a ProtocolException
        // 815 carrying the original description.
        try {
            return CryptoFactory.sign(KeyStoreUtil.toPrivateKey(new CertHandle(certStoreType, certStore,
                    certStorePassword, certSubject)), StringUtil.toBytes(thumbprint), "sha256");
        } catch (Exception e) {
            throw new ProtocolException(e, 815, "The JWT signature operation failed: " + ProtocolException.describe(e));
        }
    }

    /**
     * Null values and empty strings are skipped; strings are quoted and escaped, other values are
     * written with toString unquoted. ("iat", 1000L) adds "iat":1000, and every field ends with a
     * comma that closeJsonObject later trims.
     */
    private static void appendJsonField(String fieldName, Object fieldValue, StringBuffer sb) {
        if (fieldValue == null) {
            return;
        }
        if (fieldValue instanceof String && "".equals(fieldValue)) {
            return;
        }
        sb.append("\"");
        sb.append(fieldName);
        sb.append("\":");

        boolean isText = fieldValue instanceof String;
        if (isText) {
            sb.append("\"");
        }
        String jsonStr = fieldValue != null ? fieldValue.toString() : "";
        jsonStr = escapeJsonString(jsonStr);
        sb.append(jsonStr);

        if (isText) {
            sb.append("\"");
        }
        sb.append(",");
    }

    private static void openJsonObject(StringBuffer sb) {
        sb.append("{");
    }

    private static void closeJsonObject(StringBuffer sb) {
        // Removes only the single trailing comma, so an object with no fields becomes {}.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
            sb.setLength(sb.length() - 1);
        }
        sb.append("}");
    }

    /**
     * Escapes quote, backslash, slash and the named control characters; any other control
     * character is copied unchanged. For example a/b becomes a\/b.
     */
    private static String escapeJsonString(String str) {
        String result = "";
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '"') {
                result += "\\\"";
            } else if (c == '\n') {
                result += "\\n";
            } else if (c == '\r') {
                result += "\\r";
            } else if (c == '\t') {
                result += "\\t";
            } else if (c == '\b') {
                result += "\\b";
            } else if (c == '\f') {
                result += "\\f";
            } else if (c == '/') {
                result += "\\/";
            } else if (c == '\\') {
                result += "\\\\";
            } else {
                result += c;
            }
        }
        return result;
    }

    /**
     * Reads an absolute path and returns "" when it is absent or the reader throws.
     */
    private static String readJsonFieldFrom(JsonReader jsonReader, String path) {
        try {
            if (jsonReader.matchesXPath(path)) {
                jsonReader.setXPath(path);
                return jsonReader.getText();
            }
        } catch (Exception e) {
            // return empty string
        }
        return "";
    }

    /**
     * RS256 is shown as RSA-SHA256 and any other value as stored; the setter maps RSA-SHA256, in
     * any case, back to RS256, so for example rsa-sha256 is stored as RS256.
     */
    private String getJwtSignatureAlgorithmName() {
        if (equalsIgnoreCaseIfSet(jwtSignatureAlgorithm, "RS256")) {
            return "RSA-SHA256";
        }
        return jwtSignatureAlgorithm;
    }

    private void setJwtSignatureAlgorithm(String val) {
        if (equalsIgnoreCaseIfSet(val, "RSA-SHA256")) {
            this.jwtSignatureAlgorithm = "RS256";
        } else {
            this.jwtSignatureAlgorithm = val;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="8. DEVICE USER CODE flow implementation">
    private void ensureDeviceUserCode() {
        // The first call has no device code, so buildAuthorizationUrl posts the device request,
        // which stores device_code in authorizationCode, and then 809 is thrown so the caller can
        // show the user code. The next call finds the code and polls.
        if (!isNullOrEmpty(accessToken)) {
            return;
        }
        if (isNullOrEmpty(authorizationCode)) {
            authorizationUrl = buildAuthorizationUrl();
            throw new ProtocolException(809, "DeviceUserCode must be set before calling this method.");
        }
        pollForDeviceToken();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="9. APPLICATION USER CODE flow implementation">
    private void checkBrowserProfile() {
        // Flow 4 never fetches a token here: unless one is already set it throws 809, after
        // preparing the authorization URL when no code is present.
        if (!isNullOrEmpty(accessToken)) {
            return;
        }
        if (isNullOrEmpty(authorizationCode)) {
            if (authUrlNeeded) {
                authorizationUrl = buildAuthorizationUrl();
            }
            authUrlNeeded = true;
        }
        throw new ProtocolException(809, "GetAuthorization is not supported when ClientProfile is set to cfBrowser.");
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Office 365 helpers">
    // region Office 365 utility functions
    private void setOffice365Resource(String resource) {
        // Updates the resource entry in place, or appends it to both lists together so they stay
        // parallel.
        int index = formVarNames.indexOfString("resource");
        if (index > -1) {
            formVarValues.setString(index, resource);
        } else {
            formVarNames.addString("resource");
            formVarValues.addString(resource);
        }
    }

    private String getOffice365Resource() {
        String resource = "";
        int index = formVarNames.indexOfString("resource");
        if (index > -1) {
            resource = formVarValues.getString(index);
        }
        return resource;
    }
    // endregion
    // </editor-fold>

    private String generateCodeChallenge() {
        // 32 random bytes give 44 Base64 characters ending in one '='; stripping the padding and
        // swapping + and / for - and _ leaves a 43-character verifier. Method 1 returns the
        // verifier itself; method 2 hashes its UTF-8 bytes with SHA-256 and applies the same
        // transform, again giving 43 characters. Any other method, or a failed hash, returns ""
        // while the verifier is still replaced.
        byte[] b = CryptoFactory.randomBytes(32);
        this.codeVerifier = StringUtil.encodeBase64(b);
        this.codeVerifier = StringUtil.split(this.codeVerifier, "=", false)[0]; // remove padded "=" chars
        this.codeVerifier = this.codeVerifier.replace("+", "-");
        this.codeVerifier = this.codeVerifier.replace("/", "_");
        if (this.codeChallengeMethod == 1) {
            return this.codeVerifier;
        }
        String codeChallenge = "";
        if (this.codeChallengeMethod == 2) {
            byte[] sha265Hash;
            try {
                sha265Hash = CryptoFactory.hash("SHA256", StringUtil.encodeCharset(this.codeVerifier, "UTF-8"));
                codeChallenge = StringUtil.encodeBase64(sha265Hash);
                codeChallenge = StringUtil.split(codeChallenge, "=", false)[0]; // remove padded "=" chars
                codeChallenge = codeChallenge.replace("+", "-");
                codeChallenge = codeChallenge.replace("/", "_");
            } catch (Exception ex) {
                // ignore
            }
        }
        return codeChallenge;
    }

    /**
     * Adds or overwrites a request entry. Unlike addParameter it also stores empty values, and it
     * lowercases the name so findParameterIndex can match it later.
     */
    public void addParameterValue(String key, String value) {
        String lowerKey = key.toLowerCase();
        int index = findParameterIndex(lowerKey, true);
        if (index >= 0) {
            ((Parameter) parameters.get(index)).setValue(value);
        } else {
            parameters.add(new Parameter(lowerKey.toLowerCase(), value));
        }
    }

    /**
     * A stored refresh token takes precedence over the flow: any flow then performs a refresh.
     * Flow 6 returns "" and skips the token checks. Otherwise the result is "Bearer " plus the
     * encoded token, and only the Bearer type is accepted.
     */
    public String obtainAuthorization() {
        cancelled = false;
        if (isNullOrEmpty(refreshToken)) {
            switch (oauthFlow) {
                case 0:
                case 3:
                    if (grantType == 1) {
                        runBrowserCodeFlow();
                    } else if (grantType == 2) {
                        requestPasswordToken();
                    } else if (grantType == 3) {
                        requestClientCredentialsToken();
                    } else {
                        ensureAccessToken();
                    }
                    break;
                case 1:
                    requireAuthorizationCode();
                    break;
                case 2:
                    ensureDeviceUserCode();
                    break;
                case 4:
                    checkBrowserProfile();
                    break;
                case 5:
                    requestJwtBearerToken();
                    break;
                case 6:
                    requestAdminConsent();
                    return "";
                default:
                    break;
            }
        } else {
            updateAuthorization(true);
        }
        // Reached after every flow but 6, so a flow that returns quietly without a token, such as
        // a browser round that was cancelled, ends here with 801.
        if (isTokenRequired() && isNullOrEmpty(accessToken)) {
            throw new ProtocolException(801, "The server did not return an access token.");
        }
        if (tokenType != 0)
            throw new ProtocolException(806, "Unsupported token type. Only the Bearer token type is allowed.");

        String authHeader = "Bearer " + StringUtil.encode(3, accessToken);
        return authHeader;

    }

    /**
     * The server URL is checked before the client id. Flow 2 runs the device request and returns
     * the verification address, preferring verification_url over verification_uri. Other flows
     * append every request entry to serverAuthUrl. With PKCE enabled, each call creates a new
     * verifier, so the exchange must follow the last URL built.
     */
    public String buildAuthorizationUrl() {
        if (isNullOrEmpty(serverAuthUrl)) {
            throw new ProtocolException(802, "The ServerAuthURL property must be set before calling this method.");
        }
        if (isNullOrEmpty(clientId)) {
            throw new ProtocolException(803,
                    "The ClientId property must be set before calling this method.");
        }

        if (oauthFlow == 2) {
            requestDeviceAuthorization();
            if (StringUtil.isBlank(getResponseParam("verification_url")))
                return getResponseParam("verification_uri");
            else
                return getResponseParam("verification_url");
        }
        ContentLines form = new ContentLines();
        form.setBase(serverAuthUrl);
        String serverUrl = serverAuthUrl;
        // A server URL that already has a query gets '&'; for example one ending in ?x=1 continues
        // with &client_id=.
        char seperator = serverUrl.indexOf("?") < 0 ? '?' : '&';
        form.appendChar(seperator);
        addParameter("client_id", clientId);
        if (StringUtil.isBlank(responseType)) {
            // Without an explicit responseType, flow 4 and grantType 1 under flows 0 or 3 ask for
            // a token; everything else asks for a code.
            addParameter("response_type", oauthFlow != 4 && !matchesGrantType(1) ? "code" : "token");
        } else {
            addParameter("response_type", responseType);
        }
        addParameter("redirect_uri", redirectUri);
        addParameter("scope", scope);
        addParameter("state", state);

        if (grantType == 0 && codeChallengeMethod != 0) {
            String codeChallenge = generateCodeChallenge();
            addParameter("code_challenge", codeChallenge);
            if (codeChallengeMethod == 2) {
                addParameter("code_challenge_method", "S256");
            }
        }

        // Request entries from earlier calls or addParameterValue are included too, each followed
        // by '&'.
        for (int i = 0; i < parameters.size(); i++) {
            Parameter parameter = (Parameter) parameters.get(i);
            if (parameter.isRequestParam()) {
                form.appendEncoded(parameter.getName());
                form.appendChar('=');
                form.appendEncoded(parameter.getValue());
                form.appendChar('&');
            }
        }

        // client_id is always present, so there is always a trailing '&' to trim.
        int numberOfChars = form.length() - 1;
        form.setLength(numberOfChars);
        return form.build();
    }

    public void startWebServer() {
        // Binds to webServerHost and the port currently set on the receiver, so the port must be
        // set before the redirect URI is derived.
        webServer.beginSession(webServerHost, this.getWebServerPort());
    }

    public void stopWebServer() {
        webServer.stopServer();
    }

    @Override
    public void reset() {
        // Clears the OAuth state and the post data before resetting the base client.
        this.resetOAuthFields();
        this.setPostData(this.emptyBytes);
        super.perform(4);
    }

    @Override
    public void interrupt() throws ProtocolException {
        // The flag is set first so the wait loops see it as soon as the base interrupt wakes them.
        this.cancelled = true;
        super.interrupt();
    }

    /**
     * Sends the access token, unencoded, as a query to tokenInfoUrl and records every top-level
     * field with its name lowercased for the TokenInfoField entries. A transport failure is
     * rethrown with its code and the reply's error field as its message; non-JSON replies throw
     * 811.
     */
    public void validateToken() {
        tokenInfoValues.clear();
        tokenInfoNames.clear();
        ProtocolException tempEx = null;
        try {
            setPostData(this.emptyBytes);
            setRequestUrl(tokenInfoUrl + "?access_token=" + getAccessToken());
            perform(1);
        } catch (ProtocolException ex) {
            tempEx = ex;
        }
        String json = charsetConverter.decode(this.getResponseBody());
        if (tempEx != null && isNullOrEmpty(json)) {
            throw tempEx;
        }

        json = json.trim();
        if (!json.startsWith("{")) {
            throw new ProtocolException(811, "Unexpected response: " + json);
        }

        jsonReader.reset();
        jsonReader.setIgnoreExtraChars(true);
        jsonReader.parseText(json);
        jsonReader.setXPath("/");
        JsonNode node = jsonReader.documentInfo.getFirstChild();
        String error = "";
        while (node != null) {
            String name = node.getName().toLowerCase();
            String value = node.getValue();
            if (name.equals("error")) {
                error = value;
            }
            tokenInfoNames.add(name);
            tokenInfoValues.add(value);
            node = node.getNext();
        }

        if (tempEx != null) {
            throw new ProtocolException(tempEx.getErrorCode(), error);
        }

    }

    @Override
    protected String processConfigProperty(ConfigEntry entry) throws ProtocolException {
        // Each entry returns its value when given only a name and otherwise stores the value and
        // returns ""; setting a non-empty URL stops the next browser round from rebuilding it,
        // while setting it empty re-enables rebuilding.
        if (entry.matchesName("AuthorizationURL")) {
            if (entry.isNameOnly())
                return authorizationUrl;
            else {
                authorizationUrl = entry.getValue();
                authUrlNeeded = isNullOrEmpty(authorizationUrl);
            }
            return "";
        }
        if (entry.matchesName("WebServerHost")) {
            if (entry.isNameOnly())
                return webServerHost;
            webServerHost = entry.getValue();
            return "";
        }
        if (entry.matchesName("ReUseWebServer")) {
            if (entry.isNameOnly())
                return (new StringBuilder()).append(("")).append(reuseWebServer).toString();
            reuseWebServer = entry.getBoolean();
            return "";
        }
        if (entry.matchesName("AuthorizationTokenType")) {
            if (entry.isNameOnly())
                return getTokenType();
            setTokenType(entry.getValue());
            return "";
        }
        if (entry.matchesName("WebServerResponse")) {
            if (entry.isNameOnly())
                return getWebServerResponse();
            setWebServerResponse(entry.getValue());
            return "";
        }
        if (entry.matchesName("WebServerFailedResponse")) {
            if (entry.isNameOnly())
                return getWebServerFailedResponse();
            setWebServerFailedResponse(entry.getValue());
            return "";
        }
        if (entry.matchesName("PollingInterval")) {
            if (entry.isNameOnly())
                return (new StringBuilder()).append(("")).append(pollingInterval).toString();
            pollingInterval = entry.getInteger();
            return "";
        }
        if (entry.matchesName("BrowserResponseTimeout")) {
            if (entry.isNameOnly())
                return (new StringBuilder()).append(("")).append(browserTimeout).toString();
            browserTimeout = entry.getInteger();
            return "";
        }
        // Read-only: returns the user_code from the most recent device authorization reply.
        if (entry.matchesName("DeviceUserCode") && entry.isNameOnly())
            return getResponseParam("user_code");
        if (entry.matchesName("TokenInfoURL")) {
            if (entry.isNameOnly())
                return (new StringBuilder()).append(("")).append(tokenInfoUrl).toString();
            tokenInfoUrl = entry.getRawValue();
            return "";
        }
        // Runs a token validation whether the entry is read or written.
        if (entry.matchesName("ValidateToken")) {
            validateToken();
            return "";
        }
        if (entry.matchesName("TokenInfoFieldCount")) {
            if (entry.isNameOnly())
                return (new StringBuilder()).append(("")).append(tokenInfoNames.size()).toString();
            return "";
        }
        // Reads use Vector.get, so an index past the last field validateToken recorded throws
        // ArrayIndexOutOfBoundsException.
        if (entry.matchesName("TokenInfoFieldName")) {
            if (entry.isNameOnly())
                return (new StringBuilder()).append(("")).append(tokenInfoNames.get(entry.getIndex())).toString();
            return "";
        }
        if (entry.matchesName("TokenInfoFieldValue")) {
            if (entry.isNameOnly())
                return (new StringBuilder()).append(("")).append(tokenInfoValues.get(entry.getIndex())).toString();
            return "";
        }
        if (entry.matchesName("JWTCertStoreType")) {
            if (entry.isNameOnly())
                return (new StringBuilder()).append(("")).append(jwtCertStoreType).toString();
            jwtCertStoreType = entry.getInteger();
            return "";
        }
        if (entry.matchesName("JWTCertStore")) {
            if (entry.isNameOnly())
                return jwtCertStore;
            jwtCertStore = entry.getValue();
            return "";
        }
        if (entry.matchesName("JWTCertStorePassword")) {
            if (entry.isNameOnly())
                return jwtCertStorePassword;
            jwtCertStorePassword = entry.getValue();
            return "";
        }
        if (entry.matchesName("JWTCertSubject")) {
            if (entry.isNameOnly())
                return jwtCertSubject;
            jwtCertSubject = entry.getValue();
            return "";
        }
        if (entry.matchesName("JWTIssuer")) {
            if (entry.isNameOnly())
                return jwtIssuer;
            jwtIssuer = entry.getValue();
            return "";
        }
        if (entry.matchesName("JWTAudience")) {
            if (entry.isNameOnly())
                return jwtAudience;
            jwtAudience = entry.getValue();
            return "";
        }
        if (entry.matchesName("JWTSubject")) {
            if (entry.isNameOnly())
                return jwtSubject;
            jwtSubject = entry.getValue();
            return "";
        }
        if (entry.matchesName("JWTSignatureAlgorithm")) {
            if (entry.isNameOnly())
                return getJwtSignatureAlgorithmName();
            setJwtSignatureAlgorithm(entry.getValue());
            return "";
        }
        if (entry.matchesName("JWTValidityTime")) {
            if (entry.isNameOnly())
                return (new StringBuilder()).append(("")).append(jwtValidityTime).toString();
            jwtValidityTime = entry.getInteger();
            return "";
        }
        if (entry.matchesName("JWTJSONKey")) {
            if (entry.isNameOnly())
                return getJwtJsonKey();
            setJwtJsonKey(entry.getValue());
            return "";
        }
        if (entry.matchesName("JWTServiceProvider")) {
            if (entry.isNameOnly())
                return (new StringBuilder()).append(("")).append(jwtServiceProvider).toString();
            jwtServiceProvider = entry.getInteger();
            return "";
        }
        if (entry.matchesName("FormVarCount")) {
            if (entry.isNameOnly())
                return (new StringBuilder()).append(("")).append(formVarNames.size()).toString();
            int len = entry.getInteger();
            // Both lists are resized together so names and values stay paired.
            formVarNames.setSize(len);
            formVarValues.setSize(len);
            return "";
        }
        if (entry.matchesName("FormVarValue")) {
            int index = entry.getIndex();
            // Indexes past the current count are ignored silently; FormVarCount must be set first.
            if (index >= formVarValues.size())
                return "";
            if (entry.isNameOnly())
                return formVarValues.getString(index);
            formVarValues.setString(index, entry.getValue());
            return "";
        }
        if (entry.matchesName("FormVarName")) {
            int index = entry.getIndex();
            if (index >= formVarNames.size())
                return "";
            if (entry.isNameOnly())
                return formVarNames.getString(index);
            formVarNames.setString(index, entry.getValue());
            return "";
        }
        if (entry.matchesName("Office365Resource")) {
            if (entry.isNameOnly())
                return getOffice365Resource();
            setOffice365Resource(entry.getValue());
            return "";
        }
        if (entry.matchesName("Office365ServiceCapability")) {
            if (entry.isNameOnly())
                return office365Capability;
            office365Capability = entry.getValue();
            return "";
        }
        if (entry.matchesName("Office365ServiceAPIVersion")) {
            if (entry.isNameOnly())
                return office365ApiVersion;
            office365ApiVersion = entry.getValue();
            return "";
        }
        // Read-only: filled by discoverOffice365Service, and a write is ignored.
        if (entry.matchesName("Office365ServiceEndpoint")) {
            if (entry.isNameOnly())
                return office365Endpoint;
            return "";
        }

        if (entry.matchesName("IncludeEmptyRedirectURI")) {
            if (entry.isNameOnly())
                return includeEmptyRedirectUri ? "True" : "False";
            includeEmptyRedirectUri = entry.getBoolean();
            return "";
        }

        // Read-only: the remaining expiry in seconds, which shrinks during device polling.
        if (entry.matchesName("AccessTokenExp") && entry.isNameOnly())
            return (new StringBuilder()).append(("")).append(getAccessTokenExpiry()).toString();
        if (entry.matchesName("AuthMethod")) {
            if (entry.isNameOnly())
                return (new StringBuilder()).append(("")).append(authMethod).toString();
            authMethod = entry.getInteger();
            return "";
        }
        if (entry.matchesName("CodeChallengeMethod")) {
            if (entry.isNameOnly())
                return (new StringBuilder()).append(("")).append(codeChallengeMethod).toString();
            codeChallengeMethod = entry.getInteger();
            return "";
        }
        if (entry.matchesName("DeviceGrantType")) {
            if (entry.isNameOnly())
                return deviceGrantType;
            deviceGrantType = entry.getValue();
            return "";
        } else if (entry.matchesName("CreateNoWindow")) {
            if (entry.isNameOnly())
                return (new StringBuilder()).append(("")).append(createNoWindow).toString();
            createNoWindow = entry.getBoolean();
            return "";
        }

        if (entry.matchesName("Microsoft365AdminConsentTenant") && entry.isNameOnly())
            return microsoft365Tenant;
        if (entry.matchesName("Microsoft365AdminConsentError") && entry.isNameOnly())
            return microsoft365Error;
        if (entry.matchesName("Microsoft365AdminConsentErrorDesc") && entry.isNameOnly())
            return microsoft365ErrorDesc;

        // Names not handled here go to the base client.
        return super.processConfigProperty(entry);
    }

    // <editor-fold defaultstate="collapsed" desc="Async response listener stuff...">
    @Override
    public void processEvents() throws ProtocolException {
        // After the base loop, the master thread handles redirects that the listener thread queued
        // in browserResponses; the flush runs even if the base loop throws.
        try {
            super.processEvents();
        } finally {
            if (NetworkUtils.currentThread() == this.masterThread && !this.browserResponses.isIdle()) {
                this.browserResponses.flush();
            }
        }
    }

    /**
     * Called on the listener thread: it wakes waiters, then waits in 20 ms steps until the master
     * thread has emptied the queue, and wakes them again.
     */
    private void waitForBrowserResponse() {
        synchronized (syncObject) {
            NetworkUtils.notifyAllWaiters(syncObject);
            while (!browserResponses.isIdle()) {
                NetworkUtils.waitFor(syncObject, 20);
            }
            NetworkUtils.notifyAllWaiters(syncObject);
        }
    }
    // </editor-fold>

    void processHeader(String sessionId, String uri) {
        // Requests arriving on any thread other than the master thread are queued and block until
        // the master thread handles them, so fields are only changed from the master thread.
        if (this.masterThread != null && NetworkUtils.currentThread() != this.masterThread) {
            browserResponses.queue(sessionId, uri);
            this.waitForBrowserResponse();
            return;
        }
        String query;
        String path = uri;
        // The query is split at the first '?'; index must be above 0, so a '?' in first position
        // stays part of the path.
        int index = uri.indexOf("?");
        query = "";
        if (index > 0) {
            path = uri.substring(0, index);
            query = uri.substring(index + 1);
        }
        // accumulates the query string parameters
        StringList params = new StringList();
        splitInto(query, "&", params);
        boolean start = false;
        if (oauthFlow == 6) {
            // separate keys and values from query string
            StringList parts = new StringList();
            for (int i = 0; i < params.size(); i++) {
                parts.clearAll();
                splitInto(params.getString(i), "=", parts);
                // Pairs that do not split into exactly two parts are skipped, and values are
                // decoded before use.
                if (parts.size() == 2) {
                    String value = StringUtil.decode(3, parts.getString(1));
                    parts.setString(1, value);
                    String key = parts.getString(0).toLowerCase();
                    if (key.equals("tenant")) {
                        this.microsoft365Tenant = parts.getString(1);
                    } else if (key.equals("admin_consent")) {
                        microsoft365AdminConsent = StringUtil.equalsIgnoreCase(parts.getString(1), "true");
                        // Only admin_consent equal to true, ignoring case, counts as success for
                        // the page shown.
                        start = microsoft365AdminConsent;
                    } else if (key.equals("error")) {
                        this.microsoft365Error = parts.getString(1);
                    } else if (key.equals("error_description")) {
                        this.microsoft365ErrorDesc = parts.getString(1);
                    }
                }
            }
        } else if (!matchesGrantType(1)) {
            StringList parts = new StringList();
            for (int i = 0; i < params.size(); i++) {
                parts.clearAll();
                splitInto(params.getString(i), "=", parts);
                if (parts.size() == 2) {
                    // The first code pair, matched ignoring case, is decoded into
                    // authorizationCode and ends the scan; other pairs are ignored in this mode.
                    if (equalsIgnoreCaseIfSet(parts.getString(0), "code")) {
                        authorizationCode = StringUtil.decode(3, parts.getString(1));
                        start = true;
                        break;
                    }
                }
            }
        } else {
            if (isUseFragmentResolver()) {
                // The first request gets a script page that takes everything after '#' in the
                // browser address and requests the resolver path with it as the query. This method
                // returns without ending collection, so the wait continues until that second
                // request arrives and is treated as the root path.
                if (!path.equals("/oauthURLFragmentResolver")) {
                    /* FRAGMENT RESOLVER PAGE STARTS HERE */
                    StringBuilder htmlContent = new StringBuilder()
                            .append("<!DOCTYPE html>\n")
                            .append("<html lang=\"en\">\n")
                            .append("    <HEAD>\n")
                            .append("      <script>\n")
                            .append("          window.onload = function(e) {\n")
                            .append("              var url = window.location.href\n")
                            .append("              var pos = url.indexOf('#')\n")
                            .append("              var para = url.substring(pos + 1)\n")
                            .append("              var getUrl = '")
                            .append(this.webServer.isSslEnabled() ? "https://" : "http://")
                            .append(this.webServer.getLocalHost()).append(":")
                            .append(this.webServer.getLocalPort())
                            .append("")
                            .append("/oauthURLFragmentResolver").append("?' + para\n")
                            .append("              var http = new(this.XMLHttpRequest || ActiveXObject)('MSXML2.XMLHTTP.3.0');\n")
                            .append("              http.open('GET', getUrl, true);\n")
                            .append("              http.send(null);\n")
                            .append("          }\n")
                            .append("      </script>\n")
                            .append("    </HEAD>\n")
                            .append("    <body><h3 style='color:green;margin:30px'>OAuth Get Authorization Successful!</h3></body>\n")
                            .append("</HTML>");
                    StringBuilder responseContent = new StringBuilder();
                    responseContent.append("HTTP/1.1 200 OK\r\n")
                            .append("Content-Length: ").append(htmlContent.length()).append("\r\n")
                            .append("Content-Type: text/html").append("\r\n");

                    StringBuilder respone = responseContent.append("\r\n").append(htmlContent);
                    this.webServer.sendResponse(sessionId, StringUtil.toBytes(respone.toString()));
                    return;
                } else {
                    /* RESOLVE FRAGMENT PARAMETERS */
                    path = "/";
                }
            }
            StringList parts = new StringList();
            for (int i = 0; i < params.size(); i++) {
                parts.clearAll();
                splitInto(params.getString(i), "=", parts);
                if (parts.size() == 2) {
                    String value = StringUtil.decode(3, parts.getString(1));
                    parts.setString(1, value);
                    // In token mode each decoded pair is also kept as a response entry; only
                    // access_token marks the redirect as successful.
                    parameters.add(new Parameter(parts.getString(0), parts.getString(1), false));
                    String field = parts.getString(0).toLowerCase();
                    if (field.equals("access_token")) {
                        setAccessToken(parts.getString(1));
                        start = true;
                    } else if (field.equals("refresh_token")) {
                        setRefreshToken(parts.getString(1));
                    } else if (field.equals("token_type")) {
                        setTokenType(parts.getString(1));
                    } else if (field.equals("expires_in")) {
                        applyExpiresIn(parts.getString(1));
                    } else if (field.equals("code")) {
                        setAuthorizationCode(parts.getString(1));
                    }
                }
            }
        }
        // Requests to any path other than "/", such as a favicon fetch, get a 404 and leave
        // collection running.
        boolean hasCustomPath = path != null && !path.equals("/");
        String headers[] = new String[1];
        headers[0] = "Content-Type: text/html\r\n";
        String body[] = new String[1];
        body[0] = start ? this.successHtml : this.failureHtml;
        if (hasCustomPath) {
            headers[0] = "HTTP/1.1 404 Not Found\r\n" + "Connection: Close\r\n";
            body[0] = "Not Found";
        }
        // The listener may replace both the header text and the body through the one-element
        // arrays.
        notifyReturnUrl(path, query, headers, body);
        // Missing pieces are added: a 200 status line, a closing CRLF and a Content-Length equal
        // to the body's length in characters. For example a header of just "Content-Type:
        // text/plain" gets the status line before it and the length after it.
        String header = headers[0];
        if (!header.startsWith("HTTP/"))
            header = "HTTP/1.1 200 OK\r\n" + header;
        if (!header.endsWith("\r\n"))
            header += "\r\n";
        if (header.indexOf("Content-Length") < 0)
            header = (new StringBuilder()).append(header).append("Content-Length: ").append(body[0].length()).append("\r\n").toString();
        String stringResponse = header + "\r\n" + body[0];
        webServer.sendResponse(sessionId, StringUtil.toBytes(stringResponse));
        webServer.finishResponse(sessionId);
        // Ending collection here releases the wait loop in runBrowserFlow and runBrowserCodeFlow.
        if (!hasCustomPath) {
            webServer.setCollecting(false);
            webServer.stop();
        }
    }


    // <editor-fold defaultstate="collapsed" desc="Async eventIds overridden...">
    public void notifyReturnUrl(String path, String queryString, String[] responseOverride, String[] bodyOverride) {
        // Each forwarder copies the listener into a local variable, checks it for null and
        // forwards the call; without a listener the events are dropped.
        ProtocolEventListener object = listener;
        if (object != null)
            object.fireReturnURL(path, queryString, responseOverride, bodyOverride);
        return;
    }

    public void notifyLaunchBrowser(String[] url, String[] browser) {
        ProtocolEventListener object = listener;
        if (object != null)
            object.fireLaunchBrowser(url, browser);
        return;
    }

    @Override
    public void fireConnectedEvent(int sttus, String as) {
        ProtocolEventListener object = listener;
        if (object != null)
            object.fireConnected(sttus, as);
        return;
    }

    @Override
    public void fireConnectionStatusEvent(String as, int i, String as1, String as2) {
        ProtocolEventListener object = listener;
        // Only the first three arguments are passed on; the fourth is not forwarded.
        if (object != null)
            object.fireConnectionStatus(as, i, as1);
        return;
    }

    @Override
    public void notifyRedirect(String as, boolean redirection[]) {
        ProtocolEventListener object = listener;
        if (object != null)
            object.fireRedirect(as, redirection);
        return;
    }

    @Override
    public void fireDisconnectedEvent(int sttus, String as) {
        // The base handler runs first, then the listener is notified.
        super.fireDisconnectedEvent(sttus, as);
        ProtocolEventListener object = listener;
        if (object != null)
            object.fireDisconnected(sttus, as);
        return;
    }

    @Override
    public void notifyHeader(String as, String as1) {
        ProtocolEventListener object = listener;
        if (object != null)
            object.fireHeader(as, as1);
        return;
    }

    @Override
    public void notifySetCookie(String as, String as1, String as2, String as3, String as4, boolean flags) {
        ProtocolEventListener object = listener;
        if (object != null)
            object.fireSetCookie(as, as1, as2, as3, as4, flags);
        return;
    }

    @Override
    public void onProgress(int direction) {
        // Only direction 1 is forwarded, for start, transfer and end events alike; other
        // directions are ignored.
        if (direction == 1) {
            ProtocolEventListener o = this.listener;
            if (o != null)
                o.fireStartTransfer(direction);
            return;
        } else {
            return;
        }
    }

    @Override
    public void notifyTransfer(int direction, long bytesTransferred, int percentDone, byte bytes[]) {
        if (direction == 1) {
            ProtocolEventListener o = this.listener;
            if (o != null)
                o.fireTransfer(direction, bytesTransferred, percentDone, bytes);
            return;
        } else {
            return;
        }
    }

    @Override
    public void onLength(int direction) {
        if (direction == 1) {
            ProtocolEventListener o = this.listener;
            if (o != null)
                o.fireEndTransfer(direction);
            return;
        } else {
            return;
        }
    }

    @Override
    public void onError(int errorCode, String desc) {
        ProtocolEventListener object = listener;
        if (object != null) {
            object.fireError(errorCode, desc);
        }
    }

    @Override
    public void notifyStatus(String as, int i, String as1) {
        ProtocolEventListener object = listener;
        if (object != null) {
            object.fireStatus(as, i, as1);
        }
    }

    @Override
    public void onLog(int level, String logtype, String msg) {
        ProtocolEventListener object = listener;
        if (object != null) {
            object.fireLog(level, logtype, msg);
        }
    }
    // </editor-fold>
}
