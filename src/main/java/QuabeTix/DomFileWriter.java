package QuabeTix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the DOM an XmlParser built (its root node and everything below it) to a file as UTF-8 XML.
 */
class DomFileWriter
{
	void write(XmlParser parser, String target) throws ProtocolException
	{
		StringBuilder sb = new StringBuilder();
		appendNode(sb, parser.rootNode);
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(target);
			out.write(sb.toString().getBytes("UTF-8"));
		}
		catch (IOException ex)
		{
			throw new ProtocolException(ex.getMessage());
		}
		finally
		{
			if (out != null)
			{
				try { out.close(); } catch (IOException ex) { }
			}
		}
	}

	private void appendNode(StringBuilder sb, XmlNode node)
	{
		sb.append('<').append(node.getName());
		for (int i = 0; node.attributes != null && i < node.attributes.size(); i++)
			sb.append(' ').append(node.attributes.get(i));
		for (int i = 0; node.properties != null && i < node.properties.size(); i++)
			sb.append(' ').append(node.properties.get(i));
		if (node.getSize() == 0 && node.getValue().length() == 0)
		{
			sb.append("/>");
			return;
		}
		sb.append('>').append(escape(node.getValue()));
		for (XmlNode child = node.getFirstChild(); child != null; child = child.getNextSibling())
			appendNode(sb, child);
		sb.append("</").append(node.getName()).append('>');
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
