/*
 * Holds one configuration element's name, value and namespace prefix, plus the namespace
 * declarations made on it, which findNamespace searches from newest to oldest.
 */
package QuabeTix;

import java.util.Vector;

public class ConfigElement
{
   public Vector namespaces = new Vector();
   public String name;
   public String value;
   public String prefix;
   public boolean enabled;

   /**
    * ns is stored as the prefix; enabled starts false and namespaces starts empty.
    */
   public ConfigElement(String ns, String name, String value)
   {
      this.name = name;
      this.value = value;
      this.prefix = ns;
   }

   public ConfigElement()
   {
      this("", "", "");
   }

   /**
    * With prefix "x" and name "port" this gives "x:port"; with an empty prefix it gives just the
    * name.
    */
   public String qualifiedName()
   {
      if (prefix.length() > 0)
         return prefix + ":" + name;
      else
         return name;
   }

   public XmlNamespace addNamespace(String uri, String prefix)
   {
      XmlNamespace newNs = new XmlNamespace(prefix, uri);
      namespaces.add((Object)newNs);

      return newNs;
   }

   // the most recently added match wins
   public XmlNamespace findNamespace(String prefix)
   {
      for (int idx = namespaces.size() - 1; idx >= 0; idx--)
      {
         XmlNamespace ns = (XmlNamespace)namespaces.get(idx);
         if (ns.getPrefix().equals(prefix))
            return ns;
      }
      return null;
   }
}
