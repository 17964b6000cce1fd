package QuabeTix;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/*
 * Binary envelope format:
 *   header bytes { 7, 2 }
 *   then the root node, written recursively:
 *     name, namespace, value
 *     attribute count, then for each attribute: qualified name, namespace, value
 *     child count, then each child node
 */
class FileEnvelopeWriter
{
    public void writeFile(XmlParser xmlParser, String strFilePath) throws ProtocolException
    {
        OutputStream writer = null;
        try
        {
            // Writes go through a buffer; any failure, including one from the file open, surfaces
            // as ProtocolException and the stream is still closed.
            writer = new BufferedOutputStream(new FileOutputStream(new File(strFilePath)));

            writeHeader(writer);

            //Writing the xml data
            writeNode(writer, xmlParser.rootNode);

            writer.close();
            writer = null;
        }
        catch(Exception ex)
        {
            throw new ProtocolException(ex);
        }
        finally
        {
            if(writer != null)
            {
                // Close errors are ignored here only after another failure; the normal close happens above.
                try { writer.close(); }
                catch(IOException ioex) { }
            }
        }
    }

    private void writeHeader(OutputStream writer) throws IOException
    {
        // Every file starts with these two bytes ahead of the root node.
        writer.write(new byte[] { 7, 2 }, 0, 2);
    }

    //writen a node,  recursively
    //   writen my name
    //   writen my namespace
    //   writen my value
    //   writen properties count - integer: for each property { writen my name, writen my namespace, writen my value
    //   writen my child count
    //   recurse if we have children
    private void writeNode(OutputStream writer, XmlNode myNode) throws IOException
    {
        //   writen my name
        writeString(writer, myNode.getName());

        //writen my namespace
        writeString(writer, myNode.getNamespace());

        //   writen my value
        writeString(writer, myNode.text.toString());

        //   writen properties count - integer: for each property { writen my name, writen my namespace, writen my value
        writeInt(writer, myNode.properties.size());
        for(int i = 0; i < myNode.properties.size(); i++)
        {
            writeAttribute(writer, (XmlAttribute) myNode.properties.get(i));
        }

        //   writen my child count
        writeInt(writer, myNode.getChildCount());
        // Children are walked through sibling links, so the count written above must match the
        // number of siblings or a reader will misparse.
        XmlNode childNode = myNode.getFirstChild();
        while(childNode != null)
        {
            writeNode(writer, childNode);
            childNode = childNode.getNextSibling();
        }
    }

    private void writeAttribute(OutputStream writer, XmlAttribute attr) throws IOException
    {
        String strPrefix = attr.getPrefix();
        // A non-empty prefix is joined to the local name with a colon; otherwise only the local
        // name is written.
        if(strPrefix != null && strPrefix.length() > 0)
            writeString(writer, strPrefix + ":" + attr.getLocalName());
        else
            writeString(writer, attr.getLocalName());
        writeString(writer, attr.getNamespace());
        writeString(writer, attr.getValue());
    }

    /**
     * Null and empty strings both write a length of 0 with no data, so a reader cannot tell them
     * apart.
     */
    private void writeString(OutputStream writer, String s) throws IOException
    {
        if(s == null || s.length() == 0)
        {
            writeInt(writer, 0);
            return;
        }

        // The prefix is the character count, not the byte count; if toBytes yields more bytes than
        // characters, a reader using this length will misalign.
        writeInt(writer, s.length());            //string size
        byte[] bytes = StringUtil.toBytes(s);
        writer.write(bytes, 0, bytes.length); //string data
    }

    private void writeInt(OutputStream writer, int i) throws IOException
    {
        byte[] bytes = StringUtil.intToBytes(i);
        writer.write(bytes, 0, bytes.length);
    }
}
