/*
 * Opens a document held by a collaboration group instead of a file. The group's "initial" resource
 * carries the document bytes, a starting message ID and the current locks. getDocumentNode applies
 * that state to the group, writes the bytes to a temporary file and lets the frame parse it, while
 * cancel closes the group.
 */
package com.t4l.doc.swing;

import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.collaboration.CollaborationHost;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;

import java.io.File;

public class JoinCollaborationGroupJob extends OpenDocumentJob {
    private final CollaborationGroup group;
    
    /**
     * When reverting, the job keeps the group returned by restart() rather than the one passed in.
     */
    public JoinCollaborationGroupJob(CollaborationGroup group, boolean isReverting) throws CollaborationException {
        super(isReverting);
        if (isReverting)
            this.group = group.restart();
        else
            this.group = group;
    }
    public CollaborationGroup getCollaborationGroup() {
        return group;
    }
    public boolean canReadAndWrite() {
        return true;
    }

    public String getDialogTitleKey() {
        return null;
    }
    public DocumentNode getDocumentNode(ApplicationFrame frame, TaskDescription td) throws Exception {
        group.pause();
        CollaborationHost.GroupStartupInfo info = (CollaborationHost.GroupStartupInfo) group.getResource("initial", "initial");
        group.advanceTo(info.startingMessageID);
        group.setCurrentLocks(info.locks);

        File f = FileManager.createTempFile();
        MiscIO.writeBytesToFile(f, info.documentBytes);
        try {
            // The static image-selection flag is set only for this parse; the finally block clears
            // it even if parsing throws.
            VisualImage.OPEN_WITH_IMAGE_SELECTIONS = true;
            return frame.parseNewDocument(f, td, isReverting(), false);
        } finally {
            VisualImage.OPEN_WITH_IMAGE_SELECTIONS = false;
        }
    }

    public void cancel() throws Exception {
        group.close();
    }

    public MetaInfo getMetaInfo() {
        return null;
    }

    public String getName() {
        return group.getName();
    }
}
