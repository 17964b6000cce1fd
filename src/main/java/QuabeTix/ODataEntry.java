/*
 * Models one OData entry backed either by a JSON node (the seven-argument constructor sets preset)
 * or by Atom XML handled through XmlEntry, and each accessor branches on preset. JSON mode reads
 * values by slash path from dataNode. XML mode defers to the superclass or walks the root element.
 * Properties and links are built lazily into cached vectors, and the same walk that builds links
 * also fills editLink and etag. setText and parseXml discard the property cache, and parseXml also
 * discards the link data, so the next read rebuilds them. serializeToAtom writes the entry back as
 * Atom XML, turning slash-separated property names into nested elements.
 */
package QuabeTix;

import java.util.Vector;

class ODataEntry extends XmlEntry {
    /**
     * Values returned by getMetadataMode and stored in metadataMode; only METADATA_FULL changes
     * behaviour, in getId.
     */
    private static int METADATA_UNSPECIFIED = 0;
    private static int METADATA_FULL = 1;
    private static int METADATA_NONE = 2;
    private static String TITLE_KEY = "title";
    private static String METADATA_PREFIX = "$metadata#";
    private static String ODATA_ID = "@odata.id";
    private static String ODATA_TYPE = "@odata.type";
    private static String ODATA_ETAG = "@odata.etag";
    private static String ODATA_EDIT_LINK = "@odata.editLink";
    private static String ODATA_MEDIA_ETAG = "@odata.mediaEtag";
    private static String ODATA_MEDIA_EDIT_LINK = "@odata.mediaEditLink";
    /**
     * Lazily built caches of EdmProperty and EntryLink objects; null means not yet built.
     */
    private Vector properties = null;
    private Vector links = null;
    private String editLink = null;
    private String etag = null;
    private String baseUri = null;
    /**
     * True only for entries built from JSON; it selects the JSON branch in every overridden
     * accessor.
     */
    private boolean preset = false;
    private JsonNode dataNode = null;
    private int entryIndex = 0;
    private String entryXml = "";
    private int metadataMode = METADATA_UNSPECIFIED;
    private String contextUrl = null;

    ODataEntry() {

    }

    ODataEntry(JsonNode node, int index, String xml, String baseUri, int metadataMode, String contextUrl, String editLink) {
        this.baseUri = baseUri;
        dataNode = node;
        entryIndex = index;
        entryXml = xml;
        this.metadataMode = metadataMode;
        this.contextUrl = contextUrl;
        this.editLink = editLink;
        preset = true;
    }

    ODataEntry(XmlNode document, XmlNode entry, int type, String xml, String baseUri) {
        super(document, entry, type, xml);
        this.baseUri = baseUri;
    }

    /**
     * "full" is tested first, so a content type mentioning both settings yields METADATA_FULL.
     * Anything else, including no metadata parameter, yields METADATA_UNSPECIFIED.
     */
    public static int getMetadataMode(String contentType) {
        if (
                contentType.indexOf("odata.metadata=full") >= 0) {
            return METADATA_FULL;
        }

        if (contentType.indexOf("odata.metadata=none") >= 0) {
            return METADATA_NONE;
        }

        return METADATA_UNSPECIFIED;
    }

    public Boolean isPreset() {

        return Boolean.valueOf(preset);
    }

    @Override
    public String getText(String path) {
        if (preset) {

            return getPropertyValue(path);
        }

        return super.getText(path);
    }

    @Override
    public String getId() {
        if (preset) {
            // With full metadata the service supplies "@odata.id"; otherwise the id is derived
            // from the context URL and this entry's index.
            if (metadataMode == METADATA_FULL) {

                return getPropertyValue(ODATA_ID);
            }

            return buildContextUrl();
        }

        return super.getId();
    }

    @Override
    public String getTitle() {
        if (preset) {

            return getPropertyValue(TITLE_KEY);
        }

        return super.getTitle();
    }

    @Override
    public String getXml() {
        if (preset) {

            return entryXml;
        }

        return super.getXml();
    }

    @Override
    public String getCategoryTerm() {
        if (preset) {

            return getPropertyValue(ODATA_TYPE);
        }

        return super.getCategoryTerm();
    }

    public Vector getLinks() {
        if (preset) {

            return readLinksFromData();
        }

        return readLinksFromXml();
    }

    public Vector getProperties() {
        if (preset) {

            return readPropertiesFromData();
        }

        return readPropertiesFromXml();
    }

    public Vector readPropertiesFromData() {
        // Built once from dataNode. If dataNode is null the cache stays null and null is returned.
        if ((properties == null) &&
                (dataNode != null)) {
            properties = new Vector();
            JsonNode node = dataNode;
            if (node != null) {
                collectProperties(node, "");
            }
        }

        return properties;
    }

    /**
     * In JSON mode the returned vector stays empty. Only editLink and etag are filled, from
     * top-level "@"-prefixed annotations.
     */
    public Vector readLinksFromData() {
        if (links == null) {
            links = new Vector();
            JsonNode node = dataNode;
            if (node != null) {
                for (JsonNode child = node.getFirstChild(); child != null; child = child.getNext()) {
                    String name = child.getName();
                    String value = child.getValue();
                    if ((!StringUtil.isBlank(name)) && (name.charAt(0) == '@')) {
                        if (name.equals(ODATA_EDIT_LINK)) {
                            editLink = value;
                            String foundEtag = findChildValue(child, ODATA_ETAG);
                            // An etag is only taken when none is set yet, so the first one found
                            // wins and later ones are ignored.
                            if ((!TextUtils.isNullOrEmpty(foundEtag)) && (TextUtils.isNullOrEmpty(etag))) {
                                etag = foundEtag;
                            }
                        }
                        if (name.equals(ODATA_MEDIA_EDIT_LINK)) {
                            String foundEtag = findChildValue(child, ODATA_MEDIA_ETAG);
                            if ((!TextUtils.isNullOrEmpty(foundEtag)) && (TextUtils.isNullOrEmpty(etag))) {
                                etag = foundEtag;
                            }
                        }
                    }
                }
            }
        }

        return links;
    }

    private String findChildValue(JsonNode node, String name) {
        for (JsonNode current = node; current != null; current = current.getNext()) {
            if (current.getName().equals(name)) {

                return current.getValue();
            }
        }

        return null;
    }

    private String buildContextUrl() {
        if (StringUtil.isBlank(contextUrl)) {

            return "";
        }
        int start = contextUrl.indexOf(METADATA_PREFIX);
        if (start >= 0) {
            int end = contextUrl.indexOf('/', start);
            if (end < 0) {
                end = contextUrl.length();
            }

            return contextUrl.substring(0, start) + contextUrl.substring(start + METADATA_PREFIX.length(), end) + "(" + entryIndex + ")" + contextUrl.substring(end);
        }

        return "";
    }

    /**
     * A path that matches no node yields "" rather than null.
     */
    private String getPropertyValue(String path) {
        JsonNode node = dataNode.findByPath(path);
        if (node == null) {

            return "";
        }

        return node.getValue();
    }

    /**
     * Recursively flattens the JSON tree into properties whose names are slash paths, such as
     * "Address/City". Type annotations are applied to the property that follows them.
     */
    private void collectProperties(JsonNode node, String prefix) {
        String path = prefix;
        if (node == null) {
            return;
        }

        // Array elements get numbered path segments "/[n]"
        int arrayIndex;
        if (!TextUtils.isNullOrEmpty(prefix)) {
            // Example: prefix "Emails" with ordinal 1 gives each child the path "Emails/[1]",
            // "Emails/[2]" and so on, advanced after each child.
            if (node.ordinal == 1) {
                path = prefix + "/[1]";
                arrayIndex = 1;
            } else {
                if (!prefix.endsWith("/")) {
                    path = prefix + "/";
                }
                arrayIndex = 0;
            }
        } else {
            arrayIndex = 0;
        }

        JsonNode child = node.getFirstChild();
        String annotatedName = null;
        String type = null;

        while (child != null) {
            if (child.getChildCount() > 0) {
                collectProperties(child, path + child.getName());
            } else {
                String name = child.getName();
                // Entry-level annotations such as "@odata.etag" are not properties and are
                // skipped.
                if ((!StringUtil.isBlank(name)) && (name.charAt(0) == '@')) {
                    child = child.getNext();
                    continue;
                }
                int at = name.indexOf('@');
                if (at > 0) {
                    annotatedName = name.substring(0, at);
                    if (name.substring(at).equals("@odata.type")) {
                        type = child.getValue();
                    }
                    child = child.getNext();
                    continue;
                }
                String nextType;
                if ((annotatedName != null) && (name.equals(annotatedName))) {
                    // type is null here unless an earlier "@odata.type" annotation for this name
                    // set it.
                    if ((type != null) && type.startsWith("#")) {
                        type = type.substring(1);
                    }

                    annotatedName = null;
                    nextType = null;
                } else {
                    // A JSON number (3) or boolean (4) marks a leaf as Edm.Int32 or Edm.Boolean when
                    // no annotation applies. The type saved in nextType is put back after the
                    // property is added.
                    int valueType = child.ordinal;
                    if (valueType == 3) {
                        nextType = type;
                        type = "Edm.Int32";
                    } else if (valueType == 4) {
                        nextType = type;
                        type = "Edm.Boolean";
                    } else {
                        nextType = type;
                        type = null;
                    }
                }
                String text = child.getValue();
                EdmProperty ep = new EdmProperty();
                ep.setName(path + name);
                ep.setValue(text);
                // The value text "null", in any case, marks the property as null.
                ep.setNull(TextUtils.equalsIgnoreCase(text, "null"));
                ep.setType(type);
                ep.setXPath(baseUri + path + name);
                ep.setAttributes(null);
                properties.add(ep);
                type = nextType;
            }
            if (arrayIndex > 0) {
                arrayIndex++;
                path = prefix + "/[" + arrayIndex + "]";
            }
            child = child.getNext();
        }
    }

    /**
     * Sets etag to "" before calling getLinks so that the link walk's empty-etag test lets it fill
     * the value. When the links are already cached, getLinks does no walk and "" is returned.
     */
    public String getEtag() {
        if (etag == null) {
            etag = "";

            getLinks();
        }

        return etag;
    }

    public void setEtag(String value) {
        etag = value;
    }

    /**
     * Works like getEtag. The link walk sets editLink whenever it finds an edit link, without an
     * emptiness test.
     */
    public String getEditLink() {
        if (editLink == null) {
            editLink = "";

            getLinks();
        }

        return editLink;
    }

    @Override
    public void parseXml(String xml) {
        super.parseXml(xml);
        // Clears every cache so the next read rebuilds from the new XML.
        properties = null;
        links = null;
        etag = null;
        editLink = null;
    }

    public String getAuthorText(int type) {
        String text = "";
        // Type 0 joins name and email as "name <mail>". Example: "abc" and "e@h" give "abc <e@h>".
        // An empty name gives " <e@h>", and an empty email gives just the name.
        if (type == 0) {
            String name = getAuthorName();
            String email = getAuthorEmail();

            if (!TextUtils.isNullOrEmpty(name)) {
                text = text + name;
            }
            if (!TextUtils.isNullOrEmpty(email)) {
                text = text + " <";
                text = text + email;
                text = text + ">";
            }

            return text;
        }

        if (type == 1) {
            return getAuthorName();
        }


        if (type == 2) {

            return getAuthorEmail();
        }

        return "";
    }

    public void setAuthorText(int type, String data) {
        if (type == 0) {
            // Reverses getAuthorText type 0: "abc <e@h>" sets name "abc" and email "e@h". Text
            // lacking " <" or ">" becomes the whole name and clears the email.
            int start = data.indexOf(" <");
            int end = data.indexOf(">");
            if ((start != -1) && (end != -1)) {
                setAuthorName(data.substring(0, start));
                setAuthorEmail(data.substring(start + 2, end));
            } else {
                setAuthorName(data);
                setAuthorEmail("");
            }
        } else if (type == 1) {
            setAuthorName(data);
        } else if (type == 2) {
            setAuthorEmail(data);
        }
    }

    public Vector readLinksFromXml() {
        if (links == null) {
            links = new Vector();
            if (root != null) {
                for (XmlNode node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (TextUtils.equalsIgnoreCase("link", node.getLocalName())) {
                        // getChildText reads an attribute of the link element by local name and
                        // returns "" when it is absent.
                        String rel = getChildText(node, "rel");
                        String href = getChildText(node, "href");
                        if (rel != null) {
                            // Only links whose rel starts with this namespace are collected.
                            // "edit" and "edit-media" links only supply editLink and etag.
                            if (rel.startsWith("http://schemas.microsoft.com")) {
                                links.add(new EntryLink(getChildText(node, "title"), href, rel));
                            } else if (rel.equals("edit")) {
                                editLink = href;
                                if ((!TextUtils.isNullOrEmpty(getChildText(node, "etag"))) && (TextUtils.isNullOrEmpty(etag))) {
                                    etag = getChildText(node, "etag");
                                }
                            } else {
                                if ((rel.equals("edit-media")) &&
                                        (!TextUtils.isNullOrEmpty(getChildText(node, "etag"))) && (TextUtils.isNullOrEmpty(etag))) {
                                    etag = getChildText(node, "etag");
                                }
                            }
                        }
                    }
                }
            }
        }

        return links;
    }

    /**
     * Serialises whatever the properties cache holds, which is XML-derived if
     * readPropertiesFromXml filled it first.
     */
    public byte[] getPropertiesBytes() {
        JsonWriter jsonWriter = new JsonWriter();
        readPropertiesFromData();
        Vector values = new Vector();
        for (int i = 0; i < properties.size(); i++) {
            EdmProperty property = (EdmProperty) properties.get(i);
            values.add(new PropertyValue(property.getName(), property.getValue(), property.getTypeCategory()));
        }

        return jsonWriter.writeTree(values);
    }

    public byte[] serializeToAtom(Vector metaData, boolean isMember, int atomConfig) {
        XmlWriter xmlWriter = new XmlWriter(null, new Object());
        xmlWriter.setIndentString(" ");
        String metadataNamespace = getMetadataNamespace(atomConfig);
        String dataNamespace = getDataNamespace(atomConfig);
        // Without namespaces, the Atom default, "d" for data and "m" for metadata are added. A
        // caller's empty vector is filled in place.
        if ((metaData == null) || (metaData.size() <= 0)) {
            if (metaData == null) {
                metaData = new Vector();
            }
            metaData.add(new XmlNamespace("http://www.w3.org/2005/Atom", ""));
            metaData.add(new XmlNamespace(dataNamespace, "d"));
            metaData.add(new XmlNamespace(metadataNamespace, "m"));
        }

        xmlWriter.writeXmlDeclaration("1.0", true, true);
        // Gives the root element, and so the stored tree, the Atom namespace when it has none.
        if (TextUtils.isNullOrEmpty(root.getNamespace())) {
            root.setNamespace("http://www.w3.org/2005/Atom");
        }

        xmlWriter.writeStartElement(root.getName(), root.getNamespace());

        String prefix_Atom = "";
        String dataPrefix = "";
        String metaDataPrefix = "";
        for (int i = 0; i < metaData.size(); i++) {
            XmlNamespace attribute = (XmlNamespace) metaData.get(i);
            String attributeKey = "xmlns";

            if (!TextUtils.isNullOrEmpty(attribute.getPrefix())) {
                attributeKey = attributeKey + ":" + attribute.getPrefix();
            }
            xmlWriter.writeAttribute(attributeKey, "", attribute.getUri());
            // Prefixes are matched by namespace URI. Each non-empty prefix gets a ':' appended
            // below so it can be put in front of element names.
            if (TextUtils.equalsIgnoreCase(attribute.getUri(), "http://www.w3.org/2005/Atom")) {
                prefix_Atom = attribute.getPrefix();
            } else if (TextUtils.equalsIgnoreCase(attribute.getUri(), dataNamespace)) {
                dataPrefix = attribute.getPrefix();
            } else if (TextUtils.equalsIgnoreCase(attribute.getUri(), metadataNamespace)) {
                metaDataPrefix = attribute.getPrefix();
            }
        }
        if (!TextUtils.isNullOrEmpty(prefix_Atom)) {
            prefix_Atom = prefix_Atom + ":";
        }
        if (!TextUtils.isNullOrEmpty(dataPrefix)) {
            dataPrefix = dataPrefix + ":";
        }
        if (!TextUtils.isNullOrEmpty(metaDataPrefix)) {
            metaDataPrefix = metaDataPrefix + ":";
        }
        String id = getId();
        if (!TextUtils.isNullOrEmpty(id)) {
            xmlWriter.writeElement(prefix_Atom + "id", "http://www.w3.org/2005/Atom", id);
        }
        xmlWriter.writeStartElement(prefix_Atom + "title", "http://www.w3.org/2005/Atom");
        xmlWriter.writeAttribute("type", "http://www.w3.org/2005/Atom", "text");
        xmlWriter.writeText(getTitle());
        xmlWriter.writeEndElement();
        String summary = getSummary();
        if (!TextUtils.isNullOrEmpty(summary)) {

            xmlWriter.writeStartElement(prefix_Atom + "summary", "http://www.w3.org/2005/Atom");
            xmlWriter.writeAttribute("type", "http://www.w3.org/2005/Atom", "text");
            xmlWriter.writeText(summary);
            xmlWriter.writeEndElement();
        }
        String email = getAuthorEmail();

        xmlWriter.writeStartElement(prefix_Atom + "author", "http://www.w3.org/2005/Atom");
        xmlWriter.writeElement(prefix_Atom + "name", "http://www.w3.org/2005/Atom", getAuthorName());
        if (!TextUtils.isNullOrEmpty(email)) {
            xmlWriter.writeElement(prefix_Atom + "email", "http://www.w3.org/2005/Atom", email);
        }
        xmlWriter.writeEndElement();
        if (isMember) {
            getLinks();
            for (int i = 0; i < links.size(); i++) {
                EntryLink link = (EntryLink) links.get(i);
                xmlWriter.writeStartElement(prefix_Atom + "link", "http://www.w3.org/2005/Atom");
                xmlWriter.writeAttribute("rel", "http://www.w3.org/2005/Atom", link.getRel());
                xmlWriter.writeAttribute("title", "http://www.w3.org/2005/Atom", link.getTitle());
                xmlWriter.writeAttribute("href", "http://www.w3.org/2005/Atom", link.getResourcePath());
                xmlWriter.writeAttribute("type", "http://www.w3.org/2005/Atom", "application/atom+xml;type=entry");
                xmlWriter.writeEndElement();
            }
        }
        String categoryTerm = getCategoryTerm();
        if ((!TextUtils.isNullOrEmpty(categoryTerm)) &&
                (categoryTerm.charAt(0) == '#')) {
            // A leading '#' on the type name is dropped, so "#NS.Person" becomes the term
            // "NS.Person".
            categoryTerm = categoryTerm.substring(1);
        }

        if (!TextUtils.isNullOrEmpty(categoryTerm)) {
            xmlWriter.writeStartElement(prefix_Atom + "category", "http://www.w3.org/2005/Atom");
            xmlWriter.writeAttribute("term", "http://www.w3.org/2005/Atom", categoryTerm);
            xmlWriter.writeAttribute("scheme", "http://www.w3.org/2005/Atom", getSchemeNamespace(atomConfig));
            xmlWriter.writeEndElement();
        }

        xmlWriter.writeStartElement(prefix_Atom + "content", "http://www.w3.org/2005/Atom");
        xmlWriter.writeAttribute("type", "http://www.w3.org/2005/Atom", "application/xml");
        xmlWriter.writeStartElement(metaDataPrefix + "properties", metadataNamespace);
        getProperties();

        if (properties.size() > 0) {
            // Sorting puts properties with shared path prefixes next to each other, so
            // writePropertyPath can reuse the parent elements that are already open.
            sortProperties(properties);
            Vector openElements = new Vector();
            for (int i = 0; i < properties.size(); i++) {
                EdmProperty edmproperty = (EdmProperty) properties.get(i);

                writePropertyPath(xmlWriter, dataPrefix, edmproperty.getName(), openElements, atomConfig);
                if (!TextUtils.isNullOrEmpty(edmproperty.getType())) {
                    xmlWriter.writeAttribute(metaDataPrefix + "type", metadataNamespace, edmproperty.getType());
                }
                if (edmproperty.isNull()) {
                    xmlWriter.writeAttribute(metaDataPrefix + "null", metadataNamespace, "true");
                } else {
                    xmlWriter.writeText(edmproperty.getValue());
                }
            }
            // Closes whatever property elements are still open. The three ends that follow close
            // properties, content and the root element, in that order.
            while (openElements.size() > 0) {
                xmlWriter.writeEndElement();
                openElements.removeElementAt(openElements.size() - 1);
            }
        }
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();

        return xmlWriter.toByteArray();
    }

    /**
     * Closes open elements until the open path matches the name's leading segments,
     * case-insensitively, then opens the rest. Example: open ["Address","City"] and name
     * "Address/Zip" close "City" and open "Zip". The new leaf stays open so that the caller can
     * write its attributes and text.
     */
    private void writePropertyPath(XmlWriter xmlWriter, String prefix, String name, Vector openElements, int atomConfig) {
        if (TextUtils.isNullOrEmpty(name)) {
            throw new ProtocolException(906, "Name cannot be empty.");
        }
        String[] parts = StringUtil.split(name, "/");
        int depth = 0;
        while ((openElements.size() > depth) && (depth < parts.length) && (TextUtils.equalsIgnoreCase(parts[depth], (String) openElements.get(depth)))) {
            depth++;
        }

        while (openElements.size() > depth) {
            xmlWriter.writeEndElement();
            openElements.removeElementAt(openElements.size() - 1);
        }

        while (depth < parts.length) {
            xmlWriter.writeStartElement(prefix + parts[depth], getDataNamespace(atomConfig));
            openElements.add(parts[depth]);
            depth++;
        }
    }

    // Sorts the properties by name (bubble sort)
    private void sortProperties(Vector list) {
        if ((list == null) || (list.size() <= 1)) {
            return;
        }
        int last = list.size() - 1;
        for (int i = 0; i < last; i++) {
            int swapped = 0;
            for (int j = last; j > i; j--) {
                if (((EdmProperty) list.get(j)).getName().compareTo(((EdmProperty) list.get(j - 1)).getName()) < 0) {
                    Object moved = list.get(j);
                    list.removeElementAt(j);
                    list.insertElementAt(moved, j - 1);
                    swapped = 1;
                }
            }
            if (swapped == 0) {
                return;
            }
        }
    }

    @Override
    public void setText(String path, String value) {
        // In JSON mode each path segment is found or created under dataNode. For example,
        // "Address/City" creates Address and then City if they are missing, and the last node
        // takes the value.
        if (preset) {
            String[] values = StringUtil.split(path, "/");
            JsonNode json = dataNode;
            for (int i = 0; i < values.length; i++) {
                String data = values[i];
                JsonNode temp = json.findChild(data);
                if (temp != null) {
                    json = temp;
                } else {
                    JsonNode created = new JsonNode();
                    created.setName(data);
                    json.appendChild(created);
                    json = json.findChild(data);
                }
            }
            json.setValue(value);
            dirty = true;
        } else {
            super.setText(path, value);
        }
        // Clears the property cache in both modes so the next getProperties reflects the change.
        // Links and etag are not cleared.
        properties = null;
    }

    public Vector readPropertiesFromXml() {
        if ((properties == null) && (root != null)) {
            properties = new Vector();
            if (root != null) {
                // Only the first matching child is used: an Atom "content" element when the
                // content type is 3, or a bare "properties" element. The base path it passes
                // becomes part of each property's XPath.
                for (XmlNode node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if ((TextUtils.equalsIgnoreCase("content", node.getLocalName())) && (getContentType() == 3)) {
                        collectPropertiesFromXml(node.findChild("properties"), "", "/content/properties/");
                        break;
                    }
                    if (TextUtils.equalsIgnoreCase("properties", node.getLocalName())) {
                        collectPropertiesFromXml(node, "", "/properties/");
                        break;
                    }
                }
            }
        }

        return properties;
    }

    /**
     * Example: <d:Address><d:City>X</d:City></d:Address> yields the name "Address/City" and the
     * XPath baseUri + "/properties/Address/City". An element with children becomes a path segment,
     * and each childless element becomes a property.
     */
    private void collectPropertiesFromXml(XmlNode node, String path, String basePath) {
        if (node == null) {
            return;
        }

        if ((!TextUtils.isNullOrEmpty(path)) && (!path.endsWith("/"))) {
            path = path + "/";
        }

        for (XmlNode child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getChildCount() > 0) {
                collectPropertiesFromXml(child, path + child.getLocalName(), basePath);
            } else {
                EdmProperty property = new EdmProperty();
                property.setName(path + child.getLocalName());
                property.setType(getChildText(child, "type"));
                // The "type" and "null" attributes of the element supply the property's type and
                // null flag. Missing attributes give "" and false.
                property.setNull(TextUtils.equalsIgnoreCase(getChildText(child, "null"), "true"));
                property.setValue(child.getText());
                property.setAttributes(getAttributesText(child));
                property.setXPath(baseUri + basePath + path + child.getLocalName());
                properties.add(property);
            }
        }
    }

    private String getChildText(XmlNode node, String name) {
        XmlAttribute attribute = findElement(node.properties, name);
        if (attribute == null) {

            return "";
        }

        return attribute.getValue();
    }

    /**
     * Example: attributes type and null give `type="Edm.Int32" null="true"`. The trailing space is
     * trimmed.
     */
    private String getAttributesText(XmlNode node) {
        String text = "";
        for (int i = 0; i < node.properties.size(); i++) {
            XmlAttribute attribute = (XmlAttribute) node.properties.elementAt(i);
            text = text + attribute.getLocalName() + "=\"" + attribute.getValue() + "\" ";
        }

        return text.trim();
    }

    /**
     * atomConfig 2 selects the OASIS namespaces, and any other value selects the older
     * dataservices namespaces; the two methods after this one follow the same rule.
     */
    private String getDataNamespace(int atomConfig) {
        if (atomConfig == 2) {

            return "http://docs.oasis-open.org/odata/ns/data";
        }

        return "http://schemas.microsoft.com/ado/2007/08/dataservices";
    }

    private String getMetadataNamespace(int atomConfig) {
        if (atomConfig == 2) {

            return "http://docs.oasis-open.org/odata/ns/metadata";
        }

        return "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
    }

    private String getSchemeNamespace(int atomConfig) {
        if (atomConfig == 2) {

            return "http://docs.oasis-open.org/odata/ns/scheme";
        }

        return "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme";
    }
}
