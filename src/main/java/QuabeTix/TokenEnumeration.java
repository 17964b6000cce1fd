package QuabeTix;

import java.util.Enumeration;

/**
 * Splits text on single-char delimiters in the manner of StringTokenizer. The default delimiters
 * are space, tab, newline, CR and form feed.
 */
class TokenEnumeration implements Enumeration
{

	private int position;
	private int nextStart;
	private boolean needsRecompute;
	private String text;
	private int length;
	private String delimiters;
	private boolean returnDelimiters;
	private char maxDelimChar;
	/**
	 * Always true in the shown code, so nextToken never takes the extra skip in its other branch.
	 */
	private boolean delimsSkipped = true;

	/**
	 * reset does not recompute maxDelimChar, so this constructor leaves it at char 0.
	 */
	TokenEnumeration()
	{
		reset();
	}

	TokenEnumeration(String text, String delimiters, boolean returnDelimeters)
	{
		position = 0;
		nextStart = -1;
		this.needsRecompute = false;
		this.text = text;
		this.length = text.length();
		this.delimiters = delimiters;
		this.returnDelimiters = returnDelimeters;
		this.computeMaxDelim();
		this.delimsSkipped = true;
	}


	public void reset()
	{
		this.text = "";
		this.position = 0;
		this.nextStart = -1;
		this.needsRecompute = false;
		this.length = 0;
		this.delimiters = " \t\n\r\f";
		this.returnDelimiters = false;
		this.delimsSkipped = true;
	}

	public String nextTokenValue()
	{
		return nextToken();
	}

	private void computeMaxDelim()
	{
		// now, keep track of the largest char (for faster optimizations)
		if(this.delimiters == null)
		{
			this.maxDelimChar = (char)0;
		}
		else
		{
			char maxDelimChar = (char)0;
			for (int i = 0; i < this.delimiters.length(); i++)
			{
				char c = this.delimiters.charAt(i);
				if (maxDelimChar < c)
					maxDelimChar = c;
			}
			this.maxDelimChar = maxDelimChar;
		}
	}



	/**
	 * Skips delimiters starting from the specified position. If
	 * returnDelimiters is true, we return the starting position without skipping
	 * anything. Otherwise, we skip all consecutive delimiters and return the
	 * position of the next token. If the token enumeration is already at the
	 * end, we return the length of the string. Used by the hasMoreTokens and
	 * nextToken methods.
	 */
	private int skipDelimiters(int nPos)
	{
		if(this.delimiters == null) this.delimiters = "";
		if(!delimsSkipped) return nPos;

		char maxDelimChar = this.maxDelimChar;
		while(!this.returnDelimiters && nPos < length)
		{
			char ch = text.charAt(nPos);
			// A char above the largest delimiter cannot be a delimiter, so the indexOf scan is
			// skipped for it.
			if((ch > maxDelimChar) || (this.delimiters.indexOf(ch) < 0))
				break;
			nPos++;
		}
		return nPos;
	}

	/**
	 * Skips ahead from startPos and returns the index of the next delimiter. If
	 * returnDelimiters is true and the token starts on a delimiter, the index
	 * returned is one character past this delimiter. Used by the hasMoreTokens
	 * and nextToken methods.
	 */
	private int scanToken(int startPos)
	{
		int nPos = startPos;
		char maxDelimChar = this.maxDelimChar;
		while (nPos < length)
		{
			char ch = text.charAt(nPos);
			if((ch > maxDelimChar) || (this.delimiters.indexOf(ch) < 0))
				nPos++;
			else
				break;
		}
		// When delimiters are returned, a delimiter at the start becomes its own one-char token.
		if (this.returnDelimiters && startPos == nPos)
		{
			char ch = text.charAt(nPos);
			if((ch <= maxDelimChar) && (this.delimiters.indexOf(ch) >= 0))
				nPos++;
		}

		return nPos;
	}

	/**
	 * Tests if there are more tokens available from this tokenizer's string. If
	 * this method returns true, then a subsequent call to nextToken with no
	 * argument will successfully return a token.
	 */
	public boolean hasMoreTokens()
	{
		/*
		 * Store this position for use by the following nextToken() call.
		 */
		this.nextStart = skipDelimiters(this.position);
		// nextToken reuses this nextStart, so calling hasMoreTokens first saves a second skip.
		return nextStart < this.length;
	}

	/**
	 * Returns the next token from this string tokenizer.
	 */
	public String nextToken()
	{
		/*
		 * Reuse the position computed by hasMoreTokens() unless it must be
		 * recomputed.
		 */
		int start = this.nextStart;

		if (start < 0 || this.needsRecompute)
		{
			start = skipDelimiters(this.position);
		}

		this.position = start;
		this.needsRecompute = false;
		this.nextStart = -1;

		// Past the end this returns an empty string instead of throwing NoSuchElementException.
		if (start >= length)
			return "";

		int end = scanToken(start);
		this.position = end;

		if(!delimsSkipped)
		{
			this.position++;
			return this.text.substring(start , end);
		}
		else
			return this.text.substring(start, end);
	}

	/**
	 * Returns the same value as the hasMoreTokens method. It exists so that
	 * this class can implement the Enumeration interface.
	 */
	@Override
	public boolean hasMoreElements()
	{
		return hasMoreTokens();
	}

	/**
	 * Returns the same value as the nextToken method, except that its declared
	 * return value is Object rather than String. It exists so that this class
	 * can implement the Enumeration interface.
	 */
	@Override
	public Object nextElement()
	{
		return nextToken();
	}
}
