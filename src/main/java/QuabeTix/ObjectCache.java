/*
 * Keeps SessionTicket objects in a hash table keyed by the hex form of their id, and every access
 * is serialized on lock2. put stores a ticket, and once the table holds more than 200 entries
 * evictExpired clears expired tickets plus the oldest one. get converts the raw id to hex the same
 * way and discards a ticket that is no longer valid.
 */
package QuabeTix;

import java.util.Hashtable;
import java.util.Vector;

/*
    ObjectCache provides an in-memory cache for session tickets.
    This class is thread-safe.
*/
public class ObjectCache
{
    private Hashtable lock = new Hashtable();
    private Object lock2 = new Object();
    private int maxSize = 200;

    /*
        Adds a new SessionTicket to the cache.
    */
    public void put(SessionTicket sessionTicket)
    {
        synchronized (lock2)
        {
            // A ticket with the same hex id replaces the earlier entry.
            NetworkUtils.mapPut(lock, sessionTicket.getIdHex(), sessionTicket);

            if (NetworkUtils.mapSize(lock) > maxSize)
                evictExpired();
        }
    }

    /*
        Retrieves the specified SessionTicket from the cache.
    */
    public SessionTicket get(byte[] sessionId)
    {
        synchronized (lock2)
        {
            String id = SessionTicket.toHex(sessionId);
            SessionTicket sessionTicket = (SessionTicket) NetworkUtils.mapGet(lock, id);

            // An expired ticket is cleared when read, so callers get null for it just as for an
            // unknown id.
            if (sessionTicket != null && !sessionTicket.isValid())
            {
                // Expired session ticket
                NetworkUtils.mapPut(lock, id, null);
                sessionTicket = null;
            }

            return sessionTicket;
        }
    }

    // Removes all expired tickets and the oldest ticket.
    private void evictExpired()
    {
        Awaitable keys = NetworkUtils.enumerateKeys(lock);
        Vector expired = new Vector();
        SessionTicket oldest = null;

        while (keys.isReady())
        {
            String key = (String) keys.getResult();
            SessionTicket sessionTicket = (SessionTicket) NetworkUtils.mapGet(lock, key);
            if (sessionTicket == null) continue;

            if (!sessionTicket.isValid())
                expired.add(key);

            if (sessionTicket.isOlderThan(oldest))
                oldest = sessionTicket;
        }

        // Keys are collected during the walk and cleared only afterwards, so the table is not
        // changed while its keys are being enumerated.
        if (oldest != null)
            NetworkUtils.mapPut(lock, oldest.getIdHex(), null);

        for (int i = 0; i < expired.size(); i++)
        {
            String key = (String) expired.get(i);
            NetworkUtils.mapPut(lock, key, null);
        }
    }
}
