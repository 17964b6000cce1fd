/*
 * Writes XML markup as bytes encoded through charsetConverter. The output goes to a named file, to
 * a caller's stream, or, when neither is set, to an in-memory buffer read through toByteArray.
 * Callers issue write calls in document order, and each goes through prepareWrite. prepareWrite
 * opens the output on first use, rejects calls that lastState does not allow, closes any start tag
 * that is still open (emitting pending namespace declarations), and handles indentation. The
 * element stack holds one ConfigElement per open element, with its namespace declarations, and
 * findNamespaceMapping searches it so that mappings already in scope are not declared again.
 * finish closes the open elements and the output; reset also discards the buffered bytes.
 */
package QuabeTix;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class XmlWriter extends ProtocolSettings
{
   // Constants.
   private final static int TAG_DECLARATION = 7;
   private final static int TAG_START = 1;
   private final static int TAG_END = 2;
   private final static int CONTENT_TEXT = 4;
   private final static int CONTENT_ATTRIBUTE = 3;
   private final static int CONTENT_COMMENT = 5;
   private final static int CONTENT_CDATA = 6;
   private final static int CONTENT_XML = 8;

   // Properties.
   private String fileName = "";
   /**
    * An empty indent or newline string turns that kind of whitespace off.
    */
   private String indentString = "\t";
   private String newLine = "\r\n";
   /**
    * outputStream is the caller's stream. fileOutput is what is actually written to; it is picked
    * lazily in prepareWrite and cleared by closeOutput.
    */
   private OutputStream outputStream = null;
   private OutputStream fileOutput = null;
   private boolean closeStream = true;
   /**
    * Decides whether closeOutput closes fileOutput: always true for a file the writer opened, and
    * a copy of closeStream for a caller's stream.
    */
   private boolean ownsStream = true;
   private ByteBuilder byteBuffer = new ByteBuilder();

   // Traversal variables.
   private ObjectStack elementStack = new ObjectStack();
   /**
    * Holds the kind of the last item written (0 before anything); prepareWrite uses it to
    * decide whether a start tag is still open.
    */
   private int lastState = 0;
   private int indentLevel = 0;
   private char quoteChar = '"';
   /**
    * Stays false until bytes reach the current output, so writeIndent never puts a newline at the
    * very start of a document.
    */
   private boolean dirty = false;

   private ProgressListener errorListener = null;

   // Constructor.
   public XmlWriter(Object source, Object rsb)
   {
      super(rsb);

      // Errors are forwarded only when the source is a ProgressListener.
      if (source instanceof ProgressListener)
         this.errorListener = (ProgressListener)source;

      setCharsetPair("utf-8");
   }

   // Properties.

   public void setFileName(String value)
   {
      if (value == null)
         value = "";

      fileName = value;

      // A file name and a stream exclude each other, and setting one clears the other. The change
      // only applies when prepareWrite next finds fileOutput null, that is, after the output has
      // been closed.
      if (value.length() > 0)
         outputStream = null; // Defer to the file name.
   }

   public String getIndentString()
   {
      return indentString;
   }
   public void setIndentString(String value)
   {
      indentString = (value == null) ? "" : value;
   }

   public String getNewLine()
   {
      return newLine;
   }
   public void setNewLine(String value)
   {
      newLine = (value == null) ? "" : value;
   }

   public boolean isCloseStream()
   {
      return closeStream;
   }
   public void setCloseStream(boolean value)
   {
      closeStream = value;
   }

   public char getQuoteChar()
   {
      return quoteChar;
   }
   public void setQuoteChar(char value)
   {
      quoteChar = value;
   }

   public byte[] toByteArray()
   {
      return byteBuffer.toArray();
   }

   @Override
   protected String processConfigProperty(ConfigEntry entry) throws ProtocolException
   {
      if (entry.matchesName("CloseStream"))
      {
         // A bare name reads the current value back as a string; a name with a value sets it and
         // returns "".
         if (entry.isNameOnly()) return "" + isCloseStream();
         setCloseStream(entry.getBoolean());
      }
      else if (entry.matchesName("QuoteChar"))
      {
         if (entry.isNameOnly()) return "" + getQuoteChar();
         // Only the first character of the value is used.
         setQuoteChar(entry.getValue().charAt(0));
      }
      else return super.processConfigProperty(entry);

      return "";
   }
   // Methods.

   public void reset()
   {
      // Errors from closing are ignored here so that the rest of the state is still cleared.
      try { closeOutput(); } catch (ProtocolException cex) {}
      byteBuffer.reset();
      elementStack.clear();
      lastState = 0;
      indentLevel = 0;
      dirty = false;
   }

   /**
    * Keeps the first error, still attempts to close the output, and rethrows that error only after
    * the traversal state is cleared.
    */
   public void finish()
   {
      // Close any outstanding elements.
      ProtocolException ex = null;

      try
      {
         // Each call pops one element, so this loop ends once the stack is empty.
         while (elementStack.size() > 0)
            writeEndElement();
      }
      catch (ProtocolException cex)
      {
         ex = cex;
      }

      try { closeOutput(); } catch (ProtocolException cex) { if (ex == null) ex = cex; }

      // Reset traversal variables. Leave the Properties intact.
      elementStack.clear();
      lastState = 0;
      indentLevel = 0;

      if (ex != null)
         throw ex;
   }

   public void setOutputStream(OutputStream value)
   {
      outputStream = value;

      if (outputStream != null)
         fileName = ""; // Defer to the stream.
   }

   // XML building methods.

   public void writeStartElement(String qualName, String namespaceUri)
   {
      // One-element arrays act as out parameters for splitQName.
      String[] prefix = new String[1];
      String[] name = new String[1];
      splitQName(qualName, prefix, name);

      // Runs before the push, so an open parent start tag is closed and the indent uses the
      // parent's depth.
      prepareWrite(TAG_START);

      // Add the element to the element stack.
      ConfigElement elem = new ConfigElement(prefix[0], name[0], namespaceUri);

      // If there is no "" => "" namespace mapping for the root element,
      // create one now.
      if (elementStack.isEmpty())
         elem.addNamespace("", "").setSelected(true);

      elementStack.push(elem);

      // Look for a mapping of the prefix that is already in scope.
      XmlNamespace existing = findNamespaceMapping(prefix[0], namespaceUri, true);

      // Add the correct namespace declaration if not already declared.
      if (existing == null)
         elem.addNamespace(prefix[0], namespaceUri);

      // The tag is left open without ">" so attributes and declarations can still be added;
      // closeStartTag completes it.
      write("<" + qualName);
   }

   public void writeEndElement()
   {
      prepareWrite(TAG_END);
      // The pop comes after prepareWrite because writing the end tag needs the element's qualified
      // name.
      elementStack.pop();
   }

   public void writeElement(String qualName, String namespaceUri, String content)
   {
      writeStartElement(qualName, namespaceUri);
      writeText(content);
      writeEndElement();
   }

   public void writeAttribute(String qualName, String namespaceUri, String value)
   {
      String[] prefix = new String[1];
      String[] name = new String[1];
      splitQName(qualName, prefix, name);

      // Throws 401 unless this comes directly after a start tag or another attribute.
      prepareWrite(CONTENT_ATTRIBUTE);

      if (isXmlPrefix(prefix[0], name[0]))
      {
         // The reserved "xml" prefix needs no namespace declaration.
         write(" " + qualName + "=");
         writeQuotedValue(value);
      }
      else if (isXmlnsAttribute(prefix, name))
      {
         // xmlns attributes are not written directly; they become pending declarations that
         // closeStartTag emits. For example, "xmlns:a" with "urn:x" adds a mapping from a to
         // urn:x, while bare "xmlns" arrives here with name "" and declares the default namespace.
         XmlNamespace existing = findNamespaceMapping(name[0], value, true);

         if (existing == null)
            ((ConfigElement)elementStack.peek()).addNamespace(name[0], value);
      }
      else
      {
         write(" " + qualName + "=");
         writeQuotedValue(value);

         // Only add a namespace mapping if it is needed.
         if (isEmpty(prefix[0]) && isEmpty(namespaceUri))
            return;

         if (isEmpty(prefix[0]))
            prefix[0] = ((ConfigElement)elementStack.peek()).prefix;

         // With overwrite false, a conflicting mapping found at stack position 0 raises 401
         // instead of being redeclared.
         XmlNamespace existing = findNamespaceMapping(prefix[0], namespaceUri, false);

         if (existing == null)
            ((ConfigElement)elementStack.peek()).addNamespace(prefix[0], namespaceUri);
      }
   }

   public void writeText(String content)
   {
      // Null or empty text writes nothing and leaves lastState unchanged, so an open start tag
      // stays open.
      if (content != null && content.length() > 0)
      {
         prepareWrite(CONTENT_TEXT);
         // Text is escaped, while writeRaw passes its content through unchanged.
         writeMarkup(content, true);
      }
   }

   public void writeRaw(String content)
   {
      if (content != null && content.length() > 0)
      {
         prepareWrite(CONTENT_XML);
         writeMarkup(content, false);
      }
   }

   public void writeComment(String content)
   {
      if (content != null && content.length() > 0)
      {
         prepareWrite(CONTENT_COMMENT);
         write("<!-- ");
         writeMarkup(content, true);
         write(" -->");
      }
   }

   public void writeCData(String content)
   {
      if (content != null && content.length() > 0)
      {
         prepareWrite(CONTENT_CDATA);
         // The content inside the CDATA section is not escaped.
         content = "<![CDATA[" + content + "]]>";
         writeMarkup(content, false);
      }
   }

   public void writeXmlDeclaration(String xmlVersion, boolean writeEncoding, boolean writeStandalone)
   {
      // Allowed only before any output or right after an end tag.
      prepareWrite(TAG_DECLARATION);
      write("<?xml version=");
      writeQuotedValue(xmlVersion);

      if (writeEncoding)
      {
         write(" encoding=");
         // Declares the charset that charsetConverter actually encodes with.
         writeQuotedValue(charsetConverter.getCharset());
      }

      if (writeStandalone)
      {
         write(" standalone=");
         writeQuotedValue("yes");
      }

      write("?>");
   }

   private boolean isEmpty(String value)
   {
      return (value == null || value.length() == 0);
   }

   private void splitQName(String qualName, String[] prefix, String[] name)
   {
      // Minimally split the given qualified name.
      boolean valid = false;

      prefix[0] = "";
      name[0] = qualName;

      // "a:b" gives prefix "a" and name "b"; "b" gives prefix "" and name "b". A leading colon, as
      // in ":b", gives pos 0, leaves valid false and raises 402.
      int pos = qualName.indexOf(':');

      if (pos > 0)
      {
         prefix[0] = qualName.substring(0, pos);
         name[0] = qualName.substring(pos + 1);

         valid = (isValidName(prefix[0]) && isValidName(name[0]));
      }
      else if (pos < 0)
         valid = isValidName(name[0]);

      if (!valid)
      {
         String msg = "Invalid XML name: " + '"' + qualName + '"' + ".";
         throw new ProtocolException(402, msg);
      }
   }

   private boolean isValidName(String value)
   {
      // Returns true if the given name is valid as a QName component.
      if (value.length() == 0)
         return false;

      if (!XmlParser.isNameStart(value.charAt(0)))
         return false;

      for (int i = 1; i < value.length(); i ++)
      {
         if (!XmlParser.isNameChar(value.charAt(i)))
            return false;
      }

      return true;
   }

   private boolean isXmlnsAttribute(String[] prefix, String[] name)
   {
      if (prefix[0].equals("xmlns"))
         return true;
      else if (prefix[0].length() == 0 && name[0].equals("xmlns"))
      {
         // For a bare xmlns, the name is rewritten to "" so the caller treats it as the
         // default-namespace prefix.
         name[0] = "";
         return true;
      }

      return false;
   }

   private boolean isXmlPrefix(String prefix, String name)
   {
      return prefix.equals("xml");
   }

   private void prepareWrite(int elementType)
   {
      // Make sure the output is open and the requested item may be written now.
      ConfigElement element = null;

      // When neither a file name nor a stream is set, fileOutput stays null and writeBytes appends
      // to byteBuffer.
      if (fileOutput == null)
      {
         // If either the file name or the output stream is set, then
         // the FileOutput stream must now become available.
         if (fileName.length() > 0)
         {
            try
            {
               fileOutput = new BufferedOutputStream(new FileOutputStream(fileName));
               ownsStream = true;
               dirty = false;
            }
            catch (IOException ioe)
            {
               String msg = "Cannot open file \"" + fileName + "\".";
               throw new ProtocolException(306, msg);
            }
         }
         else if (outputStream != null)
         {
            fileOutput = outputStream;
            // A caller's stream is closed later only when closeStream is true.
            ownsStream = closeStream;
            dirty = false;
         }
      }

      if (elementStack.isEmpty())
         element = null;
      else
         element = (ConfigElement)elementStack.peek();

      switch (elementType)
      {
         case TAG_START :
            // Open the element now, but don't close it until more information is known.
            if (lastState == TAG_START || lastState == CONTENT_ATTRIBUTE)
               closeStartTag(false);

            // The indent is written before the increment, so the tag sits at the parent's depth.
            writeIndent();
            indentLevel ++;
            break;

         case TAG_END :
            // If nothing was written since the start tag, close it as a self-closing tag.
            if (elementStack.isEmpty())
               throw new ProtocolException(401, "No elements are currently open.");

            if (lastState == TAG_START || lastState == CONTENT_ATTRIBUTE)
            {
               // An element with nothing inside comes out self-closing; for example, a start and
               // then an end for "a" gives "<a />".
               closeStartTag(true);
               indentLevel --;
            }
            else
            {
               indentLevel --;
               writeIndent();
               write("</" + element.qualifiedName() + ">");
            }
            break;

         case CONTENT_TEXT :
            // Text content can only occur inside a node if the current node is open.
            if (elementStack.isEmpty())
               throw new ProtocolException(401, "Can't write content text here.");
            else
            {
               if (lastState == TAG_START || lastState == CONTENT_ATTRIBUTE)
                  closeStartTag(false);

               // Marks the element as holding content. writeIndent then adds no whitespace inside
               // it, so the text is not altered.
               element.enabled = true;
            }
            break;

         case CONTENT_ATTRIBUTE :
            if (lastState != TAG_START && lastState != CONTENT_ATTRIBUTE)
               throw new ProtocolException(401, "Attributes cannot be written at this time.");
            break;

         case CONTENT_COMMENT :
            if (lastState == TAG_START || lastState == CONTENT_ATTRIBUTE)
               closeStartTag(false);

            writeIndent();
            break;

         case CONTENT_CDATA :
            if (lastState == TAG_START || lastState == CONTENT_ATTRIBUTE)
               closeStartTag(false);

            element.enabled = true;
            break;

         case CONTENT_XML :
            if (lastState == TAG_START || lastState == CONTENT_ATTRIBUTE)
               closeStartTag(false);

            // Flag the current element as having content.
            if (element != null)
               element.enabled = true;

            break;

         case TAG_DECLARATION :
            // Only legal before anything else has been written or right after an element has
            // ended.
            if (lastState != 0 && lastState != TAG_END)
               throw new ProtocolException(401, "Cannot write an XML declaration at this time.");
            break;
      }

      // Every accepted call records its kind here, and the next prepareWrite checks it.
      lastState = elementType;
   }

   private void closeStartTag(boolean selfClosing)
   {
      // Write any unwritten declarations.
      ConfigElement elem = (ConfigElement)elementStack.peek();

      for (int i = 0; i < elem.namespaces.size(); i++)
      {
         XmlNamespace nsdecl = (XmlNamespace)elem.namespaces.get(i);

         if (!nsdecl.isSelected())
         {
            // The flag is set before writing, so each declaration is emitted only once.
            nsdecl.setSelected(true);
            write(" xmlns");

            if (nsdecl.getPrefix().length() > 0)
               write(":" + nsdecl.getPrefix());

            write("=");
            writeQuotedValue(nsdecl.getUri());
         }
      }

      write(selfClosing ? " />" : ">");
   }

   private XmlNamespace findNamespaceMapping(String prefix, String namespaceUri, boolean overwrite)
   {
      // Look back through the element stack, and try to find the namespace mapping.
      for (int i = 0; i < elementStack.size(); i++)
      {
         ConfigElement elem = (ConfigElement)elementStack.peekAt(i);
         XmlNamespace nsdecl = elem.findNamespace(prefix);

         if (nsdecl != null)
         {
            // Found a prior namespace mapping.
            if (!nsdecl.matchesUri(namespaceUri))
            {
               // A different URI may be redeclared unless the conflict is at position 0 and
               // overwrite is false, in which case 401 is raised.
               if (i != 0 || overwrite)
                  return null; // Not the same, OK to reassign.

               String msg = "The prefix \"" + prefix + "\" cannot be mapped to namespace " +
                  "\"" + namespaceUri + "\" because it has already been mapped " +
                  "to \"" + nsdecl.getUri() + "\".";

               throw new ProtocolException(401, msg);
            }

            // Same prefix and same URI: the existing mapping is reused and no new declaration is
            // written.
            return nsdecl;
         }
      }

      return null;
   }

   private void writeIndent()
   {
      if (!dirty)
         return; // Prevent premature indenting.

      // Write a new-line and any current indenting.
      if (elementStack.isEmpty() == false)
      {
         ConfigElement element = (ConfigElement)elementStack.peek();
         // Only the top element is checked; inside an element with content, no newline or indent
         // is added.
         if (element.enabled)
            return; // Content found, no indenting or new-lines allowed.
      }

      // Only write whitespace if it has been specified.
      if (newLine.length() > 0)
         write(newLine);

      if (indentString.length() > 0)
      {
         // For example, indentLevel 2 with "\t" writes two tabs after the newline.
         for (int i = 0; i < indentLevel; i++)
            write(indentString);
      }
   }

   private void writeQuotedValue(String value)
   {
      // escapeXml turns both kinds of quote into entities, so a value cannot end the quoted string
      // early, whichever quoteChar is used.
      write(quoteChar + escapeXml(value) + quoteChar);
   }

   private void write(String content)
   {
      writeMarkup(content, false);
   }

   private void writeMarkup(String content, boolean quoting)
   {
      // Write a markup string.
      if (content != null && content.length() > 0)
      {
         if (quoting)
            content = escapeXml(content);

         // Encodes through charsetConverter, which also supplies the name written in the XML
         // declaration.
         byte[] bytes = charsetConverter.encodeBytes(content);
         writeBytes(bytes);
      }
   }

   private void writeBytes(byte[] buffer)
   {
      // Set even when bytes go only to byteBuffer.
      dirty = true; // Text was written.

      if (fileOutput != null)
      {
         try { fileOutput.write(buffer, 0, buffer.length); }
         catch (IOException ioe) { throw new ProtocolException(ioe); }
      }
      else byteBuffer.append(buffer);
   }

   private void closeOutput()
   {
      // Close the output stream if this writer owns it.
      try
      {
         // A stream the writer does not own is left open but is still detached.
         if (ownsStream && fileOutput != null)
         {
            try { fileOutput.close(); } catch (IOException cioe) { throw new ProtocolException(cioe); }
         }
      }
      finally
      {
         // Runs even when close throws. Clearing outputStream as well means a caller's stream must
         // be set again before the next document.
         fileOutput = null;
         outputStream = null;
         dirty = false;
      }
   }

   private String escapeXml(String value)
   {
      // Make sure any crucial XML chars are escaped properly.
      value = value.replaceAll("&", "&amp;");
      value = value.replaceAll("<", "&lt;");
      value = value.replaceAll(">", "&gt;");
      value = value.replaceAll("\"", "&quot;");
      value = value.replaceAll("'", "&apos;");
      return value;
   }
   // Callbacks.

   @Override
   public void onError(int errorCode, String description)
   {
      // Errors are passed on only if a listener was supplied to the constructor; otherwise they
      // are dropped.
      if (errorListener != null)
         errorListener.onError(errorCode, description);
   }
}
