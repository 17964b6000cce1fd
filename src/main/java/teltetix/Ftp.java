/*
 * Exposes an FTP client as bean-style properties and operations that all forward to one FtpEngine
 * built in the constructor, turning each ProtocolException from a setter or operation into a
 * TelteTixException. The engine also gets this object as its callback target: each fire method
 * copies the callback arguments into a new event object and hands it to the single registered
 * FtpEventListener. Operation methods share the evalNoticeShown flag, so the runtime license check
 * runs before the first of them that succeeds. When a Context was supplied, that check can show a
 * blocking evaluation dialog. Plain property getters and setters never run the check.
 */
package teltetix;

import QuabeTix.CertHandle;
import QuabeTix.DirListingListener;
import QuabeTix.FirewallSettings;
import QuabeTix.FtpEngine;
import QuabeTix.LicenseManager;
import QuabeTix.ProtocolException;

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
 * Thin wrapper that forwards every property and method to an FtpEngine and receives its callbacks
 * through DirListingListener. Engine ProtocolExceptions are rethrown as TelteTixException.
 */
public class Ftp implements DirListingListener, Serializable
{
	/**
	 * SSL start-mode values for setSSLStartMode; the constructor starts the engine at sslNone.
	 */
	public static final int sslAutomatic = 0;
	public static final int sslImplicit = 1;
	public static final int sslExplicit = 2;
	public static final int sslNone = 3;
	/**
	 * Transfer-mode values for setTransferMode; the constructor starts the engine at tmDefault.
	 */
	public static final int tmASCII = 1;
	public static final int tmBinary = 2;
	public static final int tmDefault = 0;
	
	private transient String sessionKey = null;

	/**
	 * Returns the text from AboutPropertyEditor; the setter below accepts a value and discards it,
	 * so the about text cannot be changed through this object.
	 */
	public String getAbout()
	{
		try
		{
			return AboutPropertyEditor.getAboutText();
		}
		finally
		{
		}
	}
	
	public void setAbout(String about)
	{
	}

	/**
	 * The one engine that every property and operation forwards to; it is created in the
	 * constructor and is also handed this object as its callback target.
	 */
	private FtpEngine engine = null;
	/**
	 * Only one listener is held at a time. Being transient, it is not written when this object is
	 * serialized, so a deserialized instance dispatches no events until a listener is added again.
	 */
	private transient FtpEventListener eventListener = null;
	/**
	 * Runtime license key; when null or empty, getRuntimeLicense asks LicenseManager for a machine
	 * key instead.
	 */
	private String licenseKey = null;
	/**
	 * Set after the first operation call gets past checkLicense, so later operations skip the
	 * check. It stays false when checkLicense throws, so the next operation checks again.
	 */
	private boolean evalNoticeShown = false;
	/**
	 * Used only to build the evaluation dialog; checkLicense sets it to null after its first run,
	 * whatever the outcome.
	 */
	private Context context;

	/**
	 * Builds the engine and applies defaults: empty strings for account, files, host, path,
	 * password and user; no overwrite; passive mode; SSL start mode sslNone; a timeout of 60; and
	 * the default transfer mode. A ProtocolException from any setter is swallowed, which skips the
	 * remaining defaults in that block but still finishes construction.
	 */
	public Ftp(Context context, String key)
	{
		licenseKey = key;
		this.context = context;
		try
		{
			engine = new FtpEngine(this, this);

			 // The engine's disabled flag stays set while the defaults are applied. It is cleared
			 // after the try, outside it, so it is reset even when a setter threw.
			 engine.disabled = true;
			 // Tells the engine whether the constructing thread has an Android Looper, but only
			 // when the engine reports that it can use one.
			 if (engine.supportsLooper())
				 engine.setHasLooper(Looper.myLooper() != null);
			 
			engine.setAccount("");
			engine.setLocalFile("");
			engine.setOverwrite(false);
			engine.setPassive(true);
			engine.setPassword("");
			engine.setRemoteFile("");
			engine.setRemoteHost("");
			engine.setRemotePath("");
			engine.setSSLStartMode(Ftp.sslNone);
			engine.setTimeout(60);
			engine.setTransferMode(Ftp.tmDefault);
			engine.setUser("");
			 
		}
		catch (ProtocolException e)
		{
			
		}
		engine.disabled = false;
	}

	/**
	 * The convenience constructors pass null for whichever of context and key is not given; with
	 * no context, a failed license check throws instead of showing a dialog.
	 */
	public Ftp() 
	{
		this(null, null);
	}
	
	public Ftp(Context context) 
	{
		this(context, null);
	}
	
	public Ftp(String key) 
	{
		this(null, key);
	}

	public String getAccount()
	{
		try
		{
			return engine.getAccount();
		}
		finally
		{
		}
	}

	public void setAccount(String account) throws TelteTixException
	{
		try
		{
			engine.setAccount(account);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	public void setCommand(String command) throws TelteTixException
	{
		try
		{
			engine.setCommand(command);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	public boolean isConnected()
	{
		try
		{
			return engine.isConnected();
		}
		finally
		{
		}
	}

	public void setConnected(boolean connected) throws TelteTixException
	{
		try
		{
			engine.setConnected(connected);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	/**
	 * Wraps the engine's listing in a new DirEntryList on every call.
	 */
	public DirEntryList getDirList()
	{
		try
		{
			return new DirEntryList(engine.getDirList(), true);
		}
		finally
		{
		}
	}

	public boolean isFileExists()
	{
		try
		{
			return engine.isFileExists();
		}
		finally
		{
		}
	}

	public long getFileSize()
	{
		try
		{
			return engine.getFileSize();
		}
		finally
		{
		}
	}

	public String getFileTime()
	{
		try
		{
			return engine.getFileTime();
		}
		finally
		{
		}
	}

	/**
	 * Each call wraps the engine's current firewall settings in a new Firewall, or returns null
	 * when the engine has none.
	 */
	public Firewall getFirewall()
	{
		try
		{
			FirewallSettings k = engine.getFirewall();
			return (k != null) ? new Firewall(k) : null;
		}
		finally
		{
		}
	}

	/**
	 * Passes the wrapped FirewallSettings to the engine; a null Firewall is forwarded as null
	 * instead of being dereferenced.
	 */
	public void setFirewall(Firewall firewall) throws TelteTixException
	{
		try
		{
			engine.setFirewall((firewall != null) ? firewall.getCore() : null);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	public boolean isIdle()
	{
		try
		{
			return engine.isIdle();
		}
		finally
		{
		}
	}

	public String getLastReply()
	{
		try
		{
			return engine.getLastReply();
		}
		finally
		{
		}
	}

	public String getLocalFile()
	{
		try
		{
			return engine.getLocalFile();
		}
		finally
		{
		}
	}

	public void setLocalFile(String localFile) throws TelteTixException
	{
		try
		{
			engine.setLocalFile(localFile);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	public String getLocalHost()
	{
		try
		{
			return engine.getLocalHost();
		}
		finally
		{
		}
	}

	public void setLocalHost(String localhost) throws TelteTixException
	{
		try
		{
			engine.setLocalHost(localhost);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	public boolean isOverwrite()
	{
		try
		{
			return engine.isOverwrite();
		}
		finally
		{
		}
	}

	public void setOverwrite(boolean overwrite) throws TelteTixException
	{
		try
		{
			engine.setOverwrite(overwrite);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	public boolean isPassive()
	{
		try
		{
			return engine.isPassive();
		}
		finally
		{
		}
	}

	public void setPassive(boolean passive) throws TelteTixException
	{
		try
		{
			engine.setPassive(passive);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	public String getPassword()
	{
		try
		{
			return engine.getPassword();
		}
		finally
		{
		}
	}

	public void setPassword(String password) throws TelteTixException
	{
		try
		{
			engine.setPassword(password);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	public String getRemoteFile()
	{
		try
		{
			return engine.getRemoteFile();
		}
		finally
		{
		}
	}

	public void setRemoteFile(String remoteFile) throws TelteTixException
	{
		try
		{
			engine.setRemoteFile(remoteFile);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	public String getRemoteHost()
	{
		try
		{
			return engine.getRemoteHost();
		}
		finally
		{
		}
	}

	public void setRemoteHost(String remoteHost) throws TelteTixException
	{
		try
		{
			engine.setRemoteHost(remoteHost);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	public String getRemotePath()
	{
		try
		{
			return engine.getRemotePath();
		}
		finally
		{
		}
	}

	public void setRemotePath(String remotePath) throws TelteTixException
	{
		try
		{
			engine.setRemotePath(remotePath);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	public int getRemotePort()
	{
		try
		{
			return engine.getRemotePort();
		}
		finally
		{
		}
	}

	public void setRemotePort(int remotePort) throws TelteTixException
	{
		try
		{
			engine.setRemotePort(remotePort);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	/**
	 * Same pattern as getFirewall: each call returns a new Certificate around the engine's
	 * CertHandle, or null.
	 */
	public Certificate getSSLAcceptServerCert()
	{
		try
		{
			CertHandle k = engine.getSSLAcceptServerCert();
			return (k != null) ? new Certificate(k) : null;
		}
		finally
		{
		}
	}

	/**
	 * A null Certificate is forwarded as a null handle instead of being dereferenced.
	 */
	public void setSSLAcceptServerCert(Certificate sSLAcceptServerCert) throws TelteTixException
	{
		try
		{
			engine.setSSLAcceptServerCert((sSLAcceptServerCert != null) ? sSLAcceptServerCert.getDelegate() : null);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	public Certificate getSSLCert()
	{
		try
		{
			CertHandle k = engine.getSSLCert();
			return (k != null) ? new Certificate(k) : null;
		}
		finally
		{
		}
	}

	public void setSSLCert(Certificate sSLCert) throws TelteTixException
	{
		try
		{
			engine.setSSLCert((sSLCert != null) ? sSLCert.getDelegate() : null);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	public boolean isSSLEnabled()
	{
		try
		{
			return engine.isSSLEnabled();
		}
		finally
		{
		}
	}

	public void setSSLEnabled(boolean sSLEnabled) throws TelteTixException
	{
		try
		{
			engine.setSSLEnabled(sSLEnabled);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	/**
	 * Read-only: the class has no setter for the server certificate.
	 */
	public Certificate getSSLServerCert()
	{
		try
		{
			CertHandle k = engine.getSSLServerCert();
			return (k != null) ? new Certificate(k) : null;
		}
		finally
		{
		}
	}

	public int getSSLStartMode()
	{
		try
		{
			return engine.getSSLStartMode();
		}
		finally
		{
		}
	}

	/**
	 * Expects one of the ssl constants above; the value goes to the engine without being checked
	 * here.
	 */
	public void setSSLStartMode(int sSLStartMode) throws TelteTixException
	{
		try
		{
			engine.setSSLStartMode(sSLStartMode);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	public String getStartByte()
	{
		try
		{
			return engine.getStartByte();
		}
		finally
		{
		}
	}

	public void setStartByte(String startByte) throws TelteTixException
	{
		try
		{
			engine.setStartByte(startByte);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	public int getTimeout()
	{
		try
		{
			return engine.getTimeout();
		}
		finally
		{
		}
	}

	public void setTimeout(int timeout) throws TelteTixException
	{
		try
		{
			engine.setTimeout(timeout);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	public int getTransferMode()
	{
		try
		{
			return engine.getTransferMode();
		}
		finally
		{
		}
	}

	/**
	 * Expects one of the tm constants above; the value is forwarded unchecked.
	 */
	public void setTransferMode(int transferMode) throws TelteTixException
	{
		try
		{
			engine.setTransferMode(transferMode);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	public String getUser()
	{
		try
		{
			return engine.getUser();
		}
		finally
		{
		}
	}

	public void setUser(String user) throws TelteTixException
	{
		try
		{
			engine.setUser(user);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}

	/**
	 * Returns the stored key when it is non-empty. Otherwise it asks LicenseManager for a machine
	 * key, stores whatever comes back, and returns "" if that is null. An exception from the
	 * lookup is ignored, which leaves the previous key in place.
	 */
	public String getRuntimeLicense()
	{
		try
		{
			 if (licenseKey != null) 
			  {
			   if (licenseKey.length() > 0) 
			   {
			    return licenseKey;
			   }
			  }
			  try {
			   licenseKey = LicenseManager.checkMachineKey(17, Ftp.class, new int[1]);
			  } catch (Exception e) { 
			   
			  }
			  if(licenseKey ==null) {return "";}
			  return licenseKey;
		}
		finally
		{
		}
	}

	/**
	 * A non-empty key replaces the stored one, and "-" clears it back to null; null and "" are
	 * ignored. For "-", the first branch stores it because its length is 1, then the second branch
	 * sets the field to null.
	 */
	public void setRuntimeLicense(String key)
	{
		try
		{
			 if (key != null) 
			  {
			   if (key.length() > 0) 
			   {
			    licenseKey = key;
			   }
			  }
			  if ("-".equals(key)) 
			  {
			   licenseKey = null;
			  }
			  
		}
		finally
		{
		}
	}

	/**
	 * Checks the stored key with LicenseManager. On a RuntimeException it logs the message. The
	 * exception is rethrown when there is no context, or when the message contains either of the
	 * two matched code strings; otherwise the evaluation dialog is shown and evalNoticeShown is
	 * set.
	 */
	private void checkLicense()
	{
		try
		{
			 try 
			  {
				  LicenseManager.checkRuntimeKey(17, Ftp.class, licenseKey);
			  } 
			  catch (RuntimeException e) 
			  {
			   Log.e("TelteTix 2020", e.getMessage());
			   // Example: with a context and a message containing neither code string, the dialog
			   // is shown and this method returns normally. The finally then sets context to null,
			   // so any later failing check on this instance takes the rethrow path.
			   if (context != null)
			   {
				   if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O"))
					   throw e;
				   
				   String msg = "TelteTix 2020 (Ftp component).\r\n";
				   msg += "This application uses an evaluation version of the component. ";
				   msg += "You may test it for a period of 30 days as specified in the Licensing ";
				   msg += "Agreement.  Further use requires a license.  For more information, ";
				   msg += "please visit www.vendor.example.";
				   showDialog(msg);
				   evalNoticeShown = true;
			   }
			   else
				   throw e;
			  }
			  finally 
			  {
			   // Runs only after showDialog has returned, so the dialog still had its context;
			   // clearing it here means the dialog can appear at most once per instance.
			   context = null;
			  }
			 
		}
		finally
		{
		}
	}
	
	/**
	 * Shows an alert with an OK button. When the calling thread has no Looper, it blocks until the
	 * user presses OK.
	 */
	private void showDialog(String msg)
	{
		boolean quitLooper = false;
		// A thread needs a Looper to host a Handler or a dialog, so one is prepared here when
		// missing. quitLooper records that this method owns that looper and must stop it.
		if (Looper.myLooper() == null)
		{
			quitLooper = true;
			Looper.prepare();
		}
		
		
	    final AlertDialog.Builder alert = new AlertDialog.Builder(context); 
		// Created after Looper.prepare so that it binds to this thread's looper, which both the
		// show and the quit are posted to.
		final Handler handler = new Handler();
		final boolean r = quitLooper;
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
    	{
			
    		@Override
    		public void onClick(final DialogInterface dialog, int which) 
    		{
    			dialog.dismiss();
    			
    			// Only a looper this method prepared is quit; a looper that already existed
    			// belongs to the caller and keeps running.
    			if (r)
    			{
    				handler.post(new Runnable()
    				{

    					@Override
    					public void run() 
    					{
    						Looper.myLooper().quit();
    					}
    					
    				});
    			}
    		}
    	};
    	
	    alert.setMessage(msg).setCancelable(false).setPositiveButton("OK", listener);
	    
	    // The show is posted rather than called directly so that it runs inside Looper.loop. The
	    // loop then blocks here until the OK listener posts the quit.
	    if (quitLooper)
	    {
	    	handler.post(new Runnable()
    		{
    	
    	    	@Override
    	    	public void run() 
    	    	{
    	    		alert.show();
    	    	}
    			
    		});
    	
	    	Looper.loop();
	    	Log.d("SSL","Out of looper!");
	    }
	    else
	    {
	    	// A thread that already had a Looper returns at once while the dialog stays up.
	    	alert.show();
	    }
	}

	/**
	 * Every operation method follows this pattern: run checkLicense while the flag is unset, set
	 * the flag, then forward to the engine. The flag is set only after checkLicense returns, so a
	 * throwing check leaves it false and propagates before the engine is called.
	 */
	public void abort() throws TelteTixException
	{
		try
		{
			if (!evalNoticeShown)
			{
				checkLicense();
				evalNoticeShown = true;
			}

			engine.abort();
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	public void append() throws TelteTixException
	{
		try
		{
			if (!evalNoticeShown)
			{
				checkLicense();
				evalNoticeShown = true;
			}

			engine.append();
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	/**
	 * Returns the engine's answer for the given configuration string.
	 */
	public String config(String configurationString) throws TelteTixException
	{
		try
		{
			if (!evalNoticeShown)
			{
				checkLicense();
				evalNoticeShown = true;
			}

			return engine.getConfigProperty(configurationString);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	public void deleteFile(String remoteFile) throws TelteTixException
	{
		try
		{
			if (!evalNoticeShown)
			{
				checkLicense();
				evalNoticeShown = true;
			}

			engine.deleteFile(remoteFile);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	/**
	 * Forwards to the engine's pause.
	 */
	public void doEvents() throws TelteTixException
	{
		try
		{
			if (!evalNoticeShown)
			{
				checkLicense();
				evalNoticeShown = true;
			}

			engine.pause();
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	public void download() throws TelteTixException
	{
		try
		{
			if (!evalNoticeShown)
			{
				checkLicense();
				evalNoticeShown = true;
			}

			engine.download();
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	public void interrupt() throws TelteTixException
	{
		try
		{
			if (!evalNoticeShown)
			{
				checkLicense();
				evalNoticeShown = true;
			}

			engine.interrupt();
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	public void listDirectory() throws TelteTixException
	{
		try
		{
			if (!evalNoticeShown)
			{
				checkLicense();
				evalNoticeShown = true;
			}

			engine.listDirectory();
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	public void listDirectoryLong() throws TelteTixException
	{
		try
		{
			if (!evalNoticeShown)
			{
				checkLicense();
				evalNoticeShown = true;
			}

			engine.listDirectoryLong();
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	public void logoff() throws TelteTixException
	{
		try
		{
			if (!evalNoticeShown)
			{
				checkLicense();
				evalNoticeShown = true;
			}

			engine.logoff();
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	public void logon() throws TelteTixException
	{
		try
		{
			if (!evalNoticeShown)
			{
				checkLicense();
				evalNoticeShown = true;
			}

			engine.logon();
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	public void makeDirectory(String remoteDirectory) throws TelteTixException
	{
		try
		{
			if (!evalNoticeShown)
			{
				checkLicense();
				evalNoticeShown = true;
			}

			engine.makeDirectory(remoteDirectory);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	public void removeDirectory(String remoteDirectory) throws TelteTixException
	{
		try
		{
			if (!evalNoticeShown)
			{
				checkLicense();
				evalNoticeShown = true;
			}

			engine.removeDirectory(remoteDirectory);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	public void renameFile(String newName) throws TelteTixException
	{
		try
		{
			if (!evalNoticeShown)
			{
				checkLicense();
				evalNoticeShown = true;
			}

			engine.renameFile(newName);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	public void reset() throws TelteTixException
	{
		try
		{
			if (!evalNoticeShown)
			{
				checkLicense();
				evalNoticeShown = true;
			}

			engine.reset();
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	/**
	 * Although this is a setter, it and setUploadStream run the license check the way the
	 * operations do.
	 */
	public void setDownloadStream(OutputStream stream) throws TelteTixException
	{
		try
		{
			if (!evalNoticeShown)
			{
				checkLicense();
				evalNoticeShown = true;
			}

			engine.setDownloadStream(stream);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	public void setUploadStream(InputStream stream) throws TelteTixException
	{
		try
		{
			if (!evalNoticeShown)
			{
				checkLicense();
				evalNoticeShown = true;
			}

			engine.setUploadStream(stream);
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	public void storeUnique() throws TelteTixException
	{
		try
		{
			if (!evalNoticeShown)
			{
				checkLicense();
				evalNoticeShown = true;
			}

			engine.storeUnique();
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	public void upload() throws TelteTixException
	{
		try
		{
			if (!evalNoticeShown)
			{
				checkLicense();
				evalNoticeShown = true;
			}

			engine.upload();
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	/**
	 * Skips the engine when it is null. finalize below also calls this, and a ProtocolException
	 * there surfaces as a TelteTixException while the finally still runs super.finalize.
	 */
	public void dispose() throws TelteTixException
	{
		try
		{
			if (engine != null)
				engine.dispose();
		}
		catch (ProtocolException e)
		{
			throw new TelteTixException(e);
		}
		finally
		{
		}
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			dispose();
		}
		finally
		{
			super.finalize();
		}
	}

	/**
	 * Engine callback that does nothing without a listener. Otherwise it copies the arguments into
	 * a new event for the handler. Any Throwable the handler throws is wrapped in a
	 * ProtocolException with code -1, passed to the listener's error handler, and stored on the
	 * engine through setError. The fire methods below follow the same pattern.
	 */
	@Override
	public void fireConnectionStatus(final String connectionEvent, final int statusCode, final String description)
	{
		try
		{
			if (eventListener != null)
			{
				FtpConnectionStatusEvent e = new FtpConnectionStatusEvent(this);
				e.connectionEvent = connectionEvent;
				e.statusCode = statusCode;
				e.description = description;
				try 
				{ 
					eventListener.connectionStatus(e); 
				} 
				catch(Throwable t) 
				{ 
					ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the ConnectionStatus event handler: " + t.getMessage()); 
					FtpErrorEvent err = new FtpErrorEvent(this); 
					err.errorCode = pe.getErrorCode(); 
					err.description = pe.getMessage(); 
					eventListener.error(err); 
					engine.setError(pe); 
				} 
			}
		}
		finally
		{
		}
	}

	@Override
	public void fireDirList(final String dirEntry, final String fileName, final boolean isDir, final long fileSize, final String fileTime)
	{
		try
		{
			if (eventListener != null)
			{
				FtpDirListEvent e = new FtpDirListEvent(this);
				e.dirEntry = dirEntry;
				e.fileName = fileName;
				e.isDir = isDir;
				e.fileSize = fileSize;
				e.fileTime = fileTime;
				try 
				{ 
					eventListener.dirList(e); 
				} 
				catch(Throwable t) 
				{ 
					ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the DirList event handler: " + t.getMessage()); 
					FtpErrorEvent err = new FtpErrorEvent(this); 
					err.errorCode = pe.getErrorCode(); 
					err.description = pe.getMessage(); 
					eventListener.error(err); 
					engine.setError(pe); 
				} 
			}
		}
		finally
		{
		}
	}

	@Override
	public void fireEndTransfer(final int direction)
	{
		try
		{
			if (eventListener != null)
			{
				FtpEndTransferEvent e = new FtpEndTransferEvent(this);
				e.direction = direction;
				try 
				{ 
					eventListener.endTransfer(e); 
				} 
				catch(Throwable t) 
				{ 
					ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the EndTransfer event handler: " + t.getMessage()); 
					FtpErrorEvent err = new FtpErrorEvent(this); 
					err.errorCode = pe.getErrorCode(); 
					err.description = pe.getMessage(); 
					eventListener.error(err); 
					engine.setError(pe); 
				} 
			}
		}
		finally
		{
		}
	}

	/**
	 * Unlike the other callbacks, a throwing error handler is not reported back to the error
	 * handler; the failure is only stored on the engine.
	 */
	@Override
	public void fireError(final int errorCode, final String description)
	{
		try
		{
			if (eventListener != null)
			{
				FtpErrorEvent e = new FtpErrorEvent(this);
				e.errorCode = errorCode;
				e.description = description;
				try 
				{ 
					eventListener.error(e); 
				} 
				catch(Throwable t) 
				{ 
					ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the Error event handler: " + t.getMessage()); 
					engine.setError(pe); 
				} 
			}
		}
		finally
		{
		}
	}

	@Override
	public void firePITrail(final int direction, final String message)
	{
		try
		{
			if (eventListener != null)
			{
				FtpPITrailEvent e = new FtpPITrailEvent(this);
				e.direction = direction;
				e.message = message;
				try 
				{ 
					eventListener.PITrail(e); 
				} 
				catch(Throwable t) 
				{ 
					ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the PITrail event handler: " + t.getMessage()); 
					FtpErrorEvent err = new FtpErrorEvent(this); 
					err.errorCode = pe.getErrorCode(); 
					err.description = pe.getMessage(); 
					eventListener.error(err); 
					engine.setError(pe); 
				} 
			}
		}
		finally
		{
		}
	}

	/**
	 * accept is a one-element in/out array. Its value seeds e.accept, and e.accept is written back
	 * after the handler runs, so a handler that sets accept to true turns the engine's false into
	 * true.
	 */
	@Override
	public void fireSSLServerAuthentication(final byte[] certEncoded, final String certSubject, final String certIssuer, final String status, final boolean[] accept)
	{
		try
		{
			if (eventListener != null)
			{
				FtpSSLServerAuthenticationEvent e = new FtpSSLServerAuthenticationEvent(this);
				e.certEncoded = certEncoded;
				e.certSubject = certSubject;
				e.certIssuer = certIssuer;
				e.status = status;
				e.accept = accept[0];
				try 
				{ 
					eventListener.SSLServerAuthentication(e); 
				} 
				catch(Throwable t) 
				{ 
					ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: " + t.getMessage()); 
					FtpErrorEvent err = new FtpErrorEvent(this); 
					err.errorCode = pe.getErrorCode(); 
					err.description = pe.getMessage(); 
					eventListener.error(err); 
					engine.setError(pe); 
				} 
				// Runs even when the handler threw, copying back whatever e.accept held at that
				// point.
				accept[0] = e.accept;
			}
		}
		finally
		{
		}
	}

	@Override
	public void fireSSLStatus(final String message)
	{
		try
		{
			if (eventListener != null)
			{
				FtpSSLStatusEvent e = new FtpSSLStatusEvent(this);
				e.message = message;
				try 
				{ 
					eventListener.SSLStatus(e); 
				} 
				catch(Throwable t) 
				{ 
					ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the SSLStatus event handler: " + t.getMessage()); 
					FtpErrorEvent err = new FtpErrorEvent(this); 
					err.errorCode = pe.getErrorCode(); 
					err.description = pe.getMessage(); 
					eventListener.error(err); 
					engine.setError(pe); 
				} 
			}
		}
		finally
		{
		}
	}

	@Override
	public void fireStartTransfer(final int direction)
	{
		try
		{
			if (eventListener != null)
			{
				FtpStartTransferEvent e = new FtpStartTransferEvent(this);
				e.direction = direction;
				try 
				{ 
					eventListener.startTransfer(e); 
				} 
				catch(Throwable t) 
				{ 
					ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the StartTransfer event handler: " + t.getMessage()); 
					FtpErrorEvent err = new FtpErrorEvent(this); 
					err.errorCode = pe.getErrorCode(); 
					err.description = pe.getMessage(); 
					eventListener.error(err); 
					engine.setError(pe); 
				} 
			}
		}
		finally
		{
		}
	}

	@Override
	public void fireTransfer(final int direction, final long bytesTransferred, final int percentDone, final byte[] text)
	{
		try
		{
			if (eventListener != null)
			{
				FtpTransferEvent e = new FtpTransferEvent(this);
				e.direction = direction;
				e.bytesTransferred = bytesTransferred;
				e.percentDone = percentDone;
				e.text = text;
				try 
				{ 
					eventListener.transfer(e); 
				} 
				catch(Throwable t) 
				{ 
					ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the Transfer event handler: " + t.getMessage()); 
					FtpErrorEvent err = new FtpErrorEvent(this); 
					err.errorCode = pe.getErrorCode(); 
					err.description = pe.getMessage(); 
					eventListener.error(err); 
					engine.setError(pe); 
				} 
			}
		}
		finally
		{
		}
	}

	/**
	 * Replaces any previous listener, because only one is kept.
	 */
	public synchronized void addFtpEventListener(FtpEventListener listener) throws TooManyListenersException
	{
		try
		{
			eventListener = listener;
		}
		finally
		{
		}
	}

	/**
	 * Clears the listener whatever argument is passed.
	 */
	public synchronized void removeFtpEventListener(FtpEventListener listener)
	{
		try
		{
			eventListener = null;
		}
		finally
		{
		}
	}
}
