/*
 * Static helpers that filter, convert and order arrays of document nodes, using parent links to
 * find ancestors and child indexes to find document order. Every method builds a new array and
 * leaves its input unchanged.
 */
package com.t4l.tree;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Array helpers for DocumentNodes. Arrays returned have the runtime type asked for, so they can
 * be cast to it.
 */
public class DocumentNodeUtils {

	@SuppressWarnings("unchecked")
	private static <T> T[] newArray(Class<T> type, int length) {
		// Array.newInstance makes an array whose runtime component type is type, so the unchecked
		// cast matches the real array.
		return (T[]) Array.newInstance(type, length);
	}

	/** The same nodes in an array of the given type; every node must be of that type. */
	public static <T extends DocumentNode> T[] convertArrayTo(DocumentNode[] nodes, Class<T> type) {
		T[] array = newArray(type, nodes.length);
		for (int a = 0; a < nodes.length; a++)
			array[a] = type.cast(nodes[a]);
		return array;
	}

	/** The nodes that are instances of the type, in order. */
	public static <T> T[] filterObjects(Class<T> type, DocumentNode[] nodes) {
		List<T> list = new ArrayList<T>();
		for (DocumentNode n : nodes) {
			if (type.isInstance(n))
				list.add(type.cast(n));
		}
		return list.toArray(newArray(type, list.size()));
	}

	/**
	 * For each node, the nearest of itself and its ancestors that is an instance of the type
	 * (once each, in order); nodes with none are left out.
	 */
	public static <T extends DocumentNode> T[] isolateInstancesOf(DocumentNode[] nodes, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (DocumentNode n : nodes) {
			// Climbs from each node to the nearest instance. Example: given a child of X and X
			// itself, where only X is an instance, the result is [X] once.
			while (n != null && !type.isInstance(n))
				n = n.getParent();
			if (n != null && !list.contains(n))
				list.add(type.cast(n));
		}
		return list.toArray(newArray(type, list.size()));
	}

	/** The nodes none of whose ancestors are also given, in an array of the same type. */
	public static <T extends DocumentNode> T[] filterRootObjects(T[] nodes) {
		List<T> list = new ArrayList<T>();
		for (T n : nodes) {
			boolean covered = false;
			for (T m : nodes) {
				// Every pair is compared, so the cost grows with the square of the length; null
				// entries never cover another node and are dropped.
				if (m != n && m != null && m.isAncestorOf(n))
					covered = true;
			}
			if (!covered && n != null)
				list.add(n);
		}
		// A zero-length copy of the input gives the result the same runtime array type as nodes.
		return list.toArray(Arrays.copyOf(nodes, 0));
	}

	public static DocumentNode[] toDocumentNodeArray(List<DocumentNode> list) {
		return list.toArray(new DocumentNode[list.size()]);
	}

	public static <T extends DocumentNode> T[] toDocumentNodeArray(Collection<? extends T> c, Class<T> type) {
		return c.toArray(newArray(type, c.size()));
	}

	/** The nodes in document order (a parent before its children, children in order). */
	public static DocumentNode[] sort(DocumentNode[] nodes) {
		DocumentNode[] copy = nodes.clone();
		Arrays.sort(copy, new Comparator<DocumentNode>() {
			public int compare(DocumentNode a, DocumentNode b) {
				// Paths are compared index by index from the root; when one is a prefix of the
				// other, the shorter (the ancestor) comes first. Example: [0, 2] precedes [0, 2,
				// 1], and [1] follows [0, 3].
				return comparePaths(path(a), path(b));
			}
		});
		return copy;
	}

	private static List<Integer> path(DocumentNode n) {
		List<Integer> p = new ArrayList<Integer>();
		for (; n.getParent() != null; n = n.getParent())
			p.add(0, n.getParent().getIndex(n));
		return p;
	}

	private static int comparePaths(List<Integer> a, List<Integer> b) {
		for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
			int k = a.get(i) - b.get(i);
			if (k != 0)
				return k;
		}
		return a.size() - b.size();
	}
}
