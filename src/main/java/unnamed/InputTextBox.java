/*
 * Shows a text editor for one slot of a shared String array and writes the accepted text back into
 * that slot. The caller keeps the array, so the edit is seen through it after OK. Cancel leaves
 * the array unchanged. Both commands return to the main screen.
 */
package unnamed;

import com.huawei.mread.midlet.MReadMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class InputTextBox extends TextBox implements CommandListener {
    private Command cancelCommand = null;
    private Command okCommand = null;
    private int index;
    private String[] values;
    private int constraints;
    private FriendInputItem owner;

    public InputTextBox(String title,
                        String[] values, int index,
                        int maxSize,
                        int constraints,
                        FriendInputItem owner) {
        // The editor starts with the current value of the slot it edits.
        super(title, values[index], maxSize, constraints);
        this.owner = owner;
        this.constraints = constraints;
        this.values = values;
        this.index = index;
        // MIDP command type 2 is BACK and type 4 is OK.
        cancelCommand =
                new Command("\u53d6\u6d88", 2, 1);
        okCommand =
                new Command("\u786e\u8ba4", 4, 1);
        addCommand(cancelCommand);
        addCommand(okCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            String text = getString();
            // Constraint 2 is TextField.NUMERIC. Any minus sign replaces the whole entry with "1".
            // Parsing then drops leading zeros, so "007" is stored as "7".
            if (constraints == 2) {
                if (text.indexOf("-") != -1) {
                    text = "1";
                }
                if (text != null && text.trim().length() > 0) {
                    text = String.valueOf(Integer.parseInt(text));
                }
            }
            values[index] = text;
            if (owner != null) {
                // Clearing the owner's wrapped lines stops it from keeping the layout of the old
                // value.
                owner.wrappedLines = null;
                owner.dirty = true;
            }
            MReadMIDlet.showMain();

        } else if (command == cancelCommand) {
            MReadMIDlet.showMain();
        }
    }
}
