/*
 * Runs a JSON parse-and-write engine as a component whose operations are gated by a runtime
 * license check. Property accessors go straight to the engine with no check. Every operation
 * method except dispose calls checkLicense the first time it runs and then delegates. A failed
 * check either rethrows or, when a Context was supplied, shows a blocking evaluation dialog, after
 * which the Context is dropped. Parse events and handler failures reach the caller through the
 * single JsonEventListener held in eventListener.
 */
package teltetix;

import QuabeTix.JsonEvents;
import QuabeTix.JsonWriter2;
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
 * Wraps a JsonWriter2 engine, forwarding properties and methods and translating ProtocolException
 * into TelteTixException. The engine reports events back through the JsonEvents callbacks.
 */
@SuppressWarnings("unused")
public class Json implements JsonEvents, Serializable {

  /**
   * This type represents an object.
   */
  public static final int etObject = 0;

  /**
   * This type represents an array.
   */
  public static final int etArray = 1;

  /**
   * This type represents a string value.
   */
  public static final int etString = 2;

  /**
   * This type represents a numeric value.
   */
  public static final int etNumber = 3;

  /**
   * This type represents a boolean value.
   */
  public static final int etBool = 4;

  /**
   * This type represents a JSON Null value.
   */
  public static final int etNull = 5;


  /**
   * Key given to the runtime check; it stays null until a constructor, setRuntimeLicense or
   * getRuntimeLicense fills it.
   */
  private String licenseKey = null;

  /**
   * Used only to build the evaluation dialog. checkLicense nulls it in its finally block, so after
   * the first check no dialog can appear and any later failure is rethrown.
   */
  private Context context;
  /**
   * Once true, operation methods skip checkLicense. The callers set it only after checkLicense
   * returns, so a check that throws runs again on the next operation.
   */
  private boolean evaluationShown = false;

  /**
   * The setter discards its argument, so the text always comes from AboutPropertyEditor.
   */
  public String getAbout(){ return AboutPropertyEditor.getAboutText(); }
  public void setAbout(String ignored) {}

  /**
   * Creates a new instance of the Json component.
   */
  public Json(Context ctx, String key) {
    licenseKey = key;
    context = ctx;
    try {
      // This object is handed to the engine, which reports back through the fire methods below; no
      // listener exists yet, so nothing is delivered during setup.
      engine = new JsonWriter2(this, this);
      // defaults are applied while the engine is flagged as initializing
      engine.disabled = true;
      // Fallback mode is on only for a reusable engine built on a thread that already has a
      // Looper.
      if (engine.isReusable()) {
        engine.setFallbackMode((Looper.myLooper() != null));
      }
      // Defaults: DOM building and validation on, overwrite off, and every text, file, element
      // name, error path and XPath property empty.
      engine.setBuildDom(true);
      {

      {

      {

      {

      engine.setInputText("");
      }

      {

      engine.setInputFile("");
      }

      {

      engine.setOutputText("");
      }

      {

      engine.setOutputFile("");
      }

      engine.setOverwrite(false);
      }

      {

      engine.setValidate(true);
      }

      }

      {

      engine.setElementName("");
      }

      {

      engine.setErrorPath("");
      }

      {

      engine.setXPath("");
      }

      {

      engine.setText("");
      }

      }
    } catch (ProtocolException e) {
    }
    // This runs after the catch, so the engine leaves setup mode even when a default setter threw
    // and the remaining defaults were skipped.
    engine.disabled = false;
  }
  /**
   * Without a Context a failed license check throws instead of showing a dialog; without a key the
   * check uses whatever setRuntimeLicense or getRuntimeLicense store later.
   */
  public Json() { this(null, null); }
  public Json(Context ctx) { this(ctx, null); }
  public Json(String key) { this(null, key); }

  /**
   * Declared after the constructor, but its null initializer runs before any constructor body, so
   * the engine built there is not overwritten.
   */
  private JsonWriter2 engine = null;

  /**
   * Accessors skip the license check; setters turn an engine rejection into the checked wrapper
   * exception.
   */
  public boolean isBuildDOM() { return engine.isBuildDom(); }
  public void setBuildDOM(boolean val) throws TelteTixException{
    try {
      engine.setBuildDom(val);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Contains the input JSON string.
   */
  public String getInputData() { return engine.getInputText(); }
  public void setInputData(String val) throws TelteTixException{
    try {
      engine.setInputText(val);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Specifies the path to a JSON file to use as input.
   */
  public String getInputFile() { return engine.getInputFile(); }
  public void setInputFile(String val) throws TelteTixException{
    try {
      engine.setInputFile(val);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Contains the output JSON document.
   */
  public String getOutputData() { return engine.getOutputText(); }

  /**
   * Contains the output JSON document.
   */
  public void setOutputData(String val) throws TelteTixException{
    try {
      engine.setOutputText(val);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Specifies the path to a file where the data will be written out.
   */
  public String getOutputFile() { return engine.getOutputFile(); }
  public void setOutputFile(String val) throws TelteTixException{
    try {
      engine.setOutputFile(val);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Controls whether the specified output file gets overwritten.
   */
  public boolean isOverwrite() { return engine.isOverwrite(); }
  public void setOverwrite(boolean val) throws TelteTixException{
    try {
      engine.setOverwrite(val);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public boolean isValidate() { return engine.isValidate(); }
  public void setValidate(boolean val) throws TelteTixException{
    try {
      engine.setValidate(val);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The child elements of the current element.
   */
  public JSONElementList getXChildren() { return new JSONElementList(engine.getChildren(), false); }

  /**
   * Contains the name of the current element.
   */
  public String getXElement() { return engine.getElementName(); }
  public void setXElement(String val) throws TelteTixException{
    try {
      engine.setElementName(val);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Contains the type of the current element.
   */
  public int getXElementType() { return engine.getElementType(); }

  public String getXErrorPath() { return engine.getErrorPath(); }
  public void setXErrorPath(String val) throws TelteTixException{
    try {
      engine.setErrorPath(val);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * XPath of the parent.
   */
  public String getXParent() { return engine.getParentName(); }

  /**
   * Contains the XPath of the current element.
   */
  public String getXPath() { return engine.getLastXPath(); }
  /**
   * The setter calls setXPath, but the getter reads the engine's getLastXPath instead of returning
   * a stored copy of this value.
   */
  public void setXPath(String val) throws TelteTixException{
    try {
      engine.setXPath(val);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getXSubTree() { return engine.getSubTree(); }

  public String getXText() { return engine.getText(); }
  public void setXText(String val) throws TelteTixException{
    try {
      engine.setText(val);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }


  /**
   * Returns the stored key when it is non-empty. Otherwise it asks LicenseManager.checkMachineKey,
   * caches the result and ignores any exception. With no key and a failing lookup the result is
   * "", never null.
   */
  public String getRuntimeLicense() {
  	if (licenseKey != null && licenseKey.length() > 0) return licenseKey;
  	try {
      licenseKey = LicenseManager.checkMachineKey(68, Json.class, new int[1]);
    } catch (Exception e) {
      // do nothing
    }
    return licenseKey == null ? "" : licenseKey;
  }

  /**
   * Null or empty values are ignored. "-" is first stored and then cleared, so the next
   * getRuntimeLicense looks the key up again.
   */
  public void setRuntimeLicense(String value) {
  	if (value != null && value.length() > 0) this.licenseKey = value;
  	if ("-".equals(value)) this.licenseKey = null;
  }

  /**
   * On failure it logs the message, then rethrows when there is no Context or the message holds
   * either code marker; otherwise it shows the evaluation dialog. The exceptions are unchecked, so
   * they pass through the callers' ProtocolException catches.
   */
  private void checkLicense() {
  		try {
        LicenseManager.checkRuntimeKey(68, Json.class, licenseKey);
      } catch (RuntimeException e) {
        Log.e("TelteTix 2020", e.getMessage());
        if (context == null) throw e;
        if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) throw e;
        String msg = "TelteTix 2020 (Json component).\r\n";
        msg += "This application uses an evaluation version of the component. ";
        msg += "You may test it for a period of 30 days as specified in the Licensing ";
        msg += "Agreement.  Further use requires a license.  For more information, ";
        msg += "please visit www.vendor.example.";

        showEvaluationDialog(msg);
        evaluationShown = true;
      } finally {
      	// Runs on success and failure alike, so the Context is held only until the first check.
      	context = null;
      }
  	}

  // Shows the message in a modal dialog, running a temporary looper if the calling thread has none.
  private void showEvaluationDialog(String msg) {
  	// A thread without a Looper gets one here; the Handler below must be created after prepare so
  	// it binds to this thread's queue.
  	boolean ownsLooper = (Looper.myLooper() == null);
  	if (ownsLooper) Looper.prepare();

  	AlertDialog.Builder builder = new AlertDialog.Builder(context);
  	final Handler h = new Handler();
    final boolean ol = ownsLooper;
  	// Dismisses the dialog and, if this call created the Looper, posts a quit to it, which ends
  	// the loop started below and lets the method return.
  	DialogInterface.OnClickListener clk = new DialogInterface.OnClickListener() {
  		@Override
  		public void onClick(DialogInterface di, int which) {
  			di.dismiss();
  			if (ol) {
  			  h.post(new Runnable() {
            @Override
            public void run() {
            	Looper.myLooper().quit();
            }
          });
  			}
  		}};

  	// Not cancelable, so only the OK button dismisses it.
  	builder.setMessage(msg)
    			 .setCancelable(false)
    			 .setPositiveButton("OK", clk);
    // With a private Looper the show is posted and loop() blocks this thread until OK is pressed;
    // on a thread that already loops, show() returns at once.
    if (ownsLooper) {
      h.post(new Runnable() {
        @Override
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
   * Like each operation method here, it checks the license on first use and then delegates; the
   * settings string goes to getConfigProperty and its answer is returned.
   */
  public String config(String settings) throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      return engine.getConfigProperty(settings);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * Ends the writing of an array started with {@code startArray()}.
   */
  public void endArray() throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.writeEndArray();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * Ends the writing of an object started with {@code startObject()}.
   */
  public void endObject() throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.writeEndObject();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public void flush() throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.flushOutput();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * Determines if a given XPath exists.
   *
   * @param xpath XPath to look for.
   */
  public boolean hasXPath(String xpath) throws TelteTixException {
    // hasXPath and tryXPath return the answers of two separate engine calls; the wrapper adds only
    // the license check and exception translation.
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      return engine.hasXPath(xpath);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public void insertProperty(String propertyName, String propertyValue, int valueType, int position) throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.insertProperty(propertyName, propertyValue, valueType, position);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public void insertValue(String value, int valueType, int position) throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.insertValue(value, valueType, position);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * Loads a schema.
   *
   * @param url URL or file path of the schema.
   */
  public void loadSchema(String url) throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.loadSchema(url);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * Parsing is the engine's readInput.
   */
  public void parse() throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.readInput();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * putName, putProperty, putRaw and putValue map to writeName, writeProperty, writeRaw and
   * writeToken.
   */
  public void putName(String name) throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.writeName(name);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public void putProperty(String propertyName, String propertyValue, int valueType) throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.writeProperty(propertyName, propertyValue, valueType);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public void putRaw(String text) throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.writeRaw(text);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public void putValue(String propertyValue, int valueType) throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.writeToken(propertyValue, valueType);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * Removes the current element from the document.
   */
  public void remove() throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.remove();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * Only the engine is reset; evaluationShown and the registered listener on this object stay as
   * they are.
   */
  public void reset() throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.reset();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * Saving is the engine's writeRoot.
   */
  public void save() throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.writeRoot();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * Stream setters count as operations, so unlike the property setters they trigger the license
   * check.
   */
  public void setInputStream(InputStream sIn) throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.setInputStream(sIn);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public void setName(String name) throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.setName(name);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public void setOutputStream(OutputStream sOut) throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.setOutputStream(sOut);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * Goes to the engine's setValue, not to writeToken as putValue does.
   */
  public void setValue(String propertyValue, int valueType) throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.setValue(propertyValue, valueType);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * Starts writing an array.
   */
  public void startArray() throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.writeStartArray();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * Starts writing an object.
   */
  public void startObject() throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.writeStartObject();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * Tries to navigate to the given XPath.
   *
   * @param xpath XPath to look for.
   */
  public boolean tryXPath(String xpath) throws TelteTixException {
    try {
      if (!evaluationShown) {checkLicense(); evaluationShown = true;}
      return engine.tryXPath(xpath);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }


  /**
   * Releases all resources used by this Json.
   */
  public void dispose() throws TelteTixException {
    // Skips the license check, so it can run from finalize even on an instance that never passed
    // it; a null engine is ignored.
    try {
      if (engine != null) engine.closeOnce();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Releases resources before this Json is reclaimed by Garbage Collection.
   */
  @Override
  protected void finalize() throws Throwable {
    // super.finalize sits in finally, so it runs even when dispose throws.
    try {dispose();} 
    finally { super.finalize(); }
  }


  /**
   * Each fire method does nothing without a listener; otherwise it wraps the data in an event and
   * calls the listener. A Throwable from the handler becomes a ProtocolException with code -1,
   * sent to the listener's error handler and then stored with setErrorFrom. For example, a
   * characters handler throwing with message "x" yields "An unhandled error occurred in the
   * Characters event handler: x".
   */
  @Override
  public void fireCharacters(String data) {
		if (eventListener != null) {
			JsonCharactersEvent e = new JsonCharactersEvent(this);
			e.text = data;
			try {
				eventListener.characters(e);
			} catch (Throwable ex) {
				// pass exceptions in event handler to .error
				ProtocolException pex = new ProtocolException(ex, -1, "An unhandled error occurred in the Characters event handler: " + ex.getMessage());
				JsonErrorEvent errE = new JsonErrorEvent(this);
					// The error event takes its code and text from the wrapping exception, not
					// from the original Throwable.
					errE.errorCode = pex.getErrorCode();
					errE.description = pex.getMessage();
					eventListener.error(errE);
				engine.setErrorFrom(pex);
			}
		}
	}
	
	@Override
	public void fireEndDocument() {
		if (eventListener != null) {
			JsonEndDocumentEvent e = new JsonEndDocumentEvent(this);
			try {
				eventListener.endDocument(e);
			} catch (Throwable ex) {
				// pass exceptions in event handler to .error
				ProtocolException pex = new ProtocolException(ex, -1, "An unhandled error occurred in the EndDocument event handler: " + ex.getMessage());
				JsonErrorEvent errE = new JsonErrorEvent(this);
					errE.errorCode = pex.getErrorCode();
					errE.description = pex.getMessage();
					eventListener.error(errE);
				engine.setErrorFrom(pex);
			}
		}
	}
	
	@Override
	public void fireEndElement(String element) {
		if (eventListener != null) {
			JsonEndElementEvent e = new JsonEndElementEvent(this);
			e.element = element;
			try {
				eventListener.endElement(e);
			} catch (Throwable ex) {
				// pass exceptions in event handler to .error
				ProtocolException pex = new ProtocolException(ex, -1, "An unhandled error occurred in the EndElement event handler: " + ex.getMessage());
				JsonErrorEvent errE = new JsonErrorEvent(this);
					errE.errorCode = pex.getErrorCode();
					errE.description = pex.getMessage();
					eventListener.error(errE);
				engine.setErrorFrom(pex);
			}
		}
	}
	
	/**
	 * A failing error handler is not called again with its own failure, which would recurse; that
	 * failure goes only to the engine.
	 */
	@Override
	public void fireError(int errorCode, String description) {
		if (eventListener != null) {
			JsonErrorEvent e = new JsonErrorEvent(this);
			e.errorCode = errorCode;
			e.description = description;
			try {
				eventListener.error(e);
			} catch (Throwable ex) {
				// report exceptions in the error handler to the engine
				ProtocolException pex = new ProtocolException(ex, -1, "An unhandled error occurred in the Error event handler: " + ex.getMessage());
				engine.setErrorFrom(pex);
			}
		}
	}
	
	@Override
	public void fireIgnorableWhitespace(String whitespace) {
		if (eventListener != null) {
			JsonIgnorableWhitespaceEvent e = new JsonIgnorableWhitespaceEvent(this);
			e.text = whitespace;
			try {
				eventListener.ignorableWhitespace(e);
			} catch (Throwable ex) {
				// pass exceptions in event handler to .error
				ProtocolException pex = new ProtocolException(ex, -1, "An unhandled error occurred in the IgnorableWhitespace event handler: " + ex.getMessage());
				JsonErrorEvent errE = new JsonErrorEvent(this);
					errE.errorCode = pex.getErrorCode();
					errE.description = pex.getMessage();
					eventListener.error(errE);
				engine.setErrorFrom(pex);
			}
		}
	}
	
	@Override
	public void fireJSON(String data) {
		if (eventListener != null) {
			JsonJSONEvent e = new JsonJSONEvent(this);
			e.text = data;
			try {
				eventListener.JSON(e);
			} catch (Throwable ex) {
				// pass exceptions in event handler to .error
				ProtocolException pex = new ProtocolException(ex, -1, "An unhandled error occurred in the JSON event handler: " + ex.getMessage());
				JsonErrorEvent errE = new JsonErrorEvent(this);
					errE.errorCode = pex.getErrorCode();
					errE.description = pex.getMessage();
					eventListener.error(errE);
				engine.setErrorFrom(pex);
			}
		}
	}
	
	@Override
	public void fireStartDocument() {
		if (eventListener != null) {
			JsonStartDocumentEvent e = new JsonStartDocumentEvent(this);
			try {
				eventListener.startDocument(e);
			} catch (Throwable ex) {
				// pass exceptions in event handler to .error
				ProtocolException pex = new ProtocolException(ex, -1, "An unhandled error occurred in the StartDocument event handler: " + ex.getMessage());
				JsonErrorEvent errE = new JsonErrorEvent(this);
					errE.errorCode = pex.getErrorCode();
					errE.description = pex.getMessage();
					eventListener.error(errE);
				engine.setErrorFrom(pex);
			}
		}
	}
	
	@Override
	public void fireStartElement(String element) {
		if (eventListener != null) {
			JsonStartElementEvent e = new JsonStartElementEvent(this);
			e.element = element;
			try {
				eventListener.startElement(e);
			} catch (Throwable ex) {
				// pass exceptions in event handler to .error
				ProtocolException pex = new ProtocolException(ex, -1, "An unhandled error occurred in the StartElement event handler: " + ex.getMessage());
				JsonErrorEvent errE = new JsonErrorEvent(this);
					errE.errorCode = pex.getErrorCode();
					errE.description = pex.getMessage();
					eventListener.error(errE);
				engine.setErrorFrom(pex);
			}
		}
	}
	


  private transient String spareText = null;

  /**
   * Transient, so a deserialized Json has no listener until one is added again.
   */
  private transient JsonEventListener eventListener = null;

  /**
   * Holds a single listener: a second add replaces the first and does not throw
   * TooManyListenersException.
   */
  public synchronized void addJsonEventListener(JsonEventListener listener)
    throws TooManyListenersException {
    eventListener = listener;
  }
  public synchronized void removeJsonEventListener(JsonEventListener listener) {
    eventListener = null;
  }
}
