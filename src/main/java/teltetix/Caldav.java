/*
 * Wraps a CalDAV client core as a bean-style component: property getters and setters pass straight
 * through to the core, and so do operations such as event PUT, GET, report queries, locking, and
 * ICS import and export, with each ProtocolException rewrapped as TelteTixException. Before the
 * first operation runs, a runtime license check is made; if it fails and an Android Context was
 * supplied, an evaluation dialog is shown instead of an error. The core calls back through the
 * fire methods, which copy their arguments into event objects for the one registered listener and
 * send any handler failure to the listener's error method and to the core. The integer constants
 * at the end are the values for the depth, event type, authentication and redirect properties.
 */
package teltetix;

import QuabeTix.CalDavClient;
import QuabeTix.LicenseManager;
import QuabeTix.ProxySettings;
import QuabeTix.VTimeZone;
import QuabeTix.ClientEventListener3;
import QuabeTix.MailSettings;
import QuabeTix.ProtocolException;
import QuabeTix.EventInfo;
import QuabeTix.FirewallSettings;
import QuabeTix.CertHandle;
import QuabeTix.StringFieldGroup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

/*
 * CalDAV client component: creates, edits, deletes, imports and exports
 * calendar events, queries reports and changes calendar properties.
 */
public class Caldav implements ClientEventListener3, Serializable {
  private transient String licenseCache = null;
  /**
   * Every property and operation below delegates to this object. It is created in the constructor
   * and is only closed, never replaced, by dispose.
   */
  private CalDavClient core = null;
  /**
   * Holds at most one listener, set by addCaldavEventListener. It is transient, so a deserialized
   * instance has none. Every fire method does nothing while this is null.
   */
  private transient CaldavEventListener eventListener = null;
  /**
   * Key handed to LicenseManager.checkRuntimeKey by checkRuntimeLicense. It can come from the
   * constructor, from setRuntimeLicense, or be filled in by getRuntimeLicense from the machine
   * key. Null means no key has been set.
   */
  private String runtimeLicense = null;
  /**
   * Becomes true after the first operation's license check returns, or after the evaluation dialog
   * is shown. While it is false, every operation method runs the check again first.
   */
  private boolean evaluationShown = false;
  /**
   * Used only to build the evaluation dialog. checkRuntimeLicense sets it to null in its finally
   * block, so it is available to at most one check.
   */
  private Context context;

  /**
   * Returns fixed text from AboutPropertyEditor. setAbout at the end of the class ignores its
   * argument, so this value cannot be changed.
   */
  public String getAbout() {
    return AboutPropertyEditor.getAboutText();
  }

  /**
   * Constructs a new Caldav control
   */
  public Caldav(Context context) {
      // Convenience constructors pass null for whichever of context and license key is not given.
      // All three delegate to the two-argument constructor.
      this(context, null);
  }
  public Caldav(String runtimeLicense) {
      this(null, runtimeLicense);
  }
  public Caldav() {
      this(null, null);
  }
  /**
   * Builds the core, fills it with defaults while it is marked disabled, then enables it. Without
   * a Context, a failed license check later throws instead of showing a dialog.
   */
  public Caldav(Context context, String runtimeLicense) {
      this.runtimeLicense = runtimeLicense;
      this.context = context;
      try {
        // This instance is passed twice. Caldav implements ClientEventListener3, so the core can
        // call the fire methods below on it.
        core = new CalDavClient(this, this);
        // The flag stays set while the defaults below are applied and is cleared at the end of the
        // constructor, even if a setter failed.
        core.disabled = true;
        if (core.isReusable()) {
          // Looper.myLooper() is non-null only on a thread that has a looper, such as the Android
          // main thread, so setMainThread gets true there and false on a plain worker thread. This
          // is only done when the core reports it is reusable.
          boolean isUi = (Looper.myLooper() == null)? false:true;
          core.setMainThread(isUi);
        }
        // Initial state: every text property is empty, authentication is authBasic, depth is
        // dpUnspecified, event type is vEvent, redirects use frNever, priority and sequence are 0,
        // and timeout is 60.
        core.setAttendees("");
        core.setAuthorization("");
        core.setAuthScheme(authBasic);
        core.setCategories("");
        core.setClassification("");
        core.setCompleted("");
        core.setCreated("");
        core.setDepth(dpUnspecified);
        core.setDescription("");
        core.setDisplayName("");
        core.setDue(""); // setDueDate
        core.setDuration("");
        core.setDtEnd(""); // setEndDate
        core.setEtag(""); // setETag
        core.setEventType(vEvent);
        core.setFollowRedirects(frNever);
        core.setLastModified("");
        core.setLocation("");
        core.setOrganizer("");
        core.setPassword("");
        core.setPriority(0);
        core.setSequence(0);
        core.setDtStart(""); // setStartDate
        core.setStatus("");
        core.setSummary("");
        core.setTimeout(60);
        core.setDtStamp(""); // setTimestamp
        core.setTransp(""); // setTransparency
        core.setUid(""); // setUID
        core.setUserName(""); // setUser
      } catch(ProtocolException e) { }
      // This line runs after the try whether the defaults succeeded or not, so the core is always
      // left enabled.
      core.disabled = false;
  }


  /**
   * Each call returns a new wrapper around the core's alarm collection. The flag is false here and
   * in getCookies and getCustomProperties, while getFreeBusy and getParsedHeaders pass true.
   */
  public CalAlarmList getAlarms() {
    return new CalAlarmList(core.getAlarms(), false);
  }

  /**
   * The attendees of the calendar event.
   */
  public String getAttendees() {
    return core.getAttendees();
  }

  /**
   * All setters follow this pattern: a ProtocolException from the core is rethrown wrapped in
   * TelteTixException.
   */
  public void setAttendees(String attendees) throws TelteTixException {
    try {
      core.setAttendees(attendees);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * Accessor for the authorization header for HTTP requests, if any.
   */
  public String getAuthorization() {
    // Holds the raw authorization value kept in the core. It starts empty.
    return core.getAuthorization();
  }

  public void setAuthorization(String authorization) throws TelteTixException {
    try {
      core.setAuthorization(authorization);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * Authentication scheme to use when authorizing against HTTP servers.
   */
  public int getAuthScheme() {
    // Returns one of the auth constants declared at the end of the class. It defaults to
    // authBasic.
    return core.getAuthScheme();
  }

  public void setAuthScheme(int authScheme) throws TelteTixException {
    try {
      core.setAuthScheme(authScheme);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * The categories assigned to the calendar component.
   */
  public String getCategories() {
    return core.getCategories();
  }

  public void setCategories(String categories) throws TelteTixException {
    try {
      core.setCategories(categories);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  public String getClassification() {
    return core.getClassification();
  }

  public void setClassification(String classification) throws TelteTixException {
    try {
      core.setClassification(classification);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * The date and time that the to-do was completed.
   */
  public String getCompleted() {
    return core.getCompleted();
  }

  public void setCompleted(String completed) throws TelteTixException {
    try {
      core.setCompleted(completed);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * Whether the control is connected.
   */
  public boolean isConnected() {
    // Reports the core's connection state. setConnected below asks the core to open or close the
    // connection, and a failure comes back as TelteTixException.
    return core.isConnected();
  }

  public void setConnected(boolean connected) throws TelteTixException {
    try {
      core.setConnected(connected);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * Collection of the HTTP cookies.
   */
  public HTTPCookieList getCookies() {
    // Each call wraps the core's current cookie collection. Cookies are added through addCookie,
    // which is subject to the license check, not through this list.
    return new HTTPCookieList(core.getCookies(), false);
  }

  /**
   * Returns the date and time the object of the event was created.
   */
  public String getCreated() {
    return core.getCreated();
  }

  public void setCreated(String created) throws TelteTixException {
    try {
      core.setCreated(created);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * Custom calendar properties of the component.
   */
  public CalCustomPropList getCustomProperties() {
    // Each call wraps the core's custom property collection. Entries are added with
    // addCustomProperty.
    return new CalCustomPropList(core.getCustomProperties(), false);
  }

  /**
   * Setting this property will allow you to control the depth of the query.
   */
  public int getDepth() {
    // Returns one of dpUnspecified, dpResourceOnly, dpImmediateChildren or dpInfinity. It defaults
    // to dpUnspecified.
    return core.getDepth();
  }

  public void setDepth(int depth) throws TelteTixException {
    try {
      core.setDepth(depth);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * A longer description of the calendar component.
   */
  public String getDescription() {
    return core.getDescription();
  }

  public void setDescription(String description) throws TelteTixException {
    try {
      core.setDescription(description);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * A brief description of the calendar itself.
   */
  public String getDisplayName() {
    return core.getDisplayName();
  }

  public void setDisplayName(String displayName) throws TelteTixException {
    try {
      core.setDisplayName(displayName);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * The date and time that the todo is due.
   */
  public String getDueDate() {
    // The public name DueDate maps to the core's Due property. The same kind of renaming applies
    // to EndDate and DtEnd, ETag and Etag, StartDate and DtStart, Timestamp and DtStamp,
    // Transparency and Transp, UID and Uid, and User and UserName.
    return core.getDue();
  }

  public void setDueDate(String dueDate) throws TelteTixException {
    try {
      core.setDue(dueDate);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * Duration of the event.
   */
  public String getDuration() {
    return core.getDuration();
  }

  public void setDuration(String duration) throws TelteTixException {
    try {
      core.setDuration(duration);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * Date and time the event ends.
   */
  public String getEndDate() {
    return core.getDtEnd();
  }

  public void setEndDate(String endDate) throws TelteTixException {
    try {
      core.setDtEnd(endDate);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * The ETag of the event.
   */
  public String getETag() {
    return core.getEtag();
  }

  public void setETag(String eTag) throws TelteTixException {
    try {
      core.setEtag(eTag);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * The type of the event to be created in the class.
   */
  public int getEventType() {
    // Returns one of vEvent, vTodo, vJournal or vFreeBusy. It defaults to vEvent.
    return core.getEventType();
  }

  public void setEventType(int eventType) throws TelteTixException {
    try {
      core.setEventType(eventType);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * A set of properties related to firewall access.
   */
  public Firewall getFirewall() {
    // Returns null when the core has no firewall settings. Otherwise each call returns a new
    // Firewall wrapper around the core's settings object.
    FirewallSettings firewallSettings = core.getFirewallSettings();
    return firewallSettings != null ? new Firewall(firewallSettings) : null;
  }

  public void setFirewall(Firewall firewall) throws TelteTixException {
    try {
      // Passing null clears the core's firewall settings rather than being rejected. Otherwise the
      // wrapped core object is handed over.
      core.setFirewall(firewall != null ? firewall.getCore() : null);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * What to do with HTTP redirects.
   */
  public int getFollowRedirects() {
    // Returns one of frNever, frAlways or frSameScheme. It defaults to frNever.
    return core.getFollowRedirects();
  }

  public void setFollowRedirects(int followRedirects) throws TelteTixException {
    try {
      core.setFollowRedirects(followRedirects);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  public CalFreeBusyList getFreeBusy() {
    // Wraps the core's free/busy periods, which are filled in by getFreeBusyReport.
    return new CalFreeBusyList(core.getFreeBusyPeriods(), true);
  }

  /**
   * Whether the component is idle.
   */
  public boolean isIdle() {
    // Reads the core's idle state directly. No license check is made.
    return core.isIdle();
  }

  public String getLastModified() {
    return core.getLastModified();
  }

  public void setLastModified(String lastModified) throws TelteTixException {
    try {
      core.setLastModified(lastModified);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * Used to supply the FQDN or IP address of the network interface to bind to.
   */
  public String getLocalHost() {
    // Starts unset here, because the constructor does not assign a default for it.
    return core.getLocalHost();
  }

  public void setLocalHost(String localHost) throws TelteTixException {
    try {
      core.setLocalHost(localHost);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  public String getLocation() {
    return core.getLocation();
  }

  public void setLocation(String location) throws TelteTixException {
    try {
      core.setLocation(location);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * Properties of the lock used by LockCalendar and UnLockCalendar.
   */
  public CalLock getLockProperties() {
    // The lock properties come from the core's lock settings object. Null maps to null in both
    // directions.
    MailSettings mailSettings = core.getLockProperties();
    return mailSettings != null ? new CalLock(mailSettings) : null;
  }

  public void setLockProperties(CalLock lockProperties) throws TelteTixException {
    try {
      core.setLockProperties(lockProperties != null ? lockProperties.getCore() : null);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * The person responsible for the calendar component.
   */
  public String getOrganizer() {
    return core.getOrganizer();
  }

  public void setOrganizer(String organizer) throws TelteTixException {
    try {
      core.setOrganizer(organizer);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * To specify other headers that are not available via the properties of the component.
   */
  public String getOtherHeaders() {
    // Not reset in the constructor, so its initial value is whatever the core starts with.
    return core.getOtherHeaders();
  }

  public void setOtherHeaders(String otherHeaders) throws TelteTixException {
    try {
      core.setOtherHeaders(otherHeaders);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  public HeaderList getParsedHeaders() {
    // Each call returns a new wrapper over the headers the core parsed from the last response.
    return new HeaderList(core.getParsedHeaders(), true);
  }

  /**
   * Specifies the password used to authenticate to the server.
   */
  public String getPassword() {
    // Starts empty. It is used together with getUser and the authorization scheme.
    return core.getPassword();
  }

  public void setPassword(String password) throws TelteTixException {
    try {
      core.setPassword(password);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * The relative priority of the calendar component including the to-do.
   */
  public int getPriority() {
    // Starts at 0.
    return core.getPriority();
  }

  public void setPriority(int priority) throws TelteTixException {
    try {
      core.setPriority(priority);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * Proxy characteristics.
   */
  public Proxy getProxy() {
    // Returns null when the core has no proxy settings, otherwise a new Proxy wrapper. setProxy
    // accepts null and passes it through.
    ProxySettings proxySettings = core.getProxy();
    return proxySettings != null ? new Proxy(proxySettings) : null;
  }

  public void setProxy(Proxy proxy) throws TelteTixException {
    try {
      core.setProxy(proxy != null ? proxy.getDelegate() : null);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * A recurrence rule for the calendar component including the to-do.
   */
  public CalRecurrence getRecurrence() {
    // Returns null when no recurrence is set. The wrapped field group is shared with the core, not
    // copied here.
    StringFieldGroup stringFieldGroup = core.getRecurrence();
    return stringFieldGroup != null ? new CalRecurrence(stringFieldGroup) : null;
  }

  public void setRecurrence(CalRecurrence recurrence) throws TelteTixException {
    try {
      core.setRecurrence(recurrence != null ? recurrence.getCore() : null);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * The filter used by report requests lives in the core as an EventInfo. Null maps to null in
   * both directions.
   */
  public CalReportFilter getReportFilter() {
    EventInfo eventInfo = core.getFilter();
    return eventInfo != null ? new CalReportFilter(eventInfo) : null;
  }

  public void setReportFilter(CalReportFilter reportFilter) throws TelteTixException {
    try {
      core.setFilter(reportFilter != null ? reportFilter.getCore() : null);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * The sequence number of the calendar component.
   */
  public int getSequence() {
    // Starts at 0.
    return core.getSequence();
  }

  public void setSequence(int sequence) throws TelteTixException {
    try {
      core.setSequence(sequence);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * The server certificate to accept.
   */
  public Certificate getSSLAcceptServerCert() {
    // Returns null when no accepted server certificate is set, otherwise a new Certificate wrapper
    // around the core's handle.
    CertHandle certHandle = core.getAcceptServerCert();
    return certHandle != null ? new Certificate(certHandle) : null;
  }

  public void setSSLAcceptServerCert(Certificate SSLAcceptServerCert) throws TelteTixException {
    try {
      core.setAcceptServerCert(SSLAcceptServerCert != null ? SSLAcceptServerCert.getDelegate() : null);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * This property contains the client certificate to be used for SSL authentication.
   */
  public Certificate getSSLCert() {
    // Holds the client certificate. The setter accepts null, which clears it in the core.
    CertHandle certHandle = core.getSslCertificate();
    return certHandle != null ? new Certificate(certHandle) : null;
  }

  public void setSSLCert(Certificate SSLCert) throws TelteTixException {
    try {
      core.setSslCertificate(SSLCert != null ? SSLCert.getDelegate() : null);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * This property contains the server certificate for the current session.
   */
  public Certificate getSSLServerCert() {
    // Read-only here, because there is no setter. It is null until the core has a server
    // certificate for the session.
    CertHandle certHandle = core.getServerCertificate();
    return certHandle != null ? new Certificate(certHandle) : null;
  }

  /**
   * Date and time the event starts.
   */
  public String getStartDate() {
    return core.getDtStart();
  }

  public void setStartDate(String startDate) throws TelteTixException {
    try {
      core.setDtStart(startDate);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * The status of the calendar component.
   */
  public String getStatus() {
    return core.getStatus();
  }

  public void setStatus(String status) throws TelteTixException {
    try {
      core.setStatus(status);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * The status line sent by the responding HTTP server.
   */
  public String getStatusLine() {
    return core.getStatusLine();
  }

  /**
   * A short description of the calendar component.
   */
  public String getSummary() {
    return core.getSummary();
  }

  public void setSummary(String summary) throws TelteTixException {
    try {
      core.setSummary(summary);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * Timeout property specifies how long the component will attempt at sending a request before timing out.
   */
  public int getTimeout() {
    // Starts at 60. The value is passed to the core unchanged.
    return core.getTimeout();
  }

  public void setTimeout(int timeout) throws TelteTixException {
    try {
      core.setTimeout(timeout);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  public String getTimestamp() {
    return core.getDtStamp();
  }

  public void setTimestamp(String timestamp) throws TelteTixException {
    try {
      core.setDtStamp(timestamp);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * A set of properties describing the timezone of the event.
   */
  public CalTimezone getTimezone() {
    // Returns null when the core has no time zone. The setter passes null through to the core.
    VTimeZone timeZone = core.getTimeZone();
    return timeZone != null ? new CalTimezone(timeZone) : null;
  }

  public void setTimezone(CalTimezone timezone) throws TelteTixException {
    try {
      core.setTimeZone(timezone != null ? timezone.getCore() : null);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * Indicates if this calendar component is transparent.
   */
  public String getTransparency() {
    return core.getTransp();
  }

  public void setTransparency(String transparency) throws TelteTixException {
    try {
      core.setTransp(transparency);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * A globally unique identifier for the object.
   */
  public String getUID() {
    return core.getUid();
  }

  public void setUID(String uID) throws TelteTixException {
    try {
      core.setUid(uID);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * Defines the URL to which the request is to be sent.
   */
  public String getURL() {
    // Read-only here, because there is no setURL, so the value comes from the core.
    return core.getUrl();
  }

  /**
   * Specifies the username used to authenticate to the server.
   */
  public String getUser() {
    // Starts empty. It is paired with getPassword for authentication.
    return core.getUserName();
  }

  public void setUser(String user) throws TelteTixException {
    try {
      core.setUserName(user);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }

  /**
   * Returns a non-empty stored key at once. Otherwise it asks LicenseManager for the machine key
   * and stores the result in runtimeLicense. Any exception from that call is ignored, and a null
   * result is returned as an empty string, so this method never returns null.
   */
  public String getRuntimeLicense() {
      if (runtimeLicense != null && runtimeLicense.length() > 0)
        return runtimeLicense;
      try {
          // The int[1] array is passed in as a fresh one-element array, and its contents are not
          // read here afterwards.
          runtimeLicense = LicenseManager.checkMachineKey(98, Caldav.class, new int[1]);
      } catch (Exception e) {
          // do nothing.
      }
      return runtimeLicense == null ? "" : runtimeLicense;
  }

  /**
   * Null or empty keys are ignored, so the current key stays. The value "-" first passes the
   * length test and is stored, then the second test resets runtimeLicense to null. This is how the
   * key is cleared.
   */
  public void setRuntimeLicense(String key) {
      if (key != null && key.length() > 0)
        runtimeLicense = key;
      if ("-".equals(key))
        runtimeLicense = null;
  }

  /**
   * Validates runtimeLicense with LicenseManager. Only RuntimeException is caught. With no
   * Context, it is always rethrown. With a Context, messages containing "code: N" or "code: O" are
   * rethrown, and any other failure shows the evaluation dialog and marks evaluationShown.
   */
  private void checkRuntimeLicense() {
      try {
          LicenseManager.checkRuntimeKey(98, Caldav.class, runtimeLicense);
      }
      catch (RuntimeException e) {
          Log.e("TelteTix 2020", e.getMessage());
          if (context != null) { 
            // These two message markers are always treated as fatal, even when a dialog could be
            // shown.
            if (e.getMessage().contains("code: N") 
                || e.getMessage().contains("code: O")) {
                throw e;
            } else {
                String msg = "TelteTix 2020 (Caldav component)." 
                     + "\r\n" + "This application uses an evaluation version of the component. ";
                msg += "You may test it for a period of 30 days as specified in the Licensing ";
                msg += "Agreement.  Further use requires a license.  For more information, ";
                msg += "please visit www.vendor.example.";
                // On a thread without a looper this call blocks until the user presses OK. On a
                // thread that already has one, it returns right after showing the dialog.
                showEvaluationDialog(msg);
                evaluationShown = true;
            }
          } else {
            throw e;
          }
      }
      finally {
        // The context is cleared whether the check passed, showed a dialog or threw. Any later
        // failing check therefore takes the no-Context branch and throws.
        context = null;
      }
  }

  /**
   * Shows a dialog that cannot be cancelled and has only an OK button. If the calling thread had
   * no looper, it creates one and runs it until OK is pressed, so the caller waits for the user.
   */
  private void showEvaluationDialog(String msg) {
      // True only when this method must create the looper itself. That same looper is the one
      // later quit.
      final boolean quitLooper = (Looper.myLooper() == null)? true:false;
      // Handler and AlertDialog need a looper on the current thread, so one is prepared here when
      // it is missing.
      if (quitLooper) Looper.prepare();
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      // Bound to the current thread's looper, either the one just prepared or the existing one.
      final Handler handler = new Handler();
      DialogInterface.OnClickListener listener = 
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss(); 
                // Only a looper created by this method is quit. An existing looper, such as the
                // main thread's, keeps running.
                if (quitLooper) {
                  handler.post(new Runnable() {
                      public void run() {
                          // Stops the Looper.loop call below, which lets showEvaluationDialog
                          // return.
                          Looper.myLooper().quit();
                      }
                  });
                }
            }
      };
      builder.setMessage(msg)
          .setCancelable(false)
          .setPositiveButton("OK", listener);
      if (quitLooper) {
          // show is posted rather than called directly so that it runs inside the loop started on
          // the next lines.
          handler.post(new Runnable() {
              public void run() {
                  builder.show();
              }
          });
          // Blocks this thread, processing messages, until the OK handler quits the looper.
          Looper.loop();
          Log.d("SSL", "Out of looper!");
      } else {    
          // The thread already runs a looper, so the dialog is shown and control returns without
          // waiting.
          builder.show();
      }
  }



  /**
   * Adds a new cookie to the Cookies collection.
   */
  
  public void addCookie(String name, String value) throws TelteTixException {
    try {
      // Every operation method uses this gate. The license check runs before the first operation,
      // and evaluationShown is set only if the check returns normally. A RuntimeException from the
      // check is not a ProtocolException, so it escapes unwrapped, the operation is skipped, and
      // the next call checks again.
      if (!evaluationShown) { 
        checkRuntimeLicense();
        evaluationShown = true;
      }core.setCookie(name, value);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  

  /**
   * Adds a new property to the CustomProperties collection.
   */
  
  public void addCustomProperty(String name, String value) throws TelteTixException {
    // Adds the name/value pair through the core. The pair then shows up in getCustomProperties.
    try {
      if (!evaluationShown) { 
        checkRuntimeLicense();
        evaluationShown = true;
      }core.addCustomProperty(name, value);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  

  /**
   * Passes the string to the core's config handler and returns the core's reply. The license gate
   * applies even though this makes no request.
   */
  public String config(String configurationString) throws TelteTixException {
    try {
      if (!evaluationShown) { 
        checkRuntimeLicense();
        evaluationShown = true;
      }return core.getConfigProperty(configurationString);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  

  /**
   * Performs a CalDAV COPY request.
   */
  
  public void copyCalendarEvent(String source, String destination) throws TelteTixException {
    // The core's COPY takes the source and destination URLs as given. A failure is rewrapped as
    // TelteTixException.
    try {
      if (!evaluationShown) { 
        checkRuntimeLicense();
        evaluationShown = true;
      }core.copyEvent(source, destination);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  

  /**
   * Creates an empty calendar at the given URL.
   */
  
  public void createCalendar(String calendarURL) throws TelteTixException {
    // Delegates to the core with the calendar URL, after the same first-call license gate.
    try {
      if (!evaluationShown) { 
        checkRuntimeLicense();
        evaluationShown = true;
      }core.createCalendar(calendarURL);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  

  /**
   * Performs a CalDAV DELETE request.
   */
  
  public void deleteCalendarEvent(String calendarURL) throws TelteTixException {
    // Sends the delete request for the given URL through the core.
    try {
      if (!evaluationShown) { 
        checkRuntimeLicense();
        evaluationShown = true;
      }core.deleteEvent(calendarURL);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  

  /**
   * This method processes events.
   */
  
  public void doEvents() throws TelteTixException {
    // Maps to the core's pause call, after the license gate.
    try {
      if (!evaluationShown) { 
        checkRuntimeLicense();
        evaluationShown = true;
      }core.pause();
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  

  /**
   * This method exports the calendar component as ICS text.
   */
  
  public String exportICS() throws TelteTixException {
    // Returns the core's ICS text for the event properties currently set on this component.
    try {
      if (!evaluationShown) { 
        checkRuntimeLicense();
        evaluationShown = true;
      }return core.exportIcs();
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  

  /**
   * Perform a GET for an individual calendar event.
   */
  
  public void getCalendarEvent(String calendarURL) throws TelteTixException {
    // Fetches one event through the core. Results come back through the core's state and the fire
    // callbacks, not as a return value.
    try {
      if (!evaluationShown) { 
        checkRuntimeLicense();
        evaluationShown = true;
      }core.getCalendarEvent(calendarURL);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  

  /**
   * Requests the options of the calendar at the given URL.
   */
  
  public void getCalendarOptions(String calendarURL) throws TelteTixException {
    // Requests the calendar's options through the core.
    try {
      if (!evaluationShown) { 
        checkRuntimeLicense();
        evaluationShown = true;
      }core.getCalendarOptions(calendarURL);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  

  /**
   * Gets the CalDAV calendar report.
   */
  
  public void getCalendarReport(String calendarURL) throws TelteTixException {
    // Runs the report through the core, using getReportFilter's filter. Matching events arrive
    // through fireEventDetails.
    try {
      if (!evaluationShown) { 
        checkRuntimeLicense();
        evaluationShown = true;
      }core.getCalendarReport(calendarURL);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  

  /**
   * Runs the free/busy report through the core. Periods arrive through fireFreeBusy and are also
   * kept in getFreeBusy.
   */
  public void getFreeBusyReport(String calendarURL) throws TelteTixException {
    try {
      if (!evaluationShown) { 
        checkRuntimeLicense();
        evaluationShown = true;
      }core.getFreeBusyReport(calendarURL);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  

  /**
   * Import calendar events from ICS format into the Component.
   */
  
  public void importICS(String calendarText) throws TelteTixException {
    // Parses the text in the core, which fills this component's event properties.
    try {
      if (!evaluationShown) { 
        checkRuntimeLicense();
        evaluationShown = true;
      }core.importIcs(calendarText);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  

  /**
   * This method interrupts the current method.
   */
  
  public void interrupt() throws TelteTixException {
    // Interrupts the core's current call. The first use still triggers the license gate.
    try {
      if (!evaluationShown) { 
        checkRuntimeLicense();
        evaluationShown = true;
      }core.interrupt();
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  

  /**
   * Attempt to lock a resource using LOCK.
   */
  
  public void lockCalendar(String calendarURL) throws TelteTixException {
    // Sends LOCK through the core, using the settings from getLockProperties.
    try {
      if (!evaluationShown) { 
        checkRuntimeLicense();
        evaluationShown = true;
      }core.lockCalendar(calendarURL);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  

  /**
   * Perform a MOVE to an individual calendar event.
   */
  
  public void moveCalendarEvent(String source, String destination) throws TelteTixException {
    // Sends MOVE through the core with the given source and destination.
    try {
      if (!evaluationShown) { 
        checkRuntimeLicense();
        evaluationShown = true;
      }core.moveEvent(source, destination);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  

  /**
   * Perform a PUT of an individual calendar event.
   */
  
  public void putCalendarEvent(String calendarURL) throws TelteTixException {
    // Uploads the current event properties to the URL through the core.
    try {
      if (!evaluationShown) { 
        checkRuntimeLicense();
        evaluationShown = true;
      }core.putEvent(calendarURL);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  

  /**
   * Reset the control to its initial state.
   */
  
  public void reset() throws TelteTixException {
    // Resets the core. The defaults applied in the constructor are not reapplied here.
    try {
      if (!evaluationShown) { 
        checkRuntimeLicense();
        evaluationShown = true;
      }core.reset();
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  

  /**
   * Attempt to unlock a resource using UNLOCK.
   */
  
  public void unLockCalendar(String calendarURL) throws TelteTixException {
    // Sends UNLOCK through the core, using the same lock properties as lockCalendar.
    try {
      if (!evaluationShown) { 
        checkRuntimeLicense();
        evaluationShown = true;
      }core.unlockCalendar(calendarURL);
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  

  /**
   * Shut down the control and release all resources.
   */
  
  public void dispose() throws TelteTixException {
    // Skips the license gate. It closes the core when one exists, and a close failure is
    // rewrapped.
    try {
      if (core != null) {
        core.close();
      }
    } catch (ProtocolException e) { throw new TelteTixException(e); } 
  }
  
  /**
   * Calls dispose when the object is collected. The finally block still runs super.finalize if
   * dispose throws.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    } finally { 
      super.finalize();
    }
  }

  
  /**
   * Every fire method follows this pattern. If a listener is set, the core's arguments are copied
   * into a new event and passed to it. A Throwable from the handler is wrapped in a
   * ProtocolException with code -1, reported to the listener's error method, and stored in the
   * core with setError.
   */
  @Override
  public void fireConnected(int statusCode, String description) {
    if (eventListener != null) {
      CaldavConnectedEvent event = new CaldavConnectedEvent(this);
    event.statusCode = statusCode;
    event.description = description;
      try { eventListener.connected(event); } catch (Throwable t) {
         
        // The -1 code and message become the errorCode and description of the error event built
        // next.
        ProtocolException exception = new ProtocolException(t, -1, "An unhandled error occurred in the Connected event handler: " + t.getMessage());
        CaldavErrorEvent errorEvent = new CaldavErrorEvent(this);
    errorEvent.errorCode = exception.getErrorCode();
    errorEvent.description = exception.getMessage();
        eventListener.error(errorEvent);
         
        // Stores the failure in the core after the listener has seen it. A Throwable from the
        // error handler itself would escape before this line.
        core.setError(exception);
      }
    }
  }

  @Override
  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    if (eventListener != null) {
      CaldavConnectionStatusEvent event = new CaldavConnectionStatusEvent(this);
    event.connectionEvent = connectionEvent;
    event.statusCode = statusCode;
    event.description = description;
      try { eventListener.connectionStatus(event); } catch (Throwable t) {
         
        ProtocolException exception = new ProtocolException(t, -1, "An unhandled error occurred in the ConnectionStatus event handler: " + t.getMessage());
        CaldavErrorEvent errorEvent = new CaldavErrorEvent(this);
    errorEvent.errorCode = exception.getErrorCode();
    errorEvent.description = exception.getMessage();
        eventListener.error(errorEvent);
         
        core.setError(exception);
      }
    }
  }

  @Override
  public void fireDisconnected(int statusCode, String description) {
    if (eventListener != null) {
      CaldavDisconnectedEvent event = new CaldavDisconnectedEvent(this);
    event.statusCode = statusCode;
    event.description = description;
      try { eventListener.disconnected(event); } catch (Throwable t) {
         
        ProtocolException exception = new ProtocolException(t, -1, "An unhandled error occurred in the Disconnected event handler: " + t.getMessage());
        CaldavErrorEvent errorEvent = new CaldavErrorEvent(this);
    errorEvent.errorCode = exception.getErrorCode();
    errorEvent.description = exception.getMessage();
        eventListener.error(errorEvent);
         
        core.setError(exception);
      }
    }
  }

  @Override
  public void fireEndTransfer(int direction) {
    if (eventListener != null) {
      CaldavEndTransferEvent event = new CaldavEndTransferEvent(this);
    event.direction = direction;
      try { eventListener.endTransfer(event); } catch (Throwable t) {
         
        ProtocolException exception = new ProtocolException(t, -1, "An unhandled error occurred in the EndTransfer event handler: " + t.getMessage());
        CaldavErrorEvent errorEvent = new CaldavErrorEvent(this);
    errorEvent.errorCode = exception.getErrorCode();
    errorEvent.description = exception.getMessage();
        eventListener.error(errorEvent);
         
        core.setError(exception);
      }
    }
  }

  /**
   * Unlike the other fire methods, a failing error handler is not reported back through error. The
   * failure is only stored in the core, so the handler is never called a second time for its own
   * exception.
   */
  @Override
  public void fireError(int errorCode, String description) {
    if (eventListener != null) {
      CaldavErrorEvent event = new CaldavErrorEvent(this);
    event.errorCode = errorCode;
    event.description = description;
      try { eventListener.error(event); } catch (Throwable t) {
         
               ProtocolException exception = new ProtocolException(t, -1, "An unhandled error occurred in the Error event handler: " + t.getMessage());
         
        core.setError(exception);
      }
    }
  }

  @Override
  public void fireEventDetails(String resourceURI, String responseStatus, String ETag, String calendarData) {
    if (eventListener != null) {
      CaldavEventDetailsEvent event = new CaldavEventDetailsEvent(this);
    event.resourceURI = resourceURI;
    event.responseStatus = responseStatus;
    event.ETag = ETag;
    event.calendarData = calendarData;
      try { eventListener.eventDetails(event); } catch (Throwable t) {
         
        ProtocolException exception = new ProtocolException(t, -1, "An unhandled error occurred in the EventDetails event handler: " + t.getMessage());
        CaldavErrorEvent errorEvent = new CaldavErrorEvent(this);
    errorEvent.errorCode = exception.getErrorCode();
    errorEvent.description = exception.getMessage();
        eventListener.error(errorEvent);
         
        core.setError(exception);
      }
    }
  }

  @Override
  public void fireFreeBusy(String busyType, String busyRange) {
    if (eventListener != null) {
      CaldavFreeBusyEvent event = new CaldavFreeBusyEvent(this);
    event.busyType = busyType;
    event.busyRange = busyRange;
      try { eventListener.freeBusy(event); } catch (Throwable t) {
         
        ProtocolException exception = new ProtocolException(t, -1, "An unhandled error occurred in the FreeBusy event handler: " + t.getMessage());
        CaldavErrorEvent errorEvent = new CaldavErrorEvent(this);
    errorEvent.errorCode = exception.getErrorCode();
    errorEvent.description = exception.getMessage();
        eventListener.error(errorEvent);
         
        core.setError(exception);
      }
    }
  }

  @Override
  public void fireHeader(String field, String value) {
    if (eventListener != null) {
      CaldavHeaderEvent event = new CaldavHeaderEvent(this);
    event.field = field;
    event.value = value;
      try { eventListener.header(event); } catch (Throwable t) {
         
        ProtocolException exception = new ProtocolException(t, -1, "An unhandled error occurred in the Header event handler: " + t.getMessage());
        CaldavErrorEvent errorEvent = new CaldavErrorEvent(this);
    errorEvent.errorCode = exception.getErrorCode();
    errorEvent.description = exception.getMessage();
        eventListener.error(errorEvent);
         
        core.setError(exception);
      }
    }
  }

  @Override
  public void fireLog(int logLevel, String message, String logType) {
    if (eventListener != null) {
      CaldavLogEvent event = new CaldavLogEvent(this);
    event.logLevel = logLevel;
    event.message = message;
    event.logType = logType;
      try { eventListener.log(event); } catch (Throwable t) {
         
        ProtocolException exception = new ProtocolException(t, -1, "An unhandled error occurred in the Log event handler: " + t.getMessage());
        CaldavErrorEvent errorEvent = new CaldavErrorEvent(this);
    errorEvent.errorCode = exception.getErrorCode();
    errorEvent.description = exception.getMessage();
        eventListener.error(errorEvent);
         
        core.setError(exception);
      }
    }
  }

  /**
   * accept is a one-element in/out array. The handler sees the core's current choice in
   * event.accept and can change it. The choice is copied back afterwards, even when the handler
   * threw.
   */
  @Override
  public void fireRedirect(String location, boolean[] accept) {
    if (eventListener != null) {
      CaldavRedirectEvent event = new CaldavRedirectEvent(this);
    event.location = location;
    event.accept = accept[0];
      try { eventListener.redirect(event); } catch (Throwable t) {
         
        ProtocolException exception = new ProtocolException(t, -1, "An unhandled error occurred in the Redirect event handler: " + t.getMessage());
        CaldavErrorEvent errorEvent = new CaldavErrorEvent(this);
    errorEvent.errorCode = exception.getErrorCode();
    errorEvent.description = exception.getMessage();
        eventListener.error(errorEvent);
         
        core.setError(exception);
      }
    // Copies the handler's decision back to the core. Any change the handler made before failing
    // is kept.
    accept[0] = event.accept;
    }
  }

  @Override
  public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
    if (eventListener != null) {
      CaldavSetCookieEvent event = new CaldavSetCookieEvent(this);
    event.name = name;
    event.value = value;
    event.expires = expires;
    event.domain = domain;
    event.path = path;
    event.secure = secure;
      try { eventListener.setCookie(event); } catch (Throwable t) {
         
        ProtocolException exception = new ProtocolException(t, -1, "An unhandled error occurred in the SetCookie event handler: " + t.getMessage());
        CaldavErrorEvent errorEvent = new CaldavErrorEvent(this);
    errorEvent.errorCode = exception.getErrorCode();
    errorEvent.description = exception.getMessage();
        eventListener.error(errorEvent);
         
        core.setError(exception);
      }
    }
  }

  /**
   * Uses the same in/out accept array as fireRedirect. The listener can set event.accept to true
   * to accept the server certificate it was shown, and the decision is written back into
   * accept[0].
   */
  @Override
  public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    if (eventListener != null) {
      CaldavSSLServerAuthenticationEvent event = new CaldavSSLServerAuthenticationEvent(this);
    event.certEncoded = certEncoded;
    event.certSubject = certSubject;
    event.certIssuer = certIssuer;
    event.status = status;
    event.accept = accept[0];
      try { eventListener.SSLServerAuthentication(event); } catch (Throwable t) {
         
        ProtocolException exception = new ProtocolException(t, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: " + t.getMessage());
        CaldavErrorEvent errorEvent = new CaldavErrorEvent(this);
    errorEvent.errorCode = exception.getErrorCode();
    errorEvent.description = exception.getMessage();
        eventListener.error(errorEvent);
         
        core.setError(exception);
      }
    accept[0] = event.accept;
    }
  }

  @Override
  public void fireSSLStatus(String message) {
    if (eventListener != null) {
      CaldavSSLStatusEvent event = new CaldavSSLStatusEvent(this);
    event.message = message;
      try { eventListener.SSLStatus(event); } catch (Throwable t) {
         
        ProtocolException exception = new ProtocolException(t, -1, "An unhandled error occurred in the SSLStatus event handler: " + t.getMessage());
        CaldavErrorEvent errorEvent = new CaldavErrorEvent(this);
    errorEvent.errorCode = exception.getErrorCode();
    errorEvent.description = exception.getMessage();
        eventListener.error(errorEvent);
         
        core.setError(exception);
      }
    }
  }

  @Override
  public void fireStartTransfer(int direction) {
    if (eventListener != null) {
      CaldavStartTransferEvent event = new CaldavStartTransferEvent(this);
    event.direction = direction;
      try { eventListener.startTransfer(event); } catch (Throwable t) {
         
        ProtocolException exception = new ProtocolException(t, -1, "An unhandled error occurred in the StartTransfer event handler: " + t.getMessage());
        CaldavErrorEvent errorEvent = new CaldavErrorEvent(this);
    errorEvent.errorCode = exception.getErrorCode();
    errorEvent.description = exception.getMessage();
        eventListener.error(errorEvent);
         
        core.setError(exception);
      }
    }
  }

  @Override
  public void fireStatus(String HTTPVersion, int statusCode, String description) {
    if (eventListener != null) {
      CaldavStatusEvent event = new CaldavStatusEvent(this);
    event.HTTPVersion = HTTPVersion;
    event.statusCode = statusCode;
    event.description = description;
      try { eventListener.status(event); } catch (Throwable t) {
         
        ProtocolException exception = new ProtocolException(t, -1, "An unhandled error occurred in the Status event handler: " + t.getMessage());
        CaldavErrorEvent errorEvent = new CaldavErrorEvent(this);
    errorEvent.errorCode = exception.getErrorCode();
    errorEvent.description = exception.getMessage();
        eventListener.error(errorEvent);
         
        core.setError(exception);
      }
    }
  }

  /**
   * The text array is passed to the event as is, together with the byte count and percentage from
   * the core.
   */
  @Override
  public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) {
    if (eventListener != null) {
      CaldavTransferEvent event = new CaldavTransferEvent(this);
    event.direction = direction;
    event.bytesTransferred = bytesTransferred;
    event.percentDone = percentDone;
    event.text = text;
      try { eventListener.transfer(event); } catch (Throwable t) {
         
        ProtocolException exception = new ProtocolException(t, -1, "An unhandled error occurred in the Transfer event handler: " + t.getMessage());
        CaldavErrorEvent errorEvent = new CaldavErrorEvent(this);
    errorEvent.errorCode = exception.getErrorCode();
    errorEvent.description = exception.getMessage();
        eventListener.error(errorEvent);
         
        core.setError(exception);
      }
    }
  }


  /**
   * Stores the listener and replaces any earlier one. TooManyListenersException is declared but
   * never thrown here.
   */
  public synchronized void addCaldavEventListener(CaldavEventListener eventListener)
      throws TooManyListenersException {
    this.eventListener = eventListener;
  }

  /**
   * Clears the stored listener whatever argument is passed.
   */
  public synchronized void removeCaldavEventListener(CaldavEventListener eventListener) {
    this.eventListener = null;
  }


  /**
   * Values for setDepth. dpUnspecified, 0, is the constructor's default.
   */
  public static final int dpUnspecified = 0;

  public static final int dpResourceOnly = 1;

  public static final int dpImmediateChildren = 2;

  public static final int dpInfinity = 3;


  /**
   * Values for setEventType. vEvent, 0, is the constructor's default.
   */
  public static final int vEvent = 0;

  public static final int vTodo = 1;

  public static final int vJournal = 2;

  public static final int vFreeBusy = 3;


  /**
   * Values for setAuthScheme. authBasic, 0, is the constructor's default.
   */
  public static final int authBasic = 0;

  public static final int authDigest = 1;

  public static final int authProprietary = 2;

  public static final int authNone = 3;

  public static final int authNtlm = 4;

  public static final int authNegotiate = 5;

  public static final int authOAuth = 6;


  /**
   * Values for setFollowRedirects. frNever, 0, is the constructor's default.
   */
  public static final int frNever = 0;

  public static final int frAlways = 1;

  public static final int frSameScheme = 2;

  /**
   * The argument is ignored, because getAbout always returns the fixed text.
   */
  public void setAbout(java.lang.String about) {
  }

}
