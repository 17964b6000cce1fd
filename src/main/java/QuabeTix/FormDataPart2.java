package QuabeTix;

/**
 * A multipart form-data part. Its disposition is always "form-data", and the field value is kept
 * apart from the part content.
 */
public class FormDataPart2 extends AttachmentBase
{
	private String value;
	private boolean textual = false;

	public FormDataPart2(String name, String value)
	{
		setName(name);
		setValue(value);
        setDisposition("form-data");
	}

	public FormDataPart2()
	{
		this("", "");
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * The textual flag is computed before the content type is stored; any headers gathered so far
	 * are then cleared.
	 */
	@Override
	public void setContentType(String ct)
	{
		textual = StringUtil.isTextualType(ct);
		super.setContentType(ct);
		headers.clear();
	}

	/**
	 * Passes the filename to the base content-type setter. It skips the override above, so the
	 * textual flag and headers stay as they are.
	 */
	public void inferTypeFromName(String filename)
	{
		super.setContentType(filename);
	}

	public boolean isTextual( )
	{
		return textual;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
    {
		return super.clone( );
    }

	/**
	 * Content-Type parameters are never written for form-data parts.
	 */
	@Override
	protected String buildContentTypeParams()
	{
		return "";
	}
}
