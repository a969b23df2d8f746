/*
 * Keeps a tree of nodes in which each node owns an ordered, locked list of children, a map of
 * saved values, lazily made transient values and listeners, a random ID and a dirty flag. Edits go
 * through insert, remove and setValue. These keep parent links, tell the root's Document (if one
 * exists) about added, removed or re-identified nodes, mark the node and its ancestors dirty and
 * fire property-change events. The tree is written to XML by outputXML, values before children. It
 * is read back by calling loadKeys and then loadChildren or loadNoChildren on one shared reader,
 * in that order. Java serialization writes a subtree, and readObject restores the parent links.
 */
package com.t4l.tree;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.io.FileResolver;
import com.t4l.io.ResourceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.DocumentNodeFactory;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.tree.TreeNode;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * A node of a document tree: ordered children, saved values (written to the document file),
 * transient values (runtime only), an ID, a dirty flag and property-change events.
 * <p>In XML a node is an element (<code>document</code> for the root, <code>child</code> below it)
 * whose <code>type</code> attribute names its class, holding <code>value</code> elements and then
 * its children.
 */
public abstract class DocumentNode implements TreeNode, Serializable {
	private static final long serialVersionUID = 1L;

	public static final String NODE_ELEMENT = "child";
	public static final String ROOT_ELEMENT = "document";
	public static final String VALUE_ELEMENT = "value";
	public static final String NAME_KEY = "name";

	/** The saved values. */
	protected DocumentAttributes attributes = new DocumentAttributes();
	/** Not serialized: a node is written with its subtree only, and children point back on reading. */
	private transient DocumentNode parent;
	/**
	 * The list's own monitor guards compound steps, and the same lock guards the lazy creation of
	 * transientValues and listeners.
	 */
	private final Vector<DocumentNode> children = new Vector<DocumentNode>();
	/**
	 * Random at construction; replaced when XML is read or through requestID.
	 */
	private long id = newID();
	private boolean dirty;
	/** Set on a root node by its Document. */
	transient Document document;

	/**
	 * Made on the first non-null transient value; until then getTransientValue gives null for
	 * every key.
	 */
	private transient Map<String, Object> transientValues;
	/**
	 * Copy-on-write, so firing can iterate while listeners are added or removed.
	 */
	private transient List<PropertyChangeListener> listeners;
	private transient boolean cached;
	/**
	 * Zero means not yet assigned; not serialized, so a deserialized node gets a new one.
	 */
	private transient long uniqueID;

	/**
	 * Shared by all nodes and advanced under the DocumentNode class lock, so the first ID handed
	 * out is 1.
	 */
	private static long uniqueCounter = 0;

	static long newID() {
		// Clearing the sign bit keeps the ID from being negative, and zero is turned into 1, so
		// every ID lies in 1..Long.MAX_VALUE.
		long l = ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE;
		return l == 0 ? 1 : l;
	}

	protected DocumentNode() {
	}

	/** The XML type that picks this node's class when it is read back. */
	public abstract String getXMLObjectType();

	// ---- tree ----

	public DocumentNode getParent() {
		return parent;
	}

	/** Returns null for an index out of range. */
	public DocumentNode getChildAt(int index) {
		// Holding the lock makes the range check and the get one step, so a concurrent removal
		// cannot slip between them.
		synchronized (children) {
			if (index < 0 || index >= children.size())
				return null;
			return children.get(index);
		}
	}

	public int getChildCount() {
		return children.size();
	}

	public DocumentNode[] getChildArray() {
		synchronized (children) {
			return children.toArray(new DocumentNode[children.size()]);
		}
	}

	public int getIndex(TreeNode node) {
		// Gives -1 when the node is not a child; sortChildren relies on that.
		return children.indexOf(node);
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean isLeaf() {
		return getChildCount() == 0;
	}

	public Enumeration<DocumentNode> children() {
		// Copies the list so the enumeration is not affected by later inserts or removals.
		return new Vector<DocumentNode>(children).elements();
	}

	public DocumentNode getRoot() {
		DocumentNode n = this;
		while (n.parent != null)
			n = n.parent;
		return n;
	}

	/** Whether <code>node</code> lies below this node (a node is not its own ancestor). */
	public boolean isAncestorOf(DocumentNode node) {
		// Starts from node's parent, so a node is not its own ancestor; a null node gives false.
		for (DocumentNode n = node == null ? null : node.parent; n != null; n = n.parent) {
			if (n == this)
				return true;
		}
		return false;
	}

	/** The document this tree belongs to, made for the root when first asked. */
	public Document getDocument() {
		DocumentNode root = getRoot();
		// Locking on Document.class keeps two threads from each making a Document for the same
		// root.
		synchronized (Document.class) {
			if (root.document == null)
				root.document = new Document(root);
			return root.document;
		}
	}

	public void add(DocumentNode child) {
		insert(child, -1);
	}

	/**
	 * Inserts the child at the index (-1 or past the end appends). The child leaves its old
	 * parent first.
	 */
	public void insert(DocumentNode child, int index) {
		if (child == null)
			throw new NullPointerException();
		// Refuses a cycle: putting an ancestor of this node below it would cut that part of the
		// tree off from every root.
		if (child == this || child.isAncestorOf(this))
			throw new IllegalArgumentException("A node cannot be added below itself.");
		// Removing first shifts the indexes when the child is already here: moving child 1 of four
		// to index 3 leaves three children, so index 3 then appends.
		if (child.parent != null)
			child.removeFromParent();
		synchronized (children) {
			if (index < 0 || index > children.size())
				index = children.size();
			children.add(index, child);
		}
		child.parent = this;
		// Only an existing Document of the root is told; getDocument is not called, so no Document
		// is made as a side effect.
		Document doc = getRoot().document;
		if (doc != null)
			doc.nodeAdded(child);
		setDirty(true);
		firePropertyChange("children", null, child);
	}

	/** Inserts the nodes in order starting at index; -1 appends. */
	public void addAll(int index, Collection<?> nodes) {
		for (Object obj : nodes) {
			insert((DocumentNode) obj, index);
			// Advancing the index keeps the collection's order; with -1 every node is appended,
			// which gives the same order. Each element must be a DocumentNode or the cast fails.
			if (index >= 0)
				index++;
		}
	}

	/** Returns false if the node is not a child of this node. */
	public boolean remove(DocumentNode child) {
		// Nothing is changed or fired when the node is not in the list.
		boolean removed = children.remove(child);
		if (!removed)
			return false;
		child.parent = null;
		Document doc = getRoot().document;
		if (doc != null)
			doc.nodeRemoved(child);
		setDirty(true);
		firePropertyChange("children", child, null);
		return true;
	}

	public void removeAllChildren() {
		// Works on a snapshot, from the last child back, so each remove fires its own event while
		// the array being looped over stays fixed.
		DocumentNode[] array = getChildArray();
		for (int a = array.length - 1; a >= 0; a--)
			remove(array[a]);
	}

	public void removeFromParent() {
		if (parent != null)
			parent.remove(this);
	}

	/** Returns the given nodes in the order they hold among this node's children. */
	public DocumentNode[] sortChildren(DocumentNode[] nodes) {
		DocumentNode[] copy = nodes.clone();
		// Nodes that are not children get index -1 and sort first; Arrays.sort on objects is
		// stable, so they keep their given order. Example: children [p, q, r] and nodes [r, x, p]
		// give [x, p, r].
		Arrays.sort(copy, (a, b) -> getIndex(a) - getIndex(b));
		return copy;
	}

	// ---- values ----

	public Object getValue(String key) {
		return attributes.get(key);
	}

	public boolean setValue(String key, Object value) {
		return setValue(key, value, false);
	}

	/**
	 * Stores a saved value (null removes it). Returns true if the value changed. Unless
	 * <code>quiet</code>, a change fires a property-change event and, for dirty triggers, marks
	 * the node dirty.
	 */
	public boolean setValue(String key, Object value, boolean quiet) {
		Object old = attributes.put(key, value);
		// Counts as a change unless the old and new values are the same object or equal; null to
		// null is no change.
		boolean changed = old != value && (old == null || !old.equals(value));
		if (!quiet) {
			// A dirty trigger marks the node dirty on a real change and also whenever a non-null
			// value is stored, even an equal one; the event fires in either case.
			if (isDirtyTrigger(key) && (changed || value != null))
				setDirty(true);
			firePropertyChange(key, old, value);
		}
		return changed;
	}

	public String[] getValueKeys() {
		return attributes.getKeys();
	}

	public Object getTransientValue(String key) {
		Map<String, Object> map = transientValues;
		return map == null ? null : map.get(key);
	}

	public boolean setTransientValue(String key, Object value) {
		return setTransientValue(key, value, false);
	}

	/** Stores a runtime-only value (null removes it); events as in setValue, never dirty. */
	public boolean setTransientValue(String key, Object value, boolean quiet) {
		Object old;
		// The children lock keeps two threads from each installing a map and losing the other's
		// value.
		synchronized (this.children) {
			if (transientValues == null) {
				if (value == null)
					return false;
				transientValues = new ConcurrentHashMap<String, Object>();
			}
		}
		old = value == null ? transientValues.remove(key) : transientValues.put(key, value);
		if (!quiet)
			firePropertyChange(key, old, value);
		// Reports a change by identity only, unlike setValue.
		return old != value;
	}

	public String getName() {
		return (String) getValue(NAME_KEY);
	}

	public void setName(String name) {
		setValue(NAME_KEY, name);
	}

	// ---- identity ----

	public long getID() {
		return id;
	}

	/** Takes the given ID; a Document gives the node a fresh one if another node holds it. */
	public void requestID(long newID) {
		if (newID == id)
			return;
		long old = id;
		id = newID;
		Document doc = getRoot().document;
		if (doc != null)
			doc.idChanged(this, old);
	}

	/** An ID unique to this node object within this run. */
	public long getUniqueID() {
		// Unsynchronized check first; since the counter starts at 0, a real ID is never 0.
		if (uniqueID == 0) {
			synchronized (DocumentNode.class) {
				uniqueID = ++uniqueCounter;
			}
		}
		return uniqueID;
	}

	// ---- dirty and listeners ----

	public boolean isDirty() {
		return dirty;
	}

	/** Marking a node dirty marks its ancestors dirty too. */
	public void setDirty(boolean b) {
		boolean old = dirty;
		dirty = b;
		// The dirty event fires only when the flag actually flips.
		if (old != b)
			firePropertyChange("dirty", old, b);
		// Propagation stops at the first ancestor that is already dirty; clearing the flag never
		// propagates.
		if (b && parent != null && !parent.isDirty())
			parent.setDirty(true);
	}

	/** Whether changing this saved value marks the node dirty. */
	protected boolean isDirtyTrigger(String propertyName) {
		return true;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		synchronized (children) {
			if (listeners == null)
				listeners = new CopyOnWriteArrayList<PropertyChangeListener>();
		}
		// Keeps a listener from being registered twice, so it is called once per event.
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		if (listeners != null)
			listeners.remove(l);
	}

	protected void firePropertyChange(String name, Object oldValue, Object newValue) {
		List<PropertyChangeListener> list = listeners;
		if (list == null || list.isEmpty())
			return;
		PropertyChangeEvent e = new PropertyChangeEvent(this, name, oldValue, newValue);
		for (PropertyChangeListener l : list) {
			try {
				l.propertyChange(e);
			} catch (RuntimeException x) {
				x.printStackTrace();
			}
		}
	}

	// ---- caching ----

	/** Puts this node and its children into their compact form. */
	public void cache() {
		cached = true;
		// Only children whose state differs are visited, so a subtree already in that state is not
		// walked again.
		for (DocumentNode child : getChildArray()) {
			if (!child.isCached())
				child.cache();
		}
	}

	public void uncache() {
		cached = false;
		for (DocumentNode child : getChildArray()) {
			if (child.isCached())
				child.uncache();
		}
	}

	public boolean isCached() {
		return cached;
	}

	// ---- copies ----

	/**
	 * Makes a copy through the class's no-argument constructor: the values (cloneable ones
	 * cloned), the ID and copies of the children.
	 */
	public DocumentNode cloneNode() {
		try {
			// Only a constructor declared by the runtime class itself is found; setAccessible lets
			// it be private or protected.
			Constructor<? extends DocumentNode> c = getClass().getDeclaredConstructor();
			c.setAccessible(true);
			DocumentNode copy = c.newInstance();
			copy.attributes = new DocumentAttributes(attributes, true);
			for (DocumentNode child : getChildArray())
				copy.add(child.cloneNode());
			// Set directly, not through requestID, so the copy shares its original's ID and no
			// Document is told.
			copy.id = id;
			copy.dirty = true;
			return copy;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("cloneNode() needs a no-argument constructor in " + getClass().getName(), e);
		}
	}

	/** Points every File value in this tree at its place relative to the file being read. */
	public void resolveFiles(FileResolver resolver) {
		for (String key : attributes.getKeys()) {
			Object v = attributes.get(key);
			if (v instanceof File)
				attributes.put(key, resolver.resolve((File) v));
		}
		// Recurses through a snapshot of the children, so the whole subtree is resolved.
		for (DocumentNode child : getChildArray())
			child.resolveFiles(resolver);
	}

	/** Writes this class level's fields; called from a subclass's writeObject. */
	protected void writeObjectData(ObjectOutputStream out) throws IOException {
		// defaultWriteObject writes only the non-transient fields of the class whose writeObject
		// is running, so this must be called from inside that method.
		out.defaultWriteObject();
	}

	protected void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// parent is transient, so each child's back link is restored here after the children
		// vector is read; transient values, listeners and the Document come back absent.
		in.defaultReadObject();
		for (DocumentNode child : children)
			child.parent = this;
	}

	// ---- XML ----

	/**
	 * Reads this node's element: its ID from the start element (when the reader sits on it), then
	 * the value elements that follow. Stops before the first child element or this element's end.
	 */
	protected void loadKeys(StaxDocumentReader reader, DocumentNodeParseContext context) {
		try {
			XMLEvent e = reader.currentEvent();
			// The ID and creator are taken only when the current event is this node's own start
			// element (child or document); otherwise reading starts straight at the values.
			if (e != null && e.isStartElement() && isNodeElement(e)) {
				String idString = XMLUtils.getAttribute(e, "id", null);
				// A non-numeric id makes parseLong throw NumberFormatException, which is not
				// caught here.
				if (idString != null)
					id = Long.parseLong(idString);
				String creator = XMLUtils.getAttribute(e, "creator", null);
				if (creator != null)
					setTransientValue("creator", creator, true);
			}
			while (reader.hasNext()) {
				XMLEvent next = reader.peek();
				// peek leaves the event in place, so a child start or the end element is still
				// there for loadChildren or loadNoChildren.
				if (next.isStartElement() && VALUE_ELEMENT.equals(next.asStartElement().getName().getLocalPart())) {
					StartElement start = reader.nextEvent().asStartElement();
					String key = XMLUtils.getAttribute(start, "key");
					String type = XMLUtils.getAttribute(start, "class", null);
					String resource = XMLUtils.getAttribute(start, "resource", null);
					// getElementText reads the text and consumes the value element's end tag.
					String text = reader.getElementText();
					// Stored straight into attributes, not through setValue, so reading fires no
					// events.
					attributes.put(key, DocumentAttributes.decode(type, text, resource, context));
				} else if (next.isStartElement() || next.isEndElement()) {
					break;
				} else {
					// Whitespace, comments and other events between value elements are skipped.
					reader.nextEvent();
				}
			}
		} catch (XMLStreamException e) {
			throw new RuntimeException(e);
		}
		dirty = false;
	}

	/** Reads the value tags under the given tag (the older tree form of the same file). */
	protected void loadKeys(XMLTag tag, Map<String, URL> resources) {
		String idString = tag.getAttribute("id");
		if (idString != null)
			id = Long.parseLong(idString);
		// Tree-form files carry no stream name, so the context gets null for it.
		DocumentNodeParseContext context = new DocumentNodeParseContext(null, resources);
		for (XMLTag t : tag.getTags(VALUE_ELEMENT)) {
			attributes.put(t.getAttribute("key"),
					DocumentAttributes.decode(t.getAttribute("class"), t.getValue(), t.getAttribute("resource"), context));
		}
		dirty = false;
	}

	/**
	 * Reads the child elements that follow the values and adds them, through this node's end
	 * element.
	 */
	protected void loadChildren(StaxDocumentReader reader, DocumentNodeParseContext context, TaskDescription td) {
		try {
			while (reader.hasNext()) {
				XMLEvent e = reader.nextEvent();
				// The loop stops at the first end element it reads itself, so each child's own
				// elements must be used up within the factory call.
				if (e.isEndElement())
					break;
				if (e.isStartElement()) {
					// Cancellation is checked before each child; a cancelled load throws and
					// leaves the tree partly built.
					if (td != null && td.isCancelled())
						throw new UserCancelledException();
					add(DocumentNodeFactory.createDocumentNode(reader, context, td, null, DocumentNode.class));
				}
			}
		} catch (XMLStreamException e) {
			throw new RuntimeException(e);
		}
		// Adding children marked this node dirty; the load ends with it clean again.
		dirty = false;
	}

	/** Skips whatever is left of this node's element, through its end element. */
	protected void loadNoChildren(StaxDocumentReader reader, DocumentNodeParseContext context, Cancellable cancellable) {
		try {
			// depth counts start elements not yet closed; the end element met at depth 0 is this
			// node's own. Example: <child><value/></child></child> goes 1, 2, 1, 0 and then
			// returns on the last end.
			int depth = 0;
			while (reader.hasNext()) {
				XMLEvent e = reader.nextEvent();
				if (e.isStartElement()) {
					depth++;
				} else if (e.isEndElement()) {
					if (depth == 0)
						return;
					depth--;
				}
				// Cancellation is checked after every event, not only per element.
				if (cancellable != null && cancellable.isCancelled())
					throw new UserCancelledException();
			}
		} catch (XMLStreamException e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean isNodeElement(XMLEvent e) {
		String name = e.asStartElement().getName().getLocalPart();
		return NODE_ELEMENT.equals(name) || ROOT_ELEMENT.equals(name);
	}

	/**
	 * Writes this node as an element with its values and children. The root of a tree is written
	 * as a <code>document</code> element.
	 */
	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
		writer.writeStartElement(parent == null ? ROOT_ELEMENT : NODE_ELEMENT);
		writer.writeAttribute("type", getXMLObjectType());
		writer.writeAttribute("id", Long.toString(id));
		if (parent == null) {
			// Only the root carries the reader's version number and the creator.
			writer.writeAttribute("version", Float.toString(StaxDocumentReader.INTERNAL_VERSION));
			Object creator = getTransientValue("creator");
			if (creator != null)
				writer.writeAttribute("creator", creator.toString());
		}
		for (String key : attributes.getKeys()) {
			Object value = attributes.get(key);
			// Null values are left out, so they read back as absent.
			if (value != null)
				DocumentAttributes.write(writer, key, value, rm);
		}
		// Values go before children, the order loadKeys and then loadChildren read them in.
		for (DocumentNode child : getChildArray())
			child.outputXML(writer, rm);
		writer.writeEndElement();
	}

	/** Writes the same XML as outputXML(writer, rm), each line starting with offset. */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		try {
			// The subtree is written to memory first, so a stream failure prints nothing, and the
			// offset is printed once before the whole text.
			StringWriter sw = new StringWriter();
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
			outputXML(writer, rm);
			writer.flush();
			out.print(offset);
			out.println(sw.toString());
		} catch (XMLStreamException e) {
			throw new RuntimeException(e);
		}
	}

	/** The nodes of this subtree, this node first. */
	public List<DocumentNode> getDescendants() {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		// Pre-order: a node, then each child's subtree in child order.
		collect(this, list);
		return Collections.unmodifiableList(list);
	}

	private static void collect(DocumentNode node, List<DocumentNode> list) {
		list.add(node);
		for (DocumentNode child : node.getChildArray())
			collect(child, list);
	}

	@Override
	public String toString() {
		String name = getName();
		// An unnamed node shows as its simple class name and ID, e.g. ClassName[42].
		return name != null ? name : getClass().getSimpleName() + "[" + id + "]";
	}
}
