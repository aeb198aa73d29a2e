/*
 * Provides a phone-screen lookup of STD dialling codes, either by code or by city name, with an
 * optional state filter. The main list sends the user to lazily built forms through commandAction.
 * The first visit to either search form calls loadData, which fills seven '#'-separated tables
 * from bundled resources through readData and split. Typing in the code field runs searchStd at
 * once, while typing in the city field schedules a CitySearchTask that calls searchCity after one
 * second. Both searches narrow the scan with a bucket-start table, walk records until a run of
 * matches ends, and share lastQuery, updating and selectedState.
 */
package StdInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Acts as its own command and item-state listener, so every screen it builds sends its events back
 * to commandAction and itemStateChanged.
 */
public class StdInfoMidlet extends MIDlet implements CommandListener, ItemStateListener {

    private Command exitCommand;
    private List mainList;
    private Form stdSearchForm;
    private TextField stdSearchField;
    private StringItem stdResultItem;
    private Command backCommand1;
    private Form citySearchForm;
    private TextField citySearchField;
    private StringItem cityResultItem;
    private Command backCommand2;
    private List stateList;
    private Command okCommand;
    private Command findCommand;
    private Form aboutForm;
    private StringItem aboutItem;
    private Command backCommand3;
    /**
     * Two-element placeholders: loadData replaces any table shorter than ten entries, so these
     * placeholders start the lazy load, and a table is not read again once it holds ten or more
     * records.
     */
    private String[] cityEntries = {"", ""};
    private String[] cityInitials = {"", ""};
    /**
     * Parallel to cityInitials: entry i is the position in cityEntries where the run of names
     * starting with cityInitials[i] begins.
     */
    private String[] cityInitialIndex = {"", ""};
    private String[] stdCodes = {"", ""};
    private String[] stdPrefixes = {"", ""};
    /**
     * Parallel to stdPrefixes: entry i is the position in stdCodes where the codes for
     * stdPrefixes[i] begin.
     */
    private String[] stdPrefixStart = {"", ""};
    /**
     * Each entry reads 'a.b'. searchCity indexes this table by city position and uses part a as a
     * stdCodes index, while searchStd indexes it by code position and uses part b as a cityEntries
     * index.
     */
    private String[] stdCityLinks = {"", ""};
    /**
     * Indexed by the 0-based state number stored in each city record; the state list shows these
     * names after an 'All States' row.
     */
    private String[] stateNames = {
        "Andaman & Nicobar",
        "Andhra Pradesh",
        "Arunachal Pradesh",
        "Assam",
        "Bihar",
        "Chhattisgarh",
        "Goa",
        "Gujarat",
        "Haryana",
        "Himachal Pradesh",
        "Jammu & Kashmir",
        "Jharkhand",
        "Karnataka",
        "Kerala",
        "Madhya Pradesh",
        "Maharashtra",
        "Manipur",
        "Meghalaya",
        "Mizoram",
        "Nagaland",
        "New Delhi",
        "Orissa",
        "Punjab",
        "Rajasthan",
        "Sikkim",
        "Tamil Nadu",
        "Tripura",
        "Uttar Pradesh",
        "Uttaranchal",
        "West Bengal"
    };
    /**
     * Replaced on every city-field edit; earlier timers are not cancelled, so their tasks still
     * run.
     */
    public Timer timer;
    public CitySearchTask searchTask;
    /**
     * 0 means no filter; any other value selects stateNames[selectedState - 1].
     */
    public int selectedState = 0;
    /**
     * Upper-cased last query handled by either search. Matching text makes a search return early,
     * and opening either form clears it.
     */
    private String lastQuery = "";
    /**
     * True while a search runs; itemStateChanged ignores edits during that time.
     */
    private boolean updating = false;

    public StdInfoMidlet() {
    }

    public void commandAction(Command cmd, Displayable d) {
        if (d == mainList) {
            if (cmd == List.SELECT_COMMAND) {
                int selectedIndex = get_lstMain().getSelectedIndex();
                // Cases follow the order of the main list's items: STD search, city search, state
                // choice, About, Exit.
                switch (selectedIndex) {
                    case 0:
                        // Tables are loaded before the form appears because searchStd indexes them
                        // on the first keystroke.
                        loadData();
                        getDisplay().setCurrent(get_frmSearchSTD());
                        stdSearchField.setString("");
                        lastQuery = "";
                        // The label shows the active filter; subtracting one skips the 'All
                        // States' row to reach stateNames.
                        if (selectedState == 0) {
                            stdSearchField.setLabel("Search STD (All States)");
                        } else {
                            stdSearchField.setLabel("Search STD (" + stateNames[selectedState - 1] + ")");
                        }
                        stdResultItem.setText("");
                        stdResultItem.setLabel("");
                        break;
                    case 1:
                        loadData();
                        getDisplay().setCurrent(get_frmSearchCity());
                        citySearchField.setString("");
                        lastQuery = "";
                        if (selectedState == 0) {
                            citySearchField.setLabel("Search City (All States)");
                        } else {
                            citySearchField.setLabel("Search City (" + stateNames[selectedState - 1] + ")");
                        }
                        cityResultItem.setText("");
                        cityResultItem.setLabel("");
                        break;
                    case 2:
                        // A new state choice shows up when a search form is next opened, because
                        // that rebuilds the field label.
                        getDisplay().setCurrent(get_lstStates());
                        break;
                    case 3:
                        getDisplay().setCurrent(get_frmAbout());
                        break;
                    case 4:
                        exitMIDlet();
                        break;
                }
            }
        } else if (d == stdSearchForm) {
            if (cmd == backCommand1) {
                getDisplay().setCurrent(get_lstMain());
            }
        } else if (d == citySearchForm) {
            if (cmd == backCommand2) {
                getDisplay().setCurrent(get_lstMain());
            } else if (cmd == findCommand) {
                searchCity(false);
            }
        } else if (d == stateList) {
            if (cmd == okCommand) {
                // Row 0 is 'All States', so the stored row index is already the filter value that
                // the searches compare against.
                selectedState = stateList.getSelectedIndex();
                getDisplay().setCurrent(get_lstMain());
            }
        } else if (d == aboutForm) {
            if (cmd == backCommand3) {
                getDisplay().setCurrent(get_lstMain());
            }
        }
    }

    private void loadData() {
        // Each table is parsed only while it holds fewer than ten entries, so calls after a
        // successful load read no files.
        if (cityEntries.length < 10) {
            cityEntries = split(readData("c", 25, 80), "#");
        }
        if (stdCodes.length < 10) {
            stdCodes = split(readData("s", 55, 120), "#");
        }
        if (stdCityLinks.length < 10) {
            stdCityLinks = split(readData("l", 39, 120), "#");
        }
        if (stdPrefixes.length < 10) {
            stdPrefixes = split(readData("ss", 39, 120), "#");
        }
        if (stdPrefixStart.length < 10) {
            stdPrefixStart = split(readData("sp", 39, 120), "#");
        }
        if (cityInitials.length < 10) {
            cityInitials = split(readData("cs", 39, 120), "#");
        }
        if (cityInitialIndex.length < 10) {
            cityInitialIndex = split(readData("cp", 39, 120), "#");
        }
    }

    private void showMainList() {
        getDisplay().setCurrent(get_lstMain());
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    public void exitMIDlet() {
        // Clears the screen and runs cleanup before notifyDestroyed tells the application manager
        // that the MIDlet has ended.
        getDisplay().setCurrent(null);
        destroyApp(true);
        notifyDestroyed();
    }

    public Command get_exitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitCommand;
    }

    /**
     * Built once and cached; choosing an item delivers List.SELECT_COMMAND to commandAction, which
     * switches on the selected index.
     */
    public List get_lstMain() {
        if (mainList == null) {
            mainList = new List("Zentrix Std Info v1.0", List.IMPLICIT, new String[]{"Search by STD code", "Search by City name", "Select State ", "About ", "Exit"}, new Image[]{null, null, null, null, null});
            mainList.setCommandListener(this);
            mainList.setSelectedFlags(new boolean[]{false, false, false, false, false});
        }
        return mainList;
    }

    public Form get_frmSearchSTD() {
        if (stdSearchForm == null) {
            // Registering the item-state listener makes each edit of the code field reach
            // itemStateChanged.
            stdSearchForm = new Form(null, new Item[]{get_txtSearchSTD(), get_lblSearchResult()});
            stdSearchForm.addCommand(get_backCommand1());
            stdSearchForm.setCommandListener(this);
            stdSearchForm.setItemStateListener(this);
        }
        return stdSearchForm;
    }

    public void itemStateChanged(Item i) {
        // Drops edits that arrive while a search is still writing its results.
        if (updating) {
            return;
        }
        if (i == stdSearchField) {
            searchStd(false);
        } else if (i == citySearchField) {
            // The city search is deferred by 1000 ms on a new Timer. Each keystroke schedules its
            // own task, and the lastQuery check in searchCity makes runs for unchanged text return
            // early.
            this.timer = new Timer();
            this.searchTask = new CitySearchTask(this);
            this.timer.schedule(this.searchTask, 1000L);
        }
    }

    private void searchStd(boolean all) {
        // Set first so that item events raised during the search are ignored; every return path
        // below clears it again.
        updating = true;

        String query = stdSearchField.getString();
        // If the text equals the last handled query, the shown results are already current.
        if (lastQuery.equals(query)) {
            updating = false;
            return;
        }
        lastQuery = query;

        stdResultItem.setLabel("");
        stdResultItem.setText("");
        if (query.equals("")) {
            updating = false;
            return;
        }

        // Strip leading zeros and '+', then the 91 country code
        for (;;) {
            // Example: '+0914422' loses '+' and then '0', then '91', which leaves '4422'; a lone
            // '0' or '+' becomes empty.
            if (query.startsWith("0") || query.startsWith("+")) {
                if (query.length() >= 2) {
                    query = query.substring(1);
                } else {
                    query = "";
                }
                continue;
            }
            // The country code is removed only once, and zeros after it stay, because the loop
            // breaks right after this check.
            if (query.startsWith("91")) {
                if (query.length() >= 3) {
                    query = query.substring(2);
                } else {
                    query = "";
                }
            }
            break;
        }

        // Picks the prefix bucket. Two or more digits use their first two digits directly. A
        // single digit tries the digit plus '0' and then plus '1', so '4' looks up '40' and then
        // '41'. An empty query stays at -1 and reports Not Found.
        int prefixIndex = -1;
        if (query.length() == 1) {
            String prefix = query + "0";
            prefixIndex = indexOfString(stdPrefixes, prefix);
            if (prefixIndex < 0) {
                prefix = query + "1";
                prefixIndex = indexOfString(stdPrefixes, prefix);
            }
        } else if (query.length() >= 2) {
            String prefix = query.substring(0, 2);
            prefixIndex = indexOfString(stdPrefixes, prefix);
        }
        if (prefixIndex < 0) {
            updating = false;
            stdResultItem.setLabel("Not Found");
            stdResultItem.setText("");
            return;
        }

        stdResultItem.setLabel("Searching...");
        stdResultItem.setText("");

        // The scan runs from the bucket's start up to and including the next bucket's start. A
        // one-digit query or the last bucket scans to the end of stdCodes, since its matches may
        // span several buckets.
        int first = 0, last = -1;
        if (prefixIndex >= 0) {
            first = Integer.parseInt(stdPrefixStart[prefixIndex]);
            if (prefixIndex == stdPrefixes.length - 1) {
                last = stdCodes.length - 1;
            } else {
                if (query.length() > 1) {
                    last = Integer.parseInt(stdPrefixStart[prefixIndex + 1]);
                } else {
                    last = stdCodes.length - 1;
                }
            }
        }

        boolean matched = false;
        String[] items = null;
        int itemCount = 0;
        String results = "";
        // Matches must be contiguous: after the first match, the first non-matching code ends the
        // scan. A code hidden by the state filter still sets matched, so it does not cut the run
        // short.
        for (int index = first; index <= last; index++) {
            if (isPrefixEither(stdCodes[index].trim(), query)) {
                String std = stdCodes[index];
                // The part after the dot in the link record is the cityEntries index; that city
                // record holds the name and state number separated by '|'.
                int cityIndex = Integer.parseInt(split(stdCityLinks[index].trim(), ".")[1]);
                items = split(cityEntries[cityIndex], "|");
                String cityName = items[0].trim();
                int stateIndex = Integer.parseInt(items[1].trim());
                // Record state numbers are 0-based, while selectedState counts 'All States' as 0,
                // hence the minus one.
                if (selectedState == 0 || selectedState - 1 == stateIndex) {
                    String stateName = stateNames[stateIndex];
                    ++itemCount;
                    results = results + std + " " + cityName + "(" + stateName + ")\n";
                }
                matched = true;
            } else {
                if (matched) {
                    break;
                }
            }
            // Every caller in this class passes false, so output stops once ten rows are listed.
            if (!all) {
                if (itemCount >= 10) {
                    break;
                }
            }
        }
        // Ten counted rows means the cap was reached, hence the 'First' label.
        if (itemCount == 0) {
            stdResultItem.setLabel("Not Found");
        } else if (itemCount == 1) {
            stdResultItem.setLabel(Integer.toString(itemCount) + " match");
        } else if (itemCount < 10) {
            stdResultItem.setLabel(Integer.toString(itemCount) + " matches");
        } else {
            stdResultItem.setLabel("First " + Integer.toString(itemCount) + " matches");
        }
        stdResultItem.setText(results);
        updating = false;
    }

    /**
     * True when the shorter string is a prefix of the longer, so typing '4422' finds code '44' and
     * typing '44' finds '4422'; equal strings also match.
     */
    private static boolean isPrefixEither(String str1, String str2) {
        if (str2.length() <= str1.length()) {
            return str1.startsWith(str2);
        } else {
            return str2.startsWith(str1);
        }
    }

    /**
     * Called by the Find command and by CitySearchTask on its timer thread. Only records that
     * begin with the upper-cased text match.
     */
    void searchCity(boolean all) {
        updating = true;

        String query = citySearchField.getString();
        String upperCase = query.toUpperCase();
        if (lastQuery.equals(upperCase)) {
            updating = false;
            return;
        }
        lastQuery = upperCase;
        cityResultItem.setLabel("");
        cityResultItem.setText("");
        if (upperCase.equals("")) {
            updating = false;
            return;
        }

        boolean matched = false;
        String[] items = null;

        // The first letter selects the bucket: 'del' becomes 'DEL' and looks up 'D' in
        // cityInitials; a letter that is absent there reports Not Found without scanning.
        String initial = upperCase.substring(0, 1);
        int initialIndex = indexOfString(cityInitials, initial);
        if (initialIndex < 0) {
            updating = false;
            cityResultItem.setLabel("Not Found");
            cityResultItem.setText("");
            return;
        }
        cityResultItem.setLabel("Searching...");
        cityResultItem.setText("");

        // The scan runs from this letter's start up to and including the next letter's start, or
        // to the end of cityEntries for the last letter.
        int first = 0, last = -1;
        if (initialIndex >= 0) {
            first = Integer.parseInt(cityInitialIndex[initialIndex]);
            if (initialIndex == cityInitials.length - 1) {
                last = cityEntries.length - 1;
            } else {
                last = Integer.parseInt(cityInitialIndex[initialIndex + 1]);
            }
        }

        int itemCount = 0;
        String results = "";
        for (int index = first; index <= last; index++) {
            // The untrimmed record is compared, then trimmed before it is split into name and
            // state number.
            if (cityEntries[index].startsWith(upperCase)) {
                items = split(cityEntries[index].trim(), "|");
                String cityName = items[0];
                int stateIndex = Integer.parseInt(items[1]);
                String stateName = stateNames[stateIndex];
                if (selectedState == 0 || selectedState - 1 == stateIndex) {
                    // The part before the dot in the link at this city's position gives the
                    // stdCodes position of the city's code.
                    int stdIndex = Integer.parseInt(split(stdCityLinks[index].trim(), ".")[0]);
                    String std = stdCodes[stdIndex];
                    results = results + std + " " + cityName + "(" + stateName + ")\n";
                    ++itemCount;
                }
                matched = true;
            } else {
                if (matched) {
                    break;
                }
            }
            if (!all) {
                if (itemCount >= 10) {
                    break;
                }
            }
        }
        if (itemCount == 0) {
            cityResultItem.setLabel("Not Found");
        } else if (itemCount == 1) {
            cityResultItem.setLabel(Integer.toString(itemCount) + " match");
        } else if (itemCount < 10) {
            cityResultItem.setLabel(Integer.toString(itemCount) + " matches");
        } else {
            cityResultItem.setLabel("First " + Integer.toString(itemCount) + " matches");
        }
        cityResultItem.setText(results);
        updating = false;
    }

    /**
     * Linear search that returns the index of the first exact match, or -1 when nothing matches or
     * the array is empty.
     */
    private static int indexOfString(String[] array, String s) {
        int result = -1;
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(s)) {
                result = i;
                break;
            }
        }
        return result;
    }

    public TextField get_txtSearchSTD() {
        if (stdSearchField == null) {
            // The PHONENUMBER constraint limits input to dialling characters such as digits and
            // '+', which the prefix stripping in searchStd removes.
            stdSearchField = new TextField("Search STD code", "", 20, TextField.PHONENUMBER);
        }
        return stdSearchField;
    }

    public StringItem get_lblSearchResult() {
        if (stdResultItem == null) {
            stdResultItem = new StringItem("Result\n", "....");
        }
        return stdResultItem;
    }

    public Command get_backCommand1() {
        if (backCommand1 == null) {
            backCommand1 = new Command("Back", Command.BACK, 1);
        }
        return backCommand1;
    }

    public Form get_frmSearchCity() {
        if (citySearchForm == null) {
            citySearchForm = new Form(null, new Item[]{get_txtSearchCity(), get_lblSearchResultCity()});
            citySearchForm.addCommand(get_backCommand2());
            citySearchForm.addCommand(get_cmdFindCity());
            citySearchForm.setCommandListener(this);
            citySearchForm.setItemStateListener(this);
        }
        return citySearchForm;
    }

    public TextField get_txtSearchCity() {
        if (citySearchField == null) {
            citySearchField = new TextField("Search City", "", 50, TextField.ANY);
        }
        return citySearchField;
    }

    public StringItem get_lblSearchResultCity() {
        if (cityResultItem == null) {
            cityResultItem = new StringItem("Result", "...\n");
        }
        return cityResultItem;
    }

    public Command get_backCommand2() {
        if (backCommand2 == null) {
            backCommand2 = new Command("Back", Command.BACK, 1);
        }
        return backCommand2;
    }

    /**
     * Row 0 is 'All States' and the later rows follow stateNames, so the selected row equals the
     * selectedState value. Making okCommand the select command means that choosing a row reaches
     * commandAction as okCommand.
     */
    public List get_lstStates() {
        if (stateList == null) {
            stateList = new List(null, List.IMPLICIT, new String[]{}, new Image[]{});
            stateList.addCommand(get_cmdStateOK());
            stateList.setCommandListener(this);
            stateList.setSelectedFlags(new boolean[]{});
            stateList.setSelectCommand(get_cmdStateOK());
            stateList.append("All States", null);
            for (int i = 0; i < stateNames.length; i++) {
                stateList.append(stateNames[i], null);
            }
        }
        return stateList;
    }

    public Command get_cmdStateOK() {
        if (okCommand == null) {
            okCommand = new Command("Ok", Command.OK, 1);
        }
        return okCommand;
    }

    public Command get_cmdFindCity() {
        if (findCommand == null) {
            findCommand = new Command("Find", Command.SCREEN, 1);
        }
        return findCommand;
    }

    public Form get_frmAbout() {
        if (aboutForm == null) {
            aboutForm = new Form(null, new Item[]{get_stringItem1()});
            aboutForm.addCommand(get_backCommand3());
            aboutForm.setCommandListener(this);

        }
        return aboutForm;
    }

    /**
     * The About text is built on first request and reused after that.
     */
    public StringItem get_stringItem1() {
        if (aboutItem == null) {
            aboutItem = new StringItem("Zentrix STD Info 1.1", "For more info and updates visit\nhttp://www.zentrix.example/std/\nhttp://m.zentrix.example (mobile friendly site)" + "\n\n\n" + "This is a freeware from Zentrix Software for searching Indian STD codes. This is part of Zentrix info series. To know more about other freewares in Zentrix Info series, visit Zentrix website \nhttp://zentrix.example/ \nhttp://m.zentrix.example/ (mobile site)");
        }
        return aboutItem;
    }

    public Command get_backCommand3() {
        if (backCommand3 == null) {
            backCommand3 = new Command("Back", Command.BACK, 1);
        }
        return backCommand3;
    }

    public void startApp() {
        showMainList();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean b) {
    }

    // Reads a bundled data file, undoing the rotating byte offset and, if asked, reversing the text
    private String readData(String file, int reverse, int baseOffset) {
        String res = "";
        // The resource name is the given key followed by 'ofj.db', read from the jar root.
        java.io.InputStream is = getClass().getResourceAsStream("/" + file + "ofj.db");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int data;
        // For successive bytes the offset cycles through 20, 40, 20 and 0, starting at 20. Each
        // byte is reduced by baseOffset plus the current offset.
        int offset = 0;
        int offsetCounter = 0;
        try {
            while ((data = is.read()) != -1) {
                if (offsetCounter == 0) {
                    offset += 20;
                    offsetCounter = 1;
                } else if (offsetCounter == 1) {
                    offset += 20;
                    offsetCounter = 2;
                } else if (offsetCounter == 2) {
                    offset -= 20;
                    offsetCounter = 3;
                } else if (offsetCounter == 3) {
                    offset -= 20;
                    offsetCounter = 0;
                }
                // ByteArrayOutputStream keeps only the low eight bits, so a negative difference
                // wraps around.
                buffer.write(data - (baseOffset + offset));
            }
        } catch (IOException ex) {
            // On a read error, the bytes decoded so far are kept and returned.
            ex.printStackTrace();
        }
        // Bytes become text through the platform default encoding.
        res = new String(buffer.toByteArray());
        // Any nonzero reverse value reverses the text, and every call in loadData passes a nonzero
        // value.
        if (reverse == 0) {
            return res;
        }
        StringBuffer reversed = new StringBuffer(res);
        reversed.reverse();
        res = reversed.toString();
        return res;
    }

    /**
     * Splits on a literal separator. Consecutive separators give empty strings, a trailing
     * separator adds nothing, and empty input gives a zero-length array; 'A|3' split on '|' gives
     * 'A' and '3'.
     */
    private static String[] split(String original, String separator) {
        Vector nodes = new Vector();
        int index = original.indexOf(separator);
        while (index >= 0) {
            nodes.addElement(original.substring(0, index));
            original = original.substring(index + separator.length());
            index = original.indexOf(separator);
        }
        if (original.length() > 0) {
            nodes.addElement(original);
        }
        String[] result = new String[nodes.size()];
        if (nodes.size() > 0) {
            nodes.copyInto(result);
        }
        return result;
    }
}
