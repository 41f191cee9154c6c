/*
 * Handles commands on the received and saved flirt lists. It maps the selected row to a FlirtEntry
 * in the Vector of base.appState chosen by base.state, shows that entry's details, then acts on
 * the command label. Delete, Save and the Bluetooth info update change both the in-memory Vectors
 * and the FlirtStorage record store, finding stored records by connection URL. The two chat
 * commands set base.smsMode before opening a MessageBox.
 */
package firstgame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class FlirtListListener implements CommandListener {
    /**
     * Creates the listener for the flirt lists
     *
     * @param base the BluetoothFlirt applet containing this class
     */
    public FlirtListListener(BluetoothFlirt base) {
        this.base = base;
    }

    /**
     * Called whenever the user selects a command on a flirt list
     *
     * @param c the user command
     * @param d the displayable which calls for the command
     */
    public void commandAction(Command c, Displayable d) {
        String comLabel = c.getLabel();

        base.logger.log("FlirtListListener:");
        base.logger.log("Label: " + comLabel);

        // Commands are matched by their label text; any label not named here falls through to the
        // last else branch, which only shows base.flirtForm.
        if (comLabel.equals("Back")) {
            base.showMainMenu();
        } else if (comLabel.equals("OK")) {
            // OK leaves the current screen as it is.
            return;
        } else {
            Log.debug("Liste");
            List list = (List) base.display.getCurrent();

            int numFlirts = 0;

            FlirtEntry flirtEntry;

            // Only rows 0 to 4 go on; any other index, including -1 when no row is selected,
            // returns without doing anything.
            switch (list.getSelectedIndex()) {
                case 4:
                case 3:
                case 2:
                case 1:
                    break;
                case 0:
                    Log.debug("0");
                    break;
                default:
                    return;
            }

            // Rows list the newest entry first: with 3 records, row 0 maps to element 3 - 1 - 0 =
            // 2, the last one added.
            int wievielte = list.getSelectedIndex();
            if (base.state == BluetoothFlirt.lastFlirtsState) {
                numFlirts = base.appState.receivedRecords.size();
                if (numFlirts > 0) {
                    flirtEntry = (FlirtEntry) base.appState.receivedRecords.elementAt(numFlirts - 1 - wievielte);
                    base.showFlirtDetails(flirtEntry, "Last Flirt");
                }
            } else if (base.state == BluetoothFlirt.savedFlirtsState) {
                numFlirts = base.appState.historyRecords.size();
                if (numFlirts > 0) {
                    flirtEntry = (FlirtEntry) base.appState.historyRecords.elementAt(numFlirts - 1 - wievielte);
                    base.showFlirtDetails(flirtEntry, "Saved Flirt");
                }
            }

            // numFlirts stays 0 when base.state is neither list state or the chosen Vector is
            // empty, and then every command just returns to the main menu.
            if (numFlirts > 0) {
                if (comLabel.equals("Delete")) {
                    // Deletion acts on base.appState.pending rather than on flirtEntry, and
                    // removes only the first stored record whose URL matches.
                    int[] id = base.appState.store.findFlirtIds(base.appState.pending.connectionUrl);
                    // past five received flirts the store has let the oldest record go
                    if (id.length > 0) {
                        base.appState.store.deleteFlirt(id[0]);
                    }
                    base.appState.historyRecords.removeElement(base.appState.pending);
                    base.appState.removeReceived(base.appState.pending);
                    base.showMainMenu();
                } else if (comLabel.equals("Save")) {
                    Log.debug("Save aufgerufen");
                    FlirtEntry[] history = base.appState.store.loadFlirts(2);
                    boolean flirtAlreadySaved = false;

                    if ( history != null ) {
                        for (int i = 0; i < history.length; i++) {
                            if (history[i].connectionUrl.equals(base.appState.pending.connectionUrl)) {
                                flirtAlreadySaved = true;
                            }
                        }
                    }

                    // Saved flirts are capped at FlirtStorage.MAX_ENTRIES (5). This check runs
                    // before the duplicate check, so a full store reports memory full even for a
                    // flirt that is already saved.
                    if (history != null && history.length >= FlirtStorage.MAX_ENTRIES ) {
                        base.showInfo("memory full");
                    } else if (flirtAlreadySaved) {
                        base.showInfo("already saved");
                    } else {
                        // delete in the temporary store
                        int[] id = base.appState.store.findFlirtIds(base.appState.pending.connectionUrl);
                        if (id.length > 0) {
                            base.appState.store.deleteFlirt(id[0]);
                        }

                        // remove in the temporary store
                        base.appState.removeReceived(base.appState.pending);

                        // save in the main store
                        int pendingIndex = base.appState.historyRecords.indexOf(base.appState.pending);

                        // Clearing bit 4 and setting bit 2 moves the entry from the set that
                        // loadFlirts(4) reads to the set that loadFlirts(2) reads. For example,
                        // type 12 (4 plus the 8 added on load) becomes 8 | 2 = 10.
                        int oldStatus = base.appState.pending.type;
                        Log.debug("status vorher: " + oldStatus);
                        base.appState.pending.type = oldStatus & ~4;
                        base.appState.pending.type |= 2;
                        Log.debug("status nachher: " + (base.appState.pending.type));
                        // FlirtStorage has no update method, so the old record was deleted above
                        // and the entry is appended again with its new type.
                        base.appState.store.addFlirt(base.appState.pending);

                        // An entry not yet in historyRecords is appended; otherwise its slot is
                        // overwritten, which keeps the list order.
                        if (pendingIndex == -1) {
                            base.appState.historyRecords.addElement(base.appState.pending);
                        } else {
                            base.appState.historyRecords.setElementAt(base.appState.pending, pendingIndex);
                        }
                        // after a save only: "memory full" and "already saved" stay up until dismissed
                        base.showMainMenu();
                    }
                } else if (comLabel.equals("Info via Bluetooth")) {
                    Log.debug("Info via Bluetooth called");

                    // pending takes the returned entry, and both the store rewrite and the details
                    // screen below use that entry.
                    base.appState.pending = base.appState.updateRemoteData(base.appState.pending);

                    // the updated flirt replaces the stored record

                    int id[] = base.appState.store.findFlirtIds(base.appState.pending.connectionUrl);
                    if (id.length > 0) {
                        base.appState.store.deleteFlirt(id[0]);
                    }
                    base.appState.store.addFlirt(base.appState.pending);

                    // while the link is busy, the info box that says so stays up
                    if (!base.connectionGuard.isBtBusy()) {
                    base.showFlirtDetails(base.appState.pending, "Flirt");
                    base.showDisplayable(base.flirtForm);
                    }
                } else if (comLabel.equals("Chat via Bluetooth")) {
                    // smsMode is set before the MessageBox is built from base, so the box sees the
                    // chosen channel.
                    base.smsMode = false;
                    base.showDisplayable(new MessageBox(base));
                } else if (comLabel.equals("Chat via SMS")) {
                    base.smsMode = true;
                    base.showDisplayable(new MessageBox(base));
                } else {
                    base.logger.log("setdisplay");
                    base.showDisplayable(base.flirtForm);
                    base.logger.log("after setdisplay");
                }
            } else {
                base.showMainMenu();
            }
        }
    }

    /**
     * Owning application; every command reads and changes shared state through it.
     */
    BluetoothFlirt base;
}
