/*
 * Parses XML text into a namespace-aware DOM document held in _xmldoc, creates elements, texts and
 * attributes in that same document, and offers lookups over children, attributes and descendants.
 * Namespace URIs come from _namespaces, a prefix-to-URI list, with _defaultPrefix as the last
 * fallback, so setNamespace or setNamespaces has to run before any call that resolves a prefix.
 * Several DOM calls sit in try blocks whose catch paths redo the work by comparing prefixes and
 * node names by hand. readNode and writeNode only split names and resolve prefixes before handing
 * over to readInObject and writeFromObject.
 */
package com.android.gsl_map_lib.format;

import com.android.gsl_map_lib.Format;
import com.android.gsl_map_lib.NameValue;
import com.android.gsl_map_lib.NameValueList;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * Wraps a DOM document parsed by read and keeps a prefix-to-URI list of namespaces used to create
 * elements and attributes. Elements and texts are created in that document, or in a new one.
 */
public class XML extends Format {
  public XML() {
    super();
    // Starts with no namespaces and no document; the first read or create call supplies the
    // document.
    _namespaces = new NameValueList();
    _defaultPrefix = null;
    _xmldoc = null;
  }
  public XML (NameValueList $namespaces) {
    super($namespaces);
    _namespaces = new NameValueList();
  }
  
  // -- PROPERTIES ---------------------------------------------------------------------------------
  protected NameValueList _namespaces;
  /**
   * Prefix whose URI is used when neither an explicit URI nor a name's own prefix resolves;
   * writeNode also gives it to names without a prefix.
   */
  protected String _defaultPrefix;
  /**
   * Document filled by read and used by createElementNS and createTextNode, so parsed nodes and
   * created nodes share one owner document and can be appended to each other.
   */
  protected Document _xmldoc;

  // -- PUBLIC METHODS ---------------------------------------------------------------------------------

  public Element createElementNSPlus(String $qualifiedName) {
    // The qualified name must contain a colon, or substring(0, -1) throws; for "gml:Point" the
    // prefix is "gml", and its URI is looked up in _namespaces before falling back to the URI of
    // _defaultPrefix.
    String $prefix = $qualifiedName.substring(0, $qualifiedName.indexOf(":"));
    Object $uriValue = _namespaces.getValue($prefix);
    String $nsUri = $uriValue != null ? $uriValue.toString() : null;
    if ($nsUri == null) {
      $nsUri = _namespaces.getValue(_defaultPrefix).toString();
    }
    return this.createElementNS($nsUri, $qualifiedName);
  }
  
  /**
   * Resolves the namespace in this order: the explicit URI, the URI mapped to $defaultNS, the URI
   * of the name's own prefix, then the URI of _defaultPrefix. So with $defaultNS "wfs" mapped,
   * "gml:Point" goes into the wfs namespace even if "gml" is mapped too. Attributes go through
   * setAttributes and a non-null value becomes a single text child.
   */
  public Element createElementNSPlus(
      String $qualifiedName, String $namespaceURI, NameValueList $attributes, String $value, String $defaultNS
    ) {
    Element $node;
    if ($namespaceURI == null) {
      Object $uriValue = _namespaces.getValue($defaultNS);
      $namespaceURI = $uriValue != null ? $uriValue.toString() : null;
    }
    if ($namespaceURI == null) {
      // Reached only when neither argument resolved; like the one-argument overload, this needs a
      // colon in the name.
      String $prefix = $qualifiedName.substring(0, $qualifiedName.indexOf(":"));
      Object $prefixValue = _namespaces.getValue($prefix);
      $namespaceURI = $prefixValue != null ? $prefixValue.toString() : null;
    }
    if ($namespaceURI == null) {
      $namespaceURI = _namespaces.getValue(_defaultPrefix).toString(); 
    }
    $node = createElementNS($namespaceURI, $qualifiedName);
    if ($attributes != null) {
      setAttributes($node, $attributes);
    }
    if ($value != null) {
      $node.appendChild(createTextNode($value));
    }
    return $node;
  }
  
  public String getChildValue(Element $node) {
    return getChildValue($node, null);
  }
  public String getChildValue(Element $node, String $defaultValue) {
    // Returns the concatenated element value from all its children TEXT / CDATA_SECTION elements.
    String $tagValue = "";
    // A non-null default is the starting string, so child texts are appended after it: default "x"
    // with text "ab" gives "xab". A null node returns the default, or "" when there is none.
    if ($defaultValue != null) { $tagValue = $defaultValue; }
    if ($node != null) {
      Node $childNode = $node.getFirstChild();
      while( $childNode != null ){
        short $nodeType = $childNode.getNodeType();
        // Only direct text and CDATA children count; text inside nested elements is not included.
        if ($nodeType == Node.TEXT_NODE || $nodeType == Node.CDATA_SECTION_NODE) {
          $tagValue += $childNode.getNodeValue();
        }
        $childNode = $childNode.getNextSibling();
      }
    }
    return $tagValue;
  }
  /**
   * Unlike getChildValue, every direct child's node value is taken, so comments and processing
   * instructions add their text while elements, whose node value is null, add nothing. The default
   * replaces the result only when it is empty, and $node must not be null.
   */
  public String concatChildValues(Element $node, String $defaultValue) {
    Node $childNode = $node.getFirstChild();
    String $tagValue = "";
    while ($childNode != null) {
      String $nodeValue = $childNode.getNodeValue();
      if ($nodeValue != null) {
        $tagValue += $nodeValue;
      }
      $childNode = $childNode.getNextSibling();
    }
    if ($tagValue.compareTo("") == 0 && $defaultValue != null) {
      $tagValue = $defaultValue;
    }
    return $tagValue;
  }

  /**
   * Classifies direct children as 0 empty, 1 text only, 2 elements only or 3 mixed. Comments are
   * ignored and any other non-element child, including whitespace between tags, counts as text, so
   * "<a> <b/></a>" gives 3.
   */
  public int contentType(Element $node) {
    boolean $hasElement = false;
    boolean $hasText = false;
    int $type = 0; // empty
    Node $childNode = $node.getFirstChild();
    while($childNode != null){
      switch($childNode.getNodeType()) {
        case Node.COMMENT_NODE :
          break;
        case Node.ELEMENT_NODE :
          $hasElement = true;
          break;
        default :
          $hasText = true;
          break;
      }
      // Once both kinds are found the answer is mixed, so the remaining children need no scan.
      if ($hasElement && $hasText) {
        break;
      }
      $childNode = $childNode.getNextSibling();
    }
    if ($hasElement && $hasText) {
      $type = 3; // mixed
    }
    else if ($hasElement) {
      $type = 2; // elements only
    }
    else if($hasText) {
      $type = 1; // text only
    }
    return $type;
  }

  /**
   * Caches the new empty document in _xmldoc so later elements and texts share one owner document;
   * a failure is printed and null returned.
   */
  public Element createElementNS(String $namespaceURI, String $qualifiedName) {
    Element $element = null;
    Document $xmldoc = _xmldoc;
    try {
      // Without a document read, elements go into a new empty one.
      if ($xmldoc == null) { $xmldoc = _xmldoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(); }
      $element = $xmldoc.createElementNS($namespaceURI, $qualifiedName);
    }
    catch(Exception $e) {
      $e.printStackTrace();
    }
    return $element;
  }

  public Text createTextNode(String $data) {
    Text $textNode = null;
    Document $xmldoc = _xmldoc;
    try {
      // Same lazy document as createElementNS, so the text can be appended to elements created
      // there.
      if ($xmldoc == null) { $xmldoc = _xmldoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(); }
      $textNode = $xmldoc.createTextNode($data);
    }
    catch(Exception $e) {
      $e.printStackTrace();
    }
    return $textNode;
  }

  /**
   * DOM returns "" for a missing attribute, so absence gives "" rather than null. If the namespace
   * call throws, the attribute is found by hand through getAttributeNodeNS.
   */
  public String getAttributeNS(Element $node, String $namespaceURI, String $qualifiedName) {
    String $value = "";
    try {
      String $attr = $node.getAttributeNS($namespaceURI, $qualifiedName);
      if ($attr != null) { 
        $value = $attr;
      }
    }
    catch(Exception $e) {
      Node $attrNode = getAttributeNodeNS($node, $namespaceURI, $qualifiedName);
      if ($attrNode != null) {
        $value = $attrNode.getNodeValue();
      }
    }
    return $value;
  }

  /**
   * On exception, scans the attributes for one whose namespace matches and whose node name equals
   * its prefix, ":" and $attrName, e.g. "xlink:href" for prefix "xlink" and name "href"; no match
   * leaves null.
   */
  public Node getAttributeNodeNS(Element $node, String $namespaceURI, String $attrName) {
    Node $attrNode;
    try {
      $attrNode = $node.getAttributeNodeNS($namespaceURI, $attrName);
    }
    catch(Exception $e) {
      $attrNode = null;
      NamedNodeMap $attrs = $node.getAttributes();
      int $numAttrs = $attrs.getLength();
      for (int $i = 0; $i < $numAttrs; $i++) {
        Node $attr = $attrs.item($i);
        if ($attr.getNamespaceURI().compareTo($namespaceURI) == 0) {
          String $prefix = $attr.getPrefix();
          String $fullName = $attrName;
          if ($prefix != null && $prefix.compareTo("") != 0) {
            $fullName = $prefix + ":" + $attrName;
          }
          if ($fullName.compareTo($attr.getNodeName()) == 0) {
            $attrNode = $attr;
            break;
          }
        }
      }
    }
    return $attrNode;
  }
  
  /**
   * Returns the first element child only if it matches; leading whitespace and comments are
   * skipped by getThisOrNextEl, and a null node gives null.
   */
  public Element getChildEl(Element $node, String $localName, String $namespaceURI) {
    if ($node != null) {
      $node = getThisOrNextEl($node.getFirstChild(), $localName, $namespaceURI);
    }
    return $node;
  }

  /**
   * Copies the live NodeList into a list, so later DOM changes don't alter the result; descendants
   * at any depth are included, in document order.
   */
  public ArrayList<Node> getElementsByTagNameNS(Element $node, String $namespaceURI, String $localName) {
    ArrayList<Node> $elements = new ArrayList<Node>();
    try {
      NodeList $childs = $node.getElementsByTagNameNS($namespaceURI, $localName);
      int $numChilds = $childs.getLength();
      for (int $c = 0; $c < $numChilds; $c++) {
        $elements.add($childs.item($c));
      }
    }
    catch (Exception $e) {
      // Fallback when the namespace call throws: every descendant is tested, "*" in either
      // argument acts as a wildcard, and the name test compares the node name with the child's own
      // prefix joined to $localName.
      NodeList $rawChilds = $node.getElementsByTagName("*");
      int $numRawChilds = $rawChilds.getLength();
      for (int $c = 0; $c < $numRawChilds; $c++) {
        Node $child = $rawChilds.item($c);
        String $childLocalName = $localName;
        String $prefix = $child.getPrefix();
        if ($prefix != null && $prefix.compareTo("") != 0) {
          $childLocalName = $prefix + ":" + $childLocalName;
        }
        if (($localName.compareTo("*") == 0 || $childLocalName.compareTo($child.getNodeName()) == 0)
          && ($namespaceURI.compareTo("*") == 0 || $namespaceURI.compareTo($child.getNamespaceURI()) == 0)) {
          $elements.add($child);
        }
      }
    }
    return $elements;
  }

  /**
   * Only the next element after skipped whitespace and comments is checked; if it does not match,
   * the result is null.
   */
  public Element getNextEl(Element $node, String $localName, String $namespaceURI) {
    return ($node == null) ? 
      // No next sibling node of a null node.
      null 
      :
      // If $node is not an element node, getThisOrNextEl consider its siblings in order to obtain an element node. 
      getThisOrNextEl($node.getNextSibling(), $localName, $namespaceURI);
  }

  public Element getThisOrNextEl(Node $node, String $localName, String $namespaceURI) {
    // Skips whitespace-only text, comments and similar nodes up to the first element, and returns
    // that element if it matches the provided local name and namespace URI, otherwise null.
    // Other text, CDATA, entity, document type, document fragment and notation nodes stop the search.
    Element $correctNode = null;
    boolean $continueToSearch = true;
    while ($continueToSearch && $node != null) {
      $continueToSearch = false;
      switch ($node.getNodeType()) {
        case Node.ELEMENT_NODE: // 1
          String $qName = $node.getNodeName();
          String [] $qNameArray = $qName.split(":");
          // For "gml:pos" the part after the last colon, "pos", is used; an unprefixed name falls
          // back to the DOM local name.
          String $_localName = ($qNameArray.length > 1) ? 
            $qNameArray[$qNameArray.length - 1] : $node.getLocalName();
          // A null name or namespace matches anything; a non-matching first element is not passed
          // over, the result is just null.
          $correctNode = (
            ($localName == null || $localName.equals($_localName)) && 
            ($namespaceURI == null || $namespaceURI.equals($node.getNamespaceURI()))
          ) ?
            (Element) $node : null;
          break;
        case Node.TEXT_NODE: // 3
          // Only whitespace-only text is passed over; text such as "abc" ends the search with
          // null.
          if (Pattern.compile("^\\s*$").matcher($node.getNodeValue()).matches()) {
            $continueToSearch = true;
            $node = $node.getNextSibling();
          }
          break;
        case Node.CDATA_SECTION_NODE: // 4
        case Node.ENTITY_NODE: // 6
        case Node.DOCUMENT_TYPE_NODE: // 10
        case Node.DOCUMENT_FRAGMENT_NODE: // 11
        case Node.NOTATION_NODE: // 12
          break;
        case Node.ATTRIBUTE_NODE: // 2
        case Node.COMMENT_NODE: // 8
        default: // 5, 7, 9
          $continueToSearch = true;
          $node = $node.getNextSibling();
          break;
      }
    }
    return $correctNode;
  }

  /**
   * If the namespace call throws, presence is decided by the manual search in getAttributeNodeNS.
   */
  public boolean hasAttributeNS(Element $node, String $namespaceURI, String $localName) {
    boolean $bol = false;
    try{
      $bol = $node.hasAttributeNS($namespaceURI, $localName);
    }
    catch(Exception $e) {
      $bol = (getAttributeNodeNS($node, $namespaceURI, $localName) != null) ? true : false;
    }
    return $bol;
  }

  /**
   * True when there is no element child, an empty element included; text, comments and CDATA don't
   * change it.
   */
  public boolean isSimpleContent(Element $element) {
    boolean $isSimpleContent = true;
    Node $childNode = $element.getFirstChild();
    while ($childNode != null) {
      if ($childNode.getNodeType() == Node.ELEMENT_NODE) {
        $isSimpleContent = false;
        break;
      }
      $childNode = $childNode.getNextSibling();
    }
    return $isSimpleContent;
  }

  public String lookupNamespaceURI(Element $element, String $defaultPrefix) {
    String $namespaceURI = null;

    return $namespaceURI;
  }

  @Override
  public Object read(String $text) {
    // Anything before the first '<', as in "abc<root/>", is dropped; no '<' at all, or one at the
    // start, leaves the text as it is.
    int $pos = $text.indexOf('<');
    if ($pos > 0) {
      $text = $text.substring($pos);
    }
    // Cleared first so a failed parse leaves null and returns null instead of the previous
    // document.
    _xmldoc = null;
    try {
      DocumentBuilderFactory $builderFactory = DocumentBuilderFactory.newInstance();
      // Namespace awareness is what gives parsed nodes the namespace URIs and local names the
      // lookups here compare.
      $builderFactory.setNamespaceAware(true);
      try {
        // Do not resolve external entities or load external DTDs.
        $builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        $builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        $builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      }
      catch (Exception $featureException) {
        // The parser does not support these features.
      }
      DocumentBuilder $builder;
      $builder = $builderFactory.newDocumentBuilder();
      InputSource $is = new InputSource();
      $is.setCharacterStream(new StringReader($text));
      _xmldoc = $builder.parse($is);
    }
    catch (Exception $e) {
      $e.printStackTrace();
    }
    // With _keepData set, the parsed document, or null after a failure, is also stored in _data.
    if (_keepData) {
      _data = _xmldoc;
    }
    return _xmldoc;
  }
  public Object readChildNodes(Element $node, Object $object) {
    if ($object != null) {
      $object = new Object();
    }
    NodeList $children = $node.getChildNodes();
    int $numChildren = $children.getLength();
    for (int $i = 0; $i < $numChildren; $i++) {
      Node $child = $children.item($i);
      if ($child.getNodeType() == Node.ELEMENT_NODE) {
        readNode($child, $object);
      }
    }
    return $object;
  }
  public void readInObject(String prefix, String $localName, Element $node, Object $object) {}
  /**
   * The local name comes from the DOM, or from the part after the last colon of the node name when
   * the DOM gives none; the prefix passed on is the name mapped to the node's namespace URI in
   * _namespaces. The node must be an element because of the cast.
   */
  public Object readNode(Node $node, Object $object) {
    if ($object != null) {
      $object = new Object();
    }
    String $localName = ($node.getLocalName() != null) ? $node.getLocalName() :
      $node.getNodeName().split(":")[$node.getNodeName().split(":").length - 1];
    readInObject(
      _namespaces.getNameFromValue($node.getNamespaceURI()), $localName, (Element) $node, $object
    );
    return $object;
  }

  /**
   * If the namespace call throws, an attribute node is built in the element's own document, or a
   * plain attribute is set when there is no URI.
   */
  public void setAttributeNS(Element $node, String $namespaceURI, String $attrName, String $value) {
    try {
      $node.setAttributeNS($namespaceURI, $attrName, $value);
    }
    catch (Exception $e) {
      if ($namespaceURI != null) {
        Attr $attr = $node.getOwnerDocument().createAttributeNS($namespaceURI, $attrName);
        $attr.setNodeValue($value);
        $node.setAttributeNode($attr);
      }
      else {
        $node.setAttribute($attrName, $value);
      }
    }
  }
  
  /**
   * Every non-null name needs a prefix mapped in _namespaces, e.g. "xlink:href" takes the URI of
   * "xlink"; entries with a null name are skipped.
   */
  public void setAttributes(Element $node, NameValueList $attributes) {
    int $numAttrs = $attributes.getSize();
    for (int $i = 0; $i < $numAttrs; $i++) {
      NameValue $attr = (NameValue) $attributes.getElement($i);
      String $attrName = $attr.getName();
      if ($attrName != null) {
        String $prefix = $attrName.substring(0, $attrName.indexOf(":"));
        setAttributeNS($node, _namespaces.getValue($prefix).toString(), $attrName, $attr.getValue().toString());
      }
    }
  }

  /**
   * Arguments come URI first but are stored as prefix to URI, the direction the lookups read.
   */
  public void setNamespace(String $uri, String $prefix) {
    _namespaces.addValue($prefix, $uri);
  }
  /**
   * Keeps the given list itself, not a copy, so later changes to it affect lookups here.
   */
  public void setNamespaces(NameValueList $namespaces ) {
    _namespaces = $namespaces;
  }

  @Override
  public String write(Object $object) {
    // Documents and elements are serialized. Any other input, or an exception, yields "".
    String $text = "";
    try {
      if ($object instanceof Document || $object instanceof Element) {
        StringWriter $writer = new StringWriter();
        // An identity transform writes the node tree unchanged into the string.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource((Node) $object), new StreamResult($writer));
        $text = $writer.toString();
      }
    }
    catch (Exception $e) {}
    return $text;
  }
  
  public Element writeFromObject(String prefix, String localName, Object object) {
    Element $e = null;
    return $e;
  }
  /**
   * Splits "gml:Point" into prefix "gml" and name "Point"; a name without a colon, or starting
   * with one, keeps its whole text and takes _defaultPrefix.
   */
  public Element writeNode(String $localName, Object $data) {
    String $prefix;
    int $position = $localName.indexOf(":");
    if ($position > 0) {
      $prefix = $localName.substring(0, $position);
      $localName = $localName.substring($position + 1);
    }
    else {
      $prefix = _defaultPrefix;
    }
    return writeFromObject($prefix, $localName, $data);
  }
  /**
   * Same split, but an unprefixed name takes the prefix mapped to the parent's namespace URI when
   * there is a parent, else _defaultPrefix; the result is appended to the parent.
   */
  public Element writeNode(String $localName, Object $data, Element parentEl) {
    String $prefix;
    int $position = $localName.indexOf(":");
    if ($position > 0) {
      $prefix = $localName.substring(0, $position);
      $localName = $localName.substring($position + 1);
    }
    else if (parentEl != null){
      String $parentEl_ns = parentEl.getNamespaceURI();
      $prefix = _namespaces.getNameFromValue($parentEl_ns);
    } else {
      $prefix = _defaultPrefix;
    }
    Element $el = writeFromObject($prefix, $localName, $data);
    if (parentEl != null) {
      parentEl.appendChild($el);
    }
    return $el;
  }
}
