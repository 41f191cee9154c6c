/*
 * Dispatches commands by their label, acting on the entry held in appState.pending. Save turns a
 * received entry into a saved one, Delete removes it, and Info via Bluetooth refreshes it from the
 * remote side. Saving and deleting keep three places in step: the record store (looked up by
 * connection URL), historyRecords and the received list.
 */
package firstgame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class CommandHandler implements CommandListener {

  BluetoothFlirt flirt;

  public CommandHandler(BluetoothFlirt flirt) {
    this.flirt = flirt;
  }

  public void commandAction(Command c, Displayable d) {
      // Runs before any label check, so every command calls settings.stop(), even a label that
      // matches no branch.
      flirt.appState.settings.stop();
      String label = c.getLabel();
      if (label.equals("Back")) {
          Log.debug("'Back' aufgerufen");
          flirt.invoke();
      } else if ( label.equals("Delete") ) {
          deleteFlirt();
      } else if ( label.equals("Save") ) {
          Log.debug("Save aufgerufen");
          // Loads the stored entries with status 2, the bit this branch sets below; null means
          // none are stored.
          FlirtEntry tmp[] = flirt.appState.store.loadFlirts(2);
          boolean alreadySaved = false;
          if(tmp != null) {
          for(int i = 0; i < tmp.length; i++) {
              if(tmp[i].connectionUrl.equals(flirt.appState.pending.connectionUrl)) {
                  alreadySaved = true;
              }
          }
          }
          // Capacity is tested before the duplicate flag, so a full store reports "memory full"
          // even when the URL is already saved.
          if( tmp != null && tmp.length >= FlirtStorage.MAX_ENTRIES) {
              flirt.showInfo("memory full");
          } else if(alreadySaved) {
              flirt.showInfo("already saved");
          } else {
          int[] ids = flirt.appState.store.findFlirtIds(flirt.appState.pending.connectionUrl);
          // past five received flirts the store has let the oldest record go
          if(ids.length > 0) {
              flirt.appState.store.deleteFlirt(ids[0]);
          }
          flirt.appState.removeReceived(flirt.appState.pending);
          // Finds the pending object in historyRecords so it is replaced in place when present,
          // and appended when indexOf gives -1.
          int index = flirt.appState.historyRecords.indexOf(flirt.appState.pending);
          int status = flirt.appState.pending.type;
          Log.debug("status vorher: " + status);
          // Clears bit 4, sets bit 2 and keeps any others: type 4 becomes 2, and type 12 becomes
          // 10.
          status &= ~4;
          status |= 2;
          flirt.appState.pending.type = status;
          Log.debug("status nachher: " + flirt.appState.pending.type);
          flirt.appState.store.addFlirt(flirt.appState.pending);
          if(index == -1) {
              flirt.appState.historyRecords.addElement(flirt.appState.pending);
          } else {
              flirt.appState.historyRecords.setElementAt(flirt.appState.pending, index);
          }
            // after a save only: "memory full" and "already saved" stay up until dismissed
            flirt.showMainMenu();
          }
      } else if( label.equals("Info via Bluetooth")) {
          Log.debug("Info via Bluetooth called");
          // The refreshed entry replaces pending. The first stored record with its URL is deleted
          // before the add, so the stored copy is swapped rather than added beside the old one.
          flirt.appState.pending = flirt.appState.updateRemoteData(flirt.appState.pending);
          int[] tmp_ids = flirt.appState.store.findFlirtIds(flirt.appState.pending.connectionUrl);
          if(tmp_ids.length > 0) {
              flirt.appState.store.deleteFlirt(tmp_ids[0]);
          }
          flirt.appState.store.addFlirt(flirt.appState.pending);
          // while the link is busy, the info box that says so stays up
          if (!flirt.connectionGuard.isBtBusy()) {
          flirt.showFlirtDetails(flirt.appState.pending, "Flirt");
          flirt.showDisplayable(flirt.flirtForm);
          }
      } else if( label.equals("Chat via Bluetooth")) {
          flirt.smsMode = false;
          Log.debug("Chat via Bluetooth called");
          flirt.showDisplayable(new MessageBox(flirt));
      } else if( label.equals("Chat via SMS")) {
          flirt.smsMode = true;
              Log.debug("Chat via SMS");
          flirt.showDisplayable(new MessageBox(flirt));
      }
  }

  /**
   * Removes pending from the store (only the first record with its URL), from historyRecords and
   * from the received list. Vector.removeElement on an absent entry changes nothing.
   */
  public void deleteFlirt() {
            Log.debug("Delete");
            int tmp_ids[] = flirt.appState.store.findFlirtIds(flirt.appState.pending.connectionUrl);
            if(tmp_ids.length > 0) {
                flirt.appState.store.deleteFlirt(tmp_ids[0]);
            }
            flirt.appState.historyRecords.removeElement(flirt.appState.pending);
            flirt.appState.removeReceived(flirt.appState.pending);
            flirt.showMainMenu();
  }
}
