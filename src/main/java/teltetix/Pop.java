/*
 * Wraps a Pop3Client engine as a POP3 component whose property getters and setters pass straight
 * through to the engine. Action methods such as connect, retrieve and delete also pass through,
 * but first run a runtime license check once per instance. The constructor writes the engine's
 * defaults before returning, so getters report them before any setter is called. The class
 * registers itself as the engine's event listener, so engine callbacks arrive in the fire methods.
 * Those methods pack their arguments into Pop*Event objects and hand them to the single
 * PopEventListener stored by addPopEventListener. The license check, the evaluation dialog and the
 * action methods share the evaluationShown flag and the Android context.
 */
package teltetix;

import QuabeTix.CertHandle;
import QuabeTix.FirewallSettings;
import QuabeTix.LicenseManager;
import QuabeTix.Pop3Client;
import QuabeTix.ProtocolException;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

/*
 * TelteTix Pop Component
 */

public class Pop implements QuabeTix.PopEventListener, Serializable  {


  /**
   * Authentication mechanism codes that setAuthMechanism passes to the engine unchanged; the
   * constructor starts with amUserPassword (0).
   */
  public static final int  amUserPassword = 0, amCRAMMD5 = 1, amNTLM = 2, amAPOP = 3, amSASLPlain = 4, amSASLDigestMD5 = 5, amKerberos = 6, amXOAUTH2 = 7;
  /**
   * SSL start mode codes for setSSLStartMode; the constructor starts with sslNone (3).
   */
  public static final int  sslAutomatic = 0, sslImplicit = 1, sslExplicit = 2, sslNone = 3;
  private transient String  reservedText = null;

  public String getAbout() {
    return AboutPropertyEditor.getAboutText();
  }

  /**
   * Discards its argument, so the about text stays whatever AboutPropertyEditor supplies even
   * though the property has a setter.
   */
  public void setAbout(String about) {
  }

  /**
   * Does all the protocol work; every public member below delegates to it. It is created in the
   * constructor and never replaced afterwards.
   */
  private Pop3Client engine = null;
  /**
   * The only listener the fire methods notify; while it is null, every engine event is dropped. It
   * is transient, so a deserialized Pop starts with no listener.
   */
  private transient PopEventListener eventListener = null;
  /**
   * Key handed to LicenseManager by checkLicense. When it is null or empty, getRuntimeLicense
   * looks up a machine key and caches it here.
   */
  private String runtimeLicense = null;
  /**
   * Becomes true once an action method gets past checkLicense, whether the key was valid or the
   * evaluation dialog was shown, so later calls skip the check.
   */
  private boolean evaluationShown = false;
  /**
   * Needed to build the evaluation dialog. checkLicense clears it in its finally block, so only
   * the first license check of an instance can ever show the dialog.
   */
  private Context context;

  public Pop(final Context context, final String runtimeLicense){
    this.runtimeLicense = runtimeLicense;
    this.context = context;
    try {
      engine = new Pop3Client(this, this);
      // Marks the engine as being configured while the defaults below are written. It is cleared
      // again after the try block, even when a default is rejected.
      engine.disabled = true;
      if(engine.isReusable()){
          // Fallback mode is turned on only when the constructing thread already has a Looper,
          // such as the Android main thread.
          engine.setFallbackMode(Looper.myLooper() != null);
      }
      // The defaults are user/password authentication, headers excluded, and an empty file name,
      // host, password and user name. They also set 0 top lines, message number 1, no SSL and a
      // timeout of 60.
      engine.setAuthMechanism(amUserPassword);
      engine.setIncludeHeaders(false);
      engine.setFileName("");
      engine.setHost("");
      engine.setTopLines(0);
      engine.setMessageNumber(1);
      engine.setPassword("");
      engine.setSslMode(sslNone);
      engine.setTimeout(60);
      engine.setUserName("");
    }
    catch (ProtocolException ipwe) {}
    engine.disabled = false;
  }

  public Pop(Context context) {
    this(context, null);
  }

  /**
   * Without a context, a failed license check cannot show the dialog, so checkLicense rethrows its
   * exception to the caller instead.
   */
  public Pop() {
    this(null, null);
  }

  public Pop(final String runtimeLicense){
    this(null, runtimeLicense);
  }

  public int getAuthMechanism() {
    return engine.getAuthMechanism();
  }

  /**
   * Every setter wraps the engine's ProtocolException in TelteTixException, so callers only need to
   * handle that one type.
   */
  public void setAuthMechanism(int authMechanism) throws TelteTixException {
    try {
      engine.setAuthMechanism(authMechanism);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  /**
   * Despite its setter name, this hands the command to the engine's sendCustomCommand at once.
   * Like the property setters, it runs no license check.
   */
  public void setCommand(String command) throws TelteTixException {
    try {
      engine.sendCustomCommand(command);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public boolean isConnected() {
    return engine.isConnected();
  }

  /**
   * Changes the connection state through the engine directly, skipping the license check that
   * connect performs.
   */
  public void setConnected(boolean connected) throws TelteTixException {
    try {
      engine.setConnected(connected);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  /**
   * Returns a new Firewall wrapper on every call, or null when the engine holds no settings.
   */
  public Firewall getFirewall() {
    FirewallSettings r  = engine.getFirewallSettings();
    return (r == null) ? null : new Firewall(r);
  }

  /**
   * A null value is passed to the engine as null; otherwise the wrapper's core settings object is
   * handed over.
   */
  public void setFirewall(Firewall value) throws TelteTixException {
    try {
      engine.setFirewallSettings(value != null ? value.getCore() : null);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public boolean isIdle() {
    return engine.isIdle();
  }

  public boolean isIncludeHeaders() {
    return engine.isIncludeHeaders();
  }

  public void setIncludeHeaders(boolean includeHeaders) throws TelteTixException {
    try {
      engine.setIncludeHeaders(includeHeaders);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public String getLastReply() {
    return engine.getResponse();
  }

  public String getLocalFile() {
    return engine.getFileName();
  }

  public void setLocalFile(String localFile) throws TelteTixException {
    try {
      engine.setFileName(localFile);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public String getLocalHost() {
    return engine.getLocalHost();
  }

  public void setLocalHost(String lhost) throws TelteTixException {
    try {
      engine.setLocalHost(lhost);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public int getMailPort() {
    return engine.getPort();
  }

  public void setMailPort(int mailport) throws TelteTixException {
    try {
      engine.setPort(mailport);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public String getMailServer() {
    return engine.getHost();
  }

  public void setMailServer(String mailServer) throws TelteTixException {
    try {
      engine.setHost(mailServer);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public int getMaxLines() {
    return engine.getTopLines();
  }

  public void setMaxLines(int maxLines) throws TelteTixException {
    try {
      engine.setTopLines(maxLines);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public byte[] getMessage() {
    return engine.getMessageBytes();
  }

  public String getMessageCc() {
    return engine.getCc();
  }

  public int getMessageCount() {
    return engine.getMessageCount();
  }

  public String getMessageDate() {
    return engine.getDate();
  }

  public String getMessageFrom() {
    return engine.getFrom();
  }

  /**
   * Builds a new HeaderList around the engine's current headers on every call.
   */
  public HeaderList getMessageHeaders() {
    return new HeaderList(engine.getHeaders(), true);
  }

  public String getMessageHeadersString() {
    return engine.getRawHeaders();
  }

  public int getMessageNumber() {
    return engine.getMessageNumber();
  }

  /**
   * The constructor starts this at 1.
   */
  public void setMessageNumber(int messageNumber) throws TelteTixException {
    try {
      engine.setMessageNumber(messageNumber);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  /**
   * Builds a new MessageRecipientList around the engine's recipients on every call.
   */
  public MessageRecipientList getMessageRecipients() {
    return new MessageRecipientList(engine.getRecipients(), true);
  }

  public String getMessageReplyTo() {
    return engine.getReplyTo();
  }

  public int getMessageSize() {
    return engine.getMessageSize();
  }

  public String getMessageSubject() {
    return engine.getSubject();
  }

  public String getMessageText() {
    return engine.getMessageText();
  }

  public String getMessageTo() {
    return engine.getTo();
  }

  public String getMessageUID() {
    return engine.getUniqueId();
  }

  public String getPassword() {
    return engine.getPassword();
  }

  public void setPassword(String password) throws TelteTixException {
    try {
      engine.setPassword(password);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  /**
   * Null when the engine has no certificate set; otherwise a fresh Certificate wrapper. getSSLCert
   * and getSSLServerCert map their values the same way.
   */
  public Certificate getSSLAcceptServerCert() {
    CertHandle r  = engine.getAcceptServerCert();
    return (r == null) ? null : new Certificate(r);
  }

  /**
   * A null value is passed to the engine as null; otherwise the wrapped handle from getDelegate is
   * passed.
   */
  public void setSSLAcceptServerCert(Certificate value) throws TelteTixException {
    try {
      engine.setAcceptServerCert(value != null ? value.getDelegate() : null);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public Certificate getSSLCert() {
    CertHandle r  = engine.getSslCertificate();
    return (r == null) ? null : new Certificate(r);
  }

  public void setSSLCert(Certificate value) throws TelteTixException {
    try {
      engine.setSslCertificate(value != null ? value.getDelegate() : null);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public boolean isSSLEnabled() {
    return engine.isSslEnabled();
  }

  public void setSSLEnabled(boolean SSLEnabled) throws TelteTixException {
    try {
      engine.setSslEnabled(SSLEnabled);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public Certificate getSSLServerCert() {
    CertHandle r  = engine.getServerCertificate();
    return (r == null) ? null : new Certificate(r);
  }

  public int getSSLStartMode() {
    return engine.getSslMode();
  }

  public void setSSLStartMode(int SSLStartMode) throws TelteTixException {
    try {
      engine.setSslMode(SSLStartMode);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public int getTimeout() {
    return engine.getTimeout();
  }

  public void setTimeout(int timeout) throws TelteTixException {
    try {
      engine.setTimeout(timeout);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public long getTotalSize() {
    return engine.getTotalSize();
  }

  public String getUser() {
    return engine.getUserName();
  }

  public void setUser(String user) throws TelteTixException {
    try {
      engine.setUserName(user);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  /**
   * When no key is stored, this asks LicenseManager for a machine key and keeps the result, so
   * later license checks use it. Any exception from the lookup is swallowed. For example, with the
   * field null and the lookup throwing, the method returns "" and the field stays null.
   */
  public String getRuntimeLicense() {
    if((runtimeLicense == null || runtimeLicense.length() <= 0)){
      try{
        runtimeLicense = LicenseManager.checkMachineKey(24, Pop.class, new int[1]);
      } catch(Exception e){
      }
    }
    if(runtimeLicense == null) {
      return "";
    } else {
      return runtimeLicense;
    }
  }

  /**
   * Null or empty keys leave the stored key unchanged. The key "-" is first stored by the check
   * above and then cleared to null, so the next getRuntimeLicense call looks up a machine key
   * again.
   */
  public void setRuntimeLicense(String key) {
    if((key != null && key.length() > 0)){
      runtimeLicense = key;
    }
    if("-".equals(key)){
        runtimeLicense = null;
    }
  }

  /**
   * Validates runtimeLicense and logs any RuntimeException it raises. If a context exists and the
   * message contains neither "code: N" nor "code: O", it shows the evaluation dialog and returns
   * normally. In every other failing case the exception is rethrown to the action method's caller,
   * unwrapped. Either way the finally block clears the context.
   */
  private void checkLicense(){
    try{
      LicenseManager.checkRuntimeKey(24, Pop.class, runtimeLicense);
    } catch(RuntimeException e){
      StringBuilder sb;
      String reg;
      Log.e("TelteTix 2020", e.getMessage());
      if(context != null){
        if(!(e.getMessage().contains("code: N") || e.getMessage().contains("code: O"))){
          sb = new StringBuilder();
          sb.append("TelteTix 2020 (Pop component).\r\n");
          sb.append("This application uses an evaluation version of the component. ");
          reg = "You may test it for a period of 30 days as specified in the Licensing ";
          reg += "Agreement.  Further use requires a license.  For more information, ";
          reg += "please visit www.component-vendor.example.";
          sb.append(reg);
          showEvaluationDialog(sb.toString());
          evaluationShown = true;
          return;
        }
      }
      throw e;
    } finally{
      context = null;
    }
  }

  /**
   * When the calling thread has no Looper, this blocks until the user presses OK. It prepares a
   * Looper, posts the show call and runs Looper.loop(), which ends only when the OK handler posts
   * quit. On a thread that already has a Looper, it shows the dialog and returns at once.
   */
  private void showEvaluationDialog(String message){
    boolean quitLooper = false;
    if(Looper.myLooper() == null){
      quitLooper = true;
    }
    if(quitLooper){
      Looper.prepare();
    }
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // Created after Looper.prepare, so it binds to the current thread's looper; both posted
    // runnables run on that looper.
    final Handler handler = new Handler();
    final boolean quitOnDismiss = quitLooper;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        // Quitting is posted as a task, so the loop ends only after this click handler has
        // returned.
        if(quitOnDismiss){
          handler.post(new Runnable() {
              @Override
              public void run() {
                Looper.myLooper().quit();
              }
          });
        }
      }
    };
    // setCancelable(false) leaves OK as the only way to close the dialog, and therefore the only
    // way out of Looper.loop() below.
    builder.setMessage(message)
        .setCancelable(false)
        .setPositiveButton("OK", listener);

    if(quitLooper){
      // The show call is posted because the new looper is not running yet; it executes once
      // Looper.loop() starts.
      handler.post(new Runnable() {
          @Override
          public void run() {
            builder.show();
          }
      });
      Looper.loop();
      Log.d("SSL", "Out of looper!");
    } else{
      builder.show();
    }
  }



  /**
   * Every action method starts with this gate. If checkLicense throws, evaluationShown stays false
   * and the next action call checks again. The RuntimeException is not a ProtocolException, so it
   * reaches the caller unwrapped.
   */
  public String  config(String configurationString)
      throws TelteTixException {
    try {
      if(!evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      return engine.getConfigProperty(configurationString);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public void  connect ()
      throws TelteTixException {
    try {
      if(!evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      engine.login();
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public void  delete ()
      throws TelteTixException {
    try {
      if(!evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      engine.deleteMessage();
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public void  disconnect ()
      throws TelteTixException {
    try {
      if(!evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      engine.disconnect();
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public void  doEvents ()
      throws TelteTixException {
    try {
      if(!evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      // Maps to the engine's pause call, still behind the license gate.
      engine.pause();
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public void  interrupt ()
      throws TelteTixException {
    try {
      if(!evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      engine.interrupt();
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public void  listMessageSizes ()
      throws TelteTixException {
    try {
      if(!evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      engine.listMessages();
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public void  listMessageUIDs ()
      throws TelteTixException {
    try {
      if(!evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      engine.listUids();
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public String  localizeDate(String date)
      throws TelteTixException {
    try {
      if(!evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      return engine.normalizeDate(date);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public void  reset ()
      throws TelteTixException {
    try {
      if(!evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      engine.reset();
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public void  retrieve ()
      throws TelteTixException {
    try {
      if(!evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      engine.retrieve();
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  public void  retrieveHeaders ()
      throws TelteTixException {
    try {
      if(!evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      engine.retrieveHeaders();
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  /**
   * This is the only setter gated by the license check.
   */
  public void  setMessageStream(OutputStream out)
      throws TelteTixException {
    try {
      if(!evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      engine.setMessageStream(out);
    }
    catch (ProtocolException ipwe) {
      throw new TelteTixException(ipwe);
    }
  }

  /**
   * Closes the engine through closeOnce when one exists. finalize calls this too, so an explicit
   * dispose and finalization may both reach it.
   */
  public void dispose() throws TelteTixException {
    try {
      if (engine != null) {
        engine.closeOnce();
      }
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    } finally {
      super.finalize();
    }
  }

  @Override
  public void fireConnectionStatus(String connectionEvent, int statusCode, String description)  {
    if (eventListener == null) {
      return;
    }
    PopConnectionStatusEvent e = new PopConnectionStatusEvent(this);
    e.connectionEvent = connectionEvent;
    e.statusCode = statusCode;
    e.description = description;
    try {
      eventListener.connectionStatus(e);
    }
    catch (Throwable t) {
      ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the ConnectionStatus event handler: " + t.getMessage());
      PopErrorEvent errEvent = new PopErrorEvent(this);
      errEvent.errorCode = pe.getErrorCode();
      errEvent.description = pe.getMessage();
      eventListener.error(errEvent);
      engine.setError(pe);
    }
  }

  @Override
  public void fireEndTransfer(int direction)  {
    if (eventListener == null) {
      return;
    }
    PopEndTransferEvent e = new PopEndTransferEvent(this);
    e.direction = direction;
    try {
      eventListener.endTransfer(e);
    }
    catch (Throwable t) {
      ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the EndTransfer event handler: " + t.getMessage());
      PopErrorEvent errEvent = new PopErrorEvent(this);
      errEvent.errorCode = pe.getErrorCode();
      errEvent.description = pe.getMessage();
      eventListener.error(errEvent);
      engine.setError(pe);
    }
  }

  @Override
  public void fireError(int errorCode, String description)  {
    if (eventListener == null) {
      return;
    }
    PopErrorEvent e = new PopErrorEvent(this);
    e.errorCode = errorCode;
    e.description = description;
    try {
      eventListener.error(e);
    }
    catch (Throwable t) {
      ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the Error event handler: " + t.getMessage());
      engine.setError(pe);
    }
  }

  @Override
  public void fireHeader(String field, String value)  {
    if (eventListener == null) {
      return;
    }
    PopHeaderEvent e = new PopHeaderEvent(this);
    e.field = field;
    e.value = value;
    try {
      eventListener.header(e);
    }
    catch (Throwable t) {
      ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the Header event handler: " + t.getMessage());
      PopErrorEvent errEvent = new PopErrorEvent(this);
      errEvent.errorCode = pe.getErrorCode();
      errEvent.description = pe.getMessage();
      eventListener.error(errEvent);
      engine.setError(pe);
    }
  }

  @Override
  public void fireMessageList(int messageNumber, String messageUID, int messageSize)  {
    if (eventListener == null) {
      return;
    }
    PopMessageListEvent e = new PopMessageListEvent(this);
    e.messageNumber = messageNumber;
    e.messageUID = messageUID;
    e.messageSize = messageSize;
    try {
      eventListener.messageList(e);
    }
    catch (Throwable t) {
      ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the MessageList event handler: " + t.getMessage());
      PopErrorEvent errEvent = new PopErrorEvent(this);
      errEvent.errorCode = pe.getErrorCode();
      errEvent.description = pe.getMessage();
      eventListener.error(errEvent);
      engine.setError(pe);
    }
  }

  @Override
  public void firePITrail(int direction, String message)  {
    if (eventListener == null) {
      return;
    }
    PopPITrailEvent e = new PopPITrailEvent(this);
    e.direction = direction;
    e.message = message;
    try {
      eventListener.PITrail(e);
    }
    catch (Throwable t) {
      ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the PITrail event handler: " + t.getMessage());
      PopErrorEvent errEvent = new PopErrorEvent(this);
      errEvent.errorCode = pe.getErrorCode();
      errEvent.description = pe.getMessage();
      eventListener.error(errEvent);
      engine.setError(pe);
    }
  }

  @Override
  public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept)  {
    if (eventListener == null) {
      return;
    }
    PopSSLServerAuthenticationEvent e = new PopSSLServerAuthenticationEvent(this);
    e.certEncoded = certEncoded;
    e.certSubject = certSubject;
    e.certIssuer = certIssuer;
    e.status = status;
    e.accept = accept[0];
    try {
      eventListener.SSLServerAuthentication(e);
    }
    catch (Throwable t) {
      ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: " + t.getMessage());
      PopErrorEvent errEvent = new PopErrorEvent(this);
      errEvent.errorCode = pe.getErrorCode();
      errEvent.description = pe.getMessage();
      eventListener.error(errEvent);
      engine.setError(pe);
    }
    accept[0] = e.accept;
  }

  @Override
  public void fireSSLStatus(String message)  {
    if (eventListener == null) {
      return;
    }
    PopSSLStatusEvent e = new PopSSLStatusEvent(this);
    e.message = message;
    try {
      eventListener.SSLStatus(e);
    }
    catch (Throwable t) {
      ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the SSLStatus event handler: " + t.getMessage());
      PopErrorEvent errEvent = new PopErrorEvent(this);
      errEvent.errorCode = pe.getErrorCode();
      errEvent.description = pe.getMessage();
      eventListener.error(errEvent);
      engine.setError(pe);
    }
  }

  @Override
  public void fireStartTransfer(int direction)  {
    if (eventListener == null) {
      return;
    }
    PopStartTransferEvent e = new PopStartTransferEvent(this);
    e.direction = direction;
    try {
      eventListener.startTransfer(e);
    }
    catch (Throwable t) {
      ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the StartTransfer event handler: " + t.getMessage());
      PopErrorEvent errEvent = new PopErrorEvent(this);
      errEvent.errorCode = pe.getErrorCode();
      errEvent.description = pe.getMessage();
      eventListener.error(errEvent);
      engine.setError(pe);
    }
  }

  @Override
  public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text, boolean EOL)  {
    if (eventListener == null) {
      return;
    }
    PopTransferEvent e = new PopTransferEvent(this);
    e.direction = direction;
    e.bytesTransferred = bytesTransferred;
    e.percentDone = percentDone;
    e.text = text;
    e.EOL = EOL;
    try {
      eventListener.transfer(e);
    }
    catch (Throwable t) {
      ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the Transfer event handler: " + t.getMessage());
      PopErrorEvent errEvent = new PopErrorEvent(this);
      errEvent.errorCode = pe.getErrorCode();
      errEvent.description = pe.getMessage();
      eventListener.error(errEvent);
      engine.setError(pe);
    }
  }

  /**
   * Keeps a single listener; a later call replaces the earlier one.
   */
  public synchronized void addPopEventListener(PopEventListener listener)
      throws TooManyListenersException {
    eventListener = listener;
  }

  /**
   * Clears the listener whatever argument is passed.
   */
  public synchronized void removePopEventListener(PopEventListener listener) {
    eventListener = null;
  }



}
