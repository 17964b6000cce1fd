/*
 * Wraps a MultiFormatCodec engine that encodes or decodes data in the format chosen by one of the
 * fmt constants, working from byte buffers, file paths or streams. Properties forward to the
 * engine, and setters rewrap its ProtocolException as TelteTixException. As in Netclock, operation
 * methods and the stream setters run a license check guarded by evaluationNoticeShown, which may
 * block on a modal dialog when a Context was given. Progress and error callbacks reach at most one
 * NetcodeEventListener, and a handler that throws is recorded on the engine instead of reaching
 * the caller.
 */
package teltetix;

import QuabeTix.StringUtil;
import QuabeTix.LicenseManager;
import QuabeTix.MultiFormatCodec;
import QuabeTix.ProgressListener2;
import QuabeTix.ProtocolException;

import android.content.DialogInterface;

import java.util.TooManyListenersException;

public class Netcode implements ProgressListener2, java.io.Serializable
 {
    private transient String scratchText = null;

    /**
     * Holds all codec state; the wrapper adds only license fields, the context and the listener.
     */
    private MultiFormatCodec engine = null;
    /**
     * Transient: after deserialization no listener is set, and both fire methods return
     * immediately.
     */
    private transient NetcodeEventListener eventListener = null;
    private String licenseKey = null;
    /**
     * While false, each operation method and both stream setters call checkLicense before using
     * the engine.
     */
    private boolean evaluationNoticeShown = false;
    /**
     * Used only for the evaluation dialog; checkLicense nulls it after its first run.
     */
    private android.content.Context context;

    public void setAbout(String value) { }
    public String getAbout() {
        return AboutPropertyEditor.getAboutText();
    }

    /** Fields for constant values */
    public static final int fmtUUEncode = 0;
    /**
     * Format codes for setFormat, 0 to 16; the constructor selects fmtUUEncode (0).
     */
    public static final int fmtBase64 = 1;
    public static final int fmtQP = 2;
    public static final int fmtURL = 3;
    public static final int fmtJIS = 4;
    public static final int fmtYEncode = 5;
    public static final int fmtMD5Hash = 6;
    public static final int fmtSHA1Hash = 7;
    public static final int fmtHex = 8;
    public static final int fmtHTML = 9;
    public static final int fmtHMAC = 10;
    public static final int fmtUTF8 = 11;
    public static final int fmtUTF7 = 12;
    public static final int fmtBase32 = 13;
    public static final int fmtBase64URL = 14;
    public static final int fmtSHA256Hash = 15;
    public static final int fmtPunycode = 16;

    /**
     * Either argument may be null; without a context, a failed license check throws instead of
     * showing a dialog.
     */
    public Netcode(android.content.Context context, String licenseKey) {
        this.licenseKey = licenseKey;
        this.context = context;

        try {
            engine = new MultiFormatCodec(this, this);

            // The disabled flag is raised while defaults are applied and lowered after the try, so
            // it is cleared even if a setter throws and the later defaults are skipped.
            engine.disabled = true;

            if (engine.isReusable()) {
                // Fallback mode is enabled only when the constructing thread already has a Looper.
                engine.setFallbackMode(android.os.Looper.myLooper() != null);
            }

            // Defaults: empty paths and file name, UUEncode, file mode "0755", no overwriting and
            // a progress step of 1.
            engine.setOutputPath("");
            engine.setInputPath("");
            engine.setFileName("");
            engine.setFormat(fmtUUEncode);
            engine.setFileMode("0755");
            engine.setOverwrite(false);
            engine.setProgressStep(1);
        } catch (ProtocolException e) { }

        engine.disabled = false;
    }

    public Netcode() {
        this(null, null);
    }
    public Netcode(String licenseKey) { this(null, licenseKey); }
    public Netcode(android.content.Context context) { this(context, null); }

    /**
     * Decoded data is the engine's encode buffer and encoded data its decode buffer; the file
     * paths map the same way, with decoded to output and encoded to input.
     */
    public byte[] getDecodedData() {
        return engine.getEncodeBuffer();
    }
    public void setDecodedData(byte[] value) throws TelteTixException {
        try {
            // A non-null array is cloned, so later changes to the caller's array do not reach the
            // engine.
            engine.setEncodeBuffer((value != null) ? value.clone() : null);
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }
    public String getDecodedFile() {
        return engine.getOutputPath();
    }
    public void setDecodedFile(String value) throws TelteTixException {
        try {
            engine.setOutputPath(value);
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }
    public byte[] getEncodedData() {
        return engine.getDecodeBuffer();
    }
    public void setEncodedData(byte[] value) throws TelteTixException {
        try {
            engine.setDecodeBuffer((value != null) ? value.clone() : null);
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }
    public String getEncodedFile() {
        return engine.getInputPath();
    }
    public void setEncodedFile(String value) throws TelteTixException {
        try {
            engine.setInputPath(value);
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }
    public int getFileCnt() {
        return engine.getResultCount();
    }
    public String getFileName() {
        return engine.getFileName();
    }
    public void setFileName(String value) throws TelteTixException {
        try {
            engine.setFileName(value);
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }
    public int getFormat() {
        return engine.getFormat();
    }
    public void setFormat(int value) throws TelteTixException {
        try {
            engine.setFormat(value);
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }
    public String getMode() {
        return engine.getFileMode();
    }
    public void setMode(String value) throws TelteTixException {
        try {
            engine.setFileMode(value);
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }
    public boolean isOverwrite() {
        return engine.isOverwrite();
    }
    public void setOverwrite(boolean value) throws TelteTixException {
        try {
            engine.setOverwrite(value);
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }
    public int getProgressStep() {
        return engine.getProgressStep();
    }
    public void setProgressStep(int value) throws TelteTixException {
        try {
            engine.setProgressStep(value);
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }

    
    /**
     * Passes the value, count and index to StringUtil.copyRange in that order.
     */
    public void setDecodedData(byte[] value, int count, int index) throws TelteTixException {
        try {
            engine.setEncodeBuffer(StringUtil.copyRange(value, count, index));
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }
    public void setDecodedData(String value) throws TelteTixException {
        try {
            // getBytes uses the platform default charset; a null value throws
            // NullPointerException, which is not wrapped.
            engine.setEncodeBuffer(value.getBytes());
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }
    public void setEncodedData(byte[] value, int count, int index) throws TelteTixException {
        try {
            engine.setDecodeBuffer(StringUtil.copyRange(value, count, index));
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }
    public void setEncodedData(String value) throws TelteTixException {
        try {
            // Same conversion and null behavior, but into the decode buffer.
            engine.setDecodeBuffer(value.getBytes());
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }

    
    /**
     * A stored non-empty key is returned as is; otherwise a machine key is looked up and kept in
     * licenseKey, or an empty string is returned if there is none.
     */
    public String getRuntimeLicense() {
      if (licenseKey != null && licenseKey.length() > 0) {
       return licenseKey;
      }
      // A failing lookup is ignored and leaves licenseKey unchanged.
      try { licenseKey = LicenseManager.checkMachineKey(14, Netcode.class, new int[1]); } catch(Exception e) { }

      return (licenseKey == null) ? "" : licenseKey;
    }

    
    /**
     * Null or empty input keeps the current key; "-" clears it, since it is first stored as a
     * non-empty value and then set to null.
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
     * message contains neither "code: N" nor "code: O". In that case the evaluation dialog is
     * shown, and the method returns normally with the notice marked as shown.
     */
    private void checkLicense() {
        try {
            LicenseManager.checkRuntimeKey(14, Netcode.class, licenseKey);
        } catch (RuntimeException e) {
            android.util.Log.e("TelteTix 2020", e.getMessage());
            if (context == null) {
                throw e;
            } else if (!e.getMessage().contains("code: N") && !e.getMessage().contains("code: O")) {
                String message = "TelteTix 2020 (" + "Netcode component).\r\n";
                message += "This application uses an evaluation version of the component. You may test it for a period of 30 days as specified in the Licensing ";
                message += "Agreement.  Further use requires a license.  For more information, ";
                message += "please visit www.componentvendor.example.";
                showEvaluationDialog(message);

                evaluationNoticeShown = true;
            } else {
                throw e;
            }
        } finally {
            // Clearing the context means only the first check can show the dialog; any later
            // failing check throws.
            context = null;
        }
    }

    /**
     * When the calling thread has no Looper, this prepares one, posts the dialog onto it and runs
     * loop(), so it returns only after OK is pressed; otherwise it shows the dialog and returns at
     * once.
     */
    private void showEvaluationDialog(final String message) {
        final boolean quitLooper = (android.os.Looper.myLooper() == null);
        if (quitLooper) android.os.Looper.prepare();

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        // Built after prepare so it binds to this thread's Looper; an Android Handler throws
        // without one.
        final android.os.Handler handler = new android.os.Handler();

        android.content.DialogInterface.OnClickListener o = new android.content.DialogInterface.OnClickListener(){
            @Override
            public void onClick(final DialogInterface di, int i) {
                di.dismiss();
                // Only a Looper prepared by this method is quit, ending the loop() call below.
                if (quitLooper)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            android.os.Looper.myLooper().quit();
                        }
                    });
            }
        };
        // Not cancelable, so only the OK button closes it.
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
     * Every operation method repeats this check. A RuntimeException from checkLicense is not
     * caught here and leaves the flag false. The next call then checks again with the context
     * already cleared, so it throws rather than showing a dialog.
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
    public void decode() throws TelteTixException {
        try {
           if (!evaluationNoticeShown)  {
                checkLicense();
                evaluationNoticeShown = true;
           }
            engine.decode();
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }

    public void encode() throws TelteTixException {
        try {
           if (!evaluationNoticeShown)  {
                checkLicense();
                evaluationNoticeShown = true;
           }
           engine.encode();
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }

    public void reset() throws TelteTixException {
        try {
           if (!evaluationNoticeShown)  {
                checkLicense();
                evaluationNoticeShown = true;
           }
            // Calls the engine's reset, while resetData below calls clearData; both go through the
            // license check.
            engine.reset();
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }

    public void resetData() throws TelteTixException {
        try {
           if (!evaluationNoticeShown)  {
                checkLicense();
                evaluationNoticeShown = true;
           }
            engine.clearData();
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }

    /**
     * Unlike the property setters, the stream setters run the license check before handing the
     * stream over.
     */
    public void setInputStream(java.io.InputStream value) throws TelteTixException {
        try {
           if (!evaluationNoticeShown)  {
                checkLicense();
                evaluationNoticeShown = true;
           }
            engine.setInputStream(value);
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }

    public void setOutputStream(java.io.OutputStream value) throws TelteTixException {
        try {
           if (!evaluationNoticeShown)  {
                checkLicense();
                evaluationNoticeShown = true;
           }
            engine.setOutputStream(value);
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }

    /**
     * Skips the license check; closes the engine through closeOnce when it exists.
     */
    public void dispose() throws TelteTixException {
        try {
            if (engine != null) engine.closeOnce();
        } catch (ProtocolException e) { throw new TelteTixException(e); }
    }

    /**
     * Closes the engine on collection; super.finalize runs even if dispose throws.
     */
    protected void finalize() throws Throwable {
        try {
            dispose();
        } finally {
            super.finalize();
        }
    }

    
    /**
     * Returns at once with no listener; otherwise delivers a NetcodeErrorEvent carrying the code
     * and description.
     */
    public void fireError(int errorCode, String description) {
        if (eventListener == null) return;
        NetcodeErrorEvent e = new NetcodeErrorEvent(this);
        e.errorCode = errorCode;
        e.description = description;

        try {
            eventListener.error(e);
        } catch (Throwable t) {
            // A throwing error handler is wrapped as a ProtocolException with code -1 and recorded
            // on the engine, not passed to the caller.
            ProtocolException ex = new ProtocolException(t, -1,
                    "An unhandled error occurred in the Error event handler: " + t.getMessage());
            engine.setError(ex);
        }
    }
    
    /**
     * Delivers percentDone in a NetcodeProgressEvent; returns at once when no listener is set.
     */
    public void fireProgress(int percentDone) {
        if (eventListener == null) return;
        NetcodeProgressEvent e = new NetcodeProgressEvent(this);
        e.percentDone = percentDone;

        try {
            eventListener.progress(e);
        } catch (Throwable t) {
            // A throwing progress handler is wrapped as a ProtocolException. Its code and message
            // are reported to the same listener's error method, and the exception is then recorded
            // on the engine.
            ProtocolException ex = new ProtocolException(t, -1,
                    "An unhandled error occurred in the Progress event handler: " + t.getMessage());
            NetcodeErrorEvent errorEvent = new NetcodeErrorEvent(this);
            errorEvent.errorCode = ex.getErrorCode();
            errorEvent.description = ex.getMessage();
            eventListener.error(errorEvent);

            engine.setError(ex);
        }
    }
    
    /**
     * Keeps one listener: adding replaces any earlier one, and this code never throws
     * TooManyListenersException.
     */
    public synchronized void addNetcodeEventListener(NetcodeEventListener l) throws TooManyListenersException {
        eventListener = l;
    }

    /**
     * Clears the listener regardless of the argument.
     */
    public synchronized void removeNetcodeEventListener(NetcodeEventListener l) {
        eventListener = null;
    }

}
