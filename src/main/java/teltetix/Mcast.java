/*
 * Wraps a MulticastConnection engine as a component: the constructors apply defaults, the property
 * getters and setters forward to the engine and turn each ProtocolException into a
 * TelteTixException, and the engine calls back through the DataListener methods to raise DataIn,
 * Error and ReadyToSend events on the single registered listener. The first call to config,
 * doEvents, reset or send runs a runtime license check, which may show a blocking evaluation
 * dialog when a Context was given. Callers should call dispose when finished; finalize calls it as
 * a fallback.
 */
package teltetix;

import QuabeTix.DataListener;
import QuabeTix.LicenseManager;
import QuabeTix.MulticastConnection;
import QuabeTix.ProtocolException;
import QuabeTix.StringUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

public class Mcast implements DataListener, Serializable {
  /**
   * Ignores the value; the text comes only from getAbout.
   */
  public void setAbout(String about) {
  }

  public String getAbout() {
    return AboutPropertyEditor.getAboutText();
  }

 /**
  * The three short constructors delegate to the two-argument one with null for whatever they omit.
  */
 public Mcast() {
     this(null, null);
 }

 public Mcast(Context c) {
     this(c, null);
 }

 public Mcast(String key) {
     this(null, key);
 }

 private transient String note = null;


 /**
  * Created in the constructor and used by every property accessor without a null check.
  */
 private MulticastConnection engine = null;
 /**
  * Only one listener is held, and it is transient, so a deserialized instance has none.
  */
 private transient McastEventListener eventListener = null;
 private String runtimeLicense = null;
 /**
  * Set after the first license check so that config, doEvents, reset and send check only once.
  */
 private boolean evaluationShown = false;
 /**
  * Needed only to build the evaluation dialog; checkLicense clears it after its first run,
  * whatever the outcome.
  */
 private Context context;

 public Mcast(Context c, String key) {
  runtimeLicense = key;
  context = c;
  try {
   engine = new MulticastConnection(this, this);
   // The engine's disabled flag stays true while the defaults below are applied and is cleared at
   // the end, also when a ProtocolException stops setup early.
   engine.disabled = true;
        // Fallback mode is set only when the engine reports itself reusable, and then it is on
        // only if the constructing thread has a Looper.
        if (engine.isReusable()) engine.setFallbackMode(Looper.myLooper() != null);
   engine.setLocalPort(0);
   engine.joinGroup("");
   engine.setRemoteHost("");
   engine.setRemotePort(0);
   engine.setTtl(7);
  } catch (ProtocolException e) {
  }
  engine.disabled = false;
 }

 public boolean isAcceptData() {
   return engine.isAcceptData();
 }

 public void setAcceptData(boolean acceptData) throws TelteTixException {
  try { engine.setAcceptData(acceptData); }
  catch (ProtocolException e) { throw new TelteTixException(e); }
 }

 public boolean isActive() {
   return engine.isActive();
 }

 public void setActive(boolean active) throws TelteTixException {
  try { engine.setActive(active); }
  catch (ProtocolException e) { throw new TelteTixException(e); }
 }

 /**
  * Sends a copy of the array, so changes the caller makes afterwards do not reach the engine; null
  * is passed through. The setDataToSend overloads skip the license check that send runs.
  */
 public void setDataToSend(byte[] dataToSend) throws TelteTixException {
  try { engine.send((dataToSend != null) ? dataToSend.clone() : null); }
  catch (ProtocolException e) { throw new TelteTixException(e); }
 }

 public String getLocalHost() {
   return engine.getLocalAddress();
 }

 public void setLocalHost(String localHost) throws TelteTixException {
  try { engine.setLocalHost(localHost); }
  catch (ProtocolException e) { throw new TelteTixException(e); }
 }

 public int getLocalPort() {
   return engine.getLocalPort();
 }

 public void setLocalPort(int localPort) throws TelteTixException {
  try { engine.setLocalPort(localPort); }
  catch (ProtocolException e) { throw new TelteTixException(e); }
 }

 public boolean isLoopback() {
   return engine.isLoopbackMode();
 }

 public void setLoopback(boolean loopback) throws TelteTixException {
  try { engine.setLoopbackMode(loopback); }
  catch (ProtocolException e) { throw new TelteTixException(e); }
 }

 public String getMulticastGroup() {
   return engine.getGroup();
 }

 public void setMulticastGroup(String multicastGroup) throws TelteTixException {
  try { engine.joinGroup(multicastGroup); }
  catch (ProtocolException e) { throw new TelteTixException(e); }
 }

 public String getReceiveInterface() {
   return engine.getInterface();
 }

 public void setReceiveInterface(String receiveInterface) throws TelteTixException {
  try { engine.setInterface(receiveInterface); }
  catch (ProtocolException e) { throw new TelteTixException(e); }
 }

 public String getRemoteHost() {
   return engine.getRemoteHost();
 }

 public void setRemoteHost(String remoteHost) throws TelteTixException {
  try { engine.setRemoteHost(remoteHost); }
  catch (ProtocolException e) { throw new TelteTixException(e); }
 }

 public int getRemotePort() {
   return engine.getRemotePort();
 }

 public void setRemotePort(int remotePort) throws TelteTixException {
  try { engine.setRemotePort(remotePort); }
  catch (ProtocolException e) { throw new TelteTixException(e); }
 }

 public String getSendInterface() {
   return engine.getSendInterface();
 }

 public void setSendInterface(String sendInterface) throws TelteTixException {
  try { engine.setSendInterface(sendInterface); }
  catch (ProtocolException e) { throw new TelteTixException(e); }
 }

 public int getTimeToLive() {
   return engine.getTtl();
 }

 public void setTimeToLive(int timeToLive) throws TelteTixException {
  try { engine.setTtl(timeToLive); }
  catch (ProtocolException e) { throw new TelteTixException(e); }
 }

 public void setDataToSend(byte[] dataToSend, int len, int encoding) throws TelteTixException {
  // The payload is built by StringUtil.copyRange from the array, len and encoding before it is
  // sent.
  try { engine.send(StringUtil.copyRange(dataToSend, len, encoding)); }
  catch (ProtocolException e) { throw new TelteTixException(e); }
 }

 public void setDataToSend(String dataToSend) throws TelteTixException  {
  try {
   // Uses the platform default charset, so the same text can give different bytes on different
   // devices.
   engine.send(dataToSend.getBytes());
  }
  catch (ProtocolException e) { throw new TelteTixException(e); }
 }

 public String getRuntimeLicense() {
     // A non-empty stored key wins; otherwise the machine key from LicenseManager is stored and
     // returned, and any failure or null result gives an empty string with the field left null.
     if (runtimeLicense != null && runtimeLicense.length() > 0) return runtimeLicense;
     // res receives an extra output from checkMachineKey that is not read here.
     int res[] = new int[1];
     try {
         runtimeLicense = LicenseManager.checkMachineKey(26, Mcast.class, res);
     }
     catch (Exception ex) {  }
     if (runtimeLicense == null)
         return "";
     else
         return runtimeLicense;
 }

 public void setRuntimeLicense(String o) {
     // Non-empty values replace the key, "-" then clears it to null, and an empty string leaves it
     // unchanged.
     if (o != null && o.length() > 0) runtimeLicense = o;
     if (o.equals("-")) runtimeLicense = null;
 }

 /**
  * On success nothing happens. On failure the exception is logged and rethrown when there is no
  * Context or its message contains code N or O; otherwise the evaluation dialog is shown and the
  * call returns normally.
  */
 private void checkLicense() {
     try
     {
         LicenseManager.checkRuntimeKey(26, Mcast.class, runtimeLicense);
     }
     catch (RuntimeException ex)
     {
         Log.e("TelteTix 2020", ex.getMessage());
         if (context == null)
         {
             throw ex;
         }

         if (ex.getMessage().contains("code: N") || ex.getMessage().contains("code: O"))
         {
             throw ex;
         }

         String text = "";
         text += "TelteTix 2020 (Mcast component).\r\nThis application uses an evaluation version of the component. ";
         text += "You may test it for a period of 30 days as specified in the Licensing ";
         text += "Agreement.  Further use requires a license.  For more information, ";
         text += "please visit www.vendor.example.";

         showEvaluationDialog(text);

         evaluationShown = true;
     }
     finally
     {
         // The Context is dropped on every path, so a check repeated after a rethrow, with
         // evaluationShown still false, has no Context and rethrows again.
         context = null;
     }
 }

 private void showEvaluationDialog(final String text)
 {
     // A thread without a Looper gets one that this method runs until OK is pressed, so the call
     // blocks; a thread that has a Looper shows the dialog and returns at once.
     final boolean quitLooper = Looper.myLooper() == null;
     if (quitLooper) Looper.prepare();

     final AlertDialog.Builder builder = new AlertDialog.Builder(context);
     // Created after Looper.prepare so it binds to this thread's Looper; the no-argument Handler
     // constructor needs one.
     final Handler handler = new Handler();

     final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
             dialog.dismiss();
             // The quit is posted to the same Handler, so the loop ends only after this click has
             // been handled.
             if (quitLooper) handler.post(new Runnable() {
                 @Override
                 public void run()
                 {
                     Looper.myLooper().quit();
                 } });
         }
     };

     // Not cancelable, so only the OK button closes it.
     builder.setMessage(text)
             .setCancelable(false)
             .setPositiveButton("OK", listener);

     if (quitLooper)
     {
         // Showing is posted so that it runs inside Looper.loop on this thread.
         handler.post(new Runnable() {
             @Override
             public void run()
             {
                 builder.show();
             } });

         // Blocks here until the OK handler posts the quit.
         Looper.loop();
         Log.d("SSL", "Out of looper!");
     }
     else
     {
         builder.show();
     }

 }

 /**
  * Runs the one-time license check, then returns the engine's value for the configuration string.
  */
 public String config(String configurationString) throws TelteTixException {
  try {
   if(!evaluationShown)
   {
     checkLicense();
     // Set here as well because checkLicense sets it only on the dialog path; a rethrown failure
     // skips this line, so the next call checks again.
     evaluationShown = true;
   }
   return engine.getConfigProperty(configurationString);
  }
  catch (ProtocolException e) { throw new TelteTixException(e); }
 }

 public void doEvents() throws TelteTixException {
  try {
   if(!evaluationShown)
   {
     checkLicense();
     evaluationShown = true;
   }

   engine.pause();
  }
  catch (ProtocolException e) { throw new TelteTixException(e); }
 }

 public void reset() throws TelteTixException {
  try {
   if(!evaluationShown)
   {
     checkLicense();
     evaluationShown = true;
   }

   engine.initialize();
  }
  catch (ProtocolException e) { throw new TelteTixException(e); }
 }

 public void send(byte[] dataToSend) throws TelteTixException {
  try {
   if(!evaluationShown)
   {
     checkLicense();
     evaluationShown = true;
   }

   // Passes the caller's array directly, unlike setDataToSend(byte[]), which sends a copy.
   engine.send(dataToSend);
  }
  catch (ProtocolException e) { throw new TelteTixException(e); }
 }

 public void dispose() throws TelteTixException {
  try {
   if (engine != null) engine.closeOnce();
  }
  catch (ProtocolException e) { throw new TelteTixException(e); }
 }

 @Override
 protected void finalize() throws Throwable {
  try {
   dispose();
  }
  finally {
   super.finalize();
  }
 }


 @Override
 public void fireDataIn(byte[] abuf, String asin, int aport) {
  if (eventListener != null) {
   McastDataInEvent event = new McastDataInEvent(this);
   event.datagram = abuf;
   event.sourceAddress = asin;
   event.sourcePort = aport;
   try {
    eventListener.dataIn(event);
   }
   catch (Throwable t) {
    ProtocolException eventException = new ProtocolException(t,-1,"An unhandled error occurred in the DataIn event handler: "+t.getMessage());
    McastErrorEvent errorEvent = new McastErrorEvent(this);
    errorEvent.errorCode = eventException.getErrorCode();
    errorEvent.description = eventException.getMessage();
    eventListener.error(errorEvent);
    engine.setError(eventException);
   }
  }
 }

 @Override
 public void fireError(int ec, String msg) {
  if (eventListener != null) {
   McastErrorEvent event = new McastErrorEvent(this);
   event.errorCode = ec;
   event.description = msg;
   try {
    eventListener.error(event);
   }
   catch (Throwable t) {
    ProtocolException eventException = new ProtocolException(t,-1,"An unhandled error occurred in the Error event handler: "+t.getMessage());
    engine.setError(eventException);
   }
  }
 }

 /**
  * Uses the same handling as fireDataIn when the ReadyToSend handler throws.
  */
 public void fireReadyToSend() {
  if (eventListener != null) {
   McastReadyToSendEvent event = new McastReadyToSendEvent(this);
   try {
    eventListener.readyToSend(event);
   }
   catch (Throwable t) {
    ProtocolException eventException = new ProtocolException(t, -1, "An unhandled error occurred in the ReadyToSend event handler: " + t.getMessage());
    McastErrorEvent errorEvent = new McastErrorEvent(this);
    errorEvent.errorCode = eventException.getErrorCode();
    errorEvent.description = eventException.getMessage();
    eventListener.error(errorEvent);
    engine.setError(eventException);
   }
  }
 }



 /**
  * Only one listener is kept: adding replaces any current one and never throws
  * TooManyListenersException, and removing clears it whatever argument is passed.
  */
 public synchronized void addMcastEventListener(McastEventListener listener) throws TooManyListenersException {
  eventListener = listener;
 }

 public synchronized void removeMcastEventListener(McastEventListener listener) {
  eventListener = null;
 }

}
