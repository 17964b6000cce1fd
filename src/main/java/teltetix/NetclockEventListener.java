package teltetix;

import java.util.EventListener;

/**
 * Receives the events fired by the <b>Netclock</b> class.
 *
 * <p>After creating a <b>Netclock</b> instance, register the listener with
 * <i>addNetclockEventListener()</i>.
 */
public interface NetclockEventListener extends EventListener {

	public void error(NetclockErrorEvent e);

}
