/*
 * Wraps a Vector of strings with forgiving reads. getString returns an empty string for
 * out-of-range or null slots, getInt turns unparsable text into 0, and removeAt ignores bad
 * indexes. The mutators return 0.
 */
package QuabeTix;

import java.util.Vector;

/**
 * A simple list of strings.
 */

public class StringList	
{


	private Vector items = new Vector();

	public String getString(int index)
	{
		if (index < 0 || index >= items.size()) return "";
		if (items.elementAt(index) == null) return "";
		return items.elementAt(index).toString();
	}
	public int addString(String value)
	{		
		items.addElement(value);
		return 0;
	}
	public int setSize(int size)
	{	
		// Growing pads the list with nulls, which getString reads as empty strings.
		items.setSize(size);
		return 0;
	}
	public int setString(int index, String value)
	{	
		// An index outside the current size throws from Vector; call setSize first to grow.
		items.setElementAt(value, index);
		return 0;
	}
	public int size()
	{
		return items.size();
	}
	public void clearAll()
	{
		items.setSize(0);
	}
	public int getInt(int index)
	{
		try
		{
			return Integer.parseInt(getString(index));
		}
		catch(Exception ex)
		{
			return 0;
		}
	}
	public int indexOfString(String value)
	{
		return items.indexOf(value);
	}
	public int removeAt(int index)
	{
		if (index >= 0 && index < items.size()) items.removeElementAt(index);
		return 0;
	}
	public String[] toArray() {
		return (String[])items.toArray(new String[0]);
	}
	/**
	 * Produces bracketed, comma-joined text, e.g. "[a,b]" for two items.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		if (items.size() > 0) {
			sb.append(items.elementAt(0).toString());
			for (int i = 1; i < items.size(); i++) {
				sb.append(",");
				sb.append(items.elementAt(i).toString());
			}
		}
		sb.append("]");
		return sb.toString();
	}

}
