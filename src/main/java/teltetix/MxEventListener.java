package teltetix;

import java.util.EventListener;

/**
 * Receives the events fired by the <b>Mx</b> class.
 *
 * <p>After creating an <b>Mx</b> instance, register the listener with
 * <i>addMxEventListener()</i>.
 */
public interface MxEventListener extends EventListener {

	public void error(MxErrorEvent e);

	public void response(MxResponseEvent e);

}
