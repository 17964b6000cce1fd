/*
 * Small string helpers. One builds an id from the current time, the config's hash and a fresh
 * object's hash, passed through StringUtil.encode twice. The other gives a bare name the domain
 * part of a recipient.
 */
package QuabeTix;

class IdUtil {
    public static String generateId(ProviderSettings config, int length) {
        long seed = System.currentTimeMillis() + config.hashCode() + new Object().hashCode();
        return StringUtil.bytesToString(StringUtil.encode(8, StringUtil.encode(length, StringUtil.toBytes("" + config.hashCode() + seed))));
    }

    public static String ensureAtSuffix(String appendAt, String reciepient) {
        int endPos2;
        int pos = reciepient.indexOf("<");
        // The part between angle brackets is used only when '<' is not the first character;
        // without a closing '>', everything after '<' is kept.
        if (pos > 0) {
            int startPos = reciepient.indexOf("<") + 1;
            if (startPos <= 0 || (endPos2 = reciepient.indexOf(">", startPos)) <= startPos) {
                reciepient = reciepient.substring(startPos);
            } else {
                reciepient = reciepient.substring(startPos, endPos2);
            }
        }
        // Example: a name without '@' and a recipient "x@y" give the name followed by "@y". A
        // recipient without '@' is appended whole after an added '@'. A name that already holds
        // '@', or already contains the suffix, is returned unchanged.
        if (appendAt.indexOf("@") < 0) {
            int pos2 = reciepient.indexOf("@");
            String atSuffix = pos2 > 0 ? reciepient.substring(pos2) : "@" + reciepient;
            if (appendAt.indexOf(atSuffix) < 0) {
                appendAt = appendAt + atSuffix;
            }
        }
        return appendAt;
    }
}
