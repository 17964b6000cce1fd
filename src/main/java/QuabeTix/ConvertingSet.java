/*
 * Gives a ConvertingCollection the Set type, passing the inner set and convertOnWrite flag
 * straight through.
 */
package QuabeTix;

import java.util.Set;

abstract class ConvertingSet<OUT_T, IN_T> extends ConvertingCollection<OUT_T, IN_T> implements Set<OUT_T>
{
        public ConvertingSet(Set<IN_T> inSet, boolean convertOnWrite)
        {
                super(inSet, convertOnWrite);
        }
}
