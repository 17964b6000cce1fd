/*
 * Presents a MIME message engine through a wrapper: property setters pass values to the engine and
 * turn its ProtocolException into TelteTixException. The encode, decode, reset, resetData and
 * config operations first run a license check, but only while no earlier check on the instance has
 * passed or fallen back to evaluation mode. The instance is handed to the engine at construction.
 * Its fire methods build error, header and progress event objects and pass them to one registered
 * listener. The evaluated flag and the context field are shared state between the guarded
 * operations, checkLicense and the evaluation dialog.
 */
package teltetix;

import QuabeTix.StringUtil;
import QuabeTix.HeaderProgressListener;
import QuabeTix.ProtocolException;
import QuabeTix.LicenseManager;
import QuabeTix.MimeMessage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Wraps a MimeMessage engine; each public operation checks the license once per instance, then
 * delegates and rethrows engine errors as TelteTixException.
 */
public class Mime implements HeaderProgressListener, Serializable {
  /**
   * Transient, so it is not serialized; the shown code only ever sets it to null.
   */
  private transient String pendingText;
  private MimeMessage engine = null;
  /**
   * Single listener slot; being transient, it is null after deserialization, so events are dropped
   * until a listener is added again.
   */
  private transient MimeEventListener listener = null;
  /**
   * Key from the constructor or setRuntimeLicense; when null or empty, getRuntimeLicense queries
   * the license manager instead.
   */
  private String runtimeLicense = null;
  /**
   * Set once a license check returns normally, including the evaluation path; stays false if the
   * check throws, so the next guarded call checks again.
   */
  private boolean evaluated = false;
  /**
   * Only used to build the evaluation dialog; checkLicense clears it in its finally block, so a
   * dialog can appear at most once per instance.
   */
  private Context context;

  public String getAbout()
  {
      return AboutPropertyEditor.getAboutText();
  }

  public void setAbout(String about){}

  /**
   * Every other constructor delegates here with null for the missing context or key; without a
   * context, a failed license check throws instead of showing a dialog.
   */
  public Mime(Context ctx, String key){
    pendingText = null;
    engine = null;
    runtimeLicense = null;
    evaluated = false;
    context = null;
    runtimeLicense = key;
    context = ctx;

    try{
       // The engine receives this instance in both arguments, so it can call back into the
       // listener interface this class implements.
       engine = new MimeMessage(this,this);
       // The disabled flag is raised while defaults are applied and lowered after the try block,
       // even when a default setter throws.
       engine.disabled = true;
       // Fallback mode is turned on only for a reusable engine built on a thread that has a
       // Looper, such as the Android main thread.
       if(engine.isReusable()) {
        engine.setFallbackMode(Looper.myLooper() != null);
       }
       // Each text property starts as the empty string; a ProtocolException from any of these
       // setters is swallowed, and the defaults after the failing one are then not applied.
       engine.setBoundary("");
       engine.setContentType("");
       engine.setCharset("");
       engine.setHeaderText("");
    }catch(ProtocolException e){}
    engine.disabled = false;
  }

  public Mime(){
    this(null,null);
  }

  public Mime(Context ctx){
    this(ctx,null);
  }

  public Mime(String key){
    this(null,key);
  }

  public String getBoundary() {
    return engine.getBoundary();
  }

  public void setBoundary(String value) throws TelteTixException {
    try {
      engine.setBoundary(value);
    } catch(ProtocolException kse) {
        throw new TelteTixException(kse);
    }
  }

  public String getContentType() {
    return engine.getContentType();
  }

  public void setContentType(String value) throws TelteTixException {
    try {
      engine.setContentType(value);
    } catch(ProtocolException kse) {
        throw new TelteTixException(kse);
    }
  }

  public String getContentTypeAttr() {
    return engine.getCharset2();
  }

  public void setContentTypeAttr(String value) throws TelteTixException {
    try {
      engine.setCharset(value);
    } catch(ProtocolException kse) {
        throw new TelteTixException(kse);
    }
  }

  public byte[] getMessage() {
    return engine.getData();
  }

  public void setMessage(byte[] value) throws TelteTixException {
    try {
      // The clone means later edits to the caller's array do not change the stored message; null
      // is passed through as null.
      engine.setData(value != null ? value.clone() : null);
    } catch(ProtocolException kse) {
        throw new TelteTixException(kse);
    }
  }
  public HeaderList getMessageHeaders() {
    // A new HeaderList wrapper is built on every call rather than cached.
    return new HeaderList(engine.getHeaders(), false);
  }

  public String getMessageHeadersString() {
    return engine.getHeaderText();
  }

  public void setMessageHeadersString(String value) throws TelteTixException {
    try {
      engine.setHeaderText(value);
    } catch(ProtocolException kse) {
        throw new TelteTixException(kse);
    }
  }

  public MIMEPartList getParts() {
    return new MIMEPartList(engine.getParts(), false);
  }


  public void setMessage(byte[] byte_array, int off, int len) throws TelteTixException {
    try {
      engine.setData(StringUtil.copyRange(byte_array, off, len));
    } catch(ProtocolException kse) {
        throw new TelteTixException(kse);
    }
  }

  public void setMessage(String arg) throws TelteTixException {
    try {
      // Uses the platform default charset, so non-ASCII text may encode differently across
      // devices; a null arg throws NullPointerException, not TelteTixException.
      engine.setData(arg.getBytes());
    } catch(ProtocolException kse) {
        throw new TelteTixException(kse);
    }
  }

  

  /**
   * Returns the stored key when it is non-empty. Otherwise it asks the license manager for a
   * machine key and caches any non-null answer in runtimeLicense. It returns the empty string when
   * no key is obtained. Exceptions from the lookup are swallowed.
   */
  public String getRuntimeLicense() {
    if(runtimeLicense != null && runtimeLicense.length() > 0) {
      return runtimeLicense;
    }
    // One-element array handed to checkMachineKey; its contents are not read afterwards.
    int[] platform = new int[1];
    try {
      runtimeLicense = LicenseManager.checkMachineKey(28, Mime.class, platform);
    } catch(Exception e) {
      // Ignored; the license stays unset.
    }

    if(runtimeLicense == null) {
      return "";
    }

    return runtimeLicense;
  }

  /**
   * Null and empty keys leave the current value in place. The dash is a reset marker:
   * setRuntimeLicense("-") first stores "-" and then clears it to null, so the next
   * getRuntimeLicense queries the license manager.
   */
  public void setRuntimeLicense(String key) {
    if(key != null && key.length() > 0) {
      runtimeLicense = key;
    }
    if("-".equals(key)) {
      runtimeLicense = null;
    }
  }

  /**
   * Validates runtimeLicense. On failure the exception is logged and then rethrown when there is
   * no context, or when its message contains either of two code markers. Otherwise the evaluation
   * dialog is shown and evaluated is set. Because finally clears context, a rethrow leaves
   * evaluated false, and the next guarded call rethrows any failure without a dialog.
   */
  private void checkLicense() {
    try {
      LicenseManager.checkRuntimeKey(28, Mime.class, runtimeLicense);
    } catch (RuntimeException e) {
      Log.e("TelteTix 2020", e.getMessage());
      if (context == null)
        throw e;
      // With a context present, only these two markers escape the dialog; every other failure
      // falls back to evaluation mode.
      if(e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) {
        throw e;
      }

      String message = "TelteTix 2020 (Mime component).\r\n";
      message += "This application uses an evaluation version of the component. ";
      message += "You may test it for a period of 30 days as specified in the Licensing ";
      message += "Agreement.  Further use requires a license.  For more information, ";
      message += "please visit www.vendor.example.";
      showEvaluationDialog(message);
      evaluated = true;
    } finally {
      context = null;
    }
  }

  /**
   * When the calling thread has no Looper, it prepares one, posts the show call and runs
   * Looper.loop, blocking until OK is clicked. On a thread that already has a Looper, it shows the
   * dialog and returns at once.
   */
  private void showEvaluationDialog(final String message) {
    final boolean quitWhenDone = Looper.myLooper() == null;
    if (quitWhenDone)
      Looper.prepare();
    // Context is non-null here because checkLicense rethrows before calling this when it is null.
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    final Handler handler = new Handler();
    final DialogInterface.OnClickListener clickListener = 
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          if (quitWhenDone) {
            handler.post(new Runnable() {
              public void run() {
                // Ends the loop started below, which lets showEvaluationDialog return on the
                // Looper-less path.
                Looper.myLooper().quit();
              }
            });
          }
        }
      };
    // Not cancelable, so OK is the only way to close it and, on the Looper-less path, to end the
    // loop.
    builder.setMessage(message)
      .setCancelable(false)
      .setPositiveButton("OK", clickListener);
    if (quitWhenDone) {
      // Show is posted rather than called directly, so it runs inside the loop that Looper.loop
      // starts next.
      handler.post(new Runnable() {
        public void run() {
          builder.show();
        }
      });
      Looper.loop();
      Log.d("SSL", "Out of looper!");
    } else {
      builder.show();
    }
  }


/**
 * A RuntimeException from the license check propagates unwrapped, because only ProtocolException
 * is converted to TelteTixException; the same holds for every guarded operation below.
 */
public String config(String configurationString) 
    throws TelteTixException {
    try{

    if(!evaluated) {
      checkLicense();
      evaluated = true;
    }return engine.getConfigProperty(configurationString);
    }catch(ProtocolException e){
        throw new TelteTixException(e);
    }
  }


  public void decodeFromFile() throws TelteTixException{
    try{
    if(!evaluated) {
      checkLicense();
      evaluated = true;
    }
    engine.loadFile();
    }catch(ProtocolException e){
        throw new TelteTixException(e);
    }

  }

  public void decodeFromStream(InputStream inputstream) throws TelteTixException{
    try{
    if(!evaluated) {
      checkLicense();
      evaluated = true;
    }
    // The stream is passed straight through; this method neither checks it for null nor closes it.
    engine.loadStream(inputstream);
    }catch(ProtocolException e){
        throw new TelteTixException(e);
    }

  }

  public void decodeFromString() throws TelteTixException{
    try{
    if(!evaluated) {
      checkLicense();
      evaluated = true;
    }
    engine.loadData();
    }catch(ProtocolException e){
        throw new TelteTixException(e);
    }

  }

  public void encodeToFile() throws TelteTixException{
    try{
    if(!evaluated) {
      checkLicense();
      evaluated = true;
    }
    engine.saveFile();
    }catch(ProtocolException e){
        throw new TelteTixException(e);
    }

  }

  public void encodeToStream(OutputStream outputstream) throws TelteTixException{
    try{
    if(!evaluated) {
      checkLicense();
      evaluated = true;
    }
    engine.saveStream(outputstream);
    }catch(ProtocolException e){
        throw new TelteTixException(e);
    }

  }

  public void encodeToString() throws TelteTixException{
    try{
    if(!evaluated) {
      checkLicense();
      evaluated = true;
    }
    engine.saveData();
    }catch(ProtocolException e){
        throw new TelteTixException(e);
    }

  }

  public void reset() throws TelteTixException{
    try{
    if(!evaluated) {
      checkLicense();
      evaluated = true;
    }
    engine.reset_setting();
    }catch(ProtocolException e){
        throw new TelteTixException(e);
    }

  }

  public void resetData() throws TelteTixException{
    try{
    if(!evaluated) {
      checkLicense();
      evaluated = true;
    }
    engine.clearMessage();
    }catch(ProtocolException e){
        throw new TelteTixException(e);
    }

  }


  /**
   * Runs no license check and skips the engine when it is null, so it can be called even after a
   * failed check.
   */
  public void dispose() throws TelteTixException{
    try{
        if(engine != null) engine.closeOnce();
    }catch(ProtocolException e){
        throw new TelteTixException(e);
    }

  }

  /**
   * Disposes the engine when the instance is finalized; super.finalize still runs if dispose
   * throws.
   */
  protected void finalize() throws Throwable {
    try {
      dispose();
      
    } finally {
      super.finalize();
    }
  }

  /**
   * A throwing error handler is not dispatched to error again, so it cannot trigger itself. Its
   * Throwable is wrapped in a ProtocolException with code -1 and stored on the engine.
   */
  public void fireError(int errorCode, String message){
    if (listener != null) {
      MimeErrorEvent event = new MimeErrorEvent(this);
      event.errorCode = errorCode;
      event.description = message;
      try {
        listener.error(event);
      } catch (Throwable t) {
        ProtocolException e = new ProtocolException(t, -1, "An unhandled error occurred in the Error event handler: " +
           t.getMessage());
        engine.setErrorFrom(e);
      }
    }
  }


  /**
   * A throwing header handler is reported twice. An error event built from the wrapping
   * ProtocolException goes to the same listener's error method, and the exception is stored on the
   * engine through setErrorFrom.
   */
  public void fireHeader(int partIndex, String headerField, byte[] headerValue){
    if (listener != null) {
      MimeHeaderEvent event = new MimeHeaderEvent(this);
      event.partIndex = partIndex;
      event.field = headerField;
      event.value = headerValue;
      try {
        listener.header(event);
      } catch (Throwable t) {
        ProtocolException e = new ProtocolException(t, -1, "An unhandled error occurred in the Header event handler: " +
           t.getMessage());
        MimeErrorEvent err = new MimeErrorEvent(this);
        err.errorCode = e.getErrorCode();
        err.description = e.getMessage();
        listener.error(err);
        engine.setErrorFrom(e);
      }
    }
  }


  /**
   * Handler failures are routed the same way as in fireHeader.
   */
  public void fireProgress(int percentDone){
    if (listener != null) {
      MimeProgressEvent event = new MimeProgressEvent(this);
      event.percentDone = percentDone;
      try {
        listener.progress(event);
      } catch (Throwable t) {
        ProtocolException e = new ProtocolException(t, -1, "An unhandled error occurred in the Progress event handler: " +
           t.getMessage());
        MimeErrorEvent err = new MimeErrorEvent(this);
        err.errorCode = e.getErrorCode();
        err.description = e.getMessage();
        listener.error(err);
        engine.setErrorFrom(e);
      }
    }
  }


  /**
   * Holds at most one listener: adding replaces any previously registered one.
   */
  public synchronized void addMimeEventListener(MimeEventListener listener) throws TooManyListenersException {
    this.listener = listener;
  }

  public synchronized void removeMimeEventListener(MimeEventListener listener) {
    this.listener = null;
  }



}
