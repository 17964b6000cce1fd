/*
 * Wraps an XML engine (a QuabeTix.XmlProcessor held in engine) as a serializable bean for parsing,
 * DOM navigation and writing XML. The XML properties forward straight to the engine, and their
 * setters rewrap the engine's ProtocolException as TelteTixException. Operation methods (parse,
 * load, save, put, remove, XPath queries and the like) first run a one-time license check, then
 * delegate to the engine the same way. Xml hands itself to the engine as its callback target. The
 * fire* methods turn those callbacks into event objects for the single registered
 * XmlEventListener. The Context given to a constructor serves only the first license check, which
 * may show an evaluation dialog, and is then dropped.
 */
package teltetix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Public wrapper that forwards properties and methods to an QuabeTix.XmlProcessor,
 * turns its ProtocolException into TelteTixException, and receives engine callbacks as fire*
 * methods.
 */
public class Xml implements QuabeTix.XmlEventListener , java.io.Serializable {

  /**
   * The text comes from AboutPropertyEditor, not the engine, and setAbout below discards its
   * argument, so the property can be read but never changed.
   */
  public String getAbout() {
    return AboutPropertyEditor.getAboutText();
  }
  public void setAbout(String about) {}
  private transient String message = null;
  /**
   * Holds all parser and writer state; it is created and given its defaults in the constructor and
   * released through dispose.
   */
  private QuabeTix.XmlProcessor engine = null;

  public boolean isBuildDOM() {
    return engine.isBuildDom();
  } 

  /**
   * Property setters share one shape: they forward to the engine and turn a
   * QuabeTix.ProtocolException into a TelteTixException that carries it, so callers only handle
   * the public type. Unlike the operation methods further down, they skip the license check.
   */
  public void setBuildDOM(boolean newBuildDOM) 
      throws TelteTixException {
    try {
      engine.setBuildDom(newBuildDOM);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  /**
   * InputData is backed by the engine's XML text, while InputFile below maps to its file name.
   */
  public String getInputData() {
    return engine.getXmlText();
  } 

  public void setInputData(String newInputData) 
      throws TelteTixException {
    try {
      engine.setXmlText(newInputData);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public String getInputFile() {
    return engine.getFileName();
  } 

  public void setInputFile(String newInputFile) 
      throws TelteTixException {
    try {
      engine.setFileName(newInputFile);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public XMLNamespaceList getNamespaces() {
    return new XMLNamespaceList(engine.getNamespaces(), false);
  } 

  /**
   * The getter reads engine.getXmlString while the setter writes engine.setBuffer, so the value
   * read back is the engine's own output string and not simply the last value set.
   */
  public String getOutputData() {
    return engine.getXmlString();
  } 

  public void setOutputData(String newOutputData) 
      throws TelteTixException {
    try {
      engine.setBuffer(newOutputData);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public String getOutputFile() {
    return engine.getOutputFileName();
  } 

  public void setOutputFile(String newOutputFile) 
      throws TelteTixException {
    try {
      engine.setOutputFileName(newOutputFile);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public boolean isOverwrite() {
    return engine.isOverwrite();
  } 

  public void setOverwrite(boolean newOverwrite) 
      throws TelteTixException {
    try {
      engine.setOverwrite(newOverwrite);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  /**
   * Validate is stored in the engine's track-elements flag; the constructor turns it on by
   * default.
   */
  public boolean isValidate() {
    return engine.isTrackElements();
  } 

  public void setValidate(boolean newValidate) 
      throws TelteTixException {
    try {
      engine.setTrackElements(newValidate);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  /**
   * A new XMLAttributeList wrapper is built around the engine's attribute collection on every
   * read; XChildren and Namespaces do the same with their collections.
   */
  public XMLAttributeList getXAttributes() {
    return new XMLAttributeList(engine.getAttributes(), false);
  } 

  public XMLElementList getXChildren() {
    return new XMLElementList(engine.getChildren(), false);
  } 

  public CommentList getXComments() {
    return new CommentList(engine.getEmptyVector(), false);
  } 

  public String getXElement() {
    return engine.getElementName();
  } 

  public void setXElement(String newXElement) 
      throws TelteTixException {
    try {
      engine.setElementName(newXElement);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public XMLDeclaration getXMLDeclaration() {
    QuabeTix.XmlOptions retval = engine.getOptions();
    // A null options object from the engine gives null; otherwise a new XMLDeclaration wrapper is
    // made on each call.
    return (retval!=null)?new XMLDeclaration(retval):null;
  } 

  public void setXMLDeclaration(XMLDeclaration newXMLDeclaration) 
      throws TelteTixException {
    try {
      // Passing null clears the engine options instead of unwrapping, so a null declaration is
      // accepted.
      engine.setOptions((newXMLDeclaration!=null)?newXMLDeclaration.getInner():null);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public String getXNamespace() {
    return engine.getElementUri();
  } 

  public void setXNamespace(String newXNamespace) 
      throws TelteTixException {
    try {
      engine.setElementUri(newXNamespace);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public String getXParent() {
    return engine.getParentName();
  } 

  /**
   * XPath is read from engine.getXPathResult, while the setter passes the expression to
   * engine.assertXPath, so the value read back comes from the engine and is not an echo of the set
   * string.
   */
  public String getXPath() {
    return engine.getXPathResult();
  } 

  public void setXPath(String newXPath) 
      throws TelteTixException {
    try {
      engine.assertXPath(newXPath);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public String getXPrefix() {
    return engine.getElementPrefix();
  } 

  public void setXPrefix(String newXPrefix) 
      throws TelteTixException {
    try {
      engine.setElementPrefix(newXPrefix);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  /**
   * Read-only; the text comes from engine.getTagText.
   */
  public String getXSubTree() {
    return engine.getTagText();
  } 

  public String getXText() {
    return engine.getNodeText();
  } 

  public void setXText(String newXText) 
      throws TelteTixException {
    try {
      engine.setNodeText(newXText);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 
  /**
   * Single listener slot. It is transient, so after deserialization no events are dispatched until
   * a listener is added again.
   */
  private transient XmlEventListener eventListener = null;

  /**
   * Key passed to verifyLicense; it is set by the constructor or setRuntimeLicense, or filled
   * lazily by getRuntimeLicense.
   */
  private String runtimeLicense = null;

  public String getRuntimeLicense() {
    // A non-empty stored key is returned as is; otherwise the machine key is looked up, and a null
    // or empty result is looked up again on the next call.
    if (runtimeLicense != null && runtimeLicense.length() > 0) {
      return runtimeLicense;
    }
    try {
      // Any exception from the lookup is swallowed, so this getter never throws; the caller gets
      // an empty string instead.
      runtimeLicense = QuabeTix.LicenseManager.checkMachineKey(82,Xml.class, new int[1]);
    } catch (Exception e) {}
    return runtimeLicense == null ? "" : runtimeLicense;
  }

  public void setRuntimeLicense(String key) {
    // Null and empty keys are ignored and keep the current key. "-" is first stored by this check
    // and then cleared by the next, so it resets the key to null.
    if (key != null && key.length() > 0) {
      runtimeLicense = key;
    }
    if ("-".equals(key)) {
      runtimeLicense = null;
    }
  }

  /**
   * Becomes true once verifyLicense returns normally, either by passing or after showing the
   * dialog. Until then each operation method except dispose verifies first, so a check that throws
   * is tried again on the next call.
   */
  private boolean evaluationShown = false;

  /**
   * Used only to build the evaluation dialog. verifyLicense clears it, so a later retry has no
   * Context and rethrows instead of showing the dialog.
   */
  private Context context;
  /**
   * Runs the runtime key check. On failure it logs the message, then rethrows when there is no
   * Context or the message contains "code: N" or "code: O". Otherwise it shows the evaluation
   * dialog and returns normally, and the caller's operation goes on.
   */
  private void verifyLicense() {
    try {
      QuabeTix.LicenseManager.checkRuntimeKey(82,Xml.class, runtimeLicense);
    } catch (java.lang.RuntimeException e) {
      Log.e("TelteTix 2020", e.getMessage());
      if (context == null) {
        throw e;
      }

      if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O"))
        throw e;

      String msg = "TelteTix 2020 (Xml component).\r\n";
      msg += "This application uses an evaluation version of the component. ";
      msg += "You may test it for a period of 30 days as specified in the Licensing ";
      msg += "Agreement.  Further use requires a license.  For more information, ";
      msg += "please visit www.component-vendor.example.";
      showEvaluationDialog(msg);
      evaluationShown = true;
      return;
    } finally {
      // Runs on every path, including both rethrows, so the Context is held for at most one
      // verification attempt.
      context = null;
    }
  }

  // Off a looper thread, a temporary looper is run until the dialog is dismissed.
  private void showEvaluationDialog(String msg) {
    // quitLooper records whether the calling thread had no Looper. Only then is a temporary one
    // prepared and later quit; a thread's existing Looper is used and left running.
    final boolean quitLooper;
    if (Looper.myLooper() == null){
      quitLooper = true;
    } else {
      quitLooper = false;
    }
    if (quitLooper) {
      // Must come before the Handler below is created, because a Handler made without arguments
      // binds to the current thread's Looper.
      Looper.prepare();
    }
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    final Handler handler = new Handler();
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (quitLooper) {
          // The quit is posted instead of called directly, so it runs only after the click
          // callback has returned. Looper.myLooper() inside run is the temporary looper, because
          // the handler belongs to it.
          handler.post(new Runnable() {
            @Override
            public void run() {
              Looper.myLooper().quit();
            }
          });
        }
      }
    };
    // setCancelable(false) leaves the OK button as the only way to close the dialog, and so as the
    // only path that ends the temporary loop.
    builder.setMessage(msg)
        .setCancelable(false)
        .setPositiveButton("OK", dialogClickListener);


    if (quitLooper) {
      // show is posted so that it runs inside the loop started on the next line. Looper.loop()
      // then blocks this thread until the OK handler quits it.
      handler.post(new Runnable() {
        @Override
        public void run() {
          builder.show();
        }
      });
      Looper.loop();
      Log.d("SSL", "Out of looper!");
    } else {
      // On a thread that already has a Looper, the dialog is shown and the method returns at once
      // without waiting for OK.
      builder.show();
    }
  }

  //Constructor with context
  public Xml(Context context, String key) {
    // The key is only stored here; it is checked on the first call to an operation method, not
    // during construction.
    runtimeLicense = key;
    this.context = context;
    try {
      // this is passed for both engine constructor arguments, so the engine's callbacks arrive at
      // the fire* methods below.
      engine = new QuabeTix.XmlProcessor(this, this);
      // disabled is raised while the defaults are applied and lowered afterwards. A
      // ProtocolException from any default setter is ignored, and the defaults after it are left
      // unset.
      engine.disabled = true;
    if (engine.isReusable()) {
      // Fallback mode is set only for a reusable engine, and it is on exactly when the
      // constructing thread has a Looper.
      engine.setFallbackMode(Looper.myLooper()!=null);
    }
      engine.setBuildDom(true);
      engine.setXmlText("");
      engine.setFileName("");
      engine.setBuffer("");
      engine.setOutputFileName("");
      engine.setOverwrite(false);
      engine.setTrackElements(true);
      engine.setElementName("");
      engine.setElementUri("");
      engine.assertXPath("");
      engine.setElementPrefix("");
      engine.setNodeText("");
    } catch (QuabeTix.ProtocolException e){}
    engine.disabled = false;
  }

  public Xml(Context context) {
    this(context, null);
  }

  /**
   * Without a Context, a failed license check is thrown to the caller instead of being shown as a
   * dialog.
   */
  public Xml() {
    this((Context) null, null);
  }

  public Xml(String key) {
    this((Context) null, key);
  }


  /**
   * Operation methods share one shape: until evaluationShown is true they call verifyLicense
   * first, then call the engine and rewrap its ProtocolException. A RuntimeException from
   * verifyLicense is not caught here and reaches the caller unwrapped. config returns the engine's
   * answer for the configuration string.
   */
  public String config(String configurationString) 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      return engine.getConfigProperty(configurationString);
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public void endElement() 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.writeEndElement();
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  /**
   * flush maps to engine.endDocument, while save further down maps to engine.finish.
   */
  public void flush() 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.endDocument();
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public String getAttr(String key) 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      return engine.getAttribute(key);
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  /**
   * hasXPath asks engine.hasNode, while tryXPath below goes through engine.selectNodeIfExists;
   * both return the engine's boolean unchanged.
   */
  public boolean hasXPath(String xpath) 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      return engine.hasNode(xpath);
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public void loadDOM(String fileName) 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.loadXml(fileName);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public void loadSchema(String file) 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.loadSchema(file);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  /**
   * parse calls engine.loadInput, which reads the input configured through the input properties or
   * setInputStream.
   */
  public void parse() 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.loadInput();
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public void putAttr(String namespace, String attribute, String value) 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.writeAttribute(namespace, attribute, value);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public void putCData(String value) 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.writeCData(value);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public void putComment(String comment) 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.writeComment(comment);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public void putElement(String namespace, String xelement, String xvalue) 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.writeElement(namespace, xelement, xvalue);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public void putRaw(String xtext) 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.writeRaw(xtext);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public void putString(String xtext) 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.writeText(xtext);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public void removeAttr(String key) 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.removeAttribute(key);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public void removeChildren() 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.removeChildren();
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public void removeElement() 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.removeElement();
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public void reset() 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.reset();
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public void save() 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.finish();
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public void saveDOM(String fileName) 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.saveDom(fileName);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  /**
   * The stream setters are methods, not bean properties, so unlike the property setters they run
   * the license check.
   */
  public void setInputStream(java.io.InputStream fi) 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.setInputStream(fi);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public void setOutputStream(java.io.OutputStream fo) 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.setOutputStream(fo);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public void startElement(String namespace, String xelement) 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      engine.writeStartElement(namespace, xelement);
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  public boolean tryXPath(String xpath) 
      throws TelteTixException {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      return engine.selectNodeIfExists(xpath);
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  /**
   * The only operation without the license check. It tolerates a null engine and calls
   * engine.closeOnce.
   */
  public void dispose() 
      throws TelteTixException {
    try {
      if (engine != null) {
        engine.closeOnce();
      }
      return;
    } catch (QuabeTix.ProtocolException e) {
      throw new TelteTixException(e);
    }
  } 

  /**
   * Releases the engine when the object is collected; super.finalize still runs if dispose throws.
   */
  @Override
  protected void finalize() 
      throws java.lang.Throwable {
    try {
      dispose();
    } finally {
      super.finalize();
    }
  } 

  /**
   * The fire* methods share one shape: with no listener they do nothing; otherwise they fill a new
   * event whose source is this Xml and call the handler. Any Throwable from the handler becomes a
   * ProtocolException created with code -1, which is sent to the listener's error handler and
   * stored on the engine with setErrorFrom. For example, a handler failing with message "x" gives
   * the text "An unhandled error occurred in the Characters event handler: x". If the error
   * handler itself throws, that exception escapes and setErrorFrom is skipped.
   */
  @Override
  public void fireCharacters(String text) {
    if (eventListener != null) {
      XmlCharactersEvent e = new XmlCharactersEvent(this);
      e.text = text;
      try {
        eventListener.characters(e);
      } catch (java.lang.Throwable e1) {
        QuabeTix.ProtocolException ex = new QuabeTix.ProtocolException(e1, -1, "An unhandled error occurred in the Characters event handler: " + e1.getMessage());
        XmlErrorEvent err = new XmlErrorEvent(this);
        err.errorCode = ex.getErrorCode();
        err.description = ex.getMessage();
        eventListener.error(err);
        engine.setErrorFrom(ex);
      }
    }
  } 

  @Override
  public void fireComment(String comment) {
    if (eventListener != null) {
      XmlCommentEvent e = new XmlCommentEvent(this);
      e.text = comment;
      try {
        eventListener.comment(e);
      } catch (java.lang.Throwable e1) {
        QuabeTix.ProtocolException ex = new QuabeTix.ProtocolException(e1, -1, "An unhandled error occurred in the Comment event handler: " + e1.getMessage());
        XmlErrorEvent err = new XmlErrorEvent(this);
        err.errorCode = ex.getErrorCode();
        err.description = ex.getMessage();
        eventListener.error(err);
        engine.setErrorFrom(ex);
      }
    }
  } 

  /**
   * The end-element event carries the same four fields as the start-element event, including the
   * empty-element flag.
   */
  @Override
  public void fireEndElement(String namespace, String xelement, String qname, boolean isempty) {
    if (eventListener != null) {
      XmlEndElementEvent e = new XmlEndElementEvent(this);
      e.namespace = namespace;
      e.element = xelement;
      e.QName = qname;
      e.isEmpty = isempty;
      try {
        eventListener.endElement(e);
      } catch (java.lang.Throwable e1) {
        QuabeTix.ProtocolException ex = new QuabeTix.ProtocolException(e1, -1, "An unhandled error occurred in the EndElement event handler: " + e1.getMessage());
        XmlErrorEvent err = new XmlErrorEvent(this);
        err.errorCode = ex.getErrorCode();
        err.description = ex.getMessage();
        eventListener.error(err);
        engine.setErrorFrom(ex);
      }
    }
  } 

  @Override
  public void fireEndPrefixMapping(String prefix) {
    if (eventListener != null) {
      XmlEndPrefixMappingEvent e = new XmlEndPrefixMappingEvent(this);
      e.prefix = prefix;
      try {
        eventListener.endPrefixMapping(e);
      } catch (java.lang.Throwable e1) {
        QuabeTix.ProtocolException ex = new QuabeTix.ProtocolException(e1, -1, "An unhandled error occurred in the EndPrefixMapping event handler: " + e1.getMessage());
        XmlErrorEvent err = new XmlErrorEvent(this);
        err.errorCode = ex.getErrorCode();
        err.description = ex.getMessage();
        eventListener.error(err);
        engine.setErrorFrom(ex);
      }
    }
  } 

  /**
   * A failing error handler is not reported to error() again, since that would only reach the same
   * handler; the failure is just stored on the engine.
   */
  @Override
  public void fireError(int errorCode, String description) {
    if (eventListener != null) {
      XmlErrorEvent e = new XmlErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
      try {
        eventListener.error(e);
      } catch (java.lang.Throwable e1) {
        QuabeTix.ProtocolException ex = new QuabeTix.ProtocolException(e1, -1, "An unhandled error occurred in the Error event handler: " + e1.getMessage());
        engine.setErrorFrom(ex);
      }
    }
  } 

  /**
   * value is an in/out slot and must have at least one element. value[0] seeds the event, and
   * e.value is written back even when the handler threw. For example, entity "a" arriving with ""
   * and a handler that sets e.value to "b" leaves value[0] == "b" for the engine.
   */
  @Override
  public void fireEvalEntity(String entity, String[] value) {
    if (eventListener != null) {
      XmlEvalEntityEvent e = new XmlEvalEntityEvent(this);
      e.entity = entity;
      e.value = value[0];
      try {
        eventListener.evalEntity(e);
      } catch (java.lang.Throwable e1) {
        QuabeTix.ProtocolException ex = new QuabeTix.ProtocolException(e1, -1, "An unhandled error occurred in the EvalEntity event handler: " + e1.getMessage());
        XmlErrorEvent err = new XmlErrorEvent(this);
        err.errorCode = ex.getErrorCode();
        err.description = ex.getMessage();
        eventListener.error(err);
        engine.setErrorFrom(ex);
      }
      value[0] = e.value;
    }
  } 

  @Override
  public void fireIgnorableWhitespace(String text) {
    if (eventListener != null) {
      XmlIgnorableWhitespaceEvent e = new XmlIgnorableWhitespaceEvent(this);
      e.text = text;
      try {
        eventListener.ignorableWhitespace(e);
      } catch (java.lang.Throwable e1) {
        QuabeTix.ProtocolException ex = new QuabeTix.ProtocolException(e1, -1, "An unhandled error occurred in the IgnorableWhitespace event handler: " + e1.getMessage());
        XmlErrorEvent err = new XmlErrorEvent(this);
        err.errorCode = ex.getErrorCode();
        err.description = ex.getMessage();
        eventListener.error(err);
        engine.setErrorFrom(ex);
      }
    }
  } 

  @Override
  public void fireMeta(String text) {
    if (eventListener != null) {
      XmlMetaEvent e = new XmlMetaEvent(this);
      e.text = text;
      try {
        eventListener.meta(e);
      } catch (java.lang.Throwable e1) {
        QuabeTix.ProtocolException ex = new QuabeTix.ProtocolException(e1, -1, "An unhandled error occurred in the Meta event handler: " + e1.getMessage());
        XmlErrorEvent err = new XmlErrorEvent(this);
        err.errorCode = ex.getErrorCode();
        err.description = ex.getMessage();
        eventListener.error(err);
        engine.setErrorFrom(ex);
      }
    }
  } 

  @Override
  public void firePI(String text) {
    if (eventListener != null) {
      XmlPIEvent e = new XmlPIEvent(this);
      e.text = text;
      try {
        eventListener.PI(e);
      } catch (java.lang.Throwable e1) {
        QuabeTix.ProtocolException ex = new QuabeTix.ProtocolException(e1, -1, "An unhandled error occurred in the PI event handler: " + e1.getMessage());
        XmlErrorEvent err = new XmlErrorEvent(this);
        err.errorCode = ex.getErrorCode();
        err.description = ex.getMessage();
        eventListener.error(err);
        engine.setErrorFrom(ex);
      }
    }
  } 

  @Override
  public void fireSpecialSection(String id, String contents) {
    if (eventListener != null) {
      XmlSpecialSectionEvent e = new XmlSpecialSectionEvent(this);
      e.sectionId = id;
      e.text = contents;
      try {
        eventListener.specialSection(e);
      } catch (java.lang.Throwable e1) {
        QuabeTix.ProtocolException ex = new QuabeTix.ProtocolException(e1, -1, "An unhandled error occurred in the SpecialSection event handler: " + e1.getMessage());
        XmlErrorEvent err = new XmlErrorEvent(this);
        err.errorCode = ex.getErrorCode();
        err.description = ex.getMessage();
        eventListener.error(err);
        engine.setErrorFrom(ex);
      }
    }
  } 

  @Override
  public void fireStartElement(String namespace, String xelement, String qname, boolean isempty) {
    if (eventListener != null) {
      XmlStartElementEvent e = new XmlStartElementEvent(this);
      e.namespace = namespace;
      e.element = xelement;
      e.QName = qname;
      e.isEmpty = isempty;
      try {
        eventListener.startElement(e);
      } catch (java.lang.Throwable e1) {
        QuabeTix.ProtocolException ex = new QuabeTix.ProtocolException(e1, -1, "An unhandled error occurred in the StartElement event handler: " + e1.getMessage());
        XmlErrorEvent err = new XmlErrorEvent(this);
        err.errorCode = ex.getErrorCode();
        err.description = ex.getMessage();
        eventListener.error(err);
        engine.setErrorFrom(ex);
      }
    }
  } 

  @Override
  public void fireStartPrefixMapping(String prefix, String URI) {
    if (eventListener != null) {
      XmlStartPrefixMappingEvent e = new XmlStartPrefixMappingEvent(this);
      e.prefix = prefix;
      e.URI = URI;
      try {
        eventListener.startPrefixMapping(e);
      } catch (java.lang.Throwable e1) {
        QuabeTix.ProtocolException ex = new QuabeTix.ProtocolException(e1, -1, "An unhandled error occurred in the StartPrefixMapping event handler: " + e1.getMessage());
        XmlErrorEvent err = new XmlErrorEvent(this);
        err.errorCode = ex.getErrorCode();
        err.description = ex.getMessage();
        eventListener.error(err);
        engine.setErrorFrom(ex);
      }
    }
  } 

  /**
   * Dispatches the XML event with the same error handling as the other fire methods.
   */
  public void fireXML(String text) {
    if (eventListener != null) {
      XmlXMLEvent e = new XmlXMLEvent(this);
      e.text = text;
      try {
        eventListener.XML(e);
      } catch (java.lang.Throwable e1) {
        QuabeTix.ProtocolException ex = new QuabeTix.ProtocolException(e1, -1, "An unhandled error occurred in the XML event handler: " + e1.getMessage());
        XmlErrorEvent err = new XmlErrorEvent(this);
        err.errorCode = ex.getErrorCode();
        err.description = ex.getMessage();
        eventListener.error(err);
        engine.setErrorFrom(ex);
      }
    }
  } 

  /**
   * Only one listener is kept: adding one replaces any earlier one. TooManyListenersException is
   * declared but not thrown by this code.
   */
  public synchronized void addXmlEventListener(XmlEventListener l) 
      throws java.util.TooManyListenersException {
    eventListener = l;
  } 

  /**
   * Clears the slot whatever l is, even if a different listener was added.
   */
  public synchronized void removeXmlEventListener(XmlEventListener l) {
    eventListener = null;
  } 

}
