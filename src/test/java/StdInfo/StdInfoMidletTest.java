package StdInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless host and drives it as the host does. */
public class StdInfoMidletTest {

    private StdInfoMidlet midlet;

    @Before
    public void start() throws Exception {
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[]{"--appclassloader", "system", "StdInfo.StdInfoMidlet"});
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof StdInfoMidlet && MIDletBridge.getCurrentMIDlet() != previous
                && ((StdInfoMidlet) MIDletBridge.getCurrentMIDlet()).getDisplay().getCurrent() != null);
        midlet = (StdInfoMidlet) MIDletBridge.getCurrentMIDlet();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    private void shows(Displayable screen) throws Exception {
        await(() -> midlet.getDisplay().getCurrent() == screen);
    }

    private void choose(int entry) throws Exception {
        midlet.get_lstMain().setSelectedIndex(entry, true);
        midlet.commandAction(List.SELECT_COMMAND, midlet.get_lstMain());
    }

    @Test
    public void startShowsMainMenu() throws Exception {
        List list = midlet.get_lstMain();
        shows(list);
        assertEquals("Zentrix Std Info v1.0", list.getTitle());
        String[] entries = {"Search by STD code", "Search by City name", "Select State ", "About ", "Exit"};
        assertEquals(entries.length, list.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], list.getString(i));
        }
    }

    @Test
    public void aboutAndBack() throws Exception {
        choose(3);
        shows(midlet.get_frmAbout());
        assertEquals("Zentrix STD Info 1.1", midlet.get_stringItem1().getLabel());
        midlet.commandAction(midlet.get_backCommand3(), midlet.get_frmAbout());
        shows(midlet.get_lstMain());
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        assertTrue(MIDletBridge.getMIDletContext(midlet) != null);
        choose(4);
        await(() -> MIDletBridge.getMIDletContext(midlet) == null);
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
