/*
 * Wraps a UdpControl engine for sending and receiving datagrams, and exposes its settings through
 * accessors that rethrow each ProtocolException as a TelteTixException. The config, doEvents,
 * reset and send actions run a one-time license check first. The accessors, the setDataToSend
 * overloads and dispose skip that check. If the check fails, a blocking evaluation dialog is shown
 * when a Context was given; otherwise the exception is thrown to the caller. The fire methods turn
 * incoming data, readiness and error notifications into events for a single UdpportEventListener,
 * and send handler failures through error and into the engine.
 */
package teltetix;

import QuabeTix.LicenseManager;
import QuabeTix.DataEventListener;
import QuabeTix.ProtocolException;
import QuabeTix.UdpControl;
import QuabeTix.StringUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

public class Udpport implements DataEventListener, Serializable
{
   private transient String scratch = null;
   private UdpControl engine = null;

   /**
    * Transient, so it is null after deserialization and the fire methods do nothing until a
    * listener is added.
    */
   private transient UdpportEventListener eventListener = null;
   private String license;
   /**
    * Stays false until a check passes or shows the dialog; until then each gated action checks
    * again.
    */
   private boolean evaluationShown = false;
   /**
    * Only needed for the evaluation dialog, and cleared by the first checkLicense call whatever
    * its outcome.
    */
   private Context context;
   public String getAbout() {
     return AboutPropertyEditor.getAboutText();
   }
   public void setAbout(String about) {

   }

   public Udpport() {
      this(null,null);
   }
   public Udpport(Context context) {
    this(context,null);
   }
   public Udpport(String licstr) {
    this(null,licstr);
   }

   public Udpport(Context context, String licstr) {
     license=licstr;
     this.context=context;
      try {
         engine = new UdpControl(this, this);
         engine.disabled = true;
         if(engine.isReusable()) {
           // True only when the constructing thread has a Looper, and set only for a reusable
           // engine.
           engine.setFallbackMode(Looper.myLooper() == null ? false : true);
         }
         engine.setLocalPort(0);
         engine.setRemoteHost("");
         engine.setRemotePort(0);
         engine.setTimeToLive(0);
      } catch (ProtocolException exception) {
         // errors while applying the defaults are ignored
      }
      engine.disabled = false;
   }

   public boolean isAcceptData() { return engine.getAcceptData(); }
   /**
    * The setters forward to the engine, wrap its ProtocolException and skip the license check.
    */
   public void setAcceptData(boolean acceptData) throws TelteTixException {
      try {
         engine.setAcceptData(acceptData);
      } catch (ProtocolException exception) {
         throw new TelteTixException(exception);
      }
   }

   public boolean isActive() { return engine.isActive(); }
   public void setActive(boolean active) throws TelteTixException {
      try {
         engine.setActive(active);
      } catch (ProtocolException exception) {
         throw new TelteTixException(exception);
      }
   }

   /**
    * sendChecked receives a clone, so the caller can reuse the array after the call; null is
    * passed on as null. This overload and the two below skip the license gate that send uses.
    */
   public void setDataToSend(byte[] dataToSend) throws TelteTixException {
      try {
         engine.sendChecked((dataToSend == null) ? null : dataToSend.clone());
      } catch (ProtocolException exception) {
         throw new TelteTixException(exception);
      }
   }

   public boolean isDontRoute() { return engine.isDontRoute(); }
   public void setDontRoute(boolean dontRoute) throws TelteTixException {
      try {
         engine.setDontRoute(dontRoute);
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

   public int getLocalPort() { return engine.getLocalPort(); }
   public void setLocalPort(int localPort) throws TelteTixException {
      try {
         engine.setLocalPort(localPort);
      } catch (ProtocolException exception) {
         throw new TelteTixException(exception);
      }
   }

   public String getRemoteHost() { return engine.getRemoteHost(); }
   public void setRemoteHost(String remoteHost) throws TelteTixException {
      try {
         engine.setRemoteHost(remoteHost);
      } catch (ProtocolException exception) {
         throw new TelteTixException(exception);
      }
   }

   public int getRemotePort() { return engine.getRemotePort(); }
   public void setRemotePort(int remotePort) throws TelteTixException {
      try {
         engine.setRemotePort(remotePort);
      } catch (ProtocolException exception) {
         throw new TelteTixException(exception);
      }
   }

   public int getTimeToLive() { return engine.getTimeToLive(); }
   public void setTimeToLive(int timeToLive) throws TelteTixException {
      try {
         engine.setTimeToLive(timeToLive);
      } catch (ProtocolException exception) {
         throw new TelteTixException(exception);
      }
   }

   public void setDataToSend(byte[] dataToSend, int dataToSendOffset, int dataToSendLength) throws TelteTixException {
     try {
       engine.sendChecked(StringUtil.copyRange(dataToSend,dataToSendOffset,dataToSendLength));
     }catch(ProtocolException e) {
       throw new TelteTixException(e);
     }
   }

	 /**
	  * getBytes() uses the platform default charset. A null string throws NullPointerException
	  * before the engine is reached, and that exception is not wrapped.
	  */
	 public void setDataToSend(String dataToSend) throws TelteTixException {
	   try {
	     engine.sendChecked(dataToSend.getBytes());
	   } catch (ProtocolException e) {
	     throw new TelteTixException(e);
	   }
	 }

   /**
    * With no stored key, a machine-key lookup is tried and its failures are ignored; the result is
    * never null, because null is returned as "".
    */
   public String getRuntimeLicense() {

     if(license == null || license.length() <= 0) {


             try {license = LicenseManager.checkMachineKey(13,Udpport.class, new int[1]);}
             catch(Exception e) {}
      }
     if(license == null) return "";
    return license;
   }

   /**
    * Empty or null keys leave the stored key unchanged; "-" ends up as null.
    */
   public void setRuntimeLicense(String key) {
     if(key != null && key.length() > 0) license = key;

    if("-".equals(key)) license = null;
   }
   /**
    * Rethrows when there is no Context or the message contains "code: N" or "code: O"; otherwise
    * it shows the dialog. The Context is cleared in every case, so a repeated failure always
    * throws.
    */
   private void checkLicense() {
     try {
    	LicenseManager.checkRuntimeKey(13,Udpport.class, license);

     }catch(RuntimeException e){
      Log.e("TelteTix 2020",e.getMessage());
       if(context == null) { throw e; }
    	if(e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) throw e;
    	String nag ="TelteTix 2020 (Udpport component).\r\nThis application uses an evaluation version of the component. ";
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
   * Without a Looper, the calling thread prepares one and blocks in Looper.loop until OK posts a
   * quit; with one, the dialog is shown and the method returns.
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
      // The Handler created below needs a Looper on this thread.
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
        if(main) {
        handler.post(new Runnable() {
          public void run() {
            // The static Looper.myLooper() is called through a null reference here and yields the
            // looping thread's Looper, whose quit releases the blocked caller.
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
          builder.show();
        }
      });

      //Enter the message loop
      Looper.loop();
      Log.d("SSL", "Out of looper!");
    }else{
      builder.show();
    }
  }

   /**
    * Gate shared by the actions: an exception from checkLicense is not caught, so it leaves
    * evaluationShown false and the next action checks again.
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

   public void reset() throws TelteTixException {
      try {
				if(!evaluationShown) {
					checkLicense();
					evaluationShown = true;
				}	
        engine.dispose();
      } catch (ProtocolException exception) {
        throw new TelteTixException(exception);
      }
   }

   /**
    * The caller's array goes to the engine as is, without the clone that setDataToSend makes.
    */
   public void send(byte[] bytes) throws TelteTixException {
      try {
				if(!evaluationShown) {
					checkLicense();
					evaluationShown = true;
				}	
        engine.send(bytes);
      } catch(ProtocolException e) {
        throw new TelteTixException(e);
      }
   }

   /**
    * Does nothing when the engine is null, and needs no license check.
    */
   public void dispose()  throws TelteTixException  {
      try {
        if(engine != null) engine.closeOnce();
      } catch(ProtocolException e) {
         throw new TelteTixException(e);
      }
   }

   protected void finalize() throws Throwable {
      try {
         dispose();
      } finally {
         super.finalize();
      }
   }

   /**
    * A handler failure becomes a ProtocolException with code -1 that is reported to error and then
    * stored with engine.setError.
    */
   public void fireDataIn(byte[] datagram, String sourceAddress, int sourcePort) {
      if (eventListener == null) return;

      UdpportDataInEvent e = new UdpportDataInEvent(this);
      e.datagram = datagram;
      e.sourceAddress = sourceAddress;
      e.sourcePort = sourcePort;
      try {
         eventListener.dataIn(e);
      } catch (Throwable ex) {
         ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the DataIn event handler: " + ex.getMessage());
         UdpportErrorEvent errorEvent = new UdpportErrorEvent(this);
         errorEvent.errorCode = exception.getErrorCode();
         errorEvent.description = exception.getMessage();
         eventListener.error(errorEvent);
         engine.setError(exception);
      }

   }

   /**
    * A throwing error handler is not called again; its failure is only stored on the engine.
    */
   public void fireError(int errorCode, String description) {
      if (eventListener == null) return;

      UdpportErrorEvent e = new UdpportErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
      try {
         eventListener.error(e);
      } catch (Throwable ex) {
         ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the Error event handler: " + ex.getMessage());
         engine.setError(exception);
      }

   }

   public void fireReadyToSend() {
      if (eventListener == null) return;

      UdpportReadyToSendEvent e = new UdpportReadyToSendEvent(this);
      try {
         eventListener.readyToSend(e);
      } catch (Throwable ex) {
         ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the ReadyToSend event handler: " + ex.getMessage());
         UdpportErrorEvent errorEvent = new UdpportErrorEvent(this);
         errorEvent.errorCode = exception.getErrorCode();
         errorEvent.description = exception.getMessage();
         eventListener.error(errorEvent);
         engine.setError(exception);
      }

   }


   /**
    * A single slot: adding overwrites any earlier listener.
    */
   synchronized public void addUdpportEventListener(UdpportEventListener eventListener) throws TooManyListenersException {
      this.eventListener = eventListener;
   }

   /**
    * Empties the slot regardless of the argument.
    */
   synchronized public void removeUdpportEventListener(UdpportEventListener eventListener) {
      this.eventListener = null;
   }

}
