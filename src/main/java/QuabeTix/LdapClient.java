/*
 * Implements an LDAP client on top of a NetworkClient connection. Each public operation stores its
 * inputs in fields and calls runAction. performAction then allows one action at a time under
 * syncObject, binds first when needed, and hands the action to sendMessage, which encodes the
 * request and blocks until fireDataInEvent flags the reply. Incoming bytes collect in
 * responseBuffer and are decoded into the result fields, the flat attributes list, references and
 * listener events. The bindName field is the target DN of every request, including the search
 * base. The group, member, computer and password helpers find their base DNs, bind if needed, run
 * one tagged action whose entries become typed events, and unbind again.
 */
package QuabeTix;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Requests and results share the same fields, so only one action runs at a time. The results of
 * the last operation stay readable until the next action clears them.
 */
public class LdapClient extends NetworkClient
{
	/**
	 * Written into the paging control by buildPagingControl. parseResponseControls compares each
	 * response control against it to find the next page cookie.
	 */
	private static final byte[] pagedResultsOid = StringUtil.toBytes("1.2.840.113556.1.4.319");
	private static final byte[] sortOid = StringUtil.toBytes("1.2.840.113556.1.4.473");
	/**
	 * Request name that finishSend sends when sslAuthMode is 2. An extended response whose name is
	 * non-empty and differs from it fails that step.
	 */
	private static final byte[] startTlsOid = StringUtil.toBytes("1.3.6.1.4.1.1466.20037");
	/**
	 * 0 when no StartTLS step is running, 1 while finishSend waits for the extended response, and
	 * 2 once fireDataInEvent has switched the connection to SSL.
	 */
	private int tlsState = 0;
	/**
	 * Bytes of the current SASL step. nextSaslToken builds them for the next bind request, and
	 * fireDataInEvent overwrites them with the server token when a bind response carries result
	 * code 14.
	 */
	private byte[] saslToken = null;
	private DigestAuth saslClient = null;
	private int protocolVersion = 3;
	/**
	 * Action number running in performAction, or 0 when idle. fireDataInEvent reads it to route
	 * search entries (11, 12 and 13 become group, user and computer events), and encodeAttributes
	 * reads it while building modify values.
	 */
	private int pendingAction = 0;
	private int abandonMessageId = 0;
	/**
	 * Next message id. sendMessage writes it and then increments it, so the message just sent used
	 * messageId - 1, which is the number traces show.
	 */
	private int messageId = 1;
	/**
	 * Cap on the entries parseEntries keeps per search entry, with every extra value counted as an
	 * entry; -1 means no cap.
	 */
	private int maxAttributes = -1;
	/**
	 * Flat list of entries in which a named entry starts an attribute and the following
	 * empty-named entries are its further values. It is the input of add, modify and compare and
	 * also the output of each search entry, because parseEntries replaces it.
	 */
	private Vector attributes = new Vector();
	/**
	 * Names requested by the first page of a paged search. Follow-up page requests reuse them
	 * because by then the attributes list holds returned entries instead.
	 */
	private Vector lastAttributeNames = new Vector();
	private Vector references = new Vector();
	/**
	 * When true, each search reference URL is also reported through notifySearchResult.
	 */
	private boolean sendEntries = false;
	/**
	 * True only around the follow-up page request sent from fireDataInEvent, so that sendMessage
	 * takes the attribute names from lastAttributeNames.
	 */
	private boolean pagingActive = false;
	/**
	 * Target DN of every request: the bind name, the search base, and the entry to modify, add,
	 * delete, compare or rename. The helper methods change it and restore it in finally blocks.
	 */
	private String bindName = "";
	private String newRdn = "";
	private boolean deleteOldRdn = true;
	private String newSuperior = "";
	private String password = "";
	private int resultCode = 0;
	private String diagnosticMessage = "";
	private String matchedDn = "";
	private int derefAliases = 0;
	private String filter = "";
	private boolean returnValues = true;
	/**
	 * The default of 2 is sent as the search scope as is; queryNamingContext uses 0 to read only
	 * the base entry.
	 */
	private int scope = 2;
	private int sizeLimit = 0;
	private int timeLimit = 0;
	/**
	 * Holds raw bytes from the connection until whole messages can be read, and is compacted after
	 * each pass of fireDataInEvent.
	 */
	private DerEncoder responseBuffer = new DerEncoder(EMPTY_BYTES);
	private String sortKeys = "";
	/**
	 * An encoder whose tag is 0 means no sort control. setSortKeys fills it, and sendMessage adds
	 * it only to search requests.
	 */
	private DerEncoder sortControl = new DerEncoder();
	private int pageSize = 0;
	/**
	 * Cookie from the last paged response. It is empty on the first page and again after the final
	 * page.
	 */
	private byte[] pageCookie = EMPTY_BYTES;
	private DerEncoder pagingControl = new DerEncoder();
	private byte[] extendedOid = EMPTY_BYTES;
	private byte[] extendedValue = EMPTY_BYTES;
	private boolean ignoreUnidentifiedPackets = false;
	/**
	 * Controls of the last response, cleared at the start of each sendMessage. The request lists
	 * are filled from the RequestControls setting and go out with every request.
	 */
	private Vector responseControlTypes = new Vector();
	private Vector responseControlValues = new Vector();
	private Vector requestControlTypes = new Vector();
	private Vector requestControlValues = new Vector();
	private boolean friendlyGuid = false;
	private boolean friendlySid = false;
	/**
	 * True while collectUserGroups runs its own searches, so their entries raise no plain search
	 * result events.
	 */
	private boolean inUserGroupLookup = false;
	private String groupsFilter = "objectclass=group";
	private String groupMembersFilter = "objectclass=user";
	private String computersFilter = "objectclass=computer";
	/**
	 * Base DNs for the user/group and computer helpers. When empty, ensureBaseDns derives them
	 * from the server on first use.
	 */
	private String usersDn = "";
	private String computersDn = "";
	private ProtocolEventListener3 listener = null;
	/**
	 * Waiter for the message in flight. fireDataInEvent sets its flag when the reply that ends the
	 * operation arrives. It is null when no timeout timer runs, and then sendMessage doesn't wait
	 * at all.
	 */
	private ValueWithFlag pendingWait = null;

	/**
	 * The listener is taken only when the target implements ProtocolEventListener3; with any other
	 * target every notify method does nothing.
	 */
	public LdapClient(Object eventTarget, Object owner)
	{
		super(eventTarget, owner);
		if (eventTarget instanceof ProtocolEventListener3)
			listener = (ProtocolEventListener3) eventTarget;
		resetLdapFields();
	}

	@Override
	public void reset()
	{
		super.reset();
		resetLdapFields();
	}

	/**
	 * Puts every field back to its default, using fresh vectors so that no entry, reference or
	 * control from an earlier session carries over. It then sets port 389 and a timeout of 60.
	 */
	private void resetLdapFields()
	{
		tlsState = 0;
		saslToken = null;
		saslClient = null;
		protocolVersion = 3;
		pendingAction = 0;
		abandonMessageId = 0;
		messageId = 1;
		maxAttributes = -1;
		attributes = new Vector();
		lastAttributeNames = new Vector();
		references = new Vector();
		sendEntries = false;
		pagingActive = false;
		bindName = "";
		newRdn = "";
		deleteOldRdn = true;
		newSuperior = "";
		password = "";
		resultCode = 0;
		diagnosticMessage = "";
		matchedDn = "";
		derefAliases = 0;
		filter = "";
		returnValues = true;
		scope = 2;
		sizeLimit = 0;
		timeLimit = 0;
		responseBuffer = new DerEncoder(EMPTY_BYTES);
		sortKeys = "";
		sortControl = new DerEncoder();
		pageSize = 0;
		pageCookie = EMPTY_BYTES;
		pagingControl = new DerEncoder();
		extendedOid = EMPTY_BYTES;
		extendedValue = EMPTY_BYTES;
		ignoreUnidentifiedPackets = false;
		responseControlTypes = new Vector();
		responseControlValues = new Vector();
		requestControlTypes = new Vector();
		requestControlValues = new Vector();
		friendlyGuid = false;
		friendlySid = false;
		try
		{
			// An exception from the port setter is ignored so that a reset can't fail halfway
			// through.
			setRemotePort(389);
		}
		catch(ProtocolException e)
		{
		}
		setTimeout(60);
		mode = 389;
	}

	@Override
	public void setEventTargets(Object target)
	{
		// Same rule as the constructor: a target that isn't a ProtocolEventListener3 leaves the
		// current listener in place.
		if (target instanceof ProtocolEventListener3)
			listener = (ProtocolEventListener3) target;
		super.setEventTargets(target);
	}

	/**
	 * Returns the decoded first value of the first entry whose name equals this one exactly, or ""
	 * when none matches. Later values of a multi-valued attribute have empty names, so this method
	 * never returns them.
	 */
	public String attr(String name)
	{
		for (int i = 0; i < attributes.size(); i++)
			if (((LdapAttribute) attributes.elementAt(i)).getName().equals(name))
				return decodeString(getAttributeBytes((LdapAttribute) attributes.elementAt(i), false));
		return "";
	}

	public void abandon(int messageIdToAbandon) throws ProtocolException
	{
		// Stored for sendMessage, which writes this id as the whole body of the abandon request.
		abandonMessageId = messageIdToAbandon;
		runAction(9);
	}

	public void add() throws ProtocolException
	{
		runAction(6);
	}

	public void bind() throws ProtocolException
	{
		runAction(1);
	}

	public void compare() throws ProtocolException
	{
		runAction(8);
	}

	public void delete() throws ProtocolException
	{
		runAction(7);
	}

	public void modify() throws ProtocolException
	{
		runAction(4);
	}

	/**
	 * Renames the entry at bindName to the given RDN under the same parent, always removing the
	 * old RDN value.
	 */
	public void rename(String rdn) throws ProtocolException
	{
		newRdn = rdn;
		newSuperior = "";
		deleteOldRdn = true;
		runAction(5);
	}

	/**
	 * Moves the entry at bindName under a new parent while keeping its current RDN, which
	 * extractRdn takes from bindName. newSuperior is cleared in finally so that a later rename
	 * doesn't carry the new parent along.
	 */
	public void moveTo(String newParentDn) throws ProtocolException
	{
		newSuperior = newParentDn;
		newRdn = extractRdn(bindName);
		deleteOldRdn = true;
		try
		{
			runAction(5);
		}
		finally
		{
			newSuperior = "";
		}
	}

	public void search(String searchFilter) throws ProtocolException
	{
		// Wraps a bare filter in parentheses: "cn=a" becomes "(cn=a)", "(cn=a)" stays as it is,
		// and null becomes "". Only the first and last characters are checked, so "(a)(b)" is also
		// left unchanged.
		if (searchFilter == null)
			filter = "";
		else if (searchFilter.startsWith("(") && searchFilter.endsWith(")"))
			filter = searchFilter;
		else
			filter = "(" + searchFilter + ")";
		runAction(3);
	}

	public void unbind() throws ProtocolException
	{
		runAction(2);
	}

	public void extendedOperation(String requestName, byte[] requestValue) throws ProtocolException
	{
		// The request name is stored as its bytes; sendMessage adds the value only when it is
		// non-empty.
		extendedOid = StringUtil.toBytes(requestName);
		extendedValue = requestValue;
		runAction(10);
	}

	private void searchGroups()
	{
		// Same wrapping as in search, but action 11 makes fireDataInEvent report each returned
		// entry as a group event.
		if (groupsFilter.startsWith("(") && groupsFilter.endsWith(")"))
			filter = groupsFilter;
		else
			filter = "(" + groupsFilter + ")";
		runAction(11);
	}

	public void listGroups()
	{
		// Bind and unbind happen only when this call found the client disconnected, so an already
		// open session stays open. The users DN is left in bindName afterwards.
		boolean wasDisconnected = !isConnected();
		// Runs before setBindName below because the lookup client copies the current bind name and
		// password.
		ensureBaseDns(false, true);
		if (wasDisconnected)
			bind();
		try
		{
			setBindName(usersDn);
			searchGroups();
		}
		finally
		{
			if (wasDisconnected)
				unbind();
		}
	}

	// Escapes the characters that have a meaning in an LDAP search filter
	private static String escapeFilterValue(String value)
	{
		// Each special character becomes a backslash plus two hex digits; for example "a*(b)"
		// becomes "a\2a\28b\29". Null in gives null out.
		if (value == null)
			return null;
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\\')
				escaped.append("\\5c");
			else if (c == '*')
				escaped.append("\\2a");
			else if (c == '(')
				escaped.append("\\28");
			else if (c == ')')
				escaped.append("\\29");
			else if (c == 0)
				escaped.append("\\00");
			else
				escaped.append(c);
		}
		return escaped.toString();
	}

	// Escapes the characters that have a meaning in a distinguished name attribute value
	private static String escapeDnValue(String value)
	{
		if (value == null)
			return null;
		StringBuffer escaped = new StringBuffer();
		// The last index marks the only position where a trailing space is escaped. An empty value
		// gives -1, the loop doesn't run, and the result is "".
		int last = value.length() - 1;
		for (int i = 0; i <= last; i++)
		{
			char c = value.charAt(i);
			// Example: "#a, b " becomes "\#a\, b\ ". The leading '#' and the trailing space are
			// escaped because of where they stand, the comma is escaped anywhere, and the inner
			// space is kept. A NUL character becomes "\00".
			if (c == 0)
				escaped.append("\\00");
			else if (",+\"\\<>;=".indexOf(c) != -1 || (i == 0 && (c == ' ' || c == '#')) || (i == last && c == ' '))
				escaped.append('\\').append(c);
			else
				escaped.append(c);
		}
		return escaped.toString();
	}

	private void searchGroupMembers(String groupName)
	{
		// A configured filter that is already parenthesized goes in as it is; otherwise it is
		// wrapped. "Domain Users" is matched through primaryGroupID=513 instead of memberOf. Any
		// other group is matched by the DN CN=<name>,<bindName>, with the name escaped for a DN
		// first and for a filter second, so "a,b" becomes "a\,b" and then "a\5c,b".
		if (groupMembersFilter.startsWith("(") && groupMembersFilter.endsWith(")"))
		{
			if (groupName.equals("Domain Users"))
				filter = "(&" + groupMembersFilter + "(primaryGroupID=513))";
			else
				filter = "(&" + groupMembersFilter + "(memberOf=CN=" + escapeFilterValue(escapeDnValue(groupName)) + "," + bindName + "))";
		}
		else if (groupName.equals("Domain Users"))
			filter = "(&(" + groupMembersFilter + ")(primaryGroupID=513))";
		else
			filter = "(&(" + groupMembersFilter + ")(memberOf=CN=" + escapeFilterValue(escapeDnValue(groupName)) + "," + bindName + "))";
		runAction(12);
	}

	public void listGroupMembers(String groupName)
	{
		// Same connect, lookup and unbind pattern as listGroups; action 12 makes each returned
		// entry a user event.
		boolean wasDisconnected = !isConnected();
		ensureBaseDns(false, true);
		if (wasDisconnected)
			bind();
		try
		{
			setBindName(usersDn);
			searchGroupMembers(groupName);
		}
		finally
		{
			if (wasDisconnected)
				unbind();
		}
	}

	private void collectUserGroups(String userName)
	{
		int x;
		// Suppresses the plain search result events while this method reads results back through
		// attr and reports them itself.
		inUserGroupLookup = true;
		String orgBindName = bindName;
		try
		{
			// Looks up the user entry by its full DN under the current base, with the name escaped
			// as in searchGroupMembers.
			search("(&(objectClass=user)(distinguishedName=CN=" + escapeFilterValue(escapeDnValue(userName)) + "," + bindName + "))");
			runAction(3);
			Vector startingLevel = new Vector();
			// Read before the loop because the group searches below replace the attributes list.
			String primaryGroupId = attr("primaryGroupID");
			for (int i = 0; i < attributes.size(); i++)
				if (((LdapAttribute) attributes.elementAt(i)).getName().equals("memberOf"))
				{
					// Collects the first memberOf value and then every directly following
					// empty-named entry, which are the further values of the same attribute.
					startingLevel.add(decodeString(getAttributeBytes((LdapAttribute) attributes.elementAt(i), false)));
					// further values of the same attribute follow with an empty name
					for (x = i + 1; x < attributes.size() && ((LdapAttribute) attributes.elementAt(x)).getName().equals(""); x++)
						startingLevel.add(decodeString(getAttributeBytes((LdapAttribute) attributes.elementAt(x), false)));
					// For each group DN, the search base is taken from the DN past its first comma
					// and the filter matches the group's full DN. The entry's fields are then read
					// with attr once runAction has returned.
					for (int t = 0; t < startingLevel.size(); t++)
					{
						// Cleared first so that a search with no entry makes attr return ""
						// instead of the previous group's values.
						attributes.clear();
						bindName = StringUtil.dropFirst((String) startingLevel.get(t), ((String) startingLevel.get(t)).indexOf(",") + 1);
						filter = "(&(objectclass=group)(distinguishedName=" + escapeFilterValue((String) startingLevel.get(t)) + "))";
						runAction(3);
						notifyGroupList(attr("name"), attr("description"), attr("distinguishedName"));
					}
					// Stops after the first memberOf attribute, since all of its values were
					// gathered above.
					break;
				}
			// A primary group id of 513 adds the Domain Users group under the original base, which
			// memberOf doesn't list.
			if (primaryGroupId.equals("513"))
			{
				attributes.clear();
				bindName = orgBindName;
				filter = "(&(objectclass=group)(distinguishedName=CN=Domain Users," + bindName + "))";
				runAction(3);
				notifyGroupList(attr("name"), attr("description"), attr("distinguishedName"));
				return;
			}
		}
		finally
		{
			inUserGroupLookup = false;
			// The base is restored however the searches end, so the caller's bindName stays as it
			// was.
			bindName = orgBindName;
		}
	}

	public void listGroupsOfUser(String userName)
	{
		boolean wasDisconnected = !isConnected();
		ensureBaseDns(false, true);
		if (wasDisconnected)
			bind();
		try
		{
			setBindName(usersDn);
			collectUserGroups(userName);
		}
		finally
		{
			if (wasDisconnected)
				unbind();
		}
	}

	private void searchComputers()
	{
		// Action 13 turns each returned entry into a computer event.
		if (computersFilter.startsWith("(") && computersFilter.endsWith(")"))
			filter = computersFilter;
		else
			filter = "(" + computersFilter + ")";
		runAction(13);
	}

	public void listComputers()
	{
		boolean wasDisconnected = !isConnected();
		// Passing false for forUsers makes ensureBaseDns look for the computers DN only.
		ensureBaseDns(false, false);
		if (wasDisconnected)
			bind();
		try
		{
			setBindName(computersDn);
			searchComputers();
		}
		finally
		{
			if (wasDisconnected)
				unbind();
		}
	}

	private void modifyPassword(String userName, String currentPassword, String newPassword)
	{
		String orgBindName = bindName;
		try
		{
			// The target entry is CN=<escaped name> under the current base, which changePassword
			// has set to the users DN.
			bindName = "CN=" + escapeDnValue(userName) + "," + orgBindName;
			// The attributes list is rebuilt to hold only the password changes, so whatever it
			// held before is lost.
			attributes.clear();
			if (!StringUtil.isNullOrEmpty(currentPassword))
			{
				LdapAttribute attr = new LdapAttribute("unicodePwd");
				// The password is wrapped in double quotes and encoded as UTF-16LE, two bytes per
				// character: "pw" becomes the 8 bytes of "\"pw\"".
				String quotedPassword = "\"" + currentPassword + "\"";
				try
				{
					attr.setEncodedValue(quotedPassword.getBytes("UTF-16LE"));
				}
				catch(Exception e)
				{
				}
				// With a current password, the old value is sent with op 1 (delete) and the new
				// one with op 0 (add). Without one, the new value alone is sent with op 2
				// (replace). These numbers are the modify operations of the LDAP protocol.
				attr.setModOp(1);
				attributes.add(attr);
			}
			LdapAttribute attr = new LdapAttribute("unicodePwd");
			String quotedPassword = "\"" + newPassword + "\"";
			try
			{
				attr.setEncodedValue(quotedPassword.getBytes("UTF-16LE"));
			}
			catch(Exception e)
			{
			}
			attr.setModOp(StringUtil.isNullOrEmpty(currentPassword) ? 2 : 0);
			attributes.add(attr);
			// Action 14 is sent as a modify request by performAction.
			runAction(14);
		}
		finally
		{
			bindName = orgBindName;
		}
	}

	public void changePassword(String userName, String currentPassword, String newPassword)
	{
		boolean wasDisconnected = !isConnected();
		// The first argument makes a base DN lookup run over SSL, unlike the other helpers.
		ensureBaseDns(true, true);
		if (wasDisconnected)
			bind();
		try
		{
			setBindName(usersDn);
			modifyPassword(userName, currentPassword, newPassword);
		}
		finally
		{
			if (wasDisconnected)
				unbind();
		}
	}

	public int getProtocolVersion()
	{
		return protocolVersion;
	}

	public void setProtocolVersion(int version)
	{
		protocolVersion = version;
	}

	@Override
	protected String processConfigProperty(ConfigEntry e) throws ProtocolException
	{
		// A bare name returns the current value as text. A name with a value stores the value and
		// returns "". Names not matched here go to the base class.
		if (e.matchesName("IgnoreUnidentifiedPackets"))
		{
			if (e.isNameOnly())
				return "" + ignoreUnidentifiedPackets;
			ignoreUnidentifiedPackets = e.getBoolean();
		}
		else if (e.matchesName("RequestControls"))
		{
			if (e.isNameOnly())
				return formatControls(requestControlTypes, requestControlValues);
			parseRequestControls(e.getRawValue(), requestControlTypes, requestControlValues);
		}
		else if (e.matchesName("ResponseControls"))
		{
			if (e.isNameOnly())
				return formatControls(responseControlTypes, responseControlValues);
			// Uses the same parser as RequestControls but fills the response lists; the next
			// sendMessage clears them.
			parseRequestControls(e.getRawValue(), responseControlTypes, responseControlValues);
		}
		else if (e.matchesName("MaxAttributes"))
		{
			if (e.isNameOnly())
				return "" + maxAttributes;
			maxAttributes = e.getInteger();
		}
		else if (e.matchesName("AuthMechanism") || e.matchesName("AuthScheme"))
		{
			if (e.isNameOnly())
				return "" + getAuthMechanism();
			setAuthMechanism(e.getInteger());
		}
		else if (e.matchesName("FriendlyGUID"))
		{
			if (e.isNameOnly())
				return "" + getFriendlyGuid();
			setFriendlyGuid(e.getBoolean());
		}
		else if (e.matchesName("FriendlySID"))
		{
			if (e.isNameOnly())
				return "" + getFriendlySid();
			setFriendlySid(e.getBoolean());
		}
		else if (e.matchesName("ListGroupsFilter"))
		{
			if (e.isNameOnly())
				return groupsFilter;
			groupsFilter = e.getValue();
		}
		else if (e.matchesName("ListGroupMembersFilter"))
		{
			if (e.isNameOnly())
				return groupMembersFilter;
			groupMembersFilter = e.getValue();
		}
		else if (e.matchesName("ListComputersFilter"))
		{
			if (e.isNameOnly())
				return computersFilter;
			computersFilter = e.getValue();
		}
		else if (e.matchesName("UsersDN"))
		{
			if (e.isNameOnly())
				return usersDn;
			usersDn = e.getRawValue();
		}
		else if (e.matchesName("ComputersDN"))
		{
			if (e.isNameOnly())
				return computersDn;
			computersDn = e.getRawValue();
		}
		else
			return super.processConfigProperty(e);
		return "";
	}

	@Override
	public void setReadEnabled(boolean enabled)
	{
		super.setReadEnabled(enabled);
		// Switching reads back on runs the decoder with no new bytes, so messages left in
		// responseBuffer while reads were off are handled now.
		if (isReadEnabled())
			fireDataInEvent(EMPTY_BYTES, false);
	}

	public boolean isIdle()
	{
		// performAction sets pendingAction when an action starts and clears it in finally.
		return pendingAction == 0;
	}

	@Override
	void finishSend() throws ProtocolException
	{
		super.finishSend();
		// After the base send completes, sslAuthMode 2 adds a StartTLS extended request on the
		// plain connection, with reads enabled so that the reply can be decoded.
		if (sslAuthMode == 2)
		{
			extendedOid = LdapClient.startTlsOid;
			extendedValue = EMPTY_BYTES;
			tlsState = 1;
			setReadEnabled(true);
			try
			{
				sendOperation(10);
			}
			catch(ProtocolException e)
			{
				// A protocol error from the send is raised again with a message naming the failed
				// SSL step; other errors pass through unchanged.
				if (e.getErrorCode() == 336)
					throw new ProtocolException(336, "Explicit SSL Failed. Protocol Error.");
				throw e;
			}
			// Waits for fireDataInEvent to move tlsState to 2; a dropped connection ends the wait
			// with error 336.
			while (tlsState == 1)
			{
				if (!isConnected())
					throw new ProtocolException(336, "Explicit SSL Failed. Protocol Error.");
				waitRemaining();
			}
		}
	}

	@Override
	void resetWaiter()
	{
		super.resetWaiter();
		// Each new action also clears sslState along with the base waiter.
		sslState = 0;
	}

	public void runAction(int action) throws ProtocolException
	{
		performAction(action);
	}

	private void queryNamingContext(boolean useSsl)
	{
		// Uses a separate client that shares syncObject and copies the host, timeout and
		// credentials, so this client's own connection and fields stay untouched.
		LdapClient lookupClient = new LdapClient(null, syncObject);
		lookupClient.setTimeout(getTimeout());
		lookupClient.setHost(getHost());
		lookupClient.setBindName(getBindName());
		lookupClient.setPassword(getPassword());
		if (useSsl)
		{
			lookupClient.setSslEnabled(true);
			lookupClient.setPort(getPort());
			lookupClient.setSslMode(1);
		}
		lookupClient.bind();
		try
		{
			lookupClient.setBindName("");
			// An empty base with scope 0 reads only the root entry. Its defaultNamingContext value
			// prefixes both base DNs: "DC=ex,DC=com" gives usersDn "CN=Users,DC=ex,DC=com".
			lookupClient.setScope(0);
			lookupClient.search("objectClass=*");
			usersDn = "CN=Users," + lookupClient.attr("defaultNamingContext");
			computersDn = "CN=Computers," + lookupClient.attr("defaultNamingContext");
		}
		finally
		{
			lookupClient.unbind();
		}
	}

	/**
	 * Parameter forUsers picks which DN is needed (true for users, false for computers); useSsl looks up over
	 * SSL. With no DN configured, the root entry is queried, and an empty result throws.
	 */
	private void ensureBaseDns(boolean useSsl, boolean forUsers)
	{
		if (usersDn.length() == 0 && forUsers)
		{
			queryNamingContext(useSsl);
			if (usersDn.length() == 0)
				throw new ProtocolException(-1, "Failed to find Users DN, please set the 'UsersDN' configuration setting.");
		}
		if (computersDn.length() == 0 && !forUsers)
		{
			queryNamingContext(useSsl);
			if (computersDn.length() == 0)
				throw new ProtocolException(-1, "Failed to find Computers DN, please set the 'ComputersDN' configuration setting.");
		}
	}

	private void performAction(int action) throws ProtocolException
	{
		if (action == 0)
		{
			// Action 0 only interrupts a running wait and doesn't take the busy slot.
			interruptWait();
			return;
		}
		synchronized (syncObject)
		{
			// A second action while another is pending fails with 334 instead of waiting.
			if (pendingAction != 0)
				throw new ProtocolException(334, "Busy performing current action.");
			resetWaiter();
			// Any action other than bind or unbind binds first. The nested call runs inside this
			// lock, which works because Java monitors are reentrant, and it leaves pendingAction
			// at 0 again.
			if (!isConnected() && action != 1 && action != 2)
				performAction(1);
			// The nested bind clears the start time when it ends, so it is set again here.
			if (timeoutStartTime == 0L && getTimeout() > 0)
				timeoutStartTime = System.currentTimeMillis();
			pendingAction = action;
		}
		// Results of the previous operation are cleared before sending, so the getters describe
		// only this action.
		matchedDn = "";
		diagnosticMessage = "";
		resultCode = 0;
		pageCookie = EMPTY_BYTES;
		try
		{
			switch(action)
			{
				case 1:
				{
					boolean wasReadEnabled = isReadEnabled();
					try
					{
						// Only a disconnected client needs finishSend here, which also runs the
						// StartTLS step when sslAuthMode asks for it.
						if (!isConnected())
							finishSend();
						setReadEnabled(true);
						saslToken = null;
						// Each round sends a bind request carrying the current token. When the
						// reply has result 14, fireDataInEvent stores the server token and the
						// next round answers it. Simple binds and finished SASL exchanges stop
						// after one round.
						do
						{
							nextSaslToken();
							sendOperation(action);
						} while (isConnected() && resultCode == 14);
					}
					finally
					{
						// The caller's read setting comes back even if the bind throws.
						setReadEnabled(wasReadEnabled);
					}
					break;
				}
				case 2:
					// Unbind sends only on a live connection, and doConnect(false) follows the
					// send.
					if (isConnected())
					{
						sendOperation(action);
						doConnect(false);
					}
					break;
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
					sendOperation(action);
					break;
				// The list helpers send ordinary searches; only pendingAction differs, so that
				// fireDataInEvent can route the entries.
				case 11:
				case 12:
				case 13:
					sendOperation(3);
					break;
				case 14:
					// A password change goes out as a plain modify of the prepared attributes.
					sendOperation(4);
					break;
			}
		}
		finally
		{
			synchronized (syncObject)
			{
				try
				{
					// Errors recorded while handling responses are raised here after the send.
					// Code 201 first calls openConnection(false, true), and a failure of that call
					// is ignored so the original error is the one thrown.
					if (error != null)
					{
						if (error.getErrorCode() == 201)
							try
							{
								openConnection(false, true);
							}
							catch(ProtocolException e)
							{
							}
						throwPendingError();
					}
				}
				finally
				{
					// Frees the busy slot and stops the timer even when sending or the error check
					// throws.
					pendingAction = 0;
					if (timeoutStartTime != 0L)
						timeoutStartTime = 0L;
				}
			}
		}
	}

	private void nextSaslToken() throws ProtocolException
	{
		String reply = null;
		// On the first round the token is null and the challenge text is empty.
		String authHeader = StringUtil.bytesToString((saslToken == null ? EMPTY_BYTES : saslToken));
		String digestUri = "u:" + getBindName();
		switch(getAuthMechanism())
		{
			case 1:
				// DIGEST-MD5: the first round starts a new DigestAuth and computes the response
				// from the bind name and password. The next round passes the server's reply to the
				// same object and sends its rspauth value.
				if (saslToken == null)
				{
					saslClient = new DigestAuth();
					saslClient.setStep(1);
					saslClient.processChallenge(authHeader);
					reply = saslClient.computeResponse(getBindName(), getPassword(), digestUri);
				}
				else
				{
					saslClient.processChallenge(authHeader);
					reply = saslClient.getRspAuth();
				}
				break;
			case 2:
			case 3:
			case 6:
				String spn = getKerberosSpn();
				// With no SPN configured, the SPN becomes "LDAP/" plus the remote host. Mechanism
				// 2 builds an NTLM header and mechanisms 3 and 6 build a Kerberos one.
				if (spn == null || spn.length() == 0)
					spn = "LDAP/" + getRemoteHost();
				reply = buildNtlmAuthHeader((getAuthMechanism() == 2 ? "NTLM" : "Kerberos"), getBindName(), getPassword(), spn, authHeader);
				break;
		}
		// Mechanism 0 builds no token, so saslToken becomes null and the bind request carries the
		// password instead.
		if (reply != null)
			saslToken = StringUtil.toBytes(reply);
		else
			saslToken = null;
	}

	private void sendOperation(int action) throws ProtocolException
	{
		// A waiter exists only while performAction's timer runs. It captures messageId before
		// sendMessage increments it, so its value matches the id written into the message.
		pendingWait = (timeoutStartTime != 0L ? new ValueWithFlag(messageId) : null);
		sendMessage(action, pendingWait);
	}

	private void sendMessage(int action, ValueWithFlag vwf) throws ProtocolException
	{
		StringBuffer tb = new StringBuffer();
		// Controls from the previous response are dropped before a new request goes out.
		responseControlTypes.setSize(0);
		responseControlValues.setSize(0);
		DerEncoder buf = new DerEncoder();
		DerEncoder protocolBuf = new DerEncoder();
		DerEncoder sequenceBuf = new DerEncoder();
		buf.writeInt(messageId++);
		DerEncoder controlBuf = null;
		switch(action)
		{
			case 1:
				traceOperation("bindRequest", messageId - 1, tb);
				traceAttribute(null, bindName, tb);
				protocolBuf.writeInt(protocolVersion);
				protocolBuf.writeOctetString(encodeString(bindName));
				// Mechanism 0 sends the password as simple credentials under context tag 128.
				// Every other mechanism sends a SASL block (the mechanism name plus any token)
				// under tag 163.
				if (getAuthMechanism() == 0)
				{
					traceAttribute("simple", null, tb);
					protocolBuf.writeTagged(encodeString(password), 128);
				}
				else
				{
					DerEncoder saslBuf = new DerEncoder();
					String mechanism = null;
					switch(getAuthMechanism())
					{
						case 1:
							traceAttribute("sasl DIGEST-MD5", null, tb);
							mechanism = "DIGEST-MD5";
							break;
						case 2:
						case 3:
						case 6:
							traceAttribute("sasl GSS-SPNEGO", null, tb);
							mechanism = "GSS-SPNEGO";
							break;
					}
					saslBuf.writeOctetString(encodeString(mechanism));
					if (saslToken != null)
					{
						saslBuf.writeOctetString(saslToken);
						traceAttribute("saslToken", encodeCookie(saslToken), tb);
					}
					protocolBuf.writeBytesWithTag(saslBuf.toBytes(), 163);
				}
				protocolBuf.setTag(96);
				break;
			case 2:
				traceOperation("unbindRequest", messageId - 1, tb);
				// The unbind request has an empty body.
				protocolBuf.writeEmpty(66);
				break;
			case 3:
			{
				traceOperation("searchRequest", messageId - 1, tb);
				traceAttribute(null, bindName, tb);
				protocolBuf.writeOctetString(encodeString(bindName));
				protocolBuf.writeEnumerated(scope);
				protocolBuf.writeEnumerated(derefAliases);
				protocolBuf.writeInt(sizeLimit);
				protocolBuf.writeInt(timeLimit);
				protocolBuf.writeBoolean(!returnValues);
				byte[] encodedFilter = encodeString(filter);
				// Below version 3, an ASCII-only filter goes out as its plain bytes; otherwise
				// encodeString applies. FilterParser turns the filter text into its encoded form.
				byte[] filterBytes = (protocolVersion < 3 && !StringUtil.hasNonAscii(filter) ? StringUtil.toBytes(filter) : encodedFilter);
				protocolBuf.writeChild(new FilterParser(filterBytes, 0).build());
				traceAttribute("filter", filter, tb);
				if (pagingActive)
				{
					traceAttribute("size", "" + pageSize, tb);
					traceAttribute("pageCookie", encodeCookie(pageCookie), tb);
					for (int i = 0; i < lastAttributeNames.size(); i++)
						sequenceBuf.writeOctetString(encodeString((String) lastAttributeNames.get(i)));
				}
				else
				{
					// The names in the attributes list choose which attributes come back. With a
					// page size set, they are also saved for the requests of later pages.
					for (int i = 0; i < getAttributeCount(); i++)
						sequenceBuf.writeOctetString(encodeString(getAttributeAt(i).getName()));
					if (pageSize > 0)
					{
						traceAttribute("size", "" + pageSize, tb);
						// remembered for the requests of the following pages
						lastAttributeNames.clear();
						for (int i = 0; i < getAttributeCount(); i++)
							lastAttributeNames.add(getAttributeAt(i).getName());
					}
				}
				sequenceBuf.setSequenceTag();
				protocolBuf.writeChild(sequenceBuf);
				protocolBuf.setTag(99);
				break;
			}
			case 4:
				traceOperation("modifyRequest", messageId - 1, tb);
				traceAttribute(null, bindName, tb);
				protocolBuf.writeOctetString(encodeString(bindName));
				protocolBuf.writeChild(encodeAttributes(true));
				protocolBuf.setTag(102);
				break;
			case 5:
				traceOperation("modifyRDNRequest", messageId - 1, tb);
				traceAttribute(null, bindName, tb);
				traceAttribute("newRDN", newRdn, tb);
				protocolBuf.writeOctetString(encodeString(bindName));
				protocolBuf.writeOctetString(encodeString(newRdn));
				protocolBuf.writeBoolean(deleteOldRdn);
				if (newSuperior.length() != 0)
					protocolBuf.writeTagged(encodeString(newSuperior), 128);
				protocolBuf.setTag(108);
				break;
			case 6:
				traceOperation("addRequest", messageId - 1, tb);
				traceAttribute(null, bindName, tb);
				protocolBuf.writeOctetString(encodeString(bindName));
				protocolBuf.writeChild(encodeAttributes(false));
				protocolBuf.setTag(104);
				break;
			case 7:
				traceOperation("delRequest", messageId - 1, tb);
				traceAttribute(null, bindName, tb);
				// A delete request has no structure: its body is the DN itself, tagged 74.
				protocolBuf.writeTagged(encodeString(bindName), 74);
				break;
			case 8:
				traceOperation("compareDNRequest", messageId - 1, tb);
				traceAttribute(null, bindName, tb);
				// Compare uses only the first attribute entry, its name and raw value; with an
				// empty list getAttributeAt throws 202.
				sequenceBuf.writeOctetString(encodeString(getAttributeAt(0).getName()));
				sequenceBuf.writeOctetString(getAttributeBytes(getAttributeAt(0), true));
				sequenceBuf.setSequenceTag();
				protocolBuf.writeOctetString(encodeString(bindName));
				protocolBuf.writeChild(sequenceBuf);
				protocolBuf.setTag(110);
				break;
			case 9:
				traceOperation("abandonRequest", messageId - 1, tb);
				traceAttribute("abandonMessageId", "" + abandonMessageId, tb);
				protocolBuf.writeIntWithLength(abandonMessageId, 80);
				break;
			case 10:
				traceOperation("extendedReq", messageId - 1, tb);
				// The request name goes under context tag 128 and the value under 129.
				protocolBuf.setTag(119);
				protocolBuf.writeTagged(extendedOid, 128);
				if (extendedValue != null && extendedValue.length > 0)
					protocolBuf.writeTagged(extendedValue, 129);
				break;
		}
		buf.writeChild(protocolBuf);
		// Sort and paging controls go only on search requests, and only when at least one of them
		// has been built.
		if (action == 3 && (pagingControl.getTag() != 0 || sortControl.getTag() != 0))
		{
			controlBuf = new DerEncoder();
			controlBuf.writeChild(pagingControl);
			controlBuf.writeChild(sortControl);
		}
		// Every configured request control is sent with criticality false, and its value is left
		// out when empty.
		if (requestControlTypes.size() > 0)
		{
			if (controlBuf == null)
				controlBuf = new DerEncoder();
			for (int i = 0; i < requestControlTypes.size(); i++)
			{
				DerEncoder controlPartBuf = new DerEncoder();
				controlPartBuf.writeOctetString((byte[]) requestControlTypes.elementAt(i));
				controlPartBuf.writeBoolean(false);
				byte[] controlValue = (byte[]) requestControlValues.elementAt(i);
				if (controlValue.length > 0)
					controlPartBuf.writeOctetString(controlValue);
				controlPartBuf.setSequenceTag();
				controlBuf.writeChild(controlPartBuf);
			}
		}
		if (controlBuf != null)
		{
			controlBuf.setTag(160);
			buf.writeChild(controlBuf);
		}
		buf.setSequenceTag();
		byte[] result = buf.toBytes();
		writeBytes(result);
		notifyPITrail(0, tb.toString(), hexDump(result));
		// Unbind never waits, and neither does any send without a waiter, such as a follow-up page
		// request. The loop ends when fireDataInEvent flags the reply, and a dropped connection
		// throws 336.
		if (action != 2 && vwf != null)
		{
			while (!vwf.isFlag())
			{
				if (!isConnected())
					throw new ProtocolException(336, "Protocol error.");
				waitRemaining();
			}
		}
	}

	private String hexDump(byte[] data)
	{
		StringBuffer hexBuffer = new StringBuffer();
		StringBuffer charBuffer = new StringBuffer();
		int x = 0;
		int count = data.length;
		// The row count is rounded up to whole rows of 16. For 20 bytes, maxCount = 16 - 4 + 20 =
		// 32, giving two rows, the second with 4 bytes and 12 blank columns. Empty data gives "".
		int maxCount = (count % 16 == 0 ? count : 16 - (count % 16) + count);
		char charToWrite;
		while (x < maxCount)
		{
			if (x > 0)
				hexBuffer.append("\r\n");
			hexBuffer.append(StringUtil.toHex(x, 4, true));
			hexBuffer.append("  ");
			charBuffer.setLength(0);
			for (int y = 0; y < 16; y++)
			{
				if (x < count)
				{
					hexBuffer.append(StringUtil.toHex(data[x], 1, true));
					// Bytes outside printable ASCII, 32 to 126, show as '.' in the character
					// column.
					charToWrite = (data[x] >= 32 && data[x] <= 126 ? (char) data[x] : '.');
				}
				else
				{
					hexBuffer.append("  ");
					charToWrite = ' ';
				}
				hexBuffer.append(' ');
				charBuffer.append(charToWrite);
				x++;
			}
			hexBuffer.append("  ");
			hexBuffer.append(charBuffer.toString());
		}
		return hexBuffer.toString();
	}

	private String formatResultCode(int code)
	{
		// Gives the trace text of a result code, with the number in parentheses; codes not listed
		// give "unknown(n)".
		switch(code)
		{
			case 0:
				return "success(" + code + ")";
			case 1:
				return "operationsError(" + code + ")";
			case 2:
				return "protocolError(" + code + ")";
			case 3:
				return "timeLimitExceeded(" + code + ")";
			case 4:
				return "sizeLimitExceeded(" + code + ")";
			case 5:
				return "compareFalse(" + code + ")";
			case 6:
				return "compareTrue(" + code + ")";
			case 7:
				return "authMethodNotSupported(" + code + ")";
			case 8:
				return "strongerAuthRequired(" + code + ")";
			case 10:
				return "referral(" + code + ")";
			case 11:
				return "adminLimitExceeded(" + code + ")";
			case 12:
				return "unavailableCriticalExtension(" + code + ")";
			case 13:
				return "confidentialityRequired(" + code + ")";
			case 14:
				return "saslBindInProgress(" + code + ")";
			case 16:
				return "noSuchAttribute(" + code + ")";
			case 17:
				return "undefinedAttributeType(" + code + ")";
			case 18:
				return "inappropriateMatching(" + code + ")";
			case 19:
				return "constraintViolation(" + code + ")";
			case 20:
				return "attributeOrValueExists(" + code + ")";
			case 21:
				return "invalidAttributeSyntax(" + code + ")";
			case 32:
				return "noSuchObject(" + code + ")";
			case 33:
				return "aliasProblem(" + code + ")";
			case 34:
				return "invalidDNSyntax(" + code + ")";
			case 36:
				return "aliasDereferencingProblem(" + code + ")";
			case 48:
				return "inappropriateAuthentication(" + code + ")";
			case 49:
				return "invalidCredentials(" + code + ")";
			case 50:
				return "insufficientAccessRights(" + code + ")";
			case 51:
				return "busy(" + code + ")";
			case 52:
				return "unavailable(" + code + ")";
			case 53:
				return "unwillingToPerform(" + code + ")";
			case 54:
				return "loopDetect(" + code + ")";
			case 64:
				return "namingViolation(" + code + ")";
			case 65:
				return "objectClassViolation(" + code + ")";
			case 66:
				return "notAllowedOnNonLeaf(" + code + ")";
			case 67:
				return "notAllowedOnRDN(" + code + ")";
			case 68:
				return "entryAlreadyExists(" + code + ")";
			case 69:
				return "objectClassModsProhibited(" + code + ")";
			case 71:
				return "affectsMultipleDSAs(" + code + ")";
			case 80:
				return "other(" + code + ")";
		}
		return "unknown(" + code + ")";
	}

	private String encodeCookie(byte[] data)
	{
		// Turns binary values such as SASL tokens and page cookies into text for the trace, using
		// codec format 8.
		MultiFormatCodec mfc = new MultiFormatCodec(null, new Object());
		mfc.setEncodeBuffer(data);
		mfc.setFormat(8);
		mfc.encode();
		return StringUtil.bytesToString(mfc.getDecodeBuffer());
	}

	private void traceOperation(String operationName, int messageId, StringBuffer tb)
	{
		tb.append(operationName + "(" + messageId + ")");
	}

	private void traceAttribute(String name, String value, StringBuffer tb)
	{
		// A missing name gives ` "value"`, a missing value gives ` name`, both present give `
		// name="value"`, and both empty add nothing.
		if (StringUtil.isNullOrEmpty(name) && StringUtil.isNullOrEmpty(value))
			return;
		if (StringUtil.isNullOrEmpty(name) && !StringUtil.isNullOrEmpty(value))
			tb.append(" \"" + value + "\"");
		else if (!StringUtil.isNullOrEmpty(name) && StringUtil.isNullOrEmpty(value))
			tb.append(" " + name);
		else
			tb.append(" " + name + "=\"" + value + "\"");
	}

	/**
	 * Groups the flat attribute list into per-attribute value sets: an entry with a name starts a
	 * new attribute, entries with an empty name add values to it. The loop runs one step past the
	 * end to flush the last group. For modify (forModify true) each group is wrapped with the mod op of
	 * its first entry.
	 */
	private DerEncoder encodeAttributes(boolean forModify) throws ProtocolException
	{
		DerEncoder resultBuf = new DerEncoder();
		int i;
		int modOp;
		DerEncoder modBufSeq = null;
		DerEncoder attributeSeq = null;
		modOp = -1;
		DerEncoder attributeTypeSet = null;
		for (i = 0; i <= getAttributeCount(); i++)
		{
			// Example: entries mail:"a", "":"b", cn:"c" produce mail {a, b} and cn {c}. The extra
			// step at i == count only flushes cn.
			if (i == getAttributeCount() || getAttributeAt(i).getName().length() > 0)
			{
				if (attributeTypeSet != null)
				{
					attributeTypeSet.setSetTag();
					attributeSeq.writeChild(attributeTypeSet);
					attributeSeq.setSequenceTag();
					if (modOp != -1)
					{
						modBufSeq = new DerEncoder();
						modBufSeq.writeIntWithLength(modOp, 10);
						modBufSeq.writeChild(attributeSeq);
						modBufSeq.setSequenceTag();
						resultBuf.writeChild(modBufSeq);
					}
					else
						resultBuf.writeChild(attributeSeq);
				}
				attributeSeq = new DerEncoder();
				attributeTypeSet = new DerEncoder();
				if (i < getAttributeCount())
				{
					attributeSeq.writeOctetString(encodeString(getAttributeAt(i).getName()));
					if (forModify)
						modOp = getAttributeAt(i).getModOp();
					else
						modOp = -1;
				}
			}
			if (i < getAttributeCount())
			{
				byte[] vals = getAttributeBytes(getAttributeAt(i), true);
				// During a plain modify (pendingAction 4), an entry with op 1 and no bytes adds no
				// value, so a delete of the whole attribute goes out with an empty value set.
				if (pendingAction != 4 || modOp != 1 || (vals != null && vals.length > 0))
					attributeTypeSet.writeOctetString(vals);
			}
		}
		resultBuf.setSequenceTag();
		return resultBuf;
	}

	private String extractRdn(String dn) throws ProtocolException
	{
		// Copies the DN up to the first comma that isn't quoted or escaped. "CN=Smith\, J,OU=X"
		// gives "CN=Smith\, J", and "CN=\"a,b\",OU=X" gives "CN=\"a,b\"". The part before the
		// first '=' is copied without checks.
		String result = "";
		char thisChar;
		int i;
		boolean inName = true;
		boolean inQuotes = false;
		for (i = 0; i < dn.length(); i++)
		{
			thisChar = dn.charAt(i);
			if (inName)
			{
				if (thisChar == '=')
					inName = false;
				result += thisChar;
			}
			else if (inQuotes)
			{
				if (thisChar == '"')
					inQuotes = false;
				result += thisChar;
			}
			else if (thisChar == '"')
			{
				result += thisChar;
				inQuotes = true;
			}
			else if (thisChar == '\\')
			{
				result += thisChar;
				if (i + 1 < dn.length())
					result += dn.charAt(++i);
			}
			else if (thisChar == ',')
				break;
			else
				result += thisChar;
		}
		return result;
	}

	private void parseEntries(DerEncoder attributeList) throws ProtocolException
	{
		DerEncoder thisEntryBuffer;
		DerEncoder thisAttributeBuffer;
		byte[] thisValue;
		int y;
		// A new list is made for each search entry, so attr and getAttributeAt see only the latest
		// entry.
		attributes = new Vector();
		for (int i = 0;; i++)
		{
			// tryChildAt returns null past the last attribute, which ends the loop.
			thisEntryBuffer = attributeList.tryChildAt(i, 447);
			if (thisEntryBuffer == null)
				break;
			thisAttributeBuffer = thisEntryBuffer.childAt(1);
			thisValue = EMPTY_BYTES;
			try
			{
				// An attribute with no values keeps empty bytes as its first value.
				thisValue = thisAttributeBuffer.readBytesAt(0);
			}
			catch(ProtocolException e)
			{
			}
			// The cap counts every entry, values included: with maxAttributes 2, an attribute with
			// three values keeps two entries.
			if (maxAttributes == -1 || attributes.size() < maxAttributes)
				attributes.add(new LdapAttribute(this, decodeString(thisEntryBuffer.readBytesAt(0)), thisValue, 0));
			for (y = 1;; y++)
			{
				thisValue = thisAttributeBuffer.tryReadBytesAt(y, 447);
				if (thisValue == null)
					break;
				if (maxAttributes == -1 || attributes.size() < maxAttributes)
					attributes.add(new LdapAttribute(this, "", thisValue, 0));
			}
		}
	}

	public LdapAttribute getAttributeAt(int index) throws ProtocolException
	{
		checkIndex(index);
		return (LdapAttribute) attributes.elementAt(index);
	}

	void checkIndex(int index) throws ProtocolException
	{
		// Out-of-range indexes, including any index into an empty list, fail with 202.
		if (index < 0 || index >= attributes.size())
			throw new ProtocolException(202, "Invalid LDAPAttributeIndex.");
	}

	public Vector getAttributes()
	{
		// Returns the list itself, so callers can fill it for add, modify and compare.
		return attributes;
	}

	public int getAttributeCount()
	{
		return attributes.size();
	}

	public Vector getReferences()
	{
		return references;
	}

	public String getBindName()
	{
		return bindName;
	}

	public void setBindName(String dn)
	{
		// Null becomes "" so that encodeString and DN building never see null.
		bindName = (dn == null ? "" : dn);
	}

	public boolean isDeleteOldRdn()
	{
		return deleteOldRdn;
	}

	public void setDeleteOldRdn(boolean deleteOld)
	{
		deleteOldRdn = deleteOld;
	}

	public int getMessageId()
	{
		return messageId;
	}

	public void setMessageId(int id)
	{
		messageId = id;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String bindPassword)
	{
		password = (bindPassword == null ? "" : bindPassword);
	}

	@Override
	public void setAuthMechanism(int mechanism)
	{
		// Accepts 0 to 3 and 6 and maps anything else to 0: 5 gives 0, 6 gives 6, -1 gives 0.
		super.setAuthMechanism(mechanism != 6 && (mechanism < 0 || mechanism >= 4) ? 0 : mechanism);
	}

	@Override
	public String getCharset()
	{
		// Version 3 and later always report UTF8 to match encodeString and decodeString; older
		// versions use the converter's charset.
		if (protocolVersion >= 3)
			return "UTF8";
		else
			return charsetConverter.getCharset();
	}

	public int getResultCode()
	{
		return resultCode;
	}

	public String getResultDescription()
	{
		return diagnosticMessage;
	}

	public String getMatchedDn()
	{
		return matchedDn;
	}

	public int getDerefAliases()
	{
		return derefAliases;
	}

	public void setDerefAliases(int derefMode)
	{
		derefAliases = derefMode;
	}

	public boolean getReturnValues()
	{
		return returnValues;
	}

	public void setReturnValues(boolean includeValues)
	{
		returnValues = includeValues;
	}

	public int getScope()
	{
		return scope;
	}

	public void setScope(int searchScope)
	{
		scope = searchScope;
	}

	public int getSizeLimit()
	{
		return sizeLimit;
	}

	public void setSizeLimit(int limit)
	{
		sizeLimit = limit;
	}

	public int getTimeLimit()
	{
		return timeLimit;
	}

	public void setTimeLimit(int limit)
	{
		timeLimit = limit;
	}

	public String getHost()
	{
		return getRemoteHost();
	}

	public void setHost(String host) throws ProtocolException
	{
		setRemoteHost(host);
	}

	public int getPort()
	{
		return getRemotePort();
	}

	public void setPort(int port) throws ProtocolException
	{
		setRemotePort(port);
	}

	public void parseRequestControls(String controlString, Vector typeVector, Vector valueVector) throws ProtocolException
	{
		// Reads whitespace-separated pairs: a control type, then its value decoded with codec
		// format 8. A trailing type without a value gets empty bytes. Both lists are emptied
		// first, so each call replaces the earlier controls.
		StringTokenizer st = new StringTokenizer(controlString);
		MultiFormatCodec mfc = new MultiFormatCodec(null, syncObject);
		mfc.setFormat(8);
		typeVector.setSize(0);
		valueVector.setSize(0);
		while (st.hasMoreTokens())
		{
			String controlType = st.nextToken();
			byte[] controlValue = EMPTY_BYTES;
			if (st.hasMoreTokens())
			{
				mfc.setDecodeBuffer(StringUtil.toBytes(st.nextToken()));
				mfc.process(1);
				controlValue = mfc.getEncodeBuffer();
			}
			typeVector.addElement(StringUtil.toBytes(controlType));
			valueVector.addElement(controlValue);
		}
	}

	public String formatControls(Vector typeVector, Vector valueVector) throws ProtocolException
	{
		byte[] thisControlType;
		byte[] thisControlValue;
		StringBuffer result = new StringBuffer();
		MultiFormatCodec mfc = new MultiFormatCodec(null, syncObject);
		mfc.setFormat(8);
		// Writes "type value" pairs separated by spaces, with the value encoded in format 8; an
		// empty value is written as "-".
		for (int i = 0; i < typeVector.size(); i++)
		{
			if (i > 0)
				result.append(' ');
			mfc.setEncodeBuffer((byte[]) valueVector.elementAt(i));
			mfc.process(2);
			thisControlType = (byte[]) typeVector.elementAt(i);
			result.append(StringUtil.bytesToString(thisControlType));
			result.append(' ');
			thisControlValue = mfc.getDecodeBuffer();
			result.append(thisControlValue.length > 0 ? StringUtil.bytesToString(thisControlValue) : "-");
		}
		return result.toString();
	}

	public String getSortKeys()
	{
		return sortKeys;
	}

	public void setSortKeys(String keys) throws ProtocolException
	{
		// Starts from an empty encoder, so blank keys leave the tag at 0 and no sort control is
		// sent.
		sortControl = new DerEncoder();
		if ((sortKeys = StringUtil.trim(keys)).length() == 0)
			return;
		StringTokenizer st = new StringTokenizer(StringUtil.trim(sortKeys));
		String thisToken;
		DerEncoder sqb = new DerEncoder();
		boolean ascendingOrder;
		int slashPos;
		String attributeName;
		while (st.hasMoreTokens())
		{
			attributeName = null;
			thisToken = st.nextToken();
			// Tokens such as "-cn/rule sn" give key cn descending with "rule" in context tag 128,
			// then key sn ascending. The reverse flag is written for every key.
			ascendingOrder = !thisToken.startsWith("-");
			if (!ascendingOrder)
				thisToken = thisToken.substring(1);
			if ((slashPos = thisToken.indexOf("/")) != -1)
			{
				attributeName = thisToken.substring(slashPos + 1);
				thisToken = thisToken.substring(0, slashPos);
			}
			DerEncoder ksb = new DerEncoder();
			ksb.writeOctetString(charsetConverter.encodeBytes(thisToken));
			if (attributeName != null)
				ksb.writeTagged(charsetConverter.encodeBytes(attributeName), 128);
			ksb.writeBooleanWithTag(!ascendingOrder, 129);
			ksb.setSequenceTag();
			sqb.writeChild(ksb);
		}
		sqb.setSequenceTag();
		sortControl.writeOctetString(LdapClient.sortOid);
		sortControl.writeBoolean(false);
		sortControl.writeOctetString(sqb.toBytes());
		sortControl.setSequenceTag();
	}

	void buildPagingControl() throws ProtocolException
	{
		// A page size of 0 leaves the encoder empty, so sendMessage adds no paging control.
		// Otherwise the value holds the size and the current cookie.
		pagingControl = new DerEncoder();
		if (pageSize == 0)
			return;
		DerEncoder buf = new DerEncoder();
		buf.writeInt(pageSize);
		buf.writeOctetString(pageCookie);
		buf.setSequenceTag();
		pagingControl.writeOctetString(LdapClient.pagedResultsOid);
		pagingControl.writeBoolean(false);
		pagingControl.writeOctetString(buf.toBytes());
		pagingControl.setSequenceTag();
	}

	public int getPageSize()
	{
		return pageSize;
	}

	public void setPageSize(int size) throws ProtocolException
	{
		pageSize = size;
		// A new size always starts again from the first page.
		pageCookie = EMPTY_BYTES;
		buildPagingControl();
	}

	void parseResponseControls(DerEncoder controls)
	{
		DerEncoder thisControl;
		DerEncoder criticality = null;
		byte[] controlType;
		byte[] controlValue;
		try
		{
			// childAt throws past the last control, and the outer catch ends the loop.
			for (int i = 0;; i++)
			{
				thisControl = controls.childAt(i);
				controlType = thisControl.readBytesAt(0);
				try
				{
					criticality = thisControl.childAt(1);
				}
				catch(ProtocolException e)
				{
				}
				int valueIndex = 1;
				// A second child with tag 1 is the boolean criticality, which moves the value to
				// index 2.
				if (criticality != null && criticality.getTag() == 1)
				{
					valueIndex = 2;
					try
					{
						criticality = thisControl.childAt(2);
					}
					catch(ProtocolException e)
					{
					}
				}
				controlValue = (criticality != null ? thisControl.readBytesAt(valueIndex) : EMPTY_BYTES);
				try
				{
					// For the paged results control, the cookie is the second element of the
					// decoded value. The control is listed among the response controls only when
					// this client didn't request paging.
					if (StringUtil.bytesEqual(controlType, pagedResultsOid))
					{
						criticality.narrowToContent();
						pageCookie = criticality.readBytesAt(1);
						if (pagingControl.getTag() == 0)
						{
							responseControlTypes.addElement(controlType);
							responseControlValues.addElement(controlValue);
						}
						continue;
					}
					responseControlTypes.addElement(controlType);
					responseControlValues.addElement(controlValue);
				}
				catch(ProtocolException e)
				{
				}
			}
		}
		catch(ProtocolException e)
		{
			return;
		}
	}

	private void parseSearchReferences(int responseTag, DerEncoder urlList, int messageId)
	{
		try
		{
			String thisEntryPath;
			// The list is rebuilt from the URLs of this response. The loop ends when readBytesAt
			// throws past the last URL.
			references.clear();
			for (int i = 0;; i++)
			{
				thisEntryPath = decodeString(urlList.readBytesAt(i));
				references.add(new TextHolder(thisEntryPath));
				// Only search references (tag 115) raise events; referral URLs from result
				// messages are only stored.
				if (responseTag == 115)
				{
					notifySearchReference(messageId, thisEntryPath);
					if (sendEntries)
						notifySearchResult(messageId, thisEntryPath);
				}
			}
		}
		catch(ProtocolException ex)
		{
		}
	}

	public byte[] getAttributeBytes(LdapAttribute attribute, boolean raw)
	{
		// A string value is first encoded with this client's charset rules and stored as bytes,
		// with this client as context. raw then chooses getValue over getEncodedValue.
		if (attribute.getStringValue() != null)
		{
			attribute.setValue(encodeString(attribute.getStringValue()));
			attribute.setContext(this);
		}
		return (raw ? attribute.getValue() : attribute.getEncodedValue());
	}

	public String decodeString(byte[] bytes)
	{
		// Version 3 and later decode UTF-8. Older versions read ASCII-only bytes directly and use
		// the local charset only when high bytes are present.
		if (protocolVersion >= 3)
			return StringUtil.decodeUtf8(bytes);
		if (!StringUtil.hasHighBytes(bytes))
			return StringUtil.bytesToString(bytes);
		else
			return StringUtil.fromLocalBytes(bytes);
	}

	public byte[] encodeString(String text)
	{
		if (protocolVersion >= 3)
			return StringUtil.toUtf8(text);
		return StringUtil.toLocalBytes(text);
	}

	public boolean getFriendlyGuid()
	{
		return friendlyGuid;
	}

	public void setFriendlyGuid(boolean enabled)
	{
		friendlyGuid = enabled;
	}

	public boolean getFriendlySid()
	{
		return friendlySid;
	}

	public void setFriendlySid(boolean enabled)
	{
		friendlySid = enabled;
	}

	// EVENT-DRIVEN CALLBACKS...
	@Override
	public void fireDataInEvent(byte[] data, boolean eol)
	{
		int messageId;
		// New bytes are appended first. The loop decodes each whole message and leaves a partial
		// tail for the next call.
		responseBuffer.append(data);
		try
		{
			while (responseBuffer.hasNext())
			{
				// With reads off, decoding stops and the rest stays buffered until setReadEnabled
				// turns reads back on.
				if (!isReadEnabled())
					return;
				DerEncoder struct = responseBuffer.readChild();
				messageId = struct.readIntAt(0);
				// When set, a message that isn't the awaited reply, or that arrives after it,
				// stops decoding for this call.
				if (ignoreUnidentifiedPackets && pendingWait != null && (pendingWait.getValue() != messageId || pendingWait.isFlag()))
					return;
				DerEncoder protocolResponseBuffer = struct.childAt(1);
				int tag = protocolResponseBuffer.getTag();
				StringBuffer tb = new StringBuffer();
				switch(tag)
				{
					case 97:
						traceOperation("bindResponse", messageId, tb);
						break;
					case 103:
						traceOperation("modifyResponse", messageId, tb);
						break;
					case 105:
						traceOperation("addResponse", messageId, tb);
						break;
					case 107:
						traceOperation("delResponse", messageId, tb);
						break;
					case 109:
						traceOperation("modifyRDNResponse", messageId, tb);
						break;
					case 111:
						traceOperation("compareDNResponse", messageId, tb);
						break;
					case 100:
						traceOperation("searchResEntry", messageId, tb);
						break;
					case 101:
						traceOperation("searchResDone", messageId, tb);
						break;
					case 115:
						traceOperation("searchResRef", messageId, tb);
						break;
					case 120:
						traceOperation("extendedResp", messageId, tb);
						break;
				}
				// Result messages fill resultCode, matchedDn and diagnosticMessage. Search done is
				// finished below together with the paging controls.
				switch(tag)
				{
					case 97:
					case 103:
					case 105:
					case 107:
					case 109:
					case 111:
					case 101:
						resultCode = protocolResponseBuffer.readIntAt(0);
						traceAttribute(formatResultCode(resultCode), null, tb);
						matchedDn = decodeString(protocolResponseBuffer.readBytesAt(1));
						traceAttribute(null, matchedDn, tb);
						diagnosticMessage = decodeString(protocolResponseBuffer.readBytesAt(2));
						// An empty server message is replaced by describeResultCode's text, so a
						// caller always gets a description of listed codes.
						if (diagnosticMessage.length() == 0)
							diagnosticMessage = describeResultCode(resultCode);
						else
							traceAttribute("desc", diagnosticMessage, tb);
						// Result 14 keeps the server token for the next bind round and releases
						// the waiter without reading referrals or raising a result event.
						if (resultCode == 14)
						{
							saslToken = protocolResponseBuffer.readBytesAt(3);
							traceAttribute("saslToken", encodeCookie(saslToken), tb);
							if (pendingWait != null)
								pendingWait.setFlag(true);
							break;
						}
						try
						{
							// Referral URLs are read with tag 101, so they are stored in
							// references without raising reference events.
							parseSearchReferences(101, protocolResponseBuffer.childAt(3), messageId);
						}
						catch(Exception ex)
						{
						}
						if (tag != 101)
						{
							// Every result except search done raises a result event, clears
							// references and releases the waiter.
							notifyResult(messageId, matchedDn, resultCode, diagnosticMessage);
							references = new Vector();
							if (pendingWait != null)
								pendingWait.setFlag(true);
						}
						break;
					case 100:
						matchedDn = decodeString(protocolResponseBuffer.readBytesAt(0));
						traceAttribute(null, matchedDn, tb);
						parseEntries(protocolResponseBuffer.childAt(1));
						// The list actions report entries as typed events built from attr. Plain
						// searches raise a search result event unless collectUserGroups is reading
						// results itself.
						if (pendingAction == 11)
							notifyGroupList(attr("name"), attr("description"), attr("distinguishedName"));
						else if (pendingAction == 12)
							notifyUserList(attr("name"), attr("description"), attr("lastLogon"), attr("memberOf"), attr("distinguishedName"));
						else if (pendingAction == 13)
						{
							String tempLogonCount = attr("logonCount");
							// A missing logonCount counts as 0.
							int logonCount = (tempLogonCount.length() == 0) ? 0 : Integer.parseInt(tempLogonCount);
							notifyComputerList(attr("name"), attr("operatingSystem"), attr("lastLogon"), logonCount, attr("distinguishedName"));
						}
						else if (!inUserGroupLookup)
							notifySearchResult(messageId, matchedDn);
						break;
					case 115:
						parseSearchReferences(115, protocolResponseBuffer, messageId);
						break;
					case 120:
						resultCode = protocolResponseBuffer.readIntAt(0);
						traceAttribute(formatResultCode(resultCode), null, tb);
						matchedDn = decodeString(protocolResponseBuffer.readBytesAt(1));
						traceAttribute(null, matchedDn, tb);
						diagnosticMessage = decodeString(protocolResponseBuffer.readBytesAt(2));
						if (diagnosticMessage.length() == 0)
							diagnosticMessage = describeResultCode(resultCode);
						else
							traceAttribute("desc", diagnosticMessage, tb);
						try
						{
							extendedOid = protocolResponseBuffer.readBytesAt(3);
						}
						catch(ProtocolException e2)
						{
							extendedOid = EMPTY_BYTES;
						}
						try
						{
							extendedValue = protocolResponseBuffer.readBytesAt(4);
						}
						catch(ProtocolException e2)
						{
							extendedValue = EMPTY_BYTES;
						}
						// During StartTLS, a foreign response name or a non-zero result records
						// error 336. Success switches the socket to SSL and sets tlsState to 2,
						// which ends finishSend's wait.
						if (tlsState == 1)
						{
							if (extendedOid.length != 0 && !StringUtil.bytesEqual(extendedOid, LdapClient.startTlsOid))
								setError(new ProtocolException(336, "Protocol error."));
							else if (resultCode != 0)
							{
								String errorMessage = "Cannot establish secure connection. Server error code [" + resultCode + "]";
								setError(new ProtocolException(336, errorMessage));
							}
							else
							{
								startSslDefault();
								tlsState = 2;
							}
							extendedOid = extendedValue = EMPTY_BYTES;
						}
						else
							notifyExtendedResponse(messageId, matchedDn, resultCode, diagnosticMessage, charsetConverter.decode(extendedOid), extendedValue);
						if (pendingWait != null)
							pendingWait.setFlag(true);
						break;
					default:
						// Any other response tag records a protocol error that performAction
						// raises.
						resultCode = 336;
						diagnosticMessage = "unknown response type: " + protocolResponseBuffer.getTag() + ".";
						traceAttribute(diagnosticMessage, null, tb);
						setError(new ProtocolException(336, "LDAP protocol error. " + diagnosticMessage));
						setErrorFrom(error);
						break;
				}
				if (tag == 101)
				{
					// Cleared so that parseResponseControls leaves a cookie only when this
					// response carries one.
					pageCookie = EMPTY_BYTES;
					try
					{
						parseResponseControls(struct.childAt(2));
					}
					catch(ProtocolException ex)
					{
					}
					if (pageCookie.length > 0)
					{
						traceAttribute("pageCookie", encodeCookie(pageCookie), tb);
						// The listener may set more[0] (its cancelSearch argument) to stop paging.
						boolean[] more = new boolean[] {false};
						notifySearchPage(messageId, matchedDn, resultCode, diagnosticMessage, more);
						if (pagingControl.getTag() != 0 && !more[0])
						{
							buildPagingControl();
							try
							{
								pagingActive = true;
								// The next page goes out from inside this handler with no waiter
								// of its own, so the original waiter stays pending until the last
								// page arrives.
								sendMessage(3, null);
							}
							finally
							{
								pagingActive = false;
							}
						}
						else if (pendingWait != null)
							pendingWait.setFlag(true);
					}
					else
					{
						notifySearchComplete(messageId, matchedDn, resultCode, diagnosticMessage);
						// With an empty cookie this rebuilds the first-page control for the next
						// search.
						buildPagingControl();
						references = new Vector();
						if (pendingWait != null)
							pendingWait.setFlag(true);
					}
				}
				else if (tag == 97 || tag == 103 || tag == 105 || tag == 107 || tag == 109 || tag == 111)
					try
					{
						// Controls of other result messages are stored without touching the page
						// cookie.
						parseResponseControls(struct.childAt(2));
					}
					catch(ProtocolException e)
					{
					}
				notifyPITrail(1, tb.toString(), hexDump(struct.data));
			}
		}
		catch(ProtocolException ex)
		{
			setErrorFrom(ex);
		}
		// Drops the bytes already decoded, keeping any partial message.
		responseBuffer.compact();
	}

	@Override
	public void fireConnectedEvent(int statusCode, String description)
	{
		// Each event method forwards to the listener when one is set and does nothing otherwise.
		if (listener != null)
			listener.fireConnected(statusCode, description);
	}

	@Override
	public void fireConnectionStatusEvent(String connectionEvent, int statusCode, String description, String eventParam)
	{
		if (listener != null)
			listener.fireConnectionStatus(connectionEvent, statusCode, description);
	}

	@Override
	public void fireDisconnectedEvent(int statusCode, String description)
	{
		if (listener != null)
			listener.fireDisconnected(statusCode, description);
	}

	@Override
	public void onError(int errorCode, String description)
	{
		if (listener != null)
			listener.fireError(errorCode, description);
	}

	/**
	 * Each notify method likewise forwards its arguments only when a listener is set.
	 */
	public void notifyResult(int messageId, String dn, int resultCode, String description)
	{
		if (listener != null)
			listener.fireResult(messageId, dn, resultCode, description);
	}

	public void notifySearchResult(int messageId, String dn)
	{
		if (listener != null)
			listener.fireSearchResult(messageId, dn);
	}

	public void notifySearchReference(int messageId, String ldapUrl)
	{
		if (listener != null)
			listener.fireSearchResultReference(messageId, ldapUrl);
	}

	public void notifySearchComplete(int messageId, String dn, int resultCode, String description)
	{
		if (listener != null)
			listener.fireSearchComplete(messageId, dn, resultCode, description);
	}

	public void notifySearchPage(int messageId, String dn, int resultCode, String description, boolean[] cancelSearch)
	{
		if (listener != null)
			listener.fireSearchPage(messageId, dn, resultCode, description, cancelSearch);
	}

	public void notifyExtendedResponse(int messageId, String dn, int resultCode, String description, String responseName, byte[] responseValue)
	{
		if (listener != null)
			listener.fireExtendedResponse(messageId, dn, resultCode, description, responseName, responseValue);
	}

	public void notifyPITrail(int direction, String description, String message)
	{
		if (listener != null)
			listener.firePITrail(direction, description, message);
	}

	public void notifyGroupList(String name, String description, String dn)
	{
		if (listener != null)
			listener.fireGroupList(name, description, dn);
	}

	public void notifyUserList(String name, String description, String lastLogon, String memberOf, String dn)
	{
		if (listener != null)
			listener.fireUserList(name, description, lastLogon, memberOf, dn);
	}

	public void notifyComputerList(String name, String operatingSystem, String lastLogon, int logonCount, String dn)
	{
		if (listener != null)
			listener.fireComputerList(name, operatingSystem, lastLogon, logonCount, dn);
	}

	static String describeResultCode(int code)
	{
		// Fallback description for results that carry no message; codes not listed, 10 to 14 among
		// them, give "".
		switch(code)
		{
			case 0:
				return "[ok]";
			case 1:
				return "[operations error]";
			case 2:
				return "[protocol error]";
			case 3:
				return "[time limit exceeded]";
			case 4:
				return "[size limit exceeded]";
			case 5:
				return "[false]";
			case 6:
				return "[true]";
			case 7:
				return "[auth method not supported]";
			case 8:
				return "[strong auth required]";
			case 16:
				return "[no such attribute]";
			case 17:
				return "[undefined attribute type]";
			case 18:
				return "[inappropriate matching]";
			case 19:
				return "[constraint violation]";
			case 20:
				return "[attribute or value exists]";
			case 21:
				return "[invalid attribute syntax]";
			case 32:
				return "[no such object]";
			case 33:
				return "[alias problem]";
			case 34:
				return "[invalid dn syntax]";
			case 35:
				return "[is leaf]";
			case 36:
				return "[alias dereferencing problem]";
			case 48:
				return "[inappropriate authentication]";
			case 49:
				return "[invalid credentials]";
			case 50:
				return "[insufficient access rights]";
			case 51:
				return "[busy]";
			case 52:
				return "[unavailable]";
			case 53:
				return "[unwilling to perform]";
			case 54:
				return "[loop detect]";
			case 64:
				return "[naming violation]";
			case 65:
				return "[object class violation]";
			case 66:
				return "[not allowed on non leaf]";
			case 67:
				return "[not allowed on rdn]";
			case 68:
				return "[entry already exists]";
			case 69:
				return "[object class mods prohibited]";
			case 80:
				return "[other]";
		}
		return "";
	}
}
