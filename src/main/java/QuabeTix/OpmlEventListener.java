package QuabeTix;

/**
 * Events of the OPML reader (OpmlReader): one per child of head, one per outline element.
 */
public interface OpmlEventListener {
  void onMetaEntry(String name, String content);

  void onOutline(int level, String text, String type, String title, String url, String xmlUrl, String htmlUrl, String created, String description, String otherAttributes);
}
