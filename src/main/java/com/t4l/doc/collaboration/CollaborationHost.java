/*
 * Runs the host side of a collaboration session. The constructor publishes an "initial" resource
 * for newcomers: after a loopback sync it snapshots the current message ID, the held locks and the
 * saved document bytes. messageReceived sorts group traffic: save requests go to a background
 * thread that waits for the last received action, and join or read requests go into
 * pendingJoinRequests, which is guarded by this object's lock. Each change to that list sets a
 * dirty flag and schedules a runnable on the event dispatch thread, which shows, rebuilds or
 * disposes the approval dialog. CollaborationSaveTaskListener sends throttled SAVE_UPDATE messages
 * for the host's own save tasks.
 */
package com.t4l.doc.collaboration;

import com.bric.swing.DialogFooter;
import com.bric.swing.QDialog;
import com.google.common.base.Objects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.collaboration.CollaborationActionMessage;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.jms.JMSCollaborationNetwork;
import com.t4l.collaboration.locking.HeldLock;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.MiscIO;
import com.t4l.swing.AbstractDialog;
import com.t4l.swing.AbstractDialogFactory;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CollaborationHost extends CollaborationService {
    
    /**
     * Each request row in the approval dialog uses these two icons for its approve and deny
     * buttons. They are loaded once from a resources folder beside this class on the classpath.
     */
    private static ImageIcon approveIcon = new ImageIcon(CollaborationHost.class.getResource("resources/pixieJoinTeam24.png"));
    private static ImageIcon denyIcon = new ImageIcon(CollaborationHost.class.getResource("resources/pixieLeaveTeam24.png"));
    
    /**
     * Pairs the collaborator who sent a request with whether it asks to join or to read. Equality
     * covers both fields, so a request rebuilt from a cancel message matches the one that was
     * stored.
     */
    public static class UserRequest {
        Collaborator user;
        UserRequestType requestType;
        public UserRequest(Collaborator user, UserRequestType requestType) {
            this.user = user;
            this.requestType = requestType;
        }
        
        @Override
        public String toString() {
            return Objects.toStringHelper(this).add("user", user).add("type", requestType).toString();
        }
        
        /**
         * Both fields are compared with null-tolerant equality, so List.remove can find a stored
         * request from an equal new instance. Only the first match is removed, so a duplicated
         * request needs one cancel per copy.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof UserRequest) {
                final UserRequest rhs = (UserRequest) obj;
                return Objects.equal(this.user, rhs.user) &&
                        Objects.equal(this.requestType, rhs.requestType);
            } else return false;
        }
        
        @Override
        public int hashCode() {
            return Objects.hashCode(user, requestType);
        }
    }
    
    /**
     * Each request type holds the message types sent back to the requester on approval and on
     * denial.
     */
    enum UserRequestType {
        JOIN("USER_APPROVED_TO_JOIN", "USER_NOT_APPROVED_TO_JOIN"),
        READ("USER_APPROVED_TO_READ", "USER_NOT_APPROVED_TO_READ");
        
        private final String approvalMessage, denialMessage;
        
        UserRequestType(String approvalMessage, String denialMessage) {
            this.approvalMessage = approvalMessage;
            this.denialMessage = denialMessage;
        }
        
        public String getApprovalMessage() { return approvalMessage; }
        public String getDenialMessage() { return denialMessage; }
    }
    
    /**
     * Holds the data that the "initial" resource returns to a joining member: the message ID where
     * its view of the group starts, the held locks at that point, and the saved document's bytes.
     * It must be Serializable because the resource generator returns a Serializable.
     */
    public static class GroupStartupInfo implements Serializable {
        public final String startingMessageID;
        public final Set<HeldLock> locks;
        public final byte[] documentBytes;
        public GroupStartupInfo(String messageID, Set<HeldLock> locks, byte[] bytes) {
            this.startingMessageID = messageID;
            this.locks = locks;
            this.documentBytes = bytes;
        }
    }
    
    /**
     * Holds the action ID from the most recent do-action message, or null before any arrives.
     * doSave copies it when a save request arrives, so the save waits only for actions received up
     * to that moment.
     */
    private String lastActionID;
    
    public CollaborationHost(final ApplicationFrame appFrame, final CollaborationGroup group) {
        super(appFrame, group);
        // The whole generator body runs under the host's monitor. This keeps other synchronized
        // host methods, such as the request list updates, from changing state while the snapshot
        // is taken.
        group.publishResource("initial", "initial", new CollaborationResourceGenerator() {
            public Serializable getResource() throws Exception {
                //get the current messageID
                //get a list of the locks that haven't been granted to anyone, and the owners:
                synchronized(CollaborationHost.this) {
                    //synchronize on this to prevent the state of the host from changing during
                    //the synchronization process:
                    
                    //1. Sync -- this allows the group to fully "catch up"
                    // and ensure that the message ID derived from the sync corresponds to the message
                    // any pixies in the group would have received
                    final CollaborationMessage message = new CollaborationMessage(group.getSelf(), "foo", "");
                    // Sends a throwaway message of type "foo" to the group and waits for that same
                    // message to come back. Earlier messages are delivered first, so when it
                    // arrives every earlier message has been seen. The group is then paused so no
                    // later message can change the document or the locks before they are captured.
                    new JMSCollaborationNetwork.Handshake(group, message, null, 1000L) {
                        public boolean handleResponse(CollaborationMessage m) {
                            // A response counts only when its ID matches the probe. Returning true
                            // ends the handshake, and false keeps it waiting for the loopback.
                            if (m.getMessageID().equals(message.getMessageID())) {
                                group.pause();
                                return true;
                            } else return false;
                        }
                        // If the loopback never arrives, the exception leaves getResource, so no
                        // startup info is produced.
                        public boolean onTimeout() throws CollaborationException {
                            throw new CollaborationException("Did not receive loopback message");
                        }
                    }.doHandshake();
                    
                    //now do a save in the background to ensure that the "dirty" content is propagated. The getCurrentLocks()
                    // operation below will return which content is "dirty".
                    if (appFrame.canSave(appFrame.getDocumentEditor())) {
                        // "statusBarOnly" is set on the task so this background save is marked for
                        // the status bar only.
                        TaskDescription taskDescription = new TaskDescription();
                        taskDescription.setValue("statusBarOnly", "true");
                        appFrame.doSave(taskDescription);
                        //assume that the save operation happens very quickly, meaning once it is performed, the below
                        // code will get the correct locks
                    }
                    
                    //2. Grab the list of locked resources:
                    Set<HeldLock> locks = appFrame.getDocumentEditor().getCollaborationGroup().getCurrentLocks();
                    // Resume comes only after the locks are read, so the locks and the message ID
                    // describe the same point in the message stream. The file read below happens
                    // after the group is running again.
                    group.resume();  //now we can resume the normal behavior of the group.

                    //3. Fetch the saved document:
                    File saved = appFrame.getDocumentEditor().getSavedFile();
                    byte[] bytes = MiscIO.getBytesFromFile( saved );
                    // The newcomer receives the probe's message ID as its starting point, which
                    // matches the point where the locks were captured.
                    return new GroupStartupInfo(message.getMessageID(), locks, bytes);
                }
            }
            public boolean isPersistent() { return false; }
            public boolean isUniversal() { return true; }
        });
    }
    
    /**
     * Dispatches on the message class or its type string. A save message whose type is not
     * "DO_SAVE" is ignored here, and any other message type falls through every branch.
     */
    public void messageReceived(CollaborationMessage message) {
        if (message instanceof CollaborationMessage.CollaborationSaveMessage) {
            CollaborationMessage.CollaborationSaveMessage saveMsg = (CollaborationMessage.CollaborationSaveMessage)message;
            if ("DO_SAVE".equals(saveMsg.getMessageType())) {
                // The host carries out save requests from collaborators. The resulting task
                // progress goes back to the group through CollaborationSaveTaskListener.
                doSave(saveMsg);
            }
        } else if (message.getMessageType().equals("USER_REQUESTING_TO_JOIN")) {
            // The request is built from the message's source, so it matches the request that a
            // later cancel message from the same collaborator rebuilds.
            addPendingJoinRequest(new UserRequest(message.getSource(), UserRequestType.JOIN));
        } else if (message.getMessageType().equals("USER_REQUEST_TO_JOIN_CANCELLED")) {
            removePendingJoinRequest(new UserRequest(message.getSource(), UserRequestType.JOIN), true);
        } else if (message.getMessageType().equals("USER_REQUESTING_TO_READ")) {
            addPendingJoinRequest(new UserRequest(message.getSource(), UserRequestType.READ));
        } else if (message.getMessageType().equals("USER_REQUEST_TO_READ_CANCELLED")) {
            removePendingJoinRequest(new UserRequest(message.getSource(), UserRequestType.READ), true);
        } else if (message instanceof CollaborationActionMessage.CollaborationDoActionMessage) {
            //note the last action that was received, if one is performed.  This will be used
            // to ensure that if a save operation is currently waiting for the action to be processed,
            // the save waits for the last action that was received.
            CollaborationActionMessage.CollaborationDoActionMessage doActionMessage = (CollaborationActionMessage.CollaborationDoActionMessage)message;
            lastActionID = doActionMessage.getActionID();
        }
    }
    
    /**
     * The last action ID is read before the thread starts, so actions that arrive after this save
     * request do not delay it.
     */
    private void doSave(final CollaborationMessage.CollaborationSaveMessage saveMsg) {
        final String lastReceivedAction = lastActionID;
        final TaskDescription saveTask = saveMsg.getTaskDescription();
        Thread thread = new Thread("Save Request From "+saveTask.getValue("collaboratorID")) {
            public void run() {
                //important that this gets called so that the save operation does not happen mid action;
                // will block until the action is received
                appFrame.getActionManager().waitForAction(lastReceivedAction);
                if ("DO_SAVE".equals(saveMsg.getMessageType())) appFrame.requestSave(saveTask);
            }
        };
        thread.start();     //this notifies all people of the save in parallel, rather than sequentially.
    }
    
    
    
    /**
     * Holds requests not yet approved or denied, in arrival order. Changes go through synchronized
     * methods. updateDialog reads it through a copy taken under the same lock.
     */
    List<UserRequest> pendingJoinRequests = Lists.newArrayList();
    private synchronized void addPendingJoinRequest(UserRequest request) {
        pendingJoinRequests.add(request);
        markPendingJoinRequestsDirty();
    }
    /**
     * markDirty is false when approveAll or denyAll remove many requests in a row. They refresh
     * the dialog once at the end instead of once per request.
     */
    private synchronized void removePendingJoinRequest(UserRequest request, boolean markDirty) {
        pendingJoinRequests.remove(request);
        if (markDirty) markPendingJoinRequestsDirty();
    }
    
    /**
     * The approval message goes straight to the requesting collaborator. If sending fails, the
     * stack trace is printed and the request is still removed from the pending list.
     */
    private synchronized void approve(UserRequest request, boolean markDirty) {
        System.out.println("CollaborationHost: Approving: "+request);
        try {
            group
            .sendMessage(request.user, new CollaborationMessage.CollaborationUserMessage(group.getSelf(), request.requestType.getApprovalMessage(), null));
        } catch (CollaborationException e) {
            e.printStackTrace();
        }
        removePendingJoinRequest(request, markDirty);
    }
    
    /**
     * Iterates over a copy because approve removes each request from pendingJoinRequests while the
     * loop runs. Editing the live list during iteration would fail.
     */
    private synchronized void approveAll() {
        for(UserRequest request : Lists.newArrayList(pendingJoinRequests)) {
            approve(request, false);
        }
        markPendingJoinRequestsDirty();
    }
    
    /**
     * Picks the denial message type from the request type and, like approve, removes the request
     * even if sending fails.
     */
    private synchronized void deny(UserRequest request, boolean markDirty) {
        System.out.println("CollaborationHost: Denying: "+request);
        try {
            String message = (request.requestType==UserRequestType.JOIN ? "USER_NOT_APPROVED_TO_JOIN" : "USER_NOT_APPROVED_TO_READ");
            
            group
                    .sendMessage(request.user, new CollaborationMessage.CollaborationUserMessage(group.getSelf(), message, null));
        } catch (CollaborationException e) {
            e.printStackTrace();
        }
        removePendingJoinRequest(request, markDirty);
    }
    
    private synchronized void denyAll() {
        for(UserRequest request : Lists.newArrayList(pendingJoinRequests)) {
            deny(request, false);
        }
        markPendingJoinRequestsDirty();
    }
    
    
    /**
     * Set when the request list changes and checked by the dialog runnable, so the runnable does
     * nothing unless a change has been marked.
     */
    boolean pendingJoinRequestsDirty = false;
    AbstractDialog approvalDialog = null;
    
    /**
     * Callers may run on message-delivery threads, so all Swing work is handed to the event
     * dispatch thread through the runnable below.
     */
    private synchronized void markPendingJoinRequestsDirty() {
        pendingJoinRequestsDirty = true;
        System.out.println("marked dirty");
        MiscAWT.runInEventDispatchThread(false, updateOrShowApprovalDialog);
    }
    
    //a runnable that updates the dialog when invoked to reflect the pending join requests of {@link #pendingJoinRequests}.
    private Runnable updateOrShowApprovalDialog = new Runnable() {
        public void run() {
            System.out.println("entered update or show");
            if (!pendingJoinRequestsDirty) return ;
            // The approval dialog must not open or change while a modal file dialog is up. The
            // runnable re-queues itself on the event queue and checks again until the file dialog
            // is gone.
            if (WindowManager.isModalDialogShowing(FileDialog.class)) {
                //a file dialog is showing: try again later
                MiscAWT.invokeLater(this);
                return;
            }
            // With requests and no dialog, it creates and shows the dialog. With requests and an
            // open dialog, it rebuilds the contents. With no requests left, it disposes any open
            // dialog, so approving or denying the last row closes the window.
            if (pendingJoinRequests.size()>0) {
                if (approvalDialog==null) showDialog();
                else updateDialog();
            } else {
                if (approvalDialog!=null) {
                    approvalDialog.dispose();
                    approvalDialog = null;
                }
            }
        }
    };
    
    
    JPanel approvalPanel;
    /**
     * The footer buttons are fields shared by every dialog that is shown. updateDialog switches
     * their labels between singular and plural forms.
     */
    JButton denyAll = new JButton(Strings.Get("PixieCollaborationHost.DenyAll"));
    JButton approveAll = new JButton(Strings.Get("PixieCollaborationHost.ApproveAll"));
    
    /**
     * Builds the approval window. A QDialog lays out the message panel and footer, then its
     * content pane and title are moved into the dialog from the factory, and the QDialog is
     * disposed.
     */
    private void showDialog() {
        approvalPanel = new JPanel();
        approvalPanel.setLayout(new GridBagLayout());
        approvalDialog = AbstractDialogFactory.getGlobal().createDialog(appFrame);
        approvalDialog.setResizable(false);
        
        //when either button is activated, hide the dialog:
        ActionListener hideListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                approvalDialog.setVisible(false);
            }
        };
        DialogFooter footer = new DialogFooter(null, new JComponent[] {approveAll, denyAll}, false, approveAll);
        approveAll.addActionListener(hideListener);
        denyAll.addActionListener(hideListener);
        
        QDialog qd = new QDialog(appFrame,
                                 Strings.Get("PixieCollaborationHost.RequestToJoinTitle"),
                                 QDialog.getIcon(QDialog.PLAIN_MESSAGE), approvalPanel, footer, true);
        approvalDialog.setTitle(qd.getTitle());
        approvalDialog.getContentPane().add(qd.getContentPane());
        qd.dispose();
        
        updateDialog();
        approvalDialog.pack();
        approvalDialog.setLocationRelativeTo(appFrame);
        approvalDialog.setVisible(true);
        // These buttons are fields reused by later dialogs, so the per-dialog listeners are
        // removed here. Otherwise each new dialog would add another listener to the same buttons.
        approveAll.removeActionListener(hideListener);
        denyAll.removeActionListener(hideListener);
        
        //approval dialog closed:
        if (approveAll == footer.getLastSelectedComponent()) {
            approveAll();
        } else denyAll();
    }
    
    /** Updates the dialog (assumes that {@link #approvalDialog} has already been initialized. **/
    public void updateDialog() {
        // The panel is rebuilt from scratch on every call, from a copy taken under the lock that
        // message threads hold while adding requests.
        approvalPanel.removeAll();
        List<UserRequest> pendingJoinRequests;
        synchronized(this) {
            pendingJoinRequests = Lists.newArrayList(this.pendingJoinRequests);
        }
        // ArrayListMultimap returns an empty collection for a missing key, so joinRequests and
        // readRequests are never null. For example, with only read requests, joinRequests is
        // empty.
        Multimap<UserRequestType, UserRequest> requestsByType = ArrayListMultimap.create();
        //separate the requests out into different UserRequestTypes
        for(UserRequest request : pendingJoinRequests) {
            requestsByType.put(request.requestType, request);
        }
        Collection<UserRequest> joinRequests = requestsByType.get(UserRequestType.JOIN);
        Collection<UserRequest> readRequests = requestsByType.get(UserRequestType.READ);
        
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        
        // A single request gets a full sentence naming the user, and the footer buttons read
        // Approve and Deny. In that case the footer buttons are the only controls, because no
        // per-row buttons are made.
        if (pendingJoinRequests.size()==1) {
            UserRequest request = pendingJoinRequests.get(0);
            String key = (request.requestType==UserRequestType.JOIN ? "PixieCollaborationHost.SingleRequest_Join" : "PixieCollaborationHost.SingleRequest_Read");
            String text = Strings.Get(key, request.user.getUserName());
            
            c.insets = new Insets(5,5,5,5);
            approvalPanel.add( createTextComponent(text), c );
            
            approveAll.setText( Strings.Get("PixieCollaborationHost.Approve") );
            denyAll.setText( Strings.Get("PixieCollaborationHost.Deny") );
        } else {
            approveAll.setText( Strings.Get("PixieCollaborationHost.ApproveAll") );
            denyAll.setText( Strings.Get("PixieCollaborationHost.DenyAll") );
            
            // Limits how many named rows each type shows. For example, two join requests and one
            // read request give a limit of 2 per type, so all three are listed. Five join requests
            // alone give a limit of 3, so three rows plus a "2 more" remainder line are shown.
            int numToShow = 3;
            if (joinRequests.size()>0 && readRequests.size()>0) numToShow = 2;  //show at most two rows per panel
            JPanel joinPanel = formatApprovalRows(joinRequests,
                                                  numToShow,
                                                  "PixieCollaborationHost.MultipleRequests_MultipleJoin",
                                                  "PixieCollaborationHost.MultipleRequests_SingleJoin",
                                                  "PixieCollaborationHost.ApproveTip_Join",
                                                  "PixieCollaborationHost.DenyTip_Join");
            JPanel readPanel = formatApprovalRows(readRequests,
                                                  numToShow,
                                                  "PixieCollaborationHost.MultipleRequests_MultipleRead",
                                                  "PixieCollaborationHost.MultipleRequests_SingleRead",
                                                  "PixieCollaborationHost.ApproveTip_Read",
                                                  "PixieCollaborationHost.DenyTip_Read");
            
            // formatApprovalRows returns an empty panel for a type with no requests, and such a
            // panel is left out.
            if (joinPanel.getComponentCount() > 0) {
                approvalPanel.add(joinPanel, c);
                c.gridy++;
            }
            
            if (readPanel.getComponentCount() > 0) {
                // The gap above the read section is added only when the join section is already
                // present.
                if (approvalPanel.getComponentCount() > 0) {
                    //add in a gap
                    c.insets = new Insets(10,0,0,0);
                }
                approvalPanel.add(readPanel, c);
                c.gridy++;
            }
        }
        
        // Called after every label change, since the singular and plural button texts differ in
        // width. The pack then resizes the dialog to the rebuilt contents.
        DialogFooter.normalizeButtons(new JButton[] {approveAll, denyAll});
        approvalDialog.pack();
    }
    
    private JPanel formatApprovalRows(Collection<UserRequest> requests, int numToShow, String multipleRequestHeaderKey, String singleRequestHeaderKey, String approvalTip, String denialTip) {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        
        // The header wording depends on how many requests of this type there are. With zero
        // requests there is no header and no rows, so the returned panel has no components.
        if (requests.size()>1) {
            panel.add( createTextComponent(Strings.Get(multipleRequestHeaderKey)), c );
            c.gridy++;
        } else if (requests.size() == 1) {
            panel.add( createTextComponent(Strings.Get(singleRequestHeaderKey)), c );
            c.gridy++;
        }
        
        Iterator<UserRequest> iter = requests.iterator();
        // Rows come from the collection's iteration order, which is the order the requests
        // arrived. Only the first numToShow requests get their own row.
        for(int i = 0; iter.hasNext() && i < numToShow; i++) {
            final UserRequest request = iter.next();
            JLabel label = new JLabel(request.user.getUserName());
            JButton approveButton = new ToolbarButton(approveIcon, null);
            approveButton.setToolTipText(Strings.Get(approvalTip));
            approveButton.setPreferredSize(new Dimension(30,30));
            // Row buttons pass markDirty true, so each click schedules a dialog refresh. The
            // dialog shrinks, or closes once the list is empty.
            approveButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    approve(request, true);
                }
            });
            
            JButton denyButton = new ToolbarButton(denyIcon, null);
            denyButton.setToolTipText(Strings.Get(denialTip));
            denyButton.setPreferredSize(new Dimension(30,30));
            denyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    deny(request, true);
                }
            });
            
            // Each row has three cells: the user name takes all extra width in column 0, and the
            // two fixed-size buttons sit in columns 1 and 2.
            c.gridx = 0;
            c.gridwidth = 1;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(5,15,0,5);
            panel.add(label, c);
            
            c.gridx = 1;
            c.weightx = 0.0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.CENTER;
            c.insets = new Insets(5,5,0,5);
            panel.add(approveButton, c);
            
            c.gridx = 2;
            c.insets = new Insets(5,5,0, 15);
            panel.add(denyButton, c);
            
            c.gridy++;
        }
        
        // The remainder line counts the requests that got no row. For example, 4 requests with
        // numToShow 3 leave 1, which uses the singular text.
        if (requests.size() > numToShow) {
            int remainder = requests.size()-numToShow;
            String remainderText;
            if (remainder==1) remainderText = Strings.Get("PixieCollaborationHost.RemainderLineSingular");
            else remainderText = Strings.Get("PixieCollaborationHost.RemainderLineMultiple", remainder);
            SimpleTextBox remainderTextBox = new SimpleTextBox(approveAll.getFont(), remainderText, Color.black, true);
            remainderTextBox.setAlignment(SimpleTextBox.LEFT);
            c.gridx = 0;
            c.anchor = GridBagConstraints.WEST;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.insets = new Insets(5,15,0,5);
            
            panel.add( new SimpleTextBoxComponent(remainderTextBox, 200.0F), c );
            c.gridy++;
        }
        
        return panel;
    }
    
    /**
     * The text box starts empty and is filled after alignment is set, using the footer button's
     * font so the dialog text matches the buttons.
     */
    private SimpleTextBoxComponent createTextComponent(String text) {
        SimpleTextBox headerText = new SimpleTextBox(approveAll.getFont(), "", Color.black, true);
        headerText.setAlignment(SimpleTextBox.LEFT);
        headerText.setText(text);
        return new SimpleTextBoxComponent(headerText, 200.0F);
    }
    
    /**
     * Listens to property changes on one host save task. It tags the task with a queue ID and
     * broadcasts its progress to the group as SAVE_UPDATE messages.
     */
    public static final class CollaborationSaveTaskListener implements PropertyChangeListener {
        final ApplicationFrame hostFrame;
        /**
         * Stays null until the first event, then keeps the same ID for the rest of this task.
         */
        String queueID = null;
        long lastMessageTime = -1;

        public CollaborationSaveTaskListener(ApplicationFrame hostFrame) {
            this.hostFrame = hostFrame;
        }

        public void propertyChange(PropertyChangeEvent e) {
            final TaskDescription saveTask = (TaskDescription)e.getSource();
            // The queue ID is taken from the action manager's queue state at the first event and
            // is stored on the task itself. Every later update for this task then carries the same
            // "queueID".
            if (queueID==null) {
                queueID = hostFrame.getActionManager().getQueueStateID();
                saveTask.setValue("queueID", queueID);
            }

            // Progress updates are sent at most once every 250 ms. A finished or cancelled state
            // is always sent, because clients stop tracking a save only on those. lastMessageTime
            // starts at -1, so the first event always sends. For example, with a send at 0 ms,
            // events at 100 and 300 ms send only at 300.
            if (saveTask.isFinished() || saveTask.isCancelled() || System.currentTimeMillis()-lastMessageTime > 250) {
                lastMessageTime = System.currentTimeMillis();
                final CollaborationMessage.CollaborationSaveMessage saveMsg = new CollaborationMessage.CollaborationSaveMessage( hostFrame.getCollaborationGroup().getSelf(), null, "SAVE_UPDATE", null, saveTask );
                try {
                    // The message is sent to the whole group with no single recipient. A send
                    // failure is only printed, and the next qualifying event sends again.
                    hostFrame.getCollaborationGroup().sendMessage( saveMsg );
                } catch(CollaborationException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
