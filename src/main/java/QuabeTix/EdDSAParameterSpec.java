/*
 * Holds an EdDSA algorithm code as a serializable parameter spec; only codes 3 to 6 are accepted,
 * and any other throws ProtocolException 280.
 */
package QuabeTix;

import java.io.Serializable;
import java.security.spec.AlgorithmParameterSpec;

class EdDSAParameterSpec implements Serializable, AlgorithmParameterSpec 
{
	private int algorithm;

	public EdDSAParameterSpec(int algorithm)
	{
		if (algorithm == 3 || algorithm == 4 || algorithm == 5 || algorithm == 6)
			this.algorithm = algorithm;
		else
			throw new ProtocolException(280, "Invalid EdDSA algorithm.");
	}

	public int getAlgorithm()
	{
		return algorithm;
	}
}
