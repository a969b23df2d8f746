/*
 * Presents the projects shared on a collaboration network as a two-level IOLocation tree. The root
 * is a Directory that lists the network's groups, with one leaf per group listing beneath it.
 * Leaves have no stream content, so reading and writing throw. The root asks the network again
 * each time its children are listed. Equality and hashing follow the group listing, so leaves made
 * from equal listings are equal.
 */
package com.t4l.io.location;

import com.bric.swing.io.IOLocation;
import com.google.common.base.Predicate;
import com.t4l.Cancellable;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A project shared on the collaboration network, shown as an entry of the Directory of shared
 * projects. Its content is not a stream: it is fetched by joining the group.
 */
public class CollaborationLocation extends IOLocation {
	/**
	 * The root this entry was listed under, used to build its path.
	 */
	private final Directory parent;
	private final CollaborationGroupListing listing;

	public CollaborationLocation(Directory parent, CollaborationGroupListing listing) {
		this.parent = parent;
		this.listing = listing;
	}

	public CollaborationGroupListing getCollaborationGroupListing() {
		return listing;
	}

	@Override
	public String getName() {
		// The group name is what users see, while getPath uses the group id.
		return listing.getGroupName();
	}

	@Override
	public String getPath() {
		// Under the root path "collaboration:", a group id "g42" gives "collaboration:/g42".
		return parent.getPath()+"/"+listing.getGroupID();
	}

	@Override
	public IOLocation getParent() {
		return parent;
	}

	/** A shared project holds no locations. */
	@Override
	public IOLocation getChild(String name) {
		return null;
	}

	@Override
	public boolean exists() {
		// Counts as existing because it was built from a listing the network returned; the network
		// is not asked again.
		return true;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long length() {
		// Zero, since there is no byte content.
		return 0;
	}

	/** Only its owner ends a shared project, by unsharing it. */
	@Override
	public boolean delete() throws IOException {
		return false;
	}

	@Override
	public InputStream createInputStream() throws IOException {
		throw new IOException("\""+getName()+"\" is read by joining it on the collaboration network");
	}

	@Override
	public OutputStream createOutputStream() throws IOException {
		throw new IOException("\""+getName()+"\" is changed by joining it on the collaboration network");
	}

	@Override
	public URL getURL() {
		return null;
	}

	@Override
	public void listChildren(List<? super IOLocation> dest, Cancellable cancellable) {
		// a shared project holds no locations
	}

	@Override
	public boolean equals(Object obj) {
		// Only listings are compared, not parents, so equal listings under different Directory
		// objects are the same location.
		return obj instanceof CollaborationLocation && ((CollaborationLocation)obj).listing.equals(listing);
	}

	@Override
	public int hashCode() {
		return listing.hashCode();
	}

	/** The projects shared on a network now, those the predicate accepts. */
	public static class Directory extends IOLocation {
		/**
		 * Asked on every listing; nothing is cached.
		 */
		private final CollaborationNetwork network;
		/**
		 * May be null, in which case every group passes.
		 */
		private final Predicate<CollaborationGroupListing> predicate;

		public Directory(CollaborationNetwork network, Predicate<CollaborationGroupListing> predicate) {
			this.network = network;
			this.predicate = predicate;
		}

		@Override
		public String getName() {
			return Strings.Get("CollaborationLocation.DirectoryName");
		}

		@Override
		public String getPath() {
			// A fixed root path that children extend with "/" and their group id.
			return "collaboration:";
		}

		@Override
		public IOLocation getParent() {
			// The top of this tree.
			return null;
		}

		/** The shared project of that name, or null. */
		@Override
		public IOLocation getChild(String name) {
			List<IOLocation> list = new ArrayList<IOLocation>();
			// Each lookup asks the network for the full list again, with no cancellable, so it
			// cannot be stopped early. Matching is by group name, so when two groups share a name
			// the first listed wins.
			listChildren(list, null);
			for (IOLocation l : list) {
				if (l.getName().equals(name)) return l;
			}
			return null;
		}

		@Override
		public boolean exists() {
			return true;
		}

		@Override
		public boolean isDirectory() {
			return true;
		}

		@Override
		public boolean isHidden() {
			return false;
		}

		@Override
		public long length() {
			return 0;
		}

		@Override
		public boolean delete() throws IOException {
			return false;
		}

		@Override
		public InputStream createInputStream() throws IOException {
			throw new IOException("The shared projects are a list, not a file");
		}

		@Override
		public OutputStream createOutputStream() throws IOException {
			throw new IOException("Projects are shared with Share, not written here");
		}

		@Override
		public URL getURL() {
			return null;
		}

		/** Asks the network which projects are shared now. */
		@Override
		public void listChildren(List<? super IOLocation> dest, Cancellable cancellable) {
			try {
				for (CollaborationGroupListing l : network.listAvailableGroups()) {
					// Checked once per group; on cancel, dest keeps the entries added so far.
					if (cancellable != null && cancellable.isCancelled()) return;
					if (predicate == null || predicate.apply(l)) dest.add(new CollaborationLocation(this, l));
				}
			} catch (CollaborationException e) {
				// A network failure is printed instead of passed on, so callers get a shorter or
				// empty list rather than an error.
				e.printStackTrace();
			}
		}
	}
}
