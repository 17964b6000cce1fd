package QuabeTix;

import java.io.InputStream;

/**
 * Represents a MIME part that is an attachment.
 *
 */
public class MimeAttachment2 extends AttachmentBase 
{

    /**
     * All constructors mark the part with the "attachment" disposition.
     */
    public MimeAttachment2() 
    {
        this("", "", null, "");
    }

    /**
     *  @param filename Path of the file to attach.
     */
    public MimeAttachment2(String filename) 
    {
        this(filename, "", null, "");
    }

    /**
     *  @param filename Name of the attachment.
     *  @param filepath File path of the attachment.
     */
    public MimeAttachment2(String filename, String filepath) 
    {
        // The two-string form takes the name first and then the path, in the opposite order to the
        // main constructor.
        this(filepath, filename, null, "");
    }

    /**
     *  @param filename Name of the attachment.
     *  @param body Content to be used in the attachment.
     */
    public MimeAttachment2(String filename, InputStream body) 
    {
        this("", filename, body, "");
    }

    /**
     *  @param filename Name of the attachment.
     *  @param body Content to be used in the attachment.
     *  @param charset Charset name.
     */
    public MimeAttachment2(String filename, InputStream body, String charset) 
    {
        this("", filename, body, charset);
    }

    public MimeAttachment2(String filepath, String filename, InputStream body, String charset) 
    {
        // Empty strings and a null body are treated as not given.
        if (charset.length() > 0)
        {
            setEncoding(charset);
        }

        if (filepath.length() > 0)
        {
            setFile(filepath);
        }
        
        if (filename.length() > 0)
        {
            setName(filename);
        }
        
        if (body != null)
        {
            setStream(body);
        }

        setDisposition("attachment");
    }

    public String getFile()
    {
        return getFilePath();
    }

    /**
     *  The input stream to be used in the attachment.
     */
    public InputStream getStream()
    {
        return getInputStream();
    }
    
    @Override
    public void setName(String value)
    {
        super.setName(value);
        // The file name follows the name only when a stream body is set.
        if (getStream() != null)
        {
            setFileName(value);
        }
    }
    
    /**
     *  @param value Filepath of the file to attach.
     */
    public void setFile(String value)
    {
        setFilePath(value);
    }

    /**
     *  Attaches a stream as the body of the attachment.
     *
     *  @param value The stream to attach.
     */
    public void setStream(InputStream value)
    {
        if (value != null)
        {
            setFileName(getName());
        }
        setContent(value);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
