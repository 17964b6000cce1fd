/*
 * Declares callbacks, on top of SslEventListener2, that carry a message, raw listing lines with an
 * int option and an expanded form, and item counts, ranges, data and attribute arrays keyed by
 * folder and account identifiers. Removal and change notices are declared as well. Only the
 * signatures live here; the invoking code decides when each call fires and how its arrays line up.
 */
package QuabeTix;

public interface FileEventListener extends SslEventListener2 {

  public void onMessage(String message);

  /**
   * The entry callbacks share the raw line, the formatted option and the expanded string.
   * onEntryDetail adds a directory name, and onFlags replaces the expansion with a boolean array.
   */
  public void onEntry(String rawLine, int formattedOption, String expanded);

  public void onEntryDetail(String rawLine, int formattedOption, String expanded, String dirName);

  public void onFlags(String rawLine, int formattedOption, boolean[] expanded);

  public void onItemCount(String folderID, String accountID, int itemCount);

  public void onItemRange(String folderID, String accountID, int lowerItemID, int upperItemID,
      String itemCount);

  public void onItemData(String folderID, String accountID, int itemID, long length, byte[] bytes);

  public void onItemFull(String folderID, String accountID, int itemID, String dateTime,
      String owner, String[] subjects, String[] mailBoxes, boolean[] flags);

  public void onItemExtended(String folderID, String accountID, long itemID, boolean dateTime,
      boolean owner, boolean subject, String[] mailBoxes, int[] flags, String[] lengths);

  public void onItemList(String folderID, String accountID, long itemID, boolean dateTime,
      String[] lengths, int[] flags, String[] timestamps);

  public void onItemAttributes(String folderID, String accountID, String itemID, boolean dateTime,
      int[] flags, String[] info);

  public void onItemMapping(String folderID, String accountID, String itemID, boolean dateTime,
      String[] lengths, String[] flags, int[] params, String[] formats);

  public void onItemNames(String folderID, String accountID, String itemID, String[] flags);

  public void onItemOptions(String folderID, String accountID, boolean owner, int[] params,
      String[] flags);

  public void onItemSummary(String folderID, String accountID, boolean owner, String[] options,
      int[] params, String[] subject);

  /**
   * Removal is reported either as one items string or, through the variants below, with folder,
   * account, flag and array details.
   */
  public void onRemoved(String items);

  public void onRemovedDetail(String folderID, int itemID, String accountID);

  public void onRemovedAttributes(String fileNames, String accountID, String itemIDs,
      boolean attmentFlag, int[] subjects, String[] attributes);

  public void onRemovedOptions(String folderID, String accountID, boolean flags, int[] params,
      String[] accountIDs);

  public void onRemovedSummary(String folderID, String accountID, boolean sizeFlag,
      String[] sizeParams, int[] sizeFormats, String[] counts);

  public void onChanged(String folderID, String accountID, boolean sizeFlag, int[] sizeParams,
      String[] sizeFormats);

}
