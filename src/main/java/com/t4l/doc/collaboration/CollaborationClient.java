package com.t4l.doc.collaboration;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.util.HashSet;
import java.util.Iterator;

public class CollaborationClient extends CollaborationService {
    
    public CollaborationClient(ApplicationFrame appFrame, CollaborationGroup group) {
        super(appFrame, group);
    }
    
    
    /**
     * Ignored when there is no group, when this side owns the group, or once stopped. Being
     * synchronized means incoming messages are handled one at a time.
     */
    public synchronized void messageReceived(CollaborationMessage message) {
        if (group == null || group.isSelfOwned() || stopped) return;
        String messageType = message.getMessageType();
        
        if (message instanceof CollaborationMessage.CollaborationSaveMessage) {
            CollaborationMessage.CollaborationSaveMessage saveMsg = (CollaborationMessage.CollaborationSaveMessage)message;
            TaskDescription saveTask = saveMsg.getTaskDescription();

            if ("SAVE_UPDATE".equals( message.getMessageType() )) {
                updateSaveOperations(saveTask);
                //now synchronize this with any local tasks:
                TaskDescription existingSaveTask = getLocalSaveTaskMatch(saveTask);
                if (existingSaveTask!=null) existingSaveTask.assign(saveTask);
    
            }
            
        } else if (messageType.equals("USER_CLOSING") || messageType.equals("NETWORK_PERMANENTLY_DOWN") || messageType.equals("BLOCK_USER")) {
            // Each of these three types ends the session. The frame switches to a local group
            // before the dialog opens, so no further remote state applies.
            CollaborationGroup localGroup = new LocalCollaborationGroup();
            appFrame.setCollaborationGroup(localGroup);
            appFrame.unselectControls();
            String dialogText = Strings.Get("PixieFrame.Collaboration.HostClosedWarning");
            if (messageType.equals("NETWORK_PERMANENTLY_DOWN")) {
                //special message:
                dialogText = Strings.Get("PixieFrame.Collaboration.HostMissingWarning");
            } else if (messageType.equals("BLOCK_USER")) {
                dialogText = Strings.Get("PixieFrame.Collaboration.UserBlockedMessage");
            }
            // A response of 0 requests a save. Any other answer resets the editor and closes the
            // frame.
            int response = MessageDialog.showQuestionDialog(appFrame, dialogText, MessageDialog.SAVE_DONT_SAVE_OPTIONS);
            if (response != 0) {
                appFrame.getDocumentEditor().reset();
                appFrame.doClose(false);
            } else {
                appFrame.requestSave(null);
            }
        }
    }
    
    
    //store a list of the save operations that occurred
    private HashSet<TaskDescription> saveOperations = new HashSet<TaskDescription>();
    
    /**
     * Entries are matched by "queueID". A cancelled or finished update removes the matching entry,
     * and any other update copies into it. A new entry is added only while the task is still
     * running and has a "queueID", so a finished update for an untracked save leaves the set
     * unchanged, and an update without a "queueID", which no later update can match, is not kept.
     */
    private void updateSaveOperations(TaskDescription saveTask) {
        synchronized(saveOperations) {
            boolean found = false;
            for(Iterator<TaskDescription> iter = saveOperations.iterator(); iter.hasNext(); ) {
                TaskDescription td = iter.next();
                if (td.getValue("queueID").equals(saveTask.getValue("queueID"))) {
                    if (saveTask.isCancelled() || saveTask.isFinished()) {
                        iter.remove();    //then this save operation is done, and there's no point in tracking it
                        found = true;
                    } else {
                        td.assign(saveTask);
                        found = true;
                    }
                }
            }
            if (!found && !saveTask.isFinished() && !saveTask.isCancelled() && saveTask.getValue("queueID") != null) {
                saveOperations.add(saveTask);
            }
        }
    }
    
    //retrieve the save task that is communicating relevant information:
    public TaskDescription getSaveTask(TaskDescription originalSaveTask) {
        synchronized(saveOperations) {
            for(Iterator<TaskDescription> iter = saveOperations.iterator(); iter.hasNext(); ) {
                TaskDescription saveTask = iter.next();
                if (saveTask.getValue("queueID").equals(originalSaveTask.getValue("queueID"))) {
                    return saveTask;
                }
            }
            return null;
        }
    }
    
    /**
     * Searches through {@link ApplicationFrame#getTaskDescriptions()} to find a match
     * for the given TaskDescription.  This ensures that each save operation shares
     * the same TaskDescription (and all content within) locally.  Matches
     * are found by looking for a "queueID" unique to the save task, or by
     * looking for a collaboratorID
     */
    TaskDescription getLocalSaveTaskMatch(TaskDescription incomingSave) {
        // A save without a "queueID" never matches. A "queueID" match always takes precedence. The
        // collaborator fallback applies only when the incoming save carries this frame's own
        // collaboratorID, and it then returns the first local task with that ID.
        String queueID = incomingSave.getValue("queueID");
        if (queueID==null) return null;
        TaskDescription[] allTasks = appFrame.getTaskDescriptions();
        
        //look for a queueID match:
        for(int i = 0; i < allTasks.length; i++) {
            if (queueID.equals(allTasks[i].getValue("queueID"))) {
                return allTasks[i];
            }
        }
        
        String collabID = incomingSave.getValue("collaboratorID");
        if (collabID!=null && collabID.equals(appFrame.getCollaboratorID())) {
            for(int i = 0; i < allTasks.length; i++) {
                if (appFrame.getCollaboratorID().equals(allTasks[i].getValue("collaboratorID"))) {
                    return allTasks[i];
                }
            }
        }
        
        return null;
    }
}
