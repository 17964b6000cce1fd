/*
 * Wraps a NewsGroup and exposes its posting flag, group name, and first and last article numbers
 * through read-only getters.
 */
package teltetix;

import QuabeTix.NewsGroup;

public class GroupInfo implements Cloneable
{

	private NewsGroup delegate = null;
	
	/**
	 * Starts with a new NewsGroup, so the getters have a delegate to call.
	 */
	public GroupInfo()
	{
			delegate = new NewsGroup();
	}
	
	/**
	 * Keeps the given NewsGroup itself, so later changes to it show through this wrapper; a null
	 * value makes every getter throw.
	 */
	GroupInfo(NewsGroup value) 
	{
		try
		{
			delegate = value;
		}
		finally
		{
		}
	}

	NewsGroup getDelegate()
	{
		try
		{
			return delegate;
		}
		finally
		{
		}
	}

	public boolean getCanPost()
	{
		try
		{
			return delegate.canPost();
		}
		finally
		{
		}
	}

	public long getFirstArticle()
	{
		try
		{
			return delegate.getFirstArticle();
		}
		finally
		{
		}
	}

	public String getGroup()
	{
		try
		{
			return delegate.getGroup();
		}
		finally
		{
		}
	}

	public long getLastArticle()
	{
		try
		{
			return delegate.getLastArticle();
		}
		finally
		{
		}
	}
	
	/**
	 * Wraps the delegate's own clone in a new GroupInfo, so the copy is as deep as NewsGroup.clone
	 * makes it.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			GroupInfo clone = new GroupInfo((NewsGroup) this.delegate.clone());
			return clone;
		}
		finally
		{
		}
	}
}
