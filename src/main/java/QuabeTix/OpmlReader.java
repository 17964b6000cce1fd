/*
 * Parses an OPML document with a DOM-building XmlParser and reports its contents to the owner,
 * when the owner implements OpmlEventListener. open resets the parser, loads the file and walks
 * the tree: each child of head becomes a meta entry, and each outline under body becomes an
 * outline event carrying its depth and attributes, parents before children. Navigation moves one
 * parser cursor through assertXPath, so each step into a node is paired with a ".." step back out.
 */
package QuabeTix;

import java.util.Vector;

public class OpmlReader extends ProtocolSettings
{

  private XmlParser parser = null;
  private OpmlEventListener listener = null;

  public OpmlReader(Object owner_,Object eventListener_)
  {
    super(eventListener_);
    if(owner_ instanceof OpmlEventListener)
    {
      listener = (OpmlEventListener)owner_;
    }
    parser = new XmlParser(null,eventListener_);
  }



  @Override
  public void onFinished(boolean disposing)
  {
    // Closes the parser once before the base class's cleanup runs.
    if(parser!=null) parser.closeOnce();
    super.onFinished(disposing);
  }

  public void open(String file)
    throws ProtocolException
  {
    prepareParser();
    parser.setBuildDom(true);
    parser.loadXml(file);
    readDocument();
  }

  public String getAttribute(String name)
    throws ProtocolException
  {
    return parser.getAttribute(name);
  }

  /**
   * Only resets the parser; unlike open it neither loads nor walks a document.
   */
  public void start()
    throws ProtocolException
  {
    prepareParser();
  }

  private void prepareParser()
    throws ProtocolException
  {
    parser.resetParser();
    parser.setBuildDom(true);
    parser.setCacheContent(true);
  }

  private void readDocument()
    throws ProtocolException
  {
    parser.assertXPath("/");
    // A root element other than opml throws error 800 before any event fires.
    if(!isElement("opml"))
    { throw new ProtocolException(800,"Missing OPML root element.");}
    if(parser.hasNode("head"))
    {
      parser.assertXPath("head");
      Vector children = parser.getChildren();
      // Each head child yields its element name and text, e.g. a title element holding News gives
      // ("title", "News").
      for(int i=0;i<children.size();i++)
      {
        XmlNode child = (XmlNode)children.get(i);
        fireMetaEntry(child.getName(),child.getText());
      }
      parser.assertXPath("..");
    }
    if(parser.hasNode("body"))
    {
      parser.assertXPath("body");
      // XPath child positions start at 1, so the loop runs from 1 to the count; non-outline
      // children are skipped but still stepped back out of.
      for(int i=1;i<=parser.getChildren().size();i++)
      {
        parser.assertXPath("[" + Integer.toString(i) + "]");
        if(isElement("outline"))
        {
          readOutline(0);
        }
        parser.assertXPath("..");
      }
      parser.assertXPath("..");
    }
  }

  private void readOutline(int level)
    throws ProtocolException
  {
    StringBuffer unknown = new StringBuffer();
    String text = "";
    String type = "";
    String title = "";
    String xmlUrl = "";
    String url = "";
    String xHtmlUrl = "";
    String xCreated = "";
    String xDescription = "";
    // Unrecognised attributes are collected by local name, comma-separated, e.g. foo then bar
    // gives "foo,bar"; absent known attributes stay empty strings.
    for(int i=0;i<parser.attributeList.size();i++)
    {
      XmlAttribute attribute = (XmlAttribute)parser.attributeList.elementAt(i);
      if(attribute.getLocalName().equals("text"))
      {
        text = attribute.getValue();
      } else
      if(attribute.getLocalName().equals("type"))
      {
        type = attribute.getValue();
      } else
      if(attribute.getLocalName().equals("title"))
      {
        title = attribute.getValue();
      } else
      if(attribute.getLocalName().equals("url"))
      {
        url = attribute.getValue();
      } else
      if(attribute.getLocalName().equals("xmlUrl"))
      {
        xmlUrl = attribute.getValue();
      } else
      if(attribute.getLocalName().equals("htmlUrl"))
      {
        xHtmlUrl = attribute.getValue();
      } else
      if(attribute.getLocalName().equals("created"))
      {
        xCreated = attribute.getValue();
      } else
      if(attribute.getLocalName().equals("description"))
      {
        xDescription = attribute.getValue();
      } else
      {
        if(unknown.length() > 0)
        { unknown.append(",");}
        unknown.append(attribute.getLocalName());
      }
    }
    // The event fires before recursing, so each parent is reported ahead of its children, whose
    // level is one higher.
    fireOutline(level,text,type,title,url,xmlUrl,xHtmlUrl,xCreated,xDescription,unknown.toString());
    for(int i=1;i<=parser.getChildren().size();i++)
    {
      parser.assertXPath("[" + Integer.toString(i) + "]");
      if(isElement("outline"))
      {
        readOutline(level+1);
      }
      parser.assertXPath("..");
    }
  }

  private boolean isElement(String item)
    throws ProtocolException
  {
    return parser.getElementName().equals(item);
  }

  protected void fireMetaEntry(String name,String content)
  {
    // Without a listener the event is dropped.
    if(listener!=null)
      listener.onMetaEntry(name,content);
  }

  protected void fireOutline(int level,String text,String type,String title,String url,String xmlUrl,String xHtmlUrl,String xCreated,String xDescription,String unknown)
  {
    if(listener!=null)
      listener.onOutline(level,text,type,title,url,xmlUrl,xHtmlUrl,xCreated,xDescription,unknown);
  }





}
