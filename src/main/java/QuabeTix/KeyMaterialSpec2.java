/*
 * Holds raw key bytes together with their EdDSA parameters as a KeySpec; both fields are set once
 * in the constructor.
 */
package QuabeTix;

import java.security.spec.KeySpec;

class KeyMaterialSpec2 implements KeySpec 
{
	public KeyMaterialSpec2(byte[] keyMaterial, EdDSAParameterSpec parameters)
	{
		this.parameters = parameters;
		this.keyMaterial = keyMaterial;
	}
	
	private EdDSAParameterSpec parameters;

	private byte[] keyMaterial;
}
