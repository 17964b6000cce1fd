/*
 * Empty abstract base class with only a protected no-argument constructor.
 */
package QuabeTix;

public abstract class BaseAlgorithm 
{
    protected BaseAlgorithm()
    {
    }

}
