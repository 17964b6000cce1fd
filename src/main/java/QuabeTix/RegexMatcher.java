package QuabeTix;

import java.util.regex.Matcher;

// Wraps a Matcher, tracking the positions of the current and previous matches.
class RegexMatcher
{
    private Matcher matcher = null;
    private int start = 0;
    private int end = 0;
    private int lastEnd = 0;
    private boolean matched = false;
    private String input = "";

    /*
        Creates a new RegexMatcher instance wrapping the provided Matcher instance.
    */
    public RegexMatcher(String input, Matcher matcher)
    {
        this.input = input;
        this.matcher = matcher;
        // reset also performs the first find, so hasMatch reflects a match at construction time.
        reset();
    }

    /*
        Gets whether the first search after the last reset found a match.
    */
    public boolean hasMatch()
    {
        return matched;
    }

    /*
        Finds the next match in the input.
    */
    public boolean find()
    {
        boolean ok = false;

        if (matcher != null)
        {
            ok = matcher.find();

            if (ok)
            {
                // lastEnd keeps the end of the previous match before start and end move forward.
                lastEnd = end;
                start = matcher.start();
                end = matcher.end();
            }
        }

        return ok;
    }

    /*
        Returns whether the capture group is empty.
        @param index zero-based index
    */
    public boolean isGroupEmpty(int index)
    {
    	String value = group(index);
    	return value == null || value.length() == 0;
    }

    /*
        Returns the capture group at the specified index.
        @param index zero-based index
    */
    public String group(int index)
    {
        // The index is a capture group number; 0 is the whole match.
        return matcher.group(index);
    }

    /*
        Resets the matcher.
    */
    public void reset()
    {
        if (matcher != null)
            matcher.reset();

        start = 0;
        end = 0;
        lastEnd = 0;
        matched = find();
    }

    /*
        Appends an input slice to a StringBuffer, applying the specified replacement where a match has occurred.
    */
    public void appendReplacement(StringBuffer sb, String replacement)
    {
        matcher.appendReplacement(sb, replacement);
    }

    /*
        Return the remainder of the input string, starting with the character following the last match.
    */
    public String remainder()
    {
        // After a failed find end keeps the last successful match, so this is the text after the
        // final match.
        return input.substring(end);
    }

    /*
        Applies an input replacement for all matches, then appends the remainder to a StringBuffer.
    */
    public void appendAllReplacements(StringBuffer sb, String replacement)
    {
        reset();

        // The do-while needs a first match, so it runs only when reset found one;
        // otherwise the whole input is appended as the remainder.
        if (matched)
        do
        {
            appendReplacement(sb, replacement);
        }
        while (find());

        sb.append(remainder());
        // Reset afterwards so the matcher is back at its first match for later calls.
        reset();
    }

    /*
        Applies an input replacement for all matches.
    */
    public String replaceAll(String replacement)
    {
        StringBuffer sb = new StringBuffer();
        appendAllReplacements(sb, replacement);

        return sb.toString();
    }
}
