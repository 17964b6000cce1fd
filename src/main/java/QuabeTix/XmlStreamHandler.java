package QuabeTix;

/*
    XmlStreamHandler extends the XmlParser class with the ability to fire events for the extraction
    of XMPP stream status nodes and stanza nodes. The content of each returned element is cached
    until the root-most element close tag has been received, then the entire element is passed back to
    the consumer.
*/
class XmlStreamHandler extends XmlParser
{
    // Referencing object.
    private XmppClient handler = null;

    // Current XML node (level) depth.
    private int depth = 0;

    // Cached content for the current element.
    private StringBuffer buffer = null;

    /*
        Base constructor.
    */
    public XmlStreamHandler(XmppClient dataHandler, Object jdkVersion)
    {
        // A null first argument; output-only use is marked by a null handler, which also leaves
        // buffer null.
        super(null, jdkVersion);

        // Do not save any content
        super.setCacheContent(false);
        // Elements are tracked so their prefixes resolve to the namespace URIs checked below.
        super.setTrackElements(true);

        this.handler = dataHandler;

        if (dataHandler != null)
        {
            buffer = new StringBuffer();
        }
    }

    /*
        Appends a String (slice) of data to the XML parser buffer and triggers the parsing implementation.
    */
    @Override
    public void append2(String str) throws ProtocolException
    {
        if (str != null && str.length() != 0)
        {
            for (int i = 0; i < str.length(); i++)
            {
                char ch = str.charAt(i);

                if (buffer != null)
                    buffer.append(ch);

                // Input is fed one character at a time so markup events fire at the exact
                // character, letting the buffer be cut at element boundaries.
                super.append2(StringUtil.substring(str, i, i + 1));
                throwPendingError();
            }
        }
    }

    // Resets the XML parser, clearing cached data and state information.
    @Override
    public void resetParser()
    {
        depth = 0;

        if (buffer != null)
            buffer.setLength(0);

        super.resetParser();
    }

    // Clears the cache, returning its current content.
    private String initialize()
    {
        // Get the cached string
        String str = buffer.toString();
        buffer.setLength(0);

        return str;
    }

    // #region Annotation Handlers

    @Override
    public void notifyStartElement(String uri, String localName, String qName, boolean isEmpty)
    {
        // Only handle if set (ignore output streams)
        if (handler != null)
        {
            // Opening stream tag found (depth = 0)
            if (depth == 0)
            {
                // Verify stanza
                if (!localName.equalsIgnoreCase("stream") || !uri.equalsIgnoreCase("http://etherx.jabber.org/streams"))
                {
                    String message = "XML data is invalid: expected \"stream\" open tag but found " + "\"" + localName + "\".";
                    ProtocolException ex = new ProtocolException(603, message);

                    // The stream start is still reported after a mismatch error.
                    setError(ex);
                }

                handler.onStreamStart(initialize());
            }

            // Next level
            depth++;
        }
    }

    @Override
    public void notifyEndElement(String uri, String localName, String qName, boolean hasChildren)
    {
        // Ignore if not set
        if (handler != null)
        {
            // Back at depth 1 a top-level stanza under the stream root has closed; its whole
            // buffered text becomes one packet.
            depth--;

            // Closing stream tag found (depth = 0)
            if (depth == 0)
            {
                // Verify stanza
                if (!localName.equalsIgnoreCase("stream") || !uri.equalsIgnoreCase("http://etherx.jabber.org/streams"))
                {
                    String message = "XML data is invalid: expected \"stream\" close tag but found " + "\"" + localName + "\".";
                    ProtocolException ex = new ProtocolException(603, message);

                    setError(ex);
                }

                handler.onStreamEnd(initialize());
            }
            else if (depth == 1)
            {
                // Process Stanza packet
                handler.processIncoming(initialize());
            }
        }
    }

    // #endregion
}
