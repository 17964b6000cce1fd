/*
 * Wraps a news-server client engine so that callers work through plain properties, operations and
 * a single event listener. Every property getter and setter forwards to the engine and turns its
 * ProtocolException into TelteTixException. The first operation method called on an instance runs
 * a one-time license check, which may show an evaluation dialog when a Context is available. The
 * engine calls back into the fire methods, and each of them builds an event object and passes it
 * to the registered listener. A failure inside a handler is reported through the listener's error
 * handler and recorded on the engine.
 */
package teltetix;

import QuabeTix.CertHandle;
import QuabeTix.FirewallSettings;
import QuabeTix.ProtocolException;
import QuabeTix.LicenseManager;
import QuabeTix.NntpClient;
import QuabeTix.TransferEventListener2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

/* Nntp is used to communicate with a news server and read/post messages to newsgroups. */
public class Nntp implements TransferEventListener2, Serializable {

    /* SSL start modes */
    public static final int sslAutomatic = 0;
    /**
     * These values are accepted by setSSLStartMode and returned by getSSLStartMode; the
     * constructor makes sslNone the default, so a new instance does not start a secure session
     * until another mode is set.
     */
    public static final int sslImplicit = 1;
    public static final int sslExplicit = 2;
    public static final int sslNone = 3;

    private transient String lastCommand = null;
    /**
     * Every property and operation delegates to this engine. It is built with this instance as
     * both constructor arguments, and it reports back through the fire methods below. It is not
     * transient, unlike the listener.
     */
    private NntpClient engine = null;
    /**
     * Holds one listener at most; while it is null, every fire method skips building an event.
     * Being transient, it is not serialized with the instance.
     */
    private transient NntpEventListener eventListener = null;
    /**
     * Null or empty means no key has been supplied; getRuntimeLicense then tries to obtain one
     * from the license manager and caches the result here.
     */
    private String runtimeLicense = null;
    /**
     * Guards the one-time license check at the top of each operation method. It is set true both
     * by verifyLicense when it shows the dialog and by the caller after verifyLicense returns.
     */
    private boolean evaluationShown = false;
    /**
     * Used only to build the evaluation dialog. verifyLicense clears it in its finally block, so
     * later checks on this instance cannot show a dialog.
     */
    private Context context;


    public String getAbout() {
        return AboutPropertyEditor.getAboutText();
    }


    /**
     * The engine is marked disabled while its defaults are applied, and the flag is cleared at the
     * end. If any setter throws, the exception is dropped and the remaining defaults are skipped,
     * but the flag is still cleared. A null ctx means a license failure is rethrown rather than
     * shown as a dialog.
     */
    public Nntp(Context ctx, String license) {
        runtimeLicense = license;
        context = ctx;
        try {
            engine = new NntpClient(this, this);
            engine.disabled = true;
            if (engine.isReusable()) {
                // Fallback mode is turned on only when the engine reports it can be reused and the
                // constructing thread already has an Android Looper, such as the main thread. On a
                // plain worker thread it is set false.
                engine.setFallbackMode(Looper.myLooper() != null);
            }
            // These calls give the string properties empty values rather than whatever the engine
            // starts with, set the SSL mode to sslNone and set the timeout to 60.
            engine.setArticleId("");
            engine.setCurrentGroup("");
            engine.setFileName("");
            engine.setServer("");
            engine.setPassword("");
            engine.setSslMode(Nntp.sslNone);
            engine.setTimeout(60);
            engine.setUsername("");
        } catch (ProtocolException ex) {
        }
        // This runs after the try block whether or not a default setter failed, so the engine is
        // always left enabled.
        engine.disabled = false;
    }


    /**
     * With no context and no license, a failed license check on the first operation throws instead
     * of showing a dialog.
     */
    public Nntp() {
        this(null, null);
    }

    /**
     * No context is kept, so a failed license check throws on the first operation even when a key
     * is given.
     */
    public Nntp(String rtLicense) {
        this(null, rtLicense);
    }

    /**
     * A key is not supplied here, so the license manager is asked for one only if
     * getRuntimeLicense is called; verifyLicense itself checks the null key.
     */
    public Nntp(Context ctx) {
        this(ctx, null);
    }


    /** The total number of articles in the currently selected group. */
    public long getArticleCount() {
        return engine.getArticleCount();
    }


    /** The date of the article. */
    public String getArticleDate() {
        return engine.getDateHeader();
    }
    
    /** The e-mail address of the sender of the message being composed. */
    public String getArticleFrom() {
        return engine.getFrom();
    }
    public void setArticleFrom(String value) throws TelteTixException {
        try { engine.setFrom(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** All the headers of the article being sent or retrieved. */
    public String getArticleHeaders() {
        return engine.getRawHeaders();
    }

    /** The message ID of the article. */
    public String getArticleId() {
        // Returns the engine's Message-ID of the article, which is separate from
        // getCurrentArticle; that one reads the engine's article id.
        return engine.getMessageId();
    }

    /** A list of information about articles. */
    public ArticleInfoList getArticleList() {
        // Each call builds a new wrapper around the engine's current overview collection. The
        // collection is what groupOverview fills through fireGroupOverview.
        return new ArticleInfoList(engine.getOverviews(), true);
    }

    /** The references of the article being composed. */
    public String getArticleReferences() {
        return engine.getReferences();
    }
    public void setArticleReferences(String value) throws TelteTixException {
        try { engine.setReferences(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The Reply-To header of the article being composed. */
    public String getArticleReplyTo() {
        return engine.getReplyTo();
    }
    public void setArticleReplyTo(String value) throws TelteTixException {
        try { engine.setReplyTo(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The Subject header of the article being composed. */
    public String getArticleSubject() {
        return engine.getSubject();
    }
    public void setArticleSubject(String value) throws TelteTixException {
        try { engine.setSubject(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** Body of the article being sent or retrieved. */
    public String getArticleText() {
        return engine.getArticleText();
    }
    public void setArticleText(String value) throws TelteTixException {
        try { engine.setArticleText(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The file to attach to the article being composed. */
    public String getAttachedFile() {
        // The attached file is the engine's file path. It is separate from getLocalFile, which
        // maps to the engine's file name.
        return engine.getFilePath();
    }
    public void setAttachedFile(String value) throws TelteTixException {
        try { engine.setFilePath(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The date of the last check for news. */
    public String getCheckDate() {
        // Maps to the engine's news date, the stored timestamp for the last check, kept as a
        // string with no parsing here.
        return engine.getNewsDate();
    }
    public void setCheckDate(String value) throws TelteTixException {
        try { engine.setNewsDate(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** Sends a custom command to the server. */
    public void setCommand(String value) throws TelteTixException {
        // The value is sent to the server at once through sendRawCommand. It is not kept, and
        // there is no matching getter.
        try { engine.sendRawCommand(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** Connect to, or disconnect from, the server. */
    public boolean isConnected() {
        return engine.isConnected();
    }
    public void setConnected(boolean value) throws TelteTixException {
        // Passing true connects and false disconnects through one engine call. Unlike connect and
        // disconnect, this path does not run the one-time license check.
        try { engine.doConnect(value); }
        catch (ProtocolException ex) {
            throw new TelteTixException(ex);
        }
    }

    /** The current article. */
    public String getCurrentArticle() {
        // The current article is the engine's article id, which the constructor sets to an empty
        // string.
        return engine.getArticleId();
    }
    public void setCurrentArticle(String value) throws TelteTixException {
        try { engine.setArticleId(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The current group. */
    public String getCurrentGroup() {
        return engine.getCurrentGroup();
    }
    public void setCurrentGroup(String value) throws TelteTixException {
        try { engine.setCurrentGroup(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** A set of properties related to firewall access. */
    public Firewall getFirewall() {
        // Non-null engine settings are wrapped in a new Firewall on each call; a null result from
        // the engine is returned as null rather than as an empty wrapper.
        FirewallSettings retVal = engine.getFirewallSettings();
        return retVal != null ? new Firewall(retVal) : null;
    }
    public void setFirewall(Firewall value) throws TelteTixException {
        try { 
            // A null Firewall passes null to the engine; otherwise the engine receives the
            // FirewallSettings held inside the wrapper.
            FirewallSettings core = value != null ? value.getCore() : null;
            engine.setFirewallSettings(core);
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The first available article. */
    public long getFirstArticle() {
        return engine.getFirstArticle();
    }

    /** A list of information about groups. */
    public GroupInfoList getGroupList() {
        // Builds a new list wrapper on each call around the engine's group collection, which
        // listGroups and listNewGroups fill through fireGroupList.
        return new GroupInfoList(engine.getGroups(), true);
    }

    /** Indicates whether the control is busy performing an operation. */
    public boolean isIdle() {
        return engine.isIdle();
    }

    /** The last available article. */
    public long getLastArticle() {
        return engine.getLastArticle();
    }

    /** Contains the last complete response from the server. */
    public String getLastReply() {
        return engine.getResponse();
    }

    /** The name of the local file to be used with GroupSearch. */
    public String getLocalFile() {
        return engine.getFileName();
    }
    public void setLocalFile(String value) throws TelteTixException {
        // The local file maps to the engine's file name, which the constructor defaults to an
        // empty string.
        try { engine.setFileName(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The name of the local host or user-assigned IP address. */
    public String getLocalHost() {
        return engine.getLocalHost();
    }
    public void setLocalHost(String value) throws TelteTixException {
        try { engine.setLocalHost(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The maximum number of body lines allowed, when retrieving articles. */
    public long getMaxLines() {
        return engine.getMaxLines();
    }
    public void setMaxLines(long value) throws TelteTixException {
        // The value is handed to the engine unchanged; any range check is left to the engine,
        // whose ProtocolException surfaces here as TelteTixException.
        try { engine.setMaxLines(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The comma separated list of newsgroups to post under. */
    public String getNewsgroups() {
        return engine.getNewsgroups();
    }
    public void setNewsgroups(String value) throws TelteTixException {
        try { engine.setNewsgroups(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The port for NNTP. */
    public int getNewsPort() {
        return engine.getPort();
    }
    public void setNewsPort(int value) throws TelteTixException {
        // No default port is set in the constructor, so until this is called the port is whatever
        // the engine starts with.
        try { engine.setPort(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The domain name or IP address of the NNTP (news) server to place a request to. */
    public String getNewsServer() {
        return engine.getServer();
    }
    public void setNewsServer(String value) throws TelteTixException {
        try { engine.setServer(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The organization to embed in the Organization header of the article being composed. */
    public String getOrganization() {
        return engine.getOrganization();
    }
    public void setOrganization(String value) throws TelteTixException {
        try { engine.setOrganization(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The extra headers of the article being composed. */
    public String getOtherHeaders() {
        return engine.getExtraHeaders();
    }
    public void setOtherHeaders(String value) throws TelteTixException {
        try { engine.setExtraHeaders(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The overview range of articles to fetch. */
    public String getOverviewRange() {
        return engine.getOverviewRange();
    }
    public void setOverviewRange(String value) throws TelteTixException {
        try { engine.setOverviewRange(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** A list of headers for the current article. */
    public HeaderList getParsedHeaders() {
        return new HeaderList(engine.getHeaders(), true);
    }

    /** The password to authenticate to the server. */
    public String getPassword() {
        return engine.getPassword();
    }
    public void setPassword(String value) throws TelteTixException {
        try { engine.setPassword(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The headers to search for the SearchPattern. */
    public String getSearchHeader() {
        // The search properties map onto the engine's XPAT header, pattern and range. groupSearch
        // calls the engine's xpat with them.
        return engine.getXpatHeader();
    }
    public void setSearchHeader(String value) throws TelteTixException {
        try { engine.setXpatHeader(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The pattern to search for with the SearchHeader. */
    public String getSearchPattern() {
        return engine.getXpatPattern();
    }
    public void setSearchPattern(String value) throws TelteTixException {
        try { engine.setXpatPattern(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The messages to search. */
    public String getSearchRange() {
        return engine.getXpatRange();
    }
    public void setSearchRange(String value) throws TelteTixException {
        try { engine.setXpatRange(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** A server certificate to accept. */
    public Certificate getSSLAcceptServerCert() {
        // Each call wraps the engine's CertHandle in a new Certificate object; null stays null.
        CertHandle retVal = engine.getAcceptServerCert();
        return retVal != null ? new Certificate(retVal) : null;
    }
    public void setSSLAcceptServerCert(Certificate value) throws TelteTixException {
        try { 
            // The Certificate's delegate handle is passed to the engine, so a null argument clears
            // the accepted server certificate.
            CertHandle core = value != null ? value.getDelegate() : null;
            engine.setAcceptServerCert(core);
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The client certificate for SSL authentication. */
    public Certificate getSSLCert() {
        CertHandle retVal = engine.getSslCertificate();
        return retVal != null ? new Certificate(retVal) : null;
    }
    public void setSSLCert(Certificate value) throws TelteTixException {
        try { 
            CertHandle core = value != null ? value.getDelegate() : null;
            // Same unwrapping as the accepted-certificate setter: a null Certificate clears the
            // client certificate on the engine.
            engine.setSslCertificate(core);
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** Determines if connection is to use SSL. */
    public boolean isSSLEnabled() {
        return engine.isSslEnabled();
    }
    public void setSSLEnabled(boolean value) throws TelteTixException {
        try { engine.setSslEnabled(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The certificate received from the server during the secure session. */
    public Certificate getSSLServerCert() {
        // Read-only because the certificate comes from the server during the handshake. Before a
        // secure session it is null if the engine has no handle.
        CertHandle retVal = engine.getServerCertificate();
        return retVal != null ? new Certificate(retVal) : null;
    }

    /** The mode used to start a secure session. */
    public int getSSLStartMode() {
        return engine.getSslMode();
    }
    public void setSSLStartMode(int value) throws TelteTixException {
        // The value is passed through without checking against the four constants; for example, 2
        // selects sslExplicit.
        try { engine.setSslMode(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** A timeout for the class. */
    public int getTimeout() {
        return engine.getTimeout();
    }
    public void setTimeout(int value) throws TelteTixException {
        // The constructor sets 60; the value is passed through unchanged.
        try { engine.setTimeout(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /** The user ID or name of the user to authenticate. */
    public String getUser() {
        return engine.getUsername();
    }
    public void setUser(String value) throws TelteTixException {
        try { engine.setUsername(value); }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }

    /**
     * A key that is already set and non-empty is returned without touching the license manager.
     * Otherwise a key is requested and cached, so a later call returns it directly.
     */
    public String getRuntimeLicense() {
        if (runtimeLicense != null && runtimeLicense.length() > 0)
            return runtimeLicense;

        try {
            // If the lookup throws, the exception is dropped and runtimeLicense keeps its previous
            // value, which at this point is null or empty.
            runtimeLicense = LicenseManager.checkMachineKey(25, Nntp.class, new int[1]);
        } catch (Exception ex) {
        }

        // Callers never receive null. For example, with no key set and a failing lookup, the
        // result is "".
        return runtimeLicense == null ? "" : runtimeLicense;
    }

    /**
     * Null and empty keys are ignored and leave the current key in place. The single string "-"
     * clears the key instead.
     */
    public void setRuntimeLicense(String key) {
        if (key != null && key.length() > 0)
            runtimeLicense = key;

        // For "-", the first branch has just stored "-", and this line replaces it with null. The
        // next getRuntimeLicense call will then query the license manager again.
        if ("-".equals(key))
            runtimeLicense = null;
    }


    /**
     * Checks the stored key with the license manager and either returns normally or handles the
     * RuntimeException it throws. The finally block drops the context on every path, so a dialog
     * can appear at most once per instance.
     */
    private void verifyLicense() {
        try {
            LicenseManager.checkRuntimeKey(25, Nntp.class, runtimeLicense);
        } catch (RuntimeException e) {
            Log.e("TelteTix 2020", e.getMessage());
            // Without a context no dialog can be built, so the license failure goes to the caller
            // of the operation.
            if (context == null) {
                throw e;
            }
            // Messages containing either marker are rethrown even when a context exists, so only
            // other failures lead to the evaluation dialog.
            if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) {
                throw e;
            }
            String message = "TelteTix 2020 (Nntp component).\r\n";
            message += "This application uses an evaluation version of the component. ";
            message += "You may test it for a period of 30 days as specified in the Licensing ";
            message += "Agreement.  Further use requires a license.  For more information, ";
            message += "please visit www.vendor.example.";
            // This blocks until the user presses OK when the calling thread had no Looper, and
            // returns at once when it had one.
            showEvaluationDialog(message);
            // After the dialog the method returns normally, so the operation that triggered the
            // check goes on to run.
            evaluationShown = true;
        } finally {
            // Dropping the reference here also means any later verification on this instance
            // rethrows at the context check instead of showing a dialog.
            context = null;
        }
    }


    /**
     * Shows a modal OK dialog on the calling thread. A thread without a Looper gets a temporary
     * one that runs until the button is pressed, so the call blocks there. A thread that has a
     * Looper only queues the dialog and returns.
     */
    private void showEvaluationDialog(String message) {
        boolean needLooper = false;
        // Handler and dialog creation need a Looper on the current thread; Looper.prepare would
        // throw if one were already present, hence the check first.
        if (Looper.myLooper() == null) {
            needLooper = true;
        }

        if (needLooper) {
            Looper.prepare();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The Handler binds to this thread's Looper, either the existing one or the one just
        // prepared. Both the show and the quit are posted to it.
        final Handler handler = new Handler();

        // The click listener needs a final copy so it quits only a Looper that this method
        // prepared, never the caller's own Looper.
        final boolean quitLooper = needLooper;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The quit is posted rather than called directly, so the dismiss is handled first
                // and the loop then ends on a later message.
                if (quitLooper) {
                    handler.post(new Runnable() {
                        public void run() {
                            Looper.myLooper().quit();
                        }
                    });
                }
            }
        };

        // Not cancelable, so back or an outside tap cannot close the dialog; only OK ends it and,
        // when needed, the temporary loop.
        builder.setMessage(message).setCancelable(false).setPositiveButton("OK", dialogClickListener);

        if (needLooper) {
            // The show is posted because nothing runs on this Looper until Looper.loop below
            // starts processing messages.
            handler.post(new Runnable() {
                public void run() {
                    builder.show();
                }
            });
            // Looper.loop blocks here until the OK handler's posted quit runs, which keeps the
            // calling operation paused until the user answers.
            Looper.loop();
            Log.d("SSL", "Out of looper!");
        } else {
            // The thread already has a Looper, so the dialog is queued to it and this method
            // returns without waiting for the user.
            builder.show();
        }
    }


    /**
     * Sets or retrieves a configuration setting.
     *
     * @param setting The configuration setting.
     */
    public String config(String setting) throws TelteTixException {
        try {
            // Each operation method starts with this same guard. The first call on an instance
            // runs verifyLicense and sets the flag. If verification throws, the flag stays false
            // and the next operation checks again, provided no dialog was shown.
            if (!evaluationShown) {
                verifyLicense();
                evaluationShown = true;
            }
            // The same call handles both setting and retrieving, depending on the setting string
            // given. Its result is returned as it is.
            return engine.getConfigProperty(setting);
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }


    /**
     * Establishes a connection to the news server.
     */
    public void connect() throws TelteTixException {
        try {
            if (!evaluationShown) {
                verifyLicense();
                evaluationShown = true;
            }
            // This runs only after the license guard has passed or has shown the dialog. A failed
            // license with no context throws before any network activity.
            engine.connect();
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }


    /**
     * Disconnects from the news server.
     */
    public void disconnect() throws TelteTixException {
        try {
            if (!evaluationShown) {
                verifyLicense();
                evaluationShown = true;
            }
            // Disconnecting is gated too, so a first-time call on an unlicensed instance without
            // context throws instead of disconnecting.
            engine.disconnect();
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }


    /**
     * Processes events from the internal event queue.
     */
    public void doEvents() throws TelteTixException {
        try {
            if (!evaluationShown) {
                verifyLicense();
                evaluationShown = true;
            }
            // Processing pending events maps to the engine's pause call. Events it handles arrive
            // through the fire methods on the calling thread.
            engine.pause();
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }


    /**
     * Fetches the specified article.
     */
    public void fetchArticle() throws TelteTixException {
        try {
            if (!evaluationShown) {
                verifyLicense();
                evaluationShown = true;
            }
            // The three fetch methods differ only in the engine call: the whole article here, then
            // the body only, then the headers only.
            engine.fetchArticle();
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }


    /**
     * Fetches the body of the specified article.
     */
    public void fetchArticleBody() throws TelteTixException {
        try {
            if (!evaluationShown) {
                verifyLicense();
                evaluationShown = true;
            }
            engine.fetchArticleBody();
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }


    /**
     * Fetches the headers of the specified article.
     */
    public void fetchArticleHeaders() throws TelteTixException {
        try {
            if (!evaluationShown) {
                verifyLicense();
                evaluationShown = true;
            }
            engine.fetchArticleHeaders();
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }


    /**
     * Lists the articles in the selected group.
     */
    public void groupOverview() throws TelteTixException {
        try {
            if (!evaluationShown) {
                verifyLicense();
                evaluationShown = true;
            }
            // Overview entries are delivered one at a time through fireGroupOverview. They are
            // also gathered in the engine collection that getArticleList wraps.
            engine.groupOverview();
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }


    /**
     * Searches for specified messages in the current group.
     */
    public void groupSearch() throws TelteTixException {
        try {
            if (!evaluationShown) {
                verifyLicense();
                evaluationShown = true;
            }
            // Uses the current SearchHeader, SearchPattern and SearchRange values; each match is
            // reported through fireGroupSearch.
            engine.xpat();
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }


    /**
     * Interrupts the current operation.
     */
    public void interrupt() throws TelteTixException {
        try {
            if (!evaluationShown) {
                verifyLicense();
                evaluationShown = true;
            }
            // Even interrupt passes the license guard first, so on a fresh instance it may show
            // the evaluation dialog before interrupting.
            engine.interrupt();
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }


    /**
     * Lists the news groups at the current news server.
     */
    public void listGroups() throws TelteTixException {
        try {
            if (!evaluationShown) {
                verifyLicense();
                evaluationShown = true;
            }
            // Each group found is reported through fireGroupList with its first and last article
            // numbers and whether posting is allowed.
            engine.listGroups();
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }


    /**
     * Lists the new groups at the current news server.
     */
    public void listNewGroups() throws TelteTixException {
        try {
            if (!evaluationShown) {
                verifyLicense();
                evaluationShown = true;
            }
            engine.listNewGroups();
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }


    /**
     * Converts the date extracted from the header of an article.
     *
     * @param value The string containing the date to be translated.
     */
    public String localizeDate(String value) throws TelteTixException {
        try {
            if (!evaluationShown) {
                verifyLicense();
                evaluationShown = true;
            }
            // The input string is passed to the engine and its translated form is returned. Engine
            // failures come back as TelteTixException.
            return engine.localizeDate(value);
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }


    /**
     * Posts an article to the current newsgroup(s).
     */
    public void postArticle() throws TelteTixException {
        try {
            if (!evaluationShown) {
                verifyLicense();
                evaluationShown = true;
            }
            // The article is built by the engine from the composition properties set earlier, such
            // as subject, from, newsgroups and text.
            engine.postArticle();
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }


    /**
     * Resets the object to its initial state.
     */
    public void reset() throws TelteTixException {
        try {
            if (!evaluationShown) {
                verifyLicense();
                evaluationShown = true;
            }
            // reset goes through the license guard like other operations. The constructor's
            // defaults are not applied again here; only the engine's reset runs.
            engine.reset();
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }


    /**
     * Resets the article headers to their default values.
     */
    public void resetHeaders() throws TelteTixException {
        try {
            if (!evaluationShown) {
                verifyLicense();
                evaluationShown = true;
            }
            engine.resetHeaders();
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }


    /**
     * Sets the output stream used for article data.
     *
     * @param value The stream to write the article data to.
     */
    public void setArticleStream(OutputStream value) throws TelteTixException {
        try {
            if (!evaluationShown) {
                verifyLicense();
                evaluationShown = true;
            }				
            // The stream is handed to the engine for article data. Whether and when it is closed
            // depends on the engine, not on this wrapper.
            engine.setArticleStream(value);
        }
        catch (ProtocolException ex) { throw new TelteTixException(ex); }
    }


    /**
     * Closes the engine if one is present, with no license check. Because finalize also calls
     * this, an explicit dispose followed by garbage collection reaches closeOnce twice.
     */
    public void dispose() throws TelteTixException {
        try {
            if (engine != null) {
                engine.closeOnce();
            }
        }
        catch (ProtocolException ex) {
            throw new TelteTixException(ex);
        }
    }


    /**
     * The finally block makes sure the superclass finalizer still runs when dispose throws
     * TelteTixException.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            dispose();
        }
        finally {
            super.finalize();
        }
    }


    /**
     * Every fire method follows this pattern: with no listener it does nothing, otherwise it
     * copies the arguments into a new event and calls the matching handler. If the handler throws,
     * the error is wrapped with code -1, sent to the listener's error handler and stored on the
     * engine.
     */
    @Override
    public void fireConnectionStatus(String connectionEvent, int statusCode,
                                        String description) {
        if (eventListener != null) {
            NntpConnectionStatusEvent e = new NntpConnectionStatusEvent(this);
            e.connectionEvent = connectionEvent;
            e.statusCode = statusCode;
            e.description = description;
            try {
                eventListener.connectionStatus(e);
            } catch (Throwable t) {
                // Any Throwable from the handler is caught, including Errors. The message is
                // prefixed with the event name, for example "...in the ConnectionStatus event
                // handler: " followed by the original message.
                ProtocolException kse = new ProtocolException(t, -1,
                        "An unhandled error occurred in the ConnectionStatus event handler: " + t.getMessage());
                NntpErrorEvent err = new NntpErrorEvent(this);
                err.errorCode = kse.getErrorCode();
                err.description = kse.getMessage();
                // The error handler is called directly here, not through fireError, so an
                // exception thrown from it is not caught in this method and propagates to the
                // engine.
                eventListener.error(err);
                // Storing the wrapped exception on the engine lets the engine act on the handler
                // failure after this callback returns.
                engine.setError(kse);
            }
        }
    }


    @Override
    public void fireEndTransfer(int direction) {
        if (eventListener != null) {
            NntpEndTransferEvent e = new NntpEndTransferEvent(this);
            e.direction = direction;
            try {
                eventListener.endTransfer(e);
            } catch (Throwable t) {
                ProtocolException kse = new ProtocolException(t, -1,
                        "An unhandled error occurred in the EndTransfer event handler: " + t.getMessage());
                NntpErrorEvent err = new NntpErrorEvent(this);
                err.errorCode = kse.getErrorCode();
                err.description = kse.getMessage();
                eventListener.error(err);
                engine.setError(kse);
            }
        }
    }


    /**
     * Unlike the other fire methods, a failure in the error handler is not reported to the error
     * handler again, which would call the failing handler a second time. It is only stored on the
     * engine.
     */
    @Override
    public void fireError(int errorCode, String description) {
        if (eventListener != null) {
            NntpErrorEvent e = new NntpErrorEvent(this);
            e.errorCode = errorCode;
            e.description = description;
            try {
                eventListener.error(e);
            } catch (Throwable t) {
                ProtocolException kse = new ProtocolException(t, -1,
                        "An unhandled error occurred in the Error event handler: " + t.getMessage());
                engine.setError(kse);
            }
        }
    }


    /**
     * Called once per group during listGroups or listNewGroups; canPost is copied into the event
     * as given.
     */
    @Override
    public void fireGroupList(String group, long firstArticle, long lastArticle, boolean canPost) {
        if (eventListener != null) {
            NntpGroupListEvent e = new NntpGroupListEvent(this);
            e.group = group;
            e.firstArticle = firstArticle;
            e.lastArticle = lastArticle;
            e.canPost = canPost;
            try {
                eventListener.groupList(e);
            } catch (Throwable t) {
                ProtocolException kse = new ProtocolException(t, -1,
                        "An unhandled error occurred in the GroupList event handler: " + t.getMessage());
                NntpErrorEvent err = new NntpErrorEvent(this);
                err.errorCode = kse.getErrorCode();
                err.description = kse.getMessage();
                eventListener.error(err);
                engine.setError(kse);
            }
        }
    }


    /**
     * All nine overview fields are copied into one event per article; sizes and line counts stay
     * as long values.
     */
    @Override
    public void fireGroupOverview(long articleNumber, String subject, String from, String articleDate,
                                     String messageId, String references, long articleSize, long articleLines,
                                     String otherHeaders) {
        if (eventListener != null) {
            NntpGroupOverviewEvent e = new NntpGroupOverviewEvent(this);
            e.articleNumber = articleNumber;
            e.subject = subject;
            e.from = from;
            e.articleDate = articleDate;
            e.messageId = messageId;
            e.references = references;
            e.articleSize = articleSize;
            e.articleLines = articleLines;
            e.otherHeaders = otherHeaders;
            try {
                eventListener.groupOverview(e);
            } catch (Throwable t) {
                ProtocolException kse = new ProtocolException(t, -1,
                        "An unhandled error occurred in the GroupOverview event handler: " + t.getMessage());
                NntpErrorEvent err = new NntpErrorEvent(this);
                err.errorCode = kse.getErrorCode();
                err.description = kse.getMessage();
                eventListener.error(err);
                engine.setError(kse);
            }
        }
    }


    /**
     * One event per matching article, with the article number and the header value that matched.
     */
    @Override
    public void fireGroupSearch(long articleNumber, String header) {
        if (eventListener != null) {
            NntpGroupSearchEvent e = new NntpGroupSearchEvent(this);
            e.articleNumber = articleNumber;
            e.header = header;
            try {
                eventListener.groupSearch(e);
            } catch (Throwable t) {
                ProtocolException kse = new ProtocolException(t, -1,
                        "An unhandled error occurred in the GroupSearch event handler: " + t.getMessage());
                NntpErrorEvent err = new NntpErrorEvent(this);
                err.errorCode = kse.getErrorCode();
                err.description = kse.getMessage();
                eventListener.error(err);
                engine.setError(kse);
            }
        }
    }


    /**
     * One event per header field and value pair of the article being fetched.
     */
    @Override
    public void fireHeader(String field, String value) {
        if (eventListener != null) {
            NntpHeaderEvent e = new NntpHeaderEvent(this);
            e.field = field;
            e.value = value;
            try {
                eventListener.header(e);
            } catch (Throwable t) {
                ProtocolException kse = new ProtocolException(t, -1,
                        "An unhandled error occurred in the Header event handler: " + t.getMessage());
                NntpErrorEvent err = new NntpErrorEvent(this);
                err.errorCode = kse.getErrorCode();
                err.description = kse.getMessage();
                eventListener.error(err);
                engine.setError(kse);
            }
        }
    }


    /**
     * Protocol trail messages with their direction; the wrapper passes them through without
     * filtering.
     */
    @Override
    public void firePITrail(int direction, String message) {
        if (eventListener != null) {
            NntpPITrailEvent e = new NntpPITrailEvent(this);
            e.direction = direction;
            e.message = message;
            try {
                eventListener.PITrail(e);
            } catch (Throwable t) {
                ProtocolException kse = new ProtocolException(t, -1,
                        "An unhandled error occurred in the PITrail event handler: " + t.getMessage());
                NntpErrorEvent err = new NntpErrorEvent(this);
                err.errorCode = kse.getErrorCode();
                err.description = kse.getMessage();
                eventListener.error(err);
                engine.setError(kse);
            }
        }
    }


    /**
     * accept is an in/out array: element 0 carries the engine's current decision in and the
     * handler's decision out.
     */
    @Override
    public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer,
                                               String status, boolean[] accept) {
        if (eventListener != null) {
            NntpSSLServerAuthenticationEvent e = new NntpSSLServerAuthenticationEvent(this);
            e.certEncoded = certEncoded;
            e.certSubject = certSubject;
            e.certIssuer = certIssuer;
            e.status = status;
            // The handler sees the engine's current decision and may change e.accept to accept or
            // reject the server certificate.
            e.accept = accept[0];
            try {
                eventListener.SSLServerAuthentication(e);
            } catch (Throwable t) {
                ProtocolException kse = new ProtocolException(t, -1,
                        "An unhandled error occurred in the SSLServerAuthentication event handler: " + t.getMessage());
                NntpErrorEvent err = new NntpErrorEvent(this);
                err.errorCode = kse.getErrorCode();
                err.description = kse.getMessage();
                eventListener.error(err);
                engine.setError(kse);
            }
            // The decision is copied back even when the handler threw, so a change made before the
            // exception still takes effect.
            accept[0] = e.accept;
        }
    }


    /**
     * Status text from the secure session is forwarded to the listener unchanged.
     */
    @Override
    public void fireSSLStatus(String message) {
        if (eventListener != null) {
            NntpSSLStatusEvent e = new NntpSSLStatusEvent(this);
            e.message = message;
            try {
                eventListener.SSLStatus(e);
            } catch (Throwable t) {
                ProtocolException kse = new ProtocolException(t, -1,
                        "An unhandled error occurred in the SSLStatus event handler: " + t.getMessage());
                NntpErrorEvent err = new NntpErrorEvent(this);
                err.errorCode = kse.getErrorCode();
                err.description = kse.getMessage();
                eventListener.error(err);
                engine.setError(kse);
            }
        }
    }


    @Override
    public void fireStartTransfer(int direction) {
        if (eventListener != null) {
            NntpStartTransferEvent e = new NntpStartTransferEvent(this);
            e.direction = direction;
            try {
                eventListener.startTransfer(e);
            } catch (Throwable t) {
                ProtocolException kse = new ProtocolException(t, -1,
                        "An unhandled error occurred in the StartTransfer event handler: " + t.getMessage());
                NntpErrorEvent err = new NntpErrorEvent(this);
                err.errorCode = kse.getErrorCode();
                err.description = kse.getMessage();
                eventListener.error(err);
                engine.setError(kse);
            }
        }
    }


    /**
     * The text bytes are passed to the listener as the engine provided them; EOL and percentDone
     * are copied unchanged alongside the byte count.
     */
    @Override
    public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text, boolean EOL) {
        if (eventListener != null) {
            NntpTransferEvent e = new NntpTransferEvent(this);
            e.direction = direction;
            e.bytesTransferred = bytesTransferred;
            e.percentDone = percentDone;
            e.text = text;
            e.EOL = EOL;
            try {
                eventListener.transfer(e);
            } catch (Throwable t) {
                ProtocolException kse = new ProtocolException(t, -1,
                        "An unhandled error occurred in the Transfer event handler: " + t.getMessage());
                NntpErrorEvent err = new NntpErrorEvent(this);
                err.errorCode = kse.getErrorCode();
                err.description = kse.getMessage();
                eventListener.error(err);
                engine.setError(kse);
            }
        }
    }


    /**
     * Only one listener is kept: adding a second replaces the first rather than throwing, even
     * though the signature declares TooManyListenersException.
     */
    public synchronized void addNntpEventListener(NntpEventListener listener) throws TooManyListenersException {
        this.eventListener = listener;
    }


    /**
     * Clears whatever listener is registered regardless of the argument, so passing a different
     * listener still removes the current one.
     */
    public synchronized void removeNntpEventListener(NntpEventListener listener) {
        this.eventListener = null;
    }


    /**
     * The value is discarded; the about text comes only from getAbout.
     */
    public void setAbout(String value) {
    }

}
