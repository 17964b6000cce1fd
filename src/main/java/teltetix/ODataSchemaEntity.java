/*
 * Exposes a native EntityDescriptor's name, summary and description, and copies the native
 * descriptor on clone. The package-private constructor and accessor let the entity list wrap and
 * unwrap descriptors.
 */
package teltetix;

import QuabeTix.EntityDescriptor;

public class ODataSchemaEntity implements Cloneable {

	private EntityDescriptor nativeEntity = null;

	public ODataSchemaEntity()
	{
		nativeEntity = new EntityDescriptor();
	}

	ODataSchemaEntity(EntityDescriptor entity)
	{
		nativeEntity = entity;
	}

	EntityDescriptor getNativeEntity()
	{
		return nativeEntity;
	}

	/**
	 * Reads the native long description; the native object is not asked for a plain description.
	 */
	public String getDescription() {
		return nativeEntity.getLongDescription();
	}

	public String getName() {
		return nativeEntity.getName();
	}

	public String getSummary() {
		return nativeEntity.getSummary();
	}

	public Object clone() throws CloneNotSupportedException
	{
		return new ODataSchemaEntity((EntityDescriptor)nativeEntity.clone());
	}

}
