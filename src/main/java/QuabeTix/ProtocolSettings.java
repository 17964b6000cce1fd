/*
 * Holds a component's timeout, polling, threading, logging and session-recording settings, plus
 * the waiting logic built on them. The static block detects AWT, the OS name, the Android release
 * and the Java version once per class load, then picks a socket factory from the derived JDK
 * level. waitFor, waitRemaining, interruptWait and setTimeout share syncObject. A wait never
 * sleeps more than 20 ms per call and raises any pending error, and the deadline comes from
 * timeoutStartTime and timeoutValue. Recording writes sent and received bytes as expect/send
 * script lines to a file, a memory buffer or both.
 */
package QuabeTix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ProtocolSettings extends ProviderSettings {
    static final String[] LEVEL_NAMES = new String[]{"CLIENT", "SERVER", "INFO"};
    protected static NetworkFactory networkFactory = null;
    /**
     * Derived JDK level from 1 to 7. It chooses the socket factory and controls the custom event
     * queue default.
     */
    protected static int jdkVersion = 1;
    protected static String androidRelease = "";
    protected static double androidVersion = 0.0D;
    protected static String osName = null;
    private static boolean awtAvailable = true;
    protected boolean useDaemonThreads = true;
    protected ValueWithFlag task = null;
    protected int timeoutValue = 0;
    protected long timeoutStartTime = 0L;
    protected boolean absoluteTimeout = false;
    /**
     * Multiplier for timeoutValue: 1000 treats the timeout as seconds, and 1 (the
     * TimeoutInMilliseconds option) as milliseconds.
     */
    protected int timeoutInMilliseconds = 1000;
    protected int pollInterval = 0;
    protected long pollStartTime = 0L;
    protected Thread masterThread = null;
    /**
     * Earlier master threads saved by pushThread, restored in reverse order by popThread.
     */
    private Vector threadStack = new Vector();
    protected boolean synchronizeEvents = false;
    private boolean useMasterThread = true;
    private boolean guiAvailable = false;
    private boolean useCustomEventQueue = true;
    private String recordFile = "";
    private FileOutputStream recordStream = null;
    protected ByteBuilder recorder = null;
    private String threadCulture = "";
    private String threadUiCulture = "";
    private int logLevel = 1;

    static {
        try {
            // Class.forName returns a class or throws, so reaching the comparison means AWT is
            // present. An Error such as a linkage failure also counts as absent.
            awtAvailable = Class.forName("java.awt.EventQueue") != null;
        } catch (Exception e) {
            awtAvailable = false;
        } catch (Error e) {
            awtAvailable = false;
        }

        try {
            String osProperty = System.getProperty("os.name");
            osName = osProperty == null ? osProperty : osProperty.toLowerCase();
        } catch (Exception e) {
            osName = null;
        }

        String javaVersion = System.getProperty("java.version", "1.1");
        if (System.getProperty("java.vm.name").equals("Dalvik")) {
            try {
                androidRelease = (String)Class.forName("android.os.Build$VERSION").getField("RELEASE").get((Object)null);
                String release = androidRelease.trim();
                // Only the first dot is allowed, so "5.1.1" is cut at the second dot to "5.1". Any
                // failure leaves androidVersion at 0.0.
                int index = release.indexOf(".");

                // keep only the leading numeric part, e.g. "4.4" of "4.4W"
                for(int i = 0; i < release.length(); ++i) {
                    if (i != index && !Character.isDigit(release.charAt(i))) {
                        release = release.substring(0, i);
                        break;
                    }
                }

                androidVersion = Double.parseDouble(release);
            } catch (Exception e) {
                ;
            } catch (Error e) {
                ;
            }
        }

        // Version strings are compared as text: "1.6.0_45" gives 6, and "1.8" or "11" both give 7
        // because "11" sorts after "1.8". A Dalvik VM reporting version "0" gives 5.
        if (!javaVersion.equals("0") || !System.getProperty("java.vm.name").equals("Dalvik")) {
            if (javaVersion.compareTo("1.2") < 0) {
                jdkVersion = 1;
            } else if (javaVersion.compareTo("1.3") < 0) {
                jdkVersion = 2;
            } else if (javaVersion.compareTo("1.4") < 0) {
                jdkVersion = 3;
            } else if (javaVersion.compareTo("1.5") < 0) {
                jdkVersion = 4;
            } else if (javaVersion.compareTo("1.6") < 0) {
                jdkVersion = 5;
            } else if (javaVersion.compareTo("1.7") < 0) {
                jdkVersion = 6;
            } else if (javaVersion.compareTo("1.8") < 0) {
                jdkVersion = 7;
            } else {
                jdkVersion = 7;
            }
        } else {
            jdkVersion = 5;
        }

        initNetworkFactory(jdkVersion);
    }

    /**
     * GUI mode starts out equal to AWT availability. At JDK level 7 the custom event queue is off
     * by default.
     */
    ProtocolSettings(Object owner) {
        super(owner);

        try {
            this.setFallbackMode(awtAvailable);
            if (getJdkVersion() >= 7) {
                this.useCustomEventQueue = false;
            }
        } catch (ProtocolException e) {
            ;
        }

    }

    static int getJdkVersion() {
        return jdkVersion;
    }

    private static boolean checkJdkSupported(int version) {
        // A requested level above the running JDK is rejected with a message, and networkFactory then
        // stays null.
        boolean supported = version <= jdkVersion;
        if (!supported) {
            System.err.println("Cannot simulate JDK " + version + ". Current JDK is " + System.getProperty("java.version", "unknown") + ".");
        }

        return supported;
    }

    /**
     * Levels below 2 get DefaultSocketProvider, 2 and 3 get NetworkSocketFactory, and 4 or more
     * get PlatformSocketFactory. At class load the level passed is jdkVersion itself, so the check
     * passes.
     */
    private static void initNetworkFactory(int version) {
        if (checkJdkSupported(version)) {
            if (version < 2) {
                networkFactory = new DefaultSocketProvider();
            } else if (version < 4) {
                networkFactory = new NetworkSocketFactory();
            } else {
                networkFactory = new PlatformSocketFactory();
            }

        }
    }

    /**
     * Case-insensitive substring test: "Windows" matches an os.name of "windows 10". An unknown OS
     * name gives false.
     */
    static boolean isOsName(String name) {
        String lowered = name == null ? name : name.toLowerCase();
        return osName != null && osName.contains(lowered);
    }

    protected void setUseMasterThread(boolean b) {
        this.useMasterThread = b;
    }

    protected boolean isUseMasterThread() {
        return this.useMasterThread;
    }

    protected void setSynchronizeEvents(boolean b) {
        this.synchronizeEvents = b;
    }

    protected boolean isSynchronizeEvents() {
        return this.synchronizeEvents;
    }

    public int getLogLevel() {
        return this.logLevel;
    }

    public void setLogLevel(int v) {
        this.logLevel = v;
    }

    void ensureMasterThread() {
        if (this.useMasterThread) {
            this.pushThread(NetworkUtils.currentThread());
        }

    }

    /**
     * Pushing the current master thread again does nothing, so repeated ensureMasterThread calls
     * don't grow the stack. The saved previous value may be null.
     */
    void pushThread(Thread thread) {
        Thread prevThread = this.masterThread;
        if (prevThread != thread) {
            this.threadStack.addElement(prevThread);
            this.masterThread = thread;
        }

    }

    /**
     * With an empty stack, no master thread remains.
     */
    void popThread() {
        if (this.threadStack.size() > 0) {
            this.masterThread = (Thread)this.threadStack.elementAt(this.threadStack.size() - 1);
            this.threadStack.removeElementAt(this.threadStack.size() - 1);
        } else {
            this.masterThread = null;
        }

    }

    public String getThreadCulture() {
        return this.threadCulture;
    }

    public void setThreadCulture(String v) {
        this.threadCulture = v;
    }

    public String getThreadUiCulture() {
        return this.threadUiCulture;
    }

    public void setThreadUiCulture(String v) {
        this.threadUiCulture = v;
    }

    /**
     * For each known option, a name alone returns the current value as text, and a name with a
     * value sets it and returns "". Unknown names go to the parent class. RecordToString "on"
     * starts a new empty buffer and any other value discards it; reading it turns the captured
     * bytes into a string.
     */
    @Override
    protected String processConfigProperty(ConfigEntry config) throws ProtocolException {
        if (config.matchesName("AbsoluteTimeout")) {
            if (config.isNameOnly()) {
                return this.isAbsoluteTimeout() + "";
            }

            this.setAbsoluteTimeout(config.getBoolean());
        } else if (config.matchesName("UseMasterThread")) {
            if (config.isNameOnly()) {
                return this.isUseMasterThread() + "";
            }

            this.setUseMasterThread(config.getBoolean());
        } else if (config.matchesName("SynchronizeEvents")) {
            if (config.isNameOnly()) {
                return this.isSynchronizeEvents() + "";
            }

            this.setSynchronizeEvents(config.getBoolean());
        } else if (config.matchesName("TimeoutInMilliseconds")) {
            if (config.isNameOnly()) {
                return "" + (this.timeoutInMilliseconds == 1);
            }

            this.timeoutInMilliseconds = config.getBoolean() ? 1 : 1000;
        } else if (config.matchesName("GuiAvailable")) {
            if (config.isNameOnly()) {
                return this.isReusable() + "";
            }

            this.setFallbackMode(config.getBoolean());
        } else if (config.matchesName("RecordToFile")) {
            if (config.isNameOnly()) {
                return this.getRecordFile();
            }

            this.setRecordFile(config.getRawValue());
        } else if (config.matchesName("RecordToString")) {
            if (config.isNameOnly()) {
                return this.recorder != null ? StringUtil.bytesToString(this.recorder.toArray()) : "";
            }

            if (StringUtil.equalsIgnoreCase(config.getValue(), "on")) {
                this.recorder = new ByteBuilder();
            } else {
                this.recorder = null;
            }
        } else if (config.matchesName("UseCustomAWTEventQueue")) {
            if (config.isNameOnly()) {
                return this.isUseCustomEventQueue() + "";
            }

            this.setUseCustomEventQueue(config.getBoolean());
        } else if (config.matchesName("ThreadCulture")) {
            if (config.isNameOnly()) {
                return this.getThreadCulture();
            }

            this.setThreadCulture(config.getRawValue());
        } else if (config.matchesName("ThreadUICulture")) {
            if (config.isNameOnly()) {
                return this.getThreadUiCulture();
            }

            this.setThreadUiCulture(config.getRawValue());
        } else if (config.matchesName("UseDaemonThreads")) {
            if (config.isNameOnly()) {
                return this.useDaemonThreads + "";
            }

            this.useDaemonThreads = config.getBoolean();
        } else {
            if (!config.matchesName("LogLevel")) {
                return super.processConfigProperty(config);
            }

            if (config.isNameOnly()) {
                return this.getLogLevel() + "";
            }

            this.setLogLevel(config.getInteger());
        }

        return "";
    }

    public void setAbsoluteTimeout(boolean v) {
        this.absoluteTimeout = v;
    }

    public boolean isAbsoluteTimeout() {
        return this.absoluteTimeout;
    }

    public void setRecordFile(String v) {
        this.recordFile = v;
    }

    public String getRecordFile() {
        return this.recordFile;
    }

    /**
     * Clamping to 2147483 keeps timeoutValue * 1000 at 2147483000, below Integer.MAX_VALUE.
     * Waiters are woken so they re-check against the new value.
     */
    public void setTimeout(int timeout) {
        synchronized(this.syncObject) {
            this.timeoutValue = timeout > 2147483 ? 2147483 : timeout;
            NetworkUtils.notifyAllWaiters(this.syncObject);
        }
    }

    public int getTimeout() {
        return this.timeoutValue;
    }

    public void setPollInterval(int v) {
        this.pollInterval = v;
        this.updatePollTime();
    }

    public int getPollInterval() {
        return this.pollInterval;
    }

    public boolean isUseCustomEventQueue() {
        return this.useCustomEventQueue;
    }

    public void setUseCustomEventQueue(boolean v) {
        this.useCustomEventQueue = v;
    }

    /**
     * Starts a new timed operation: it claims the master thread when events are synchronized,
     * restarts both timers and clears any stored error.
     */
    void resetWaiter() {
        synchronized(this.syncObject) {
            if (this.synchronizeEvents) {
                this.ensureMasterThread();
            }

            this.updateStartTime();
            this.error = null;
        }
    }

    void updateStartTime() {
        this.updatePollTime();
        // A timeout of 0 leaves the start time at 0, which waitRemaining reads as no deadline.
        this.timeoutStartTime = this.timeoutValue == 0 ? 0L : System.currentTimeMillis();
    }

    void updatePollTime() {
        this.pollStartTime = this.pollInterval == 0 ? 0L : System.currentTimeMillis();
    }

    public void interrupt() throws ProtocolException {
        this.interruptWait();
    }

    void interruptWait() {
        synchronized(this.syncObject) {
            this.setError(new ProtocolException(301, "Interrupted."));
            NetworkUtils.notifyAllWaiters(this.syncObject);
        }
    }

    @Override
    public void onFinished(boolean current) {
        if (current && !this.finished) {
            this.interruptWait();
        }

    }

    @Override
    public void setFallbackMode(boolean v) throws ProtocolException {
        synchronized(this.syncObject) {
            this.guiAvailable = v;
        }
    }

    @Override
    public boolean isReusable() {
        return this.guiAvailable;
    }

    /**
     * Each transfer restarts the poll timer. Unless the timeout is absolute, it also restarts the
     * timeout, so the timeout then measures inactivity rather than total time.
     */
    public void onTransfer(int count) {
        this.updatePollTime();
        if (!this.absoluteTimeout && this.timeoutStartTime != 0L) {
            this.updateStartTime();
        }

    }

    public void pause() throws ProtocolException {
        this.waitFor(50);
    }

    /**
     * Remaining time is start + timeout * unit - now. For example, a start at 10000 ms, a 5-second
     * timeout and now 13000 give 2000, of which waitFor sleeps at most 20 ms. Past the deadline
     * the value is negative and waitFor throws 201. With no deadline it asks for 100 ms.
     */
    void waitRemaining() throws ProtocolException {
        long startTime = this.timeoutStartTime;
        this.waitFor(startTime == 0L ? 100 : (int)(startTime + (long)(this.timeoutValue * this.timeoutInMilliseconds) - System.currentTimeMillis()));
    }

    /**
     * A negative time means the deadline has passed. Pending errors are raised both before and
     * after the sleep, so an interrupt during the wait surfaces at once. In GUI mode
     * Settings.apply runs before sleeping. Sleeps are capped at 20 ms so callers loop, and 0 does
     * not sleep at all.
     */
    void waitFor(int millis) throws ProtocolException {
        synchronized(this.syncObject) {
            if (millis < 0) {
                throw new ProtocolException(201, "Timeout.");
            } else {
                this.throwPendingError();
                if (this.guiAvailable) {
                    Settings.apply(this);
                }

                if (millis > 0) {
                    NetworkUtils.waitFor(this.syncObject, millis > 20 ? 20 : millis);
                }

                this.throwPendingError();
            }
        }
    }

    /**
     * Any earlier file is closed first, then the record file is opened in append mode; the
     * in-memory buffer is emptied.
     */
    void openRecord() {
        this.closeRecord();
        if (this.recordFile.length() > 0) {
            try {
                this.recordStream = new FileOutputStream(this.recordFile, true);
            } catch (IOException e) {
                throw new ProtocolException(303, "Error opening file specified by RecordToFile.");
            }
        }

        if (this.recorder != null) {
            this.recorder.reset();
        }

    }

    /**
     * The stream is set to null in finally, so a failed close is not retried.
     */
    void closeRecord() {
        if (this.recordStream != null) {
            try {
                this.recordStream.close();
            } catch (IOException e) {
                ;
            } finally {
                this.recordStream = null;
            }
        }

    }

    void writeRecord(byte[] rec) {
        if (this.recordStream != null) {
            try {
                this.recordStream.write(rec);
            } catch (IOException e) {
                throw new ProtocolException(304, "Error writing recorded data to file.");
            }
        }

        if (this.recorder != null) {
            this.recorder.append(rec);
        }

    }

    void recordScript(int direction, byte[] data, int offset, int count) {
        this.recordScriptWith(direction, data, offset, count, "");
    }

    /**
     * Direction 0 writes received data as an expect -exact line, and 1 writes sent data as a send
     * -nonewline line; other directions write nothing. Nothing is recorded without a destination,
     * or when count is 0 and text is empty.
     */
    void recordScriptWith(int direction, byte[] data, int offset, int count, String text) {
        if ((this.recordStream != null || this.recorder != null) && (count > 0 || text.length() > 0)) {
            switch(direction) {
            case 0:
                this.writeRecord(StringUtil.toBytes("\r\nexpect -exact \""));
                this.writeEscaped(StringUtil.copyRange(data, offset, count));
                this.writeEscaped(StringUtil.toBytes(text));
                this.writeRecord(StringUtil.toBytes("\"\r\n"));
                break;
            case 1:
                this.writeRecord(StringUtil.toBytes("\r\nsend -nonewline \""));
                this.writeEscaped(StringUtil.copyRange(data, offset, count));
                this.writeEscaped(StringUtil.toBytes(text));
                this.writeRecord(StringUtil.toBytes("\"\r\n"));
            }

        }
    }

    void writeEscaped(byte[] buf) {
        byte[] single = new byte[1];

        for(int i = 0; i < buf.length; ++i) {
            char ch = (char)buf[i];
            // CR and LF pass through unchanged, and the chosen specials get a backslash. Byte 0x1B
            // becomes "\033", and byte 0xFF becomes "\377", since the shifts and masks keep three
            // octal digits even for negative bytes.
            if (ch != '\n' && ch != '\r' && (ch < ' ' || ch > 'z')) {
                // non-printable bytes are written as a backslash and three octal digits
                this.writeRecord(StringUtil.toBytes("\\" + (buf[i] >> 6 & 3) + (buf[i] >> 3 & 7) + (buf[i] & 7)));
            } else {
                if (ch == '\\' || ch == '$' || ch == '"' || ch == '{' || ch == '}' || ch == '[' || ch == ']') {
                    this.writeRecord(StringUtil.toBytes("\\"));
                }

                single[0] = buf[i];
                this.writeRecord(single);
            }
        }

    }
}
