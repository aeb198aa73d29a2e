/*
 * Drives the StdInfoMidlet through MicroEmulator's headless runner and checks its screens and
 * search results. Each test starts a fresh MIDlet instance, picked up through MIDletBridge once it
 * differs from the one seen before and has a current screen. Helpers select main-list entries or
 * fire commands straight into the MIDlet's command handler, then poll the display until the
 * expected screen is current instead of assuming it has already switched. The search helpers set a
 * text field, trigger the callback the host would send, and flatten the result item to
 * "label:text" for comparison.
 */
package StdInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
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
        // Captured first so the wait below cannot accept a MIDlet left over from an earlier test.
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        // The wait that follows does not assume start-up has finished when this call returns.
        Headless.main(new String[]{"--appclassloader", "system", "StdInfo.StdInfoMidlet"});
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof StdInfoMidlet && MIDletBridge.getCurrentMIDlet() != previous
                && ((StdInfoMidlet) MIDletBridge.getCurrentMIDlet()).getDisplay().getCurrent() != null);
        midlet = (StdInfoMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Polls every 20 ms for up to 10 seconds; fail throws an AssertionError, which ends the loop,
     * and any exception from the condition propagates to the test.
     */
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

    /**
     * Marks the entry and sends SELECT_COMMAND the way an implicit list reports a choice. The
     * indices are 0 STD search, 1 city search, 2 state select, 3 about and 4 exit, as
     * startShowsMainMenu checks.
     */
    private void choose(int entry) {
        midlet.get_lstMain().setSelectedIndex(entry, true);
        midlet.commandAction(List.SELECT_COMMAND, midlet.get_lstMain());
    }

    /**
     * Opens the state list through entry 2, confirms the chosen index with the OK command, and
     * waits for the main list to return. The tests use index 24 for Rajasthan and 0 for all
     * states.
     */
    private void chooseState(int index) throws Exception {
        choose(2);
        shows(midlet.get_lstStates());
        midlet.get_lstStates().setSelectedIndex(index, true);
        midlet.commandAction(midlet.get_cmdStateOK(), midlet.get_lstStates());
        shows(midlet.get_lstMain());
    }

    /**
     * The label carries the count, such as "1 match", "First 10 matches" or "Not Found", and the
     * text carries one line per match; "Not Found:" means the text is empty.
     */
    private static String result(StringItem item) {
        return item.getLabel() + ":" + item.getText();
    }

    /**
     * The STD search runs on the item-state callback alone, so no command is needed and the result
     * is read back at once.
     */
    private String searchStd(String query) {
        TextField field = midlet.get_txtSearchSTD();
        field.setString(query);
        midlet.itemStateChanged(field);
        return result(midlet.get_lblSearchResult());
    }

    private String findCity(String query) {
        midlet.get_txtSearchCity().setString(query);
        // City search is run by the find command here, which gives a result that can be read at
        // once.
        midlet.commandAction(midlet.get_cmdFindCity(), midlet.get_frmSearchCity());
        return result(midlet.get_lblSearchResultCity());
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

    @Test
    public void searchByStdCodeAndBack() throws Exception {
        choose(0);
        shows(midlet.get_frmSearchSTD());
        assertEquals("Search STD (All States)", midlet.get_txtSearchSTD().getLabel());
        // The leading zero is dropped, so "011" matches code 11.
        assertEquals("1 match:11 NEW DELHI(New Delhi)\n", searchStd("011"));
        midlet.commandAction(midlet.get_backCommand1(), midlet.get_frmSearchSTD());
        shows(midlet.get_lstMain());
    }

    @Test
    public void stdQueryRules() throws Exception {
        choose(0);
        // Both a "+91" prefix and a trunk "0" are stripped, and a full subscriber number still
        // matches code 22 as its prefix.
        assertEquals("1 match:22 MUMBAI(Maharashtra)\n", searchStd("+912212345678"));
        assertEquals("1 match:22 MUMBAI(Maharashtra)\n", searchStd("02212345678"));
        assertEquals("Not Found:", searchStd("99"));
        assertEquals("Not Found:", searchStd("429"));
        String first = searchStd("1");
        // More than ten matches are cut to the first ten, which is why the split yields exactly 10
        // lines.
        assertTrue(first, first.startsWith("First 10 matches:11 NEW DELHI(New Delhi)\n120 GHAZIABAD"));
        assertEquals(10, first.split("\n").length);
    }

    @Test
    public void searchByCityNameTypedAndFound() throws Exception {
        choose(1);
        shows(midlet.get_frmSearchCity());
        TextField field = midlet.get_txtSearchCity();
        StringItem result = midlet.get_lblSearchResultCity();
        field.setString("bh");
        midlet.itemStateChanged(field);
        // The result of a typed city search is polled for because it is not in place right after
        // the callback.
        await(() -> result.getLabel().endsWith("matches"));
        assertEquals("4 matches:641 BHAGALPUR(Bihar)\n278 BHAVNAGAR(Gujarat)\n755 BHOPAL(Madhya Pradesh)\n"
                + "674 BHUBANESWAR(Orissa)\n", result(result));
        assertEquals("1 match:33 KOLKATA(West Bengal)\n", findCity("Kolk"));
        assertEquals("Not Found:", findCity("X"));
        // "KX" starts like a city name but matches none, so it gives the same empty result as "X".
        assertEquals("Not Found:", findCity("KX"));
        assertTrue(findCity("B").startsWith("First 10 matches:80 BANGALORE(Karnataka)\n"));
        midlet.commandAction(midlet.get_backCommand2(), midlet.get_frmSearchCity());
        shows(midlet.get_lstMain());
    }

    @Test
    public void selectedStateLimitsBothSearches() throws Exception {
        // Choosing a state renames both search fields and limits both searches to that state until
        // all states (index 0) is chosen again.
        chooseState(24);
        choose(0);
        assertEquals("Search STD (Rajasthan)", midlet.get_txtSearchSTD().getLabel());
        assertEquals("3 matches:141 JAIPUR(Rajasthan)\n145 AJMER(Rajasthan)\n151 BIKANER(Rajasthan)\n", searchStd("1"));
        midlet.commandAction(midlet.get_backCommand1(), midlet.get_frmSearchSTD());
        choose(1);
        assertEquals("Search City (Rajasthan)", midlet.get_txtSearchCity().getLabel());
        assertEquals("1 match:151 BIKANER(Rajasthan)\n", findCity("B"));
        midlet.commandAction(midlet.get_backCommand2(), midlet.get_frmSearchCity());
        chooseState(0);
        choose(1);
        assertEquals("Search City (All States)", midlet.get_txtSearchCity().getLabel());
        assertEquals("2 matches:151 BIKANER(Rajasthan)\n7752 BILASPUR(Chhattisgarh)\n", findCity("BI"));
    }

    @Test
    public void sameQueryFoundAgainAfterReopening() throws Exception {
        choose(1);
        String found = findCity("AGRA");
        assertEquals("1 match:562 AGRA(Uttar Pradesh)\n", found);
        midlet.commandAction(midlet.get_backCommand2(), midlet.get_frmSearchCity());
        choose(1);
        // Reopening the form clears the field, yet the same query still gives the same result, and
        // the STD search below is checked the same way.
        assertEquals("", midlet.get_txtSearchCity().getString());
        assertEquals(found, findCity("AGRA"));
        midlet.commandAction(midlet.get_backCommand2(), midlet.get_frmSearchCity());
        choose(0);
        found = searchStd("40");
        midlet.commandAction(midlet.get_backCommand1(), midlet.get_frmSearchSTD());
        choose(0);
        assertEquals(found, searchStd("40"));
    }
}
