package QuabeTix;

/*
    TokenReader provides string parsing services.
*/
class TokenReader
{
    /**
     * Tokens are read over the range from position up to end; end may stop before the data length
     * once a closing parenthesis is dropped.
     */
    private int position = 0;
    private byte[] data;
    private int end;

    /*
        Base constructor.
        @param data The data to be parsed.
        @param removeParentheses Indicates whether to strip parentheses from the input. (Default: false)
    */
    TokenReader(byte[] data, boolean removeParentheses)
    {
        this.data = data;
        this.end = data.length;

        // Remove any parentheses as specified
        if (removeParentheses && end > 0)
        {
            // Outer parentheses are stripped independently: a '(' without a ')' still only skips
            // the first byte.
            if (data[0] == '(')
                position++;

            if (this.data[end - 1] == ')')
                end--;
        }
    }

    /*
        Main constructor.
        @param data The data to be parsed.
    */
    TokenReader(byte[] data)
    {
        // No parentheses removal
        this(data, false);
    }

    /*
        Reads a single string token.
    */
    byte[] readToken()
    {
        return readToken(true);
    }

    /*
        Reads a single string token.
    */
    byte[] readToken(boolean parseOnly)
    {
        if (!hasMore())
            return ProviderSettings.EMPTY_BYTES;

        byte[] token = null;

        try
        {
            int start = position;
            // Leading spaces are skipped, but start still points at the first byte read, which the
            // literal and parenthesis cases include.
            byte b = data[position++]; // Skip prior space char

            while (b == ' ')
                b = data[position++];

            switch (b)
            {
                case '{':
                {
                    // Lengthy text
                    int endCount = indexOf((byte)'}', position);
                    // For input {5}\r\nhello the size is parsed from the digits between the
                    // braces, 5, and the token is the 5 bytes after the CRLF.
                    int size = IMAPClient.parseIntOrZero(StringUtil.bytesToString(data, start + 1, endCount - start - 1));

                    start = endCount + 1; // Jump }
                    // Assumes exactly two bytes of CRLF follow the closing brace.
                    start += 2; // Jump CRLF

                    position = start + size;
                    int tokenEnd = position;

                    // Eat white space
                    if (position < end && data[position] == ' ')
                        position++;

                    token = copyRange(start, tokenEnd);
                    break;
                }

                case '\"':
                {
                    // Quoted string
                    ByteBuilder sb = new ByteBuilder();

                    int searchLength = readQuoted(data, position, sb);
                    // readQuoted returns the index of the closing quote; adding 2 skips that quote
                    // and one following separator.
                    position = searchLength + 2;

                    token = sb.toArray();
                    break;
                }

                case '(':
                {
                    // Parenthesized value
                    int parensLevel = 1;

                    // Nested parentheses, literals and quoted strings are skipped so a ')' inside
                    // them does not end the token; the token keeps its outer parentheses.
                    while (position < end)
                    {
                        b = data[position++];

                        switch ((char)b)
                        {
                            case '(':
                                {
                                    // Recursive quoted state
                                    parensLevel++;
                                    break;
                                }
                            case ')':
                                {
                                    // Mark the end of this substring
                                    parensLevel--;
                                    break;
                                }
                            case '{':
                                {
                                    // Jump over "{123}\r\n" syntax: closing curly-brace, CRLF and the literal
                                    int ndx = indexOf((byte)'}', position);
                                    position = ndx + 1 + 2 + IMAPClient.parseIntOrZero(StringUtil.bytesToString(data, position, ndx - position));

                                    break;
                                }
                            case '\"':
                                {
                                    // Get next quote (bypass escaped content)
                                    position = indexOf((byte)'\"', position);

                                    // An even number of backslashes before the quote means it is a
                                    // real closing quote; an odd number means it is escaped, so
                                    // the search moves to the next quote.
                                    while (data[position - 1] == '\\')
                                    {
                                        if (data[position - 1] == '\\')
                                        {
                                            int slashCount = 1;

                                            // Check for previous escapes
                                            while (data[position - 1 - slashCount] == '\\')
                                                slashCount++;

                                            // Adhere to proper escape syntax
                                            if ((slashCount % 2) == 0)
                                                break;

                                            // Continue processing
                                            position = indexOf((byte)'\"', position + 1);
                                        }
                                    }

                                    // Start on next char
                                    position++;

                                    break;
                                }
                            default:
                                break;
                        }

                        if (parensLevel == 0)
                            break;
                    }

                    int index = position;

                    // Eat white space
                    if (position < end && data[position] == ' ')
                        position++;

                    token = copyRange(start, index);
                    break;
                }

                default:
                {
                    // Literal, read until next space
                    position = indexOf((byte)' ', position) + 1;

                    // No further space means the token runs to the end; end + 1 keeps position - 1
                    // equal to end.
                    if (position == 0) // Not found
                        position = end + 1;

                    token = copyRange(start, position - 1);
                    break;
                }
            }
        }
        catch (IndexOutOfBoundsException ex)
        {
            // All tokens read
            position = end;
            return ProviderSettings.EMPTY_BYTES;
        }

        return token;
    }

    /*
        Reads the last quoted token of the input and unquotes the result.
    */
    byte[] readQuotedString()
    {
        if (!hasMore())
            return ProviderSettings.EMPTY_BYTES;

        try
        {
            int dQuote = lastIndexOf((byte)'\"');
            int lastDQuote = lastIndexOf((byte)'\"', dQuote - 1);

            // Find preceding non-escaped dquote
            while (lastDQuote != 0 && data[lastDQuote - 1] == '\\')
                lastDQuote = lastIndexOf((byte)'\"', lastDQuote - 1);

            return copyRange(lastDQuote + 1, dQuote);
        }
        catch (IndexOutOfBoundsException ex)
        {
            // Malformed string
            return ProviderSettings.EMPTY_BYTES;
        }
    }

    static int readQuoted(byte[] data, int start, ByteBuilder builder)
    {
        byte ch;
        int stopIndex = start;

        while (stopIndex < data.length)
        {
            ch = data[stopIndex];

            // Check for unescaped quote
            if (ch == '\"')
                break;

            // Only \" and \\ are unescaped; any other backslash pair is kept as both bytes, and a
            // trailing backslash is copied as-is.
            if (ch == '\\' && stopIndex < data.length - 1)
            {
                stopIndex++;
                ch = data[stopIndex];
                // Escape sequence?
                if (ch == '\"' || ch == '\\')
                {
                    // Don't echo the escape char
                    builder.appendByte(ch);
                    stopIndex++;
                    continue;
                }

                // False alarm
                builder.appendByte((byte)'\\');
                builder.appendByte(ch);
            }
            else
            {
                builder.appendByte(ch);
            }
            stopIndex++;
        }

        // Returns the index of the closing quote, or data.length if there is none.
        return stopIndex;
    }

    static String quote(String text, boolean unquote)
    {
        StringBuffer sb = new StringBuffer();
        char ch;

        for (int i = 0; i < text.length(); i++)
        {
            ch = text.charAt(i);

            if (ch == '\\' || ch == '\"')
            {
                // Unquote as necessary
                if (unquote && (i == 0 || i + 1 == text.length()))
                    continue;

                sb.append('\\');
            }

            sb.append(ch);
        }

        return "\"" + sb.toString() + "\"";
    }

    /*
        Indicates whether there is data remaining to be tokenized.
    */
    boolean hasMore()
    {
        return position < end;
    }

    /** Reads every remaining token and returns the last one (empty when none is left). */
    byte[] lastToken()
    {
        byte[] last = new byte[0];
        while (hasMore())
        {
            last = readToken();
        }
        return last;
    }

    // Returns the index of the first occurrence of a value, or -1.

    private int indexOf(byte value, int startIndex)
    {
        // Searches only up to end, not to the data length, so a stripped ')' is never found.
        for (int i = startIndex; i < end; i++)
        {
            if (data[i] == value)
                return i;
        }

        return -1;
    }

    // Returns the index of the last occurrence of a value, or -1.

    private int lastIndexOf(byte value)
    {
        return lastIndexOf(value, end - 1);
    }

    // Returns the index of the last occurrence of a value, or -1.

    private int lastIndexOf(byte value, int startIndex)
    {
        for (int i = startIndex; i >= 0; i--)
        {
            if (data[i] == value)
                return i;
        }

        return -1;
    }

    // Returns a slice of the current input

    private byte[] copyRange(int startIndex, int endIndex)
    {
        int range = endIndex - startIndex;
        byte[] token = new byte[range];

        System.arraycopy(data, startIndex, token, 0, range);
        return token;
    }
}
