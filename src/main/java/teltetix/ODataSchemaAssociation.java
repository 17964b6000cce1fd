/*
 * Gives a view of a native SchemaAssociation: its name, type, relationship and partner, both roles
 * with their entities, multiplicities and texts, nullability, the delete setting and referential
 * constraints. The only setter is setRefConstraintIndex, which moves the native association's
 * constraint index. Callers therefore set that index before reading the ref-constraint property
 * pair. clone duplicates the native association.
 */
package teltetix;

import QuabeTix.ProtocolException;
import QuabeTix.SchemaAssociation;

public class ODataSchemaAssociation implements Cloneable {

	/**
	 * nmZeroOne, nmOne and nmMany take the values 0, 1 and 2. Code in this class reads none of
	 * these constants, nor the da codes below.
	 */
	public static final int nmZeroOne = 0;
	public static final int nmOne = 1;
	public static final int nmMany = 2;
	/**
	 * The da codes are not declared in value order: daNone is 0, daCascade 1, daSetNull 2 and
	 * daSetDefault 3. Compare by constant, not by position in this list.
	 */
	public static final int daCascade = 1;
	public static final int daNone = 0;
	public static final int daSetDefault = 3;
	public static final int daSetNull = 2;

	private SchemaAssociation nativeAssociation = null;

	public ODataSchemaAssociation()
	{
		nativeAssociation = new SchemaAssociation();
	}

	/**
	 * Adopts the given native association by reference, so changes to its constraint index are
	 * shared with whoever else holds it.
	 */
	ODataSchemaAssociation(SchemaAssociation association)
	{
		nativeAssociation = association;
	}

	SchemaAssociation getNativeAssociation()
	{
		return nativeAssociation;
	}

	public boolean getContainsTarget() {
		return nativeAssociation.getContainsTarget();
	}

	public String getDescription() {
		return nativeAssociation.getDescription();
	}

	public String getFromRole() {
		return nativeAssociation.getFromRole();
	}

	public String getFromRoleDescription() {
		return nativeAssociation.getFromRoleDescription();
	}

	public String getFromRoleEntity() {
		return nativeAssociation.getFromRoleEntity();
	}

	public int getFromRoleMultiplicity() {
		return nativeAssociation.getFromRoleMultiplicity();
	}

	public String getFromRoleSummary() {
		return nativeAssociation.getFromRoleSummary();
	}

	public String getName() {
		return nativeAssociation.getName();
	}

	public boolean getNullable() {
		return nativeAssociation.getNullable();
	}

	public int getOnDelete() {
		return nativeAssociation.getOnDelete();
	}

	public String getPartner() {
		return nativeAssociation.getPartner();
	}

	/**
	 * The count and current index come straight from the native association. This class does no
	 * bounds checking, so any range rule is enforced by the native setRefConstraintIndex.
	 */
	public int getRefConstraintCount() {
		return nativeAssociation.getRefConstraintCount();
	}

	public int getRefConstraintIndex() {
		return nativeAssociation.getRefConstraintIndex();
	}
	
	/**
	 * Moves the cursor that getRefConstraintProperty and getRefConstraintReferencedProperty read
	 * from. If the native object rejects the index with a ProtocolException, it is rethrown as an
	 * TelteTixException.
	 */
	public void setRefConstraintIndex(int index) throws TelteTixException {
		try {
			nativeAssociation.setRefConstraintIndex(index);
		} catch(ProtocolException p) {
			throw new TelteTixException(p);
		}
	}


	public String getRefConstraintProperty() {
		return nativeAssociation.getRefConstraintProperty();
	}

	public String getRefConstraintReferencedProperty() {
		return nativeAssociation.getRefConstraintReferencedProperty();
	}

	public String getRelationship() {
		return nativeAssociation.getRelationship();
	}

	public String getSummary() {
		return nativeAssociation.getSummary();
	}

	public String getToRole() {
		return nativeAssociation.getToRole();
	}

	public String getToRoleDescription() {
		return nativeAssociation.getToRoleDescription();
	}

	public String getToRoleEntity() {
		return nativeAssociation.getToRoleEntity();
	}

	public int getToRoleMultiplicity() {
		return nativeAssociation.getToRoleMultiplicity();
	}

	public String getToRoleSummary() {
		return nativeAssociation.getToRoleSummary();
	}

	public String getType() {
		return nativeAssociation.getType();
	}

	/**
	 * Copies the native association, so moving the constraint index on the copy does not affect
	 * the original.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return new ODataSchemaAssociation((SchemaAssociation)nativeAssociation.clone());
	}

}
