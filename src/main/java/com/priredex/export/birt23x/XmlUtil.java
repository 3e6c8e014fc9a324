/*
 * Static DOM helpers: searching for elements by name and an optional attribute value, listing
 * children, cloning nodes, and loading and saving documents through a ResourceStore under a key.
 * Loading parses with external entities and external DTD loading switched off. Saving serializes
 * with an identity Transformer into memory, then hands the bytes to the store. The attribute
 * filter applies only when both the attribute name and the value are non-null.
 */
package com.priredex.export.birt23x;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class XmlUtil {
  
  private XmlUtil() {
    // nothing to do here
  }

  
  /**
   * Depth-first search in document order. A node whose name matches is returned at once, so the
   * start node itself matches without an attribute test, and a matching element's own descendants
   * are never searched. Results found below the start are checked against the attribute, and a
   * mismatch moves on to the next sibling subtree.
   */
  static final Node findNodeRecursive(
      final Node node, final String elementName,
      final String attribute, final String value
      ) {
    
    if (node.getNodeName().equals(elementName)) {
      return node;
    } else if (!node.hasChildNodes()) {
      return null;
    }

    
    Node n = null;
    NodeList list = node.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      n = findNodeRecursive(list.item(i), elementName, attribute, value);
      if (n != null) {
        if (attribute != null && value != null) {
          Node a = getAttributeNode(n, attribute);
          if (a != null && a.getNodeValue().equals(value)) {
            return n;
          } else {
            continue;
          }
        } else {
          return n;
        }
      }
    }

    return null;
  }
  

  /**
   * Examines only the direct children of node, with no attribute filter.
   */
  static final Node findNode(final Node node, final String elementName) {
    return findChildNode(node, elementName, null, null);
  }
  

  /**
   * Returns the first direct child with the element name; when both attribute and value are given,
   * returns the first such child whose attribute equals value.
   */
  static final Node findChildNode(
      final Node node, final String elementName,
      final String attribute, final String value
      ) {

    Node n = null;
    NodeList list = node.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      n = list.item(i);
      if (n.getNodeName().equals(elementName)) {
        if (attribute != null && value != null) {
          Node a = getAttributeNode(n, attribute);
          if (a != null && a.getNodeValue().equals(value)) {
            return n;
          }
        } else {
          return n;
        }
      }
    }

    return null;
  }
  

  /**
   * In DOM, non-element nodes have no attribute map, so this returns null for them as well as for
   * a missing attribute.
   */
  static final Node getAttributeNode(final Node node, final String attribute) {
    NamedNodeMap attributes = node.getAttributes();
    if (attributes != null) {
      return attributes.getNamedItem(attribute);
    } else {
      return null;
    }
  }
  

  /**
   * Deep search with no attribute filter; returns node itself when its name matches.
   */
  static final Node findDescendant(final Node node, final String elementName) {
    return findNodeRecursive(node, elementName, null, null);
  }
  

  /**
   * Writes the whole document into a new in-memory stream with a standalone="yes" declaration and
   * returns that stream.
   */
  static final ByteArrayOutputStream serialize(final Document document)
  throws TransformerFactoryConfigurationError, TransformerException {
    TransformerFactory factory = TransformerFactory.newInstance();
    Transformer transformer = factory.newTransformer();
    DOMSource source = new DOMSource(document);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    StreamResult result = new StreamResult(baos);
    transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
    transformer.transform(source, result);

    return baos;
  }
  

  static final Document loadDocument(final ResourceStore store, final String key)
  throws ParserConfigurationException, SAXException, IOException {
    // DocumentBuilderFactory.setFeature throws ParserConfigurationException when the parser does
    // not support a feature, so loading fails instead of parsing with that feature left on.
    DocumentBuilderFactory factory  = DocumentBuilderFactory.newInstance();
    // do not resolve external entities or DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document document = builder.parse(store.read(key));
    
    return document;    
  }
  

  /**
   * Creates an empty XML 1.0 document marked standalone, which matches the declaration that
   * serialize writes.
   */
  static final Document newDocument2()
  throws ParserConfigurationException, SAXException, IOException {
    DocumentBuilderFactory factory  = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();
    
    Document document = builder.newDocument();
    document.setXmlVersion("1.0");
    document.setXmlStandalone(true);
    return document;    
  }
  

  static final void saveDocument(final ResourceStore store, final String key, final Document document)
  throws TransformerFactoryConfigurationError, TransformerException {
    store.write(key, serialize(document));
  }
  

  /**
   * Makes deep copies in input order; in DOM, each clone keeps the same owner document and has no
   * parent until it is inserted.
   */
  static final List<Node> cloneNodes(final List<Node> nodes) {
    ArrayList<Node> cloned = new ArrayList<Node>(nodes.size());
    Iterator<Node> it = nodes.iterator();
    while(it.hasNext()) {
      cloned.add(it.next().cloneNode(true));
    }
    return cloned;
  }
  

  /**
   * Prints each child to standard error and recurses; nested levels are prefixed with the child's
   * index and "> " rather than an extended tab.
   */
  static final void printTree(final Node n, final String tab) {
    for (int i = 0; i < n.getChildNodes().getLength(); i++) {
      System.err.println(tab + n.getChildNodes().item(i));
      printTree(n.getChildNodes().item(i), i + "> ");
    }
  }
  

  static final List<Node> listChildren(final Node parent, final String elementName) {
    return listChildrenMatching(parent, elementName, null, null);
  }
  

  /**
   * Collects every direct child with the element name, in document order, and returns an empty
   * list when none match.
   */
  static final List<Node> listChildrenMatching(final Node parent, final String elementName,
                                               final String attribute, final String value) {
    NodeList list = parent.getChildNodes();
    Node n = null;
    List<Node> children = new ArrayList<Node>();
    for (int i = 0; i < list.getLength(); i++) {
      n = list.item(i); 
      if (n.getNodeName().equals(elementName)) {
        if (attribute == null || value == null) {
          children.add(n);
        } else {
          Node a = XmlUtil.getAttributeNode(n, attribute);
          if (a != null && a.getNodeValue().equals(value)) {
            children.add(n);
          }
        }
      }
    }
    return children;
  }
  
}
