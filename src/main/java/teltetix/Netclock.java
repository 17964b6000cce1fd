/*
 * Wraps an NtpClient engine as a component: getters and setters forward to it, and setters rewrap
 * its ProtocolException as TelteTixException. Operation methods share the evaluationNoticeShown
 * flag, so the license check runs only until one call gets past it, and that check can block on a
 * modal dialog when a Context was given. fireError passes errors to at most one listener, and
 * dispose or finalization closes the engine.
 */
package teltetix;

import QuabeTix.ErrorListener;
import QuabeTix.LicenseManager;
import QuabeTix.NtpClient;
import QuabeTix.ProtocolException;

import android.content.DialogInterface;

import java.util.TooManyListenersException;

public class Netclock implements ErrorListener, java.io.Serializable
 {
    private transient String scratchText = null;

    private NtpClient engine = null;
    /**
     * Transient: a deserialized instance has no listener, so fireError does nothing.
     */
    private transient NetclockEventListener eventListener = null;
    private String licenseKey = null;
    /**
     * While false, each operation method calls checkLicense before touching the engine.
     */
    private boolean evaluationNoticeShown = false;
    /**
     * Used only for the evaluation dialog; checkLicense nulls it whatever the outcome.
     */
    private android.content.Context context;

    public void setAbout(String value) { }
    public String getAbout() {
        return AboutPropertyEditor.getAboutText();
    }

    /** Fields for constant values */
    public static final int tpTime = 0;
    public static final int tpSNTP = 1;

    /**
     * Either argument may be null; without a context, a failed license check throws instead of
     * showing a dialog.
     */
    public Netclock(android.content.Context context, String licenseKey) {
        this.licenseKey = licenseKey;
        this.context = context;

        try {
            engine = new NtpClient(this, this);

            // Defaults are set with the engine's disabled flag raised; it is lowered after the
            // try, even when a setter throws and the later defaults are skipped.
            engine.disabled = true;

            if (engine.isReusable()) {
                // Fallback mode is enabled only when the constructing thread already has a Looper.
                engine.setFallbackMode(android.os.Looper.myLooper() != null);
            }

            // Defaults: SNTP, a timeout of 60 and a public NTP pool host as the server.
            engine.setProtocol(tpSNTP);
            engine.setTimeout(60);
            engine.setServer("pool.ntp.org");
        } catch (ProtocolException e) { }

        engine.disabled = false;
    }

    public Netclock() {
        this(null, null);
    }
    public Netclock(String licenseKey) { this(null, licenseKey); }
    public Netclock(android.content.Context context) { this(context, null); }

    public boolean isIdle() {  return engine.isIdle(); }

    public String getLocalHost() {
        return engine.getLocalHost();
    }
    /**
     * Setters wrap the engine's ProtocolException in TelteTixException; getters return engine
     * values directly.
     */
    public void setLocalHost(String value) throws TelteTixException {
        try {
            engine.setLocalHost(value);
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }
    public String getLocalTime() {
        return engine.getLocalTime();
    }

    public int getProtocol() {
        return engine.getProtocol();
    }
    public void setProtocol(int value) throws TelteTixException {
        try {
            engine.setProtocol(value);
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }
    public String getServerTime() {
        return engine.getNtpTime();
    }
    public int getTimeout() {
        return engine.getTimeout();
    }
    public void setTimeout(int value) throws TelteTixException {
        try {
            engine.setTimeout(value);
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }
    public int getTimePort() {
        return engine.getPort();
    }
    public void setTimePort(int value) throws TelteTixException {
        try {
            engine.setPort(value);
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }
    public String getTimeServer() {
        return engine.getServer();
    }
    public void setTimeServer(String value) throws TelteTixException {
        try {
            engine.setServer(value);
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }

    
    /**
     * A stored non-empty key is returned as is; otherwise a machine key is looked up and kept in
     * licenseKey.
     */
    public String getRuntimeLicense() {
      if (licenseKey != null && licenseKey.length() > 0) {
       return licenseKey;
      }
      // A failing lookup is ignored and leaves licenseKey unchanged.
      try { licenseKey = LicenseManager.checkMachineKey(43, Netclock.class, new int[1]); } catch(Exception e) { }

      // Never null: a missing key is returned as an empty string.
      return (licenseKey == null) ? "" : licenseKey;
    }

    
    /**
     * Null or empty input keeps the current key; "-" clears it, since it is first stored as a
     * non-empty value and then replaced by null.
     */
    public void setRuntimeLicense(String Value) {
      if (Value != null && Value.length() > 0) {
        licenseKey = Value;
      }
      if ("-".equals(Value)) {
        licenseKey = null;
      }
    }

    /**
     * On failure the message is logged and the exception rethrown, unless a context exists and the
     * message contains neither "code: N" nor "code: O"; in that case the evaluation dialog is
     * shown and the method returns normally.
     */
    private void checkLicense() {
        try {
            LicenseManager.checkRuntimeKey(43, Netclock.class, licenseKey);
        } catch (RuntimeException e) {
            android.util.Log.e("TelteTix 2020", e.getMessage());
            if (context == null) {
                throw e;
            } else if (!e.getMessage().contains("code: N") && !e.getMessage().contains("code: O")) {
                String message = "TelteTix 2020 (" + "Netclock component).\r\n";
                message += "This application uses an evaluation version of the component. You may test it for a period of 30 days as specified in the Licensing ";
                message += "Agreement.  Further use requires a license.  For more information, ";
                message += "please visit www.componentvendor.example.";
                showEvaluationDialog(message);

                evaluationNoticeShown = true;
            } else {
                throw e;
            }
        } finally {
            // Because the context is cleared here, only the first check can show the dialog; any
            // later failing check throws.
            context = null;
        }
    }

    /**
     * Blocks until OK is pressed when the calling thread had no Looper; on a thread with one, it
     * shows the non-cancelable dialog and returns at once.
     */
    private void showEvaluationDialog(final String message) {
        final boolean quitLooper = (android.os.Looper.myLooper() == null);
        if (quitLooper) android.os.Looper.prepare();

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        // Created after prepare so it binds to this thread's Looper; an Android Handler throws
        // when built on a thread without one.
        final android.os.Handler handler = new android.os.Handler();

        android.content.DialogInterface.OnClickListener o = new android.content.DialogInterface.OnClickListener(){
            @Override
            public void onClick(final DialogInterface di, int i) {
                di.dismiss();
                // Only a Looper prepared by this method is quit, which ends the loop() call below.
                if (quitLooper)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            android.os.Looper.myLooper().quit();
                        }
                    });
            }
        };
        builder.setMessage(message).setCancelable(false).setPositiveButton("OK", o);
        if (quitLooper) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
            android.os.Looper.loop();
            android.util.Log.d("SSL", "Out of looper!");
        } else {
            builder.show();
        }

    }

    /**
     * Every operation method repeats this pattern. A RuntimeException from checkLicense is not
     * caught here and leaves the flag false. The next call therefore checks again, by then with a
     * null context, and throws instead of showing a dialog.
     */
    public String config(String propName) throws TelteTixException {
        try {
           if (!evaluationNoticeShown)  {
                checkLicense();
                evaluationNoticeShown = true;
           }
            return engine.getConfigProperty(propName);
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }
    public void doEvents() throws TelteTixException {
        try {
           if (!evaluationNoticeShown)  {
                checkLicense();
                evaluationNoticeShown = true;
           }
            engine.pause();
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }

    public void getAndSetTime() throws TelteTixException {
        try {
           if (!evaluationNoticeShown)  {
                checkLicense();
                evaluationNoticeShown = true;
           }
            engine.getAndSetTime();
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }

    public void getTime() throws TelteTixException {
        try {
           if (!evaluationNoticeShown)  {
                checkLicense();
                evaluationNoticeShown = true;
           }
            engine.getTime();
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }

    public void interrupt() throws TelteTixException {
        try {
           if (!evaluationNoticeShown)  {
                checkLicense();
                evaluationNoticeShown = true;
           }
            engine.interrupt();
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }

    /**
     * Calls the engine's dispose, whereas dispose below calls closeOnce.
     */
    public void reset() throws TelteTixException {
        try {
           if (!evaluationNoticeShown)  {
                checkLicense();
                evaluationNoticeShown = true;
           }
            engine.dispose();
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }

    /**
     * No license check here; a null engine is skipped.
     */
    public void dispose() throws TelteTixException {
        try {
            if (engine != null) engine.closeOnce();
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }

    protected void finalize() throws Throwable {
        try {
            dispose();
        } finally {
            super.finalize();
        }
    }

    
    /**
     * Returns at once without a listener; otherwise wraps the code and description in a
     * NetclockErrorEvent.
     */
    public void fireError(int errorCode, String description) {
        if (eventListener == null) return;
        NetclockErrorEvent e = new NetclockErrorEvent(this);
        e.errorCode = errorCode;
        e.description = description;

        try {
            eventListener.error(e);
        } catch (Throwable t) {
            ProtocolException ex = new ProtocolException(t, -1,
                    "An unhandled error occurred in the Error event handler: " + t.getMessage());
            engine.setError(ex);
        }
    }

    /**
     * One listener only: adding replaces the previous one, and this code never throws
     * TooManyListenersException.
     */
    public synchronized void addNetclockEventListener(NetclockEventListener l) throws TooManyListenersException {
        eventListener = l;
    }

    /**
     * Clears the listener whatever argument is passed.
     */
    public synchronized void removeNetclockEventListener(NetclockEventListener l) {
        eventListener = null;
    }

}
