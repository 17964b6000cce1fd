/*
 * Wraps a TftpClient engine behind property accessors and action methods, and rethrows each
 * ProtocolException from the engine as a TelteTixException. The actions (config, doEvents,
 * getFile, interrupt, putFile, reset and the stream setters) run a one-time runtime license check
 * before their first engine call. The accessors and dispose skip that check. If the check fails
 * and a Context is present, a blocking evaluation dialog is shown; without a Context the
 * RuntimeException reaches the caller. The fire methods pack transfer notifications into event
 * objects for a single TftpEventListener, and send handler exceptions back through the error
 * callback and into the engine.
 */
package teltetix;

import QuabeTix.LicenseManager;
import QuabeTix.TransferListener;
import QuabeTix.ProtocolException;
import QuabeTix.TftpClient;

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

public class Tftp implements TransferListener, Serializable
{
   private transient String scratch = null;
   /**
    * Every accessor and action delegates to this engine; dispose is the only member that tests it
    * for null.
    */
   private TftpClient engine = null;

   /**
    * Transient, so a deserialized instance starts with no listener and every fire method returns
    * without building an event.
    */
   private transient TftpEventListener eventListener = null;
   private String license;
   /**
    * Stays false until a check passes or shows the dialog, so an action that threw from the check
    * repeats it next time.
    */
   private boolean evaluationShown = false;
   /**
    * Used only to build the evaluation dialog and cleared by the first checkLicense call, so at
    * most one check per instance can show it.
    */
   private Context context;

   public String getAbout() {
     return AboutPropertyEditor.getAboutText();
   }
   public void setAbout(String about) {

   }


   /**
    * The shorter constructors pass null for whatever is omitted; with no Context, a failed license
    * check throws instead of showing a dialog.
    */
   public Tftp() {
      this(null,null);
   }
   public Tftp(Context context) {
    this(context,null);
   }
   public Tftp(String licstr) {
    this(null,licstr);
   }

   public Tftp(Context context, String licstr) {
     license=licstr;
     this.context = context;
      try {
         engine = new TftpClient(this, this);
         engine.disabled = true;
         if(engine.isReusable()) {
           // Fallback mode is true exactly when the constructing thread has a Looper.
           engine.setFallbackMode(Looper.myLooper()==null ? false : true);
         }
         // A setter that throws ends this sequence, so the defaults after it, such as 3 retries or
         // the 60 timeout, are never applied.
         engine.setLocalFile("");
         engine.setRetries(3);
         engine.setRemoteFile("");
         engine.setTimeoutSeconds(5);
         engine.setTransferTarget("");
         engine.setTimeout(60);
      } catch (ProtocolException exception) {
         // errors while applying the defaults are ignored
      }
      engine.disabled = false;
   }

   public boolean isIdle() { return engine.isIdle(); }

   public String getLocalFile() { return engine.getLocalFile(); }
   /**
    * Each setter forwards to the engine and wraps its ProtocolException; none of them runs the
    * license check.
    */
   public void setLocalFile(String localFile) throws TelteTixException {
      try {
         engine.setLocalFile(localFile);
      } catch (ProtocolException exception) {
         throw new TelteTixException(exception);
      }
   }

   public String getLocalHost() { return engine.getLocalHost(); }
   public void setLocalHost(String localHost) throws TelteTixException {
      try {
         engine.setLocalHost(localHost);
      } catch (ProtocolException exception) {
         throw new TelteTixException(exception);
      }
   }

   /**
    * Reads back the value stored by setRetries in the setter below.
    */
   public int getMaxRetransmits() { return engine.getRetries(); }
   public void setMaxRetransmits(int maxRetransmits) throws TelteTixException {
      try {
         engine.setRetries(maxRetransmits);
      } catch (ProtocolException exception) {
         throw new TelteTixException(exception);
      }
   }

   public String getRemoteFile() { return engine.getRemoteFile(); }
   public void setRemoteFile(String remoteFile) throws TelteTixException {
      try {
         engine.setRemoteFile(remoteFile);
      } catch (ProtocolException exception) {
         throw new TelteTixException(exception);
      }
   }

   /**
    * Maps to the engine's timeoutSeconds (default 5), not to the separate timeout property
    * (default 60).
    */
   public int getRetransmitTimeout() { return engine.getTimeoutSeconds(); }
   public void setRetransmitTimeout(int retransmitTimeout) throws TelteTixException {
      try {
         engine.setTimeoutSeconds(retransmitTimeout);
      } catch (ProtocolException exception) {
         throw new TelteTixException(exception);
      }
   }

   public int getTFTPPort() { return engine.getServerPort(); }
   public void setTFTPPort(int tFTPPort) throws TelteTixException {
      try {
         engine.setServerPort(tFTPPort);
      } catch (ProtocolException exception) {
         throw new TelteTixException(exception);
      }
   }

   public String getTFTPServer() { return engine.getTransferTarget(); }
   public void setTFTPServer(String tFTPServer) throws TelteTixException {
      try {
         engine.setTransferTarget(tFTPServer);
      } catch (ProtocolException exception) {
         throw new TelteTixException(exception);
      }
   }

   public int getTimeout() { return engine.getTimeout(); }
   public void setTimeout(int timeout) throws TelteTixException {
      try {
         engine.setTimeout(timeout);
      } catch (ProtocolException exception) {
         throw new TelteTixException(exception);
      }
   }

   /**
    * A null or empty key triggers a machine-key lookup whose failures are swallowed; null becomes
    * "", so with no key and a failing lookup the caller gets "".
    */
   public String getRuntimeLicense() {

     if(license == null || license.length() <= 0) {


             try {license = LicenseManager.checkMachineKey(46,Tftp.class, new int[1]);}
             catch(Exception e) {}
      }
     if(license == null) return "";
    return license;
   }

   /**
    * Null and empty keys are ignored, while "-" is stored and then cleared to null, forcing a
    * lookup on the next getRuntimeLicense call.
    */
   public void setRuntimeLicense(String key) {
     if(key != null && key.length() > 0) license = key;

    if("-".equals(key)) license = null;
   }
   /**
    * On failure it logs the message, then rethrows when there is no Context or the message
    * contains "code: N" or "code: O". Otherwise it shows the dialog. Because finally drops the
    * Context, a later failing check on this instance always rethrows.
    */
   private void checkLicense() {
     try {
    	LicenseManager.checkRuntimeKey(46,Tftp.class, license);

     }catch(RuntimeException e){
      Log.e("TelteTix 2020",e.getMessage());
       if(context == null) { throw e; }
    	if(e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) throw e;
    	String nag ="TelteTix 2020 (Tftp component).\r\nThis application uses an evaluation version of the component. ";
    	nag += "You may test it for a period of 30 days as specified in the Licensing ";
    	nag += "Agreement.  Further use requires a license.  For more information, ";
    	nag += "please visit www.vendor.example.";
    	showEvaluationDialog(nag);

    	evaluationShown = true;
      }finally {
        context = null;
      }



   }

  /**
   * Shows a non-cancelable dialog with one OK button. On a thread without a Looper, it prepares
   * one and blocks in Looper.loop until OK posts a quit; on a thread that already has a Looper, it
   * returns at once.
   */
  private void showEvaluationDialog(final String message) {

    final boolean main;
    Looper myLooper;
    if((myLooper = Looper.myLooper()) == null) {
      main = true;
    }else{
      main = false;
    }

    if(main) {
      // Must come before new Handler(), which binds to the current thread's Looper and throws if
      // there is none.
      Looper.prepare();
    }

    //Create an alert builder
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    //Handler to post on the current thread's looper
    final Handler handler = new Handler();

    //Default positive button with an event handler
    DialogInterface.OnClickListener doneButton = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // the user clicked OK
        dialog.dismiss();
        // Only the thread blocked in Looper.loop needs the quit, which runs as a later message on
        // that thread.
        if(main) {
        handler.post(new Runnable() {
          public void run() {
            // myLooper is null in this branch, but the static Looper.myLooper() call still returns
            // the looping thread's Looper, and quitting it ends Looper.loop.
            myLooper.myLooper().quit();
          }
        });
        }
      }
    };

    //set the components for the alert builder
    builder.setMessage(message)
            .setCancelable(false)
            .setPositiveButton("OK", doneButton);

    if(main) {
      //Post the builder
      handler.post(new Runnable() {
        public void run() {
          // Runs once Looper.loop below starts dispatching messages.
          builder.show();
        }
      });

      //Enter the message loop
      Looper.loop();
      // Reached only after OK has posted the quit.
      Log.d("SSL", "Out of looper!");
    }else{
      builder.show();
    }
  }

   /**
    * Shared gate: the first action runs checkLicense and then sets evaluationShown. A
    * RuntimeException from the check is not caught here, so it reaches the caller and leaves the
    * flag false.
    */
   public String config(String propertySettings) throws TelteTixException {
      try {
				if(!evaluationShown) {
					checkLicense();
					evaluationShown = true;
				}
        return engine.getConfigProperty(propertySettings);
      } catch (ProtocolException exception) {
        throw new TelteTixException(exception);
      }
   }
   public void doEvents() throws TelteTixException {
      try {
				if(!evaluationShown) {
					checkLicense();
					evaluationShown = true;
				}	
        engine.pause();
      } catch (ProtocolException exception) {
        throw new TelteTixException(exception);
      }
   }

   public void getFile() throws TelteTixException {
      try {
				if(!evaluationShown) {
					checkLicense();
					evaluationShown = true;
				}	
        engine.getFile();
      } catch (ProtocolException exception) {
        throw new TelteTixException(exception);
      }
   }

   public void interrupt() throws TelteTixException {
      try {
				if(!evaluationShown) {
					checkLicense();
					evaluationShown = true;
				}	
        engine.interrupt();
      } catch (ProtocolException exception) {
        throw new TelteTixException(exception);
      }
   }

   public void putFile() throws TelteTixException {
      try {
				if(!evaluationShown) {
					checkLicense();
					evaluationShown = true;
				}	
        engine.putFile();
      } catch (ProtocolException exception) {
        throw new TelteTixException(exception);
      }
   }

   public void reset() throws TelteTixException {
      try {
				if(!evaluationShown) {
					checkLicense();
					evaluationShown = true;
				}	
        // reset disposes the engine but keeps the same object in the field.
        engine.dispose();
      } catch (ProtocolException exception) {
        throw new TelteTixException(exception);
      }
   }

   public void setDownloadStream(OutputStream destinationStream)  throws TelteTixException  {
      try {
				if(!evaluationShown) {
					checkLicense();
					evaluationShown = true;
				}	
         engine.setOutputStream(destinationStream);
      } catch(ProtocolException e) {
         throw new TelteTixException(e);
      }
   }

   public void setUploadStream(InputStream sourceStream) throws TelteTixException  {
      try {
				if(!evaluationShown) {
					checkLicense();
					evaluationShown = true;
				}	
         engine.setInputStream(sourceStream);
      } catch(ProtocolException e) {
         throw new TelteTixException(e);
      }
   }

   /**
    * Skips the call if the engine is null, and runs no license check.
    */
   public void dispose()  throws TelteTixException  {
      try {
        if(engine != null) engine.closeOnce();
      } catch(ProtocolException e) {
         throw new TelteTixException(e);
      }
   }

   /**
    * The superclass finalizer still runs if dispose throws.
    */
   protected void finalize() throws Throwable {
      try {
         dispose();
      } finally {
         super.finalize();
      }
   }

   /**
    * If a handler throws, the Throwable is wrapped in a ProtocolException with code -1. That
    * exception is sent to the listener's error method and then stored with engine.setError.
    */
   public void fireEndTransfer(int direction) {
      if (eventListener == null) return;

      TftpEndTransferEvent e = new TftpEndTransferEvent(this);
      e.direction = direction;
      try {
         eventListener.endTransfer(e);
      } catch (Throwable ex) {
         ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the EndTransfer event handler: " + ex.getMessage());
         TftpErrorEvent errorEvent = new TftpErrorEvent(this);
         errorEvent.errorCode = exception.getErrorCode();
         errorEvent.description = exception.getMessage();
         eventListener.error(errorEvent);
         engine.setError(exception);
      }

   }

   /**
    * An exception from the error handler is only stored on the engine, not passed back to error,
    * so that handler is not called again for its own failure.
    */
   public void fireError(int errorCode, String description) {
      if (eventListener == null) return;

      TftpErrorEvent e = new TftpErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
      try {
         eventListener.error(e);
      } catch (Throwable ex) {
         ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the Error event handler: " + ex.getMessage());
         engine.setError(exception);
      }

   }

   public void fireStartTransfer(int direction) {
      if (eventListener == null) return;

      TftpStartTransferEvent e = new TftpStartTransferEvent(this);
      e.direction = direction;
      try {
         eventListener.startTransfer(e);
      } catch (Throwable ex) {
         ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the StartTransfer event handler: " + ex.getMessage());
         TftpErrorEvent errorEvent = new TftpErrorEvent(this);
         errorEvent.errorCode = exception.getErrorCode();
         errorEvent.description = exception.getMessage();
         eventListener.error(errorEvent);
         engine.setError(exception);
      }

   }

   public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) {
      if (eventListener == null) return;

      TftpTransferEvent e = new TftpTransferEvent(this);
      e.direction = direction;
      e.bytesTransferred = bytesTransferred;
      e.percentDone = percentDone;
      // The caller's array is passed on without a copy.
      e.text = text;
      try {
         eventListener.transfer(e);
      } catch (Throwable ex) {
         ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the Transfer event handler: " + ex.getMessage());
         TftpErrorEvent errorEvent = new TftpErrorEvent(this);
         errorEvent.errorCode = exception.getErrorCode();
         errorEvent.description = exception.getMessage();
         eventListener.error(errorEvent);
         engine.setError(exception);
      }

   }


   /**
    * Only one listener at a time: adding replaces the previous one rather than throwing.
    */
   synchronized public void addTftpEventListener(TftpEventListener eventListener) throws TooManyListenersException {
      this.eventListener = eventListener;
   }

   /**
    * Clears the slot no matter which listener is passed.
    */
   synchronized public void removeTftpEventListener(TftpEventListener eventListener) {
      this.eventListener = null;
   }

}
