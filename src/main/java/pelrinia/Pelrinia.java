package pelrinia;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Pelrinia extends MIDlet implements CommandListener, Runnable {

	// Variables
	// Integers and strings
	Display display; // Display instance
	Alert alert; // Alert instance
	int selectedIndex, index, counter, charIndex, stationCount, taskType, timeOffset;
	Command showCommand = new Command("Ukázat", Command.SCREEN, 0); // Command
	Command controlCommand = new Command("Ovládání", Command.BACK, 0); // Command
	Command databaseCommand = new Command("Databáze", Command.BACK, 0); // Command
	Command saveCommand = new Command("Uložit", Command.SCREEN, 0); // Command
	Command backCommand = new Command("Zpět", Command.BACK, 0); // Command
	Command yesCommand = new Command("Ano", Command.SCREEN, 0); // Command
	Command noCommand = new Command("Ne", Command.BACK, 0); // Command
	Command menuCommand = new Command("Menu", Command.SCREEN, 0); // Command
	Command nextCommand = new Command("Dále", Command.SCREEN, 0); // Command
	Command updateCommand = new Command("Aktualizovat", Command.BACK, 0); // Command
	Command blankCommand = new Command(" ", Command.OK, 0); // Command
	Calendar calendar; // Calendar
	ChoiceGroup scriptChoice, timezoneChoice; // ChoiceGroup
	Form stationForm, defaultDbForm, waitForm, helpForm, serviceForm, settingsForm; // Form
	List controlList, deleteList, stationList; // List
	Form newStationForm; // New station Form
	TextField cityField, icaoField, scriptField, offsetField; // New station TextFields
	String url, baseUrl, response, icaoCodes, helpText, buffer, date, scriptUrl; // Strings
	boolean dateMismatch, invalidInput, useScript, useTimezone; // Logic

	// Instances
	StationStore database = new StationStore(); // StationStore
	WeatherReport weatherReport = new WeatherReport(); // WeatherReport
	MetarStore cache = new MetarStore(); // MetarStore
	// Methods

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// All three stores opened in startApp are closed before the MIDlet ends.
		database.closeStations();
		cache.closeMain();
		database.closeSettings();
		notifyDestroyed();
	}

	public void commandAction(Command c, Displayable s) {
		// First form
		// If the command is NO and the destination form is defaultDb then show the stationList
		if (s == defaultDbForm && c == noCommand) {
			showStationList();
		}
		// If the command is YES and the destination form is defaultDb then add all possible stations
		if (s == defaultDbForm && c == yesCommand) {
			// run() reads taskType on a new thread, so it must be set before showWaitAndRun starts
			// it.
			taskType = 0;
			showWaitAndRun();
		}
		// Main form (Station form)
		// if the command is CONTROL and defination form is List launch the List with commands
		if (s == stationList && c == controlCommand) {
			showControlList();
		}
		if (s == stationList && c == showCommand) {
			// List positions start at 0 and store records at 1, so position 0 maps to record 1;
			// the report cache and the station store must keep the same record order for this to
			// pick the matching report.
			showReport(cache.readMain(stationList.getSelectedIndex() + 1), stationList.getSelectedIndex() + 1);
		}
		// control List
		// if the command is BACK and defination form is controlList show station List
		if (s == controlList && c == backCommand) {
			showStationList();
		}
		// if defination form is control List and an item has been selected
		if (s == controlList && c != backCommand) {
			// The cases below follow the append order in showControlList; reordering the list
			// entries means reordering this switch.
			selectedIndex = controlList.getSelectedIndex();
			switch (selectedIndex) {
			case 0:
				// Update - refresh all - or - get report from external script
				if (!useScript) {
					taskType = 1;
				} else {
					taskType = 3;
				}
				showWaitAndRun();
				break;
			case 1:
				// New location
				showNewStation();
				break;
			case 2:
				// Delete location
				showDeleteList();
				break;
			case 3:
				// Default locations
				taskType = 0;
				showWaitAndRun();
				break;
			case 4:
				// Settings
				showSettings();
				break;
			case 5:
				// Help
				showHelp();
				break;
			case 6:
				// Exit
				destroyApp(true);
				break;
			}
		}
		// New location form
		// If the destination form is New location and the command is SAVE save the station to database
		if (s == newStationForm && c == saveCommand) {
			// Besides the station, addStation also stores a "DATA" placeholder in the report cache
			// so both stores keep one record per station at the same index.
			addStation(cityField.getString(), icaoField.getString());
		}
		// Delete location form
		// IF the destination form is Delete location (deleteList) and the command is not back (some item has been selected) delete it
		if (s == deleteList && c != backCommand) {
			taskType = 2;
			showWaitAndRun();
		}
		// If the command is BACK and defination is Delete list show station List
		if (s == deleteList && c == backCommand) {
			showStationList();
		}
		// Report form
		// If the defination form is report and the command is MENU, show station List
		if (s == stationForm && c == menuCommand) {
			showStationList();
		}
		// If the defination form is report and the command is UPDATE, refresh all stations
		if (s == stationForm && c == updateCommand) {
			if (!useScript) {
				taskType = 1;
			} else {
				taskType = 3;
			}
			showWaitAndRun();
		}
		// Help form
		// If the defination form is help and the command is BACK
		if (s == helpForm && c == backCommand) {
			showStationList();
		}
		// If the defination form is help and the command is the blank command, show the service menu
		if (s == helpForm && c == blankCommand) {
			showServiceMenu();
		}
		// Service menu form - Raw reports
		// if the defination form is serviceForm
		if (s == serviceForm && c == backCommand) {
			showStationList();
		}
		// Settings form
		if (s == settingsForm && c == saveCommand) {
			saveSettings();
			if (!invalidInput) {
				showStationList();
			}
		}
		if (s == settingsForm && c == backCommand) {
			showStationList();
		}
	}

	public void startApp() {
		useScript = false;
		scriptUrl = "";
		useTimezone = false;
		// Offset 1 is the default used whenever no time zone setting is active; saveSettings
		// resets to the same value.
		timeOffset = 1;
		database.openStations();
		cache.openMain();
		database.openSettings();
		// If Settings are stored...
		if (database.countSettings() == 1) {
			// Read Settings
			String settingsBuffer;
			// 1st column
			settingsBuffer = database.readSettingsHead();
			// Parse that
			if (settingsBuffer.charAt(0) == '1') {
				useTimezone = true;
				// The stored value is a flag character, one separator character, then the value,
				// so "1" plus separator plus "-3" sets an offset of -3.
				timeOffset = Integer.parseInt(settingsBuffer.substring(2)); // +2 - 1 for position and 1 for separator char
			} else {
				useTimezone = false;
			}
			// 2nd column
			settingsBuffer = database.readSettingsTail();
			// Parse that
			if (settingsBuffer.charAt(0) == '1') {
				useScript = true;
				scriptUrl = settingsBuffer.substring(2);
			} else {
				useScript = false;
			}
		}
		// showReport sets the calendar to the current time before it compares a report's date.
		calendar = Calendar.getInstance(); // Initialize calendar
		display = Display.getDisplay(this); // Set the display
		// Check the database. If there are no locations ask if the user wants
		// the default location list
		if (database.countStations() == 0) {
			display = Display.getDisplay(this);
			defaultDbForm = new Form(" Výchozí DB ");
			defaultDbForm.append("Vaše databáze měst je prázdná, "
					+ "chcete ji naplnit všemi českými městy, "
					+ "která jsou k dispozici... ?");
			defaultDbForm.addCommand(yesCommand);
			defaultDbForm.addCommand(noCommand);
			defaultDbForm.setCommandListener(this);
			display.setCurrent(defaultDbForm);
		} else {
			showStationList();
		}
	}

	// Show service menu
	public void showServiceMenu() {
		serviceForm = new Form("Servisní menu");
		// For each record add 2 rows to the serviceForm
		index = 1;
		// Reads codes from the station store at the same index, relying on both stores having
		// matching record order.
		while (index <= cache.countMain()) {
			// Append the code
			serviceForm.append("<" + database.readStationCode(index) + ">\n");
			// Append the report text
			serviceForm.append(cache.readMain(index));
			// Append a newline
			serviceForm.append("\n");
			index++;
		}
		serviceForm.addCommand(backCommand);
		serviceForm.setCommandListener(this);
		display.setCurrent(serviceForm);
	}

	// Show station list and make a list of cities
	public void showStationList() {
		// Set the display
		display = Display.getDisplay(this);
		// Define the list and title
		stationList = new List(" Počasí v ...", Choice.IMPLICIT);
		// Store number of records - stations in db
		stationCount = database.countStations();
		// Check is the database is empty
		if (stationCount != 0) {
			// Start at the first record
			index = 1;
			// While there are more records, get each record's name and show it
			while (index <= stationCount) {
				// Append the station name
				stationList.append(database.readStationName(index), null);
				// Add SHOW command
				stationList.addCommand(showCommand);
				// Move to the next record
				index++;
			}
		} else {
			// The SHOW command is only added when stations exist, so this placeholder entry cannot
			// be opened as a report.
			stationList.append(" v DB nejsou žádná města", null);
		}
		// Add control command
		stationList.addCommand(controlCommand);
		// Set command listener
		stationList.setCommandListener(this);
		// Display station list and the control command
		display.setCurrent(stationList);
	}

	// Show the report
	public void showReport(String report, int reportId) {
		// Set the display
		display = Display.getDisplay(this);
		// Init the alert
		alert = new Alert("Pozor", "Report ze stanice má jiné datum.", null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		// Init the stationForm
		stationForm = new Form(" " + database.readStationName(reportId) + " ");
		// Set button for case when the repost is not ok
		if (report.indexOf("DATA") != -1) {
			stationForm.addCommand(updateCommand);
		} else if (report.indexOf("CANC") != -1) {
			stationForm.addCommand(updateCommand);
		}
		// Check the report date against today
		calendar.setTime(new Date());
		date = calendar.get(Calendar.YEAR) + "/";
		// Compose the month
		buffer = Integer.toString(calendar.get(Calendar.MONTH) + 1);
		if (buffer.length() != 2) {
			buffer = "0" + buffer;
		}
		date += (buffer + "/");
		// Compose the day
		buffer = Integer.toString(calendar.get(Calendar.DATE));
		if (buffer.length() != 2) {
			buffer = "0" + buffer;
		}
		date += buffer;
		// Report dates don't match, show the alert
		dateMismatch = false;
		// Values shorter than a date, such as the markers "DATA", "CANC", "NFNF" or "NOTF", carry no
		// date; real reports start with a "yyyy/MM/dd" date, compared against today built above.
		if (report.length() >= 10) {
			if (date.compareTo(report.substring(0, 10)) != 0) {
				stationForm.addCommand(updateCommand);
				dateMismatch = true;
			}
		}
		// If parsing throws, the raw report is shown instead so the text can be passed on.
		try {
			stationForm.append(weatherReport.parseReport(report, timeOffset));
		} catch (Exception e) {
			stationForm.append("Někde se stala chyba, pošlete mi prosím "
					+ "následující text na autor@pelrinia.example ...\n");
			stationForm.append(report);
		}
		// Add MENU button
		stationForm.addCommand(menuCommand);
		stationForm.setCommandListener(this);
		if (dateMismatch) {
			// The alert has no timeout and must be dismissed; stationForm is shown after it.
			display.setCurrent(alert, stationForm);
		} else {
			display.setCurrent(stationForm);
		}
	}

	// Show control list
	public void showControlList() {
		// Set the display
		display = Display.getDisplay(this);
		// Init the controlList
		controlList = new List(" Ovládání ", Choice.IMPLICIT);
		// Add visible options
		controlList.append("Aktualizace", null);
		controlList.append("Nové město", null);
		controlList.append("Smazat město", null);
		controlList.append("Výchozí města", null);
		controlList.append("Nastavení", null);
		controlList.append("Nápověda", null);
		controlList.append("Konec", null);
		// Add back command
		controlList.addCommand(backCommand);
		// Set command listener
		controlList.setCommandListener(this);
		// Display the control list
		display.setCurrent(controlList);
	}

	// Show new station add from
	public void showNewStation() {
		// Set the display
		display = Display.getDisplay(this);
		// Init the new station form
		newStationForm = new Form(" Nové město ");
		// Init the TextFields
		cityField = new TextField(" Město ", "", 15, TextField.ANY);
		// ICAO codes are four characters; addStation turns them to upper case.
		icaoField = new TextField(" ICAO kód ", "", 4, TextField.ANY);
		// Append items and display the form
		newStationForm.append(cityField);
		newStationForm.append(icaoField);
		// Add save command
		newStationForm.addCommand(saveCommand);
		newStationForm.setCommandListener(this);
		// Display the form
		display.setCurrent(newStationForm);
	}

	// Add new station to db
	public void addStation(String city, String icao) {
		// Convert ICAO code to upper case, no lower case allowed
		String code = icao.toUpperCase();
		// Add city and code to db
		database.saveStation(city, code);
		// Add placeholder record "DATA" to main db
		cache.saveToMain("DATA");
		// Display the station List
		showStationList();
	}

	// Show list to remove one station
	public void showDeleteList() {
		// Set the display
		display = Display.getDisplay(this);
		// Define the list and title
		deleteList = new List(" Smazat ", Choice.IMPLICIT);
		// Store number of records - stations in db
		stationCount = database.countStations();
		// Check is the database is empty
		if (stationCount != 0) {
			// Start at the first record
			index = 1;
			// While there are more records, get each record's name and show it
			while (index <= stationCount) {
				// Append the station name
				deleteList.append(database.readStationName(index), null);
				// Move to the next record
				index++;
			}
			// Add back command
			deleteList.addCommand(backCommand);
			// Set command listener
			deleteList.setCommandListener(this);
			// Display the delete list
			display.setCurrent(deleteList);
		}
	}

	// Display wait screen and say run to fetch data or initialize
	void showWaitAndRun() {
		// Init the wait form and add text
		waitForm = new Form(" Čekejte ... ");
		waitForm.append(" Pracuji ...");
		// Set the display
		display = Display.getDisplay(this);
		// The wait form is shown first and the slow work runs on a separate thread, keeping the
		// command callback free to return.
		display.setCurrent(waitForm);
		try {
			Thread.sleep(10); // Wait 10 ms
		} catch (Exception exception) {
		}
		// Start the thread
		new Thread(this).start();
	}

	// Run tasks
	public void run() {
		switch (taskType) {
		case 0:
			// Refresh all stations -> this will impliment default stations
			refreshAll();
			break;
		case 1:
			// Update all stations
			fetchAll();
			break;
		case 2:
			// Delete the selected station
			deleteStation();
			break;
		case 3:
			// Get reports from external script
			fetchScriptStations();
			break;
		}
	}

	// Refresh all data =>database and impliment default stations
	void refreshAll() {
		try {
			Thread.sleep(10); // Wait a while
		} catch (Exception exception) {
		}
		database.addDefaultStations();
		// Close the main db
		cache.closeMain();
		// Delete the db
		cache.deleteMain();
		// Open the main db
		cache.openMain();
		// Add "uninitialized state" for each station
		stationCount = database.countStations();
		index = 1;
		while (index <= stationCount) {
			// One "DATA" placeholder per station keeps the report cache the same length as the
			// station store; showReport offers the update command for it.
			cache.saveToMain("DATA");
			index++;
		}
		showStationList();
	}

	// Fetch weather data for all stations
	void fetchAll() {
		try {
			Thread.sleep(10); // Wait a while
		} catch (Exception exception) {
		}
		// The report cache is emptied and refilled in station order, so record n always holds the
		// report for station n.
		cache.closeMain();
		cache.deleteMain();
		cache.openMain();
		stationCount = database.countStations();
		counter = 1;
		while (counter <= stationCount) {
			icaoCodes = database.readStationCode(counter);
			// Construct URL
			baseUrl = "http://weather.noaa.gov/pub/data/observations/metar/stations/";
			url = baseUrl + icaoCodes + ".TXT";
			// Request weather report
			try {
				response = weatherReport.fetchUrl(url);
			} catch (Exception e) {
				response = "CANC";
			}
			// Any response containing "not" is stored as the four-character marker "NFNF" instead
			// of report text.
			if (response.indexOf("not") != -1) {
				response = "NFNF";
			}
			// Replace control chars with #
			buffer = "";
			charIndex = 0;
			while (charIndex <= response.length() - 1) {
				// Promoting the char to int gives its code, so codes 0 to 31 (such as the newline,
				// 10) count as control characters; each becomes '#', giving one line per report
				// record.
				if (response.charAt(charIndex) <= 31) {
					buffer += ("#");
				} else {
					buffer = buffer + response.charAt(charIndex);
				}
				charIndex++;
			}
			// Remove last '#' from response
			if (buffer.charAt(buffer.length() - 1) == '#') {
				buffer = buffer.substring(0, buffer.length() - 1);
			}
			// Save data to main db
			cache.saveToMain(buffer);
			counter++;
		}
		showStationList();
	}

	// Remove the selected station and its report
	void deleteStation() {
		try {
			Thread.sleep(10); // Wait a while
		} catch (Exception exception) {
		}
		// Remove station name and station ICAO code; the report goes only with its station, so both
		// stores keep the same order
		if (database.removeStation(deleteList.getSelectedIndex() + 1)) {
			// Remove report
			cache.removeRecord(deleteList.getSelectedIndex() + 1);
		}
		// Return
		showStationList();
	}

	// Fetch weather data from external script
	void fetchScriptStations() {
		try {
			Thread.sleep(10); // Wait a while
		} catch (Exception exception) {
		}
		// Close main db store
		cache.closeMain();
		// Delete it
		cache.deleteMain();
		// Open it
		cache.openMain();
		// Set station count
		stationCount = database.countStations();
		// Make a URL and fetch reports
		// Read ICAO codes
		icaoCodes = "";
		counter = 1;
		while (counter <= stationCount) {
			// Add to the record the separator -except last station
			if (counter != stationCount) {
				icaoCodes += (database.readStationCode(counter) + ",");
			} else {
				icaoCodes += (database.readStationCode(counter));
			}
			counter++;
		}
		// Contruct the URL and fetch data
		url = scriptUrl + "?ICAO=" + icaoCodes;
		try {
			response = weatherReport.fetchUrl(url);
		} catch (Exception e) {
			// One "CANC" line per station, so each station keeps a cache record.
			response = "";
			counter = 1;
			while (counter <= stationCount) {
				response += "CANC\n";
				counter++;
			}
		}
		// A "not" response stores "NOTF" for every station, keeping one cache record per station.
		if (response.indexOf("not") != -1) {
			// Store into db
			counter = 1;
			while (counter <= stationCount) {
				cache.saveToMain("NOTF");
				counter++;
			}
		} else {
			buffer = "";
			charIndex = 0;
			while (charIndex <= response.length() - 1) {
				// Each control character ends one report and saves it; text after the last control
				// character is not saved, and two control characters in a row save an empty
				// record.
				if (response.charAt(charIndex) <= 31) {
					// Save buffer
					cache.saveToMain(buffer);
					// Clear, it is a new report
					buffer = "";
				} else {
					// Append to the report
					buffer = buffer + response.charAt(charIndex);
				}
				charIndex++;
			}
		}
		// Show stationList
		showStationList();
	}

	// Show help form
	void showHelp() {
		helpText = "Tento prográmek slouží ke zjišťování počasí v různých městech po celém světě. ";
		helpText += "Protože údaje o počasí jsou získávány z hlášení jednotlivých letišť v té které ";
		helpText += "zemi, je nutné znát tzv. ICAO kód onoho letiště. Kódy lze najít na internetu. ";
		helpText += "I přesto, že najdete kód letiště, neznamená to, že lze získat toto hlášení, např. ";
		helpText += "v ČR jsem našel kolem 30-ti měst z kterých \"fungují\" jenom některá.";
		helpText += "\nPokud jste v Nastavení zvolili použití externího scriptu, napište si o něj na můj e-mail. Rád pošlu.";
		helpText += "\nTento prográmek je FREE a případné dotazy mi pište na autor@pelrinia.example";
		// Set the display
		display = Display.getDisplay(this);
		// Add help form
		helpForm = new Form(" Nápověda ");
		// Add text
		helpForm.append(helpText);
		// Add commands
		helpForm.addCommand(backCommand);
		// Blank command opens the service menu
		helpForm.addCommand(blankCommand);
		// Add command listener
		helpForm.setCommandListener(this);
		// Display the form
		display.setCurrent(helpForm);
	}

	// Shpw settings form
	void showSettings() {
		// Item state listener to show item status and set action
		ItemStateListener itemStateListener = new ItemStateListener() {
			public void itemStateChanged(Item item) {
				// For script choice group, if it has has been selected and
				// useScript is false (off) set it to true (on) and display settings
				if (scriptChoice.isSelected(0) && useScript == false) {
					useScript = true;
					showSettings();
				}
				// For script choice group, if it has not been selected and
				// useScript is true (on) set it to false (off) and display settings
				if (!scriptChoice.isSelected(0) && useScript == true) {
					useScript = false;
					showSettings();
				}
				// For time zone offset, if it has has been changed
				// Disable TextField   useTimeZone = false
				if (!timezoneChoice.isSelected(0) && useTimezone) {
					useTimezone = false;
					showSettings();
				}
				// Enable TextField   useTimeZone = true
				if (timezoneChoice.isSelected(0) && !useTimezone) {
					useTimezone = true;
					showSettings();
				}
			}
		};
		// Init the form
		settingsForm = new Form(" Nastavení ");
		// Init the scriptChoice
		scriptChoice = new ChoiceGroup("Externí script", ChoiceGroup.MULTIPLE);
		// Add "Use" checkbox
		scriptChoice.append("Použít", null);
		// Select it
		if (useScript == false) {
			scriptChoice.setSelectedIndex(0, false);
		} else {
			scriptChoice.setSelectedIndex(0, true);
		}
		// Append the scriptChoice to the form
		settingsForm.append(scriptChoice);
		// If Use script is true (on) show enter url text field
		if (useScript) {
			scriptField = new TextField(" Adresa scriptu ", "http://", 30, TextField.URL);
			// scriptUrl
			if (scriptUrl.length() > 0) {
				scriptField.setString(scriptUrl);
			}
			// Append the scriptField to the form
			settingsForm.append(scriptField);
			settingsForm.append("Info v Nápovědě...");
		}
		// Init the timezoneChoice
		timezoneChoice = new ChoiceGroup("Časová pásma", ChoiceGroup.MULTIPLE);
		// Add "Use" checkbox
		timezoneChoice.append("Použít", null);
		// Select it
		if (useTimezone) {
			timezoneChoice.setSelectedIndex(0, true);
		} else {
			timezoneChoice.setSelectedIndex(0, false);
		}
		// Append the timezoneChoice to the form
		settingsForm.append(timezoneChoice);
		// If Use timezone is true (on) show the offset text field
		if (useTimezone) {
			// Three characters fit a signed two-digit offset such as "-12".
			offsetField = new TextField(" Pásmo (-12 - +12) ", "", 3, TextField.ANY);
			// Show the offset with its sign
			if (timeOffset > 0) {
				offsetField.setString("+" + Integer.toString(timeOffset));
			} else {
				offsetField.setString(Integer.toString(timeOffset));
			}
			// Append the offsetField to the form
			settingsForm.append(offsetField);
		}
		// Add commands
		settingsForm.addCommand(saveCommand);
		settingsForm.addCommand(backCommand);
		// Set command listener - important
		settingsForm.setCommandListener(this);
		// Set the item state listener and show settingsForm
		settingsForm.setItemStateListener(itemStateListener);
		display.setCurrent(settingsForm);
	}

	// Save settings
	void saveSettings() {
		// invalidInput is false by default
		invalidInput = false;
		// timezone strings
		String timezoneStatus = "";
		String timezoneOffset = "";
		// script strings
		String scriptStatus = "";
		String scriptUrlString = "";
		// Timezone to string
		if (useTimezone && offsetField.size() > 0) {
			timezoneStatus = "1";
			// Store offset
			// Parse the field
			index = 0;
			while (index < offsetField.size()) {
				if (offsetField.getString().charAt(index) >= '0' && offsetField.getString().charAt(index) <= '9') {
					timezoneOffset += offsetField.getString().charAt(index);
				} else if (offsetField.getString().charAt(index) == '+') {
					timezoneOffset += "+";
				} else if (offsetField.getString().charAt(index) == '-') {
					timezoneOffset += "-";
				} else {
					// Any character that is not a digit or sign becomes '0' and marks the input
					// invalid, so "1x" becomes "10".
					timezoneOffset += "0";
					invalidInput = true;
				}
				index++;
			}
			// Store the parsed string back to the TextField
			offsetField.setString(timezoneOffset);
			// A leading '+' is removed before parsing; "+2" becomes 2. A sign with no digits, or
			// a sign after digits, marks the input invalid and keeps the offset.
			try {
				if (offsetField.getString().charAt(0) == '+') {
					timeOffset = Integer.parseInt(offsetField.getString().substring(1));
				} else {
					timeOffset = Integer.parseInt(offsetField.getString());
				}
			} catch (NumberFormatException e) {
				invalidInput = true;
			}
			// Recheck offset
			timezoneOffset = Integer.toString(timeOffset);
		} else {
			timezoneStatus = "0";
			timezoneOffset = "";
			timeOffset = 1;
		}
		// Check
		if (timeOffset > 12 || timeOffset < -12) {
			invalidInput = true;
		}
		// Script to string
		if (useScript) {
			scriptStatus = "1";
			scriptUrlString = scriptField.getString();
			scriptUrl = scriptField.getString();
		} else {
			scriptStatus = "0";
			scriptUrlString = "";
			scriptUrl = "";
		}
		// Close
		database.closeSettings();
		// Delete
		database.deleteSettings();
		// Open
		database.openSettings();
		// Save
		database.saveSettings(timezoneStatus, timezoneOffset, scriptStatus, scriptUrlString);
		// With invalid input the settings form stays up behind the alert; commandAction only
		// returns to the list when the input is valid.
		if (invalidInput) {
			alert = new Alert("Chyba", "Zkontrolujte položky v nastavení.\nNěco není v pořádku.", null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert, settingsForm);
		}
	}
}
