/*
 * Holds one set-top box's identity, model, software versions and selection state, and converts it
 * to and from a string map for the "stbs" table. Values come in two ways: parseStbReply reads a
 * box's own reply, keyed mac/id/box, and setProperties reads a stored row, keyed by the column
 * constants. Both go through private setters that raise the shared changed flag only when a value
 * really differs. A caller reads that flag through getChanged and resets it with clearChanged. The
 * init flag stays true until the first setProperties call ends, and until then the setters log no
 * change messages.
 */
package com.pelrero.iptv.zappa.common.model;

import com.pelrero.iptv.zappa.common.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StbData implements IKeyValueStorage {

	/**
	 * Picks which version string getSoftware returns.
	 */
	public static enum Software {
		GUI, Image, Plugin
	};

	private static final String TABLE_NAME = "stbs";
	protected static final String ID = "_id";
	protected static final String MAC = "mac";
	protected static final String CODE = "code";
	protected static final String DESCRIPTION = "description";
	protected static final String TYPE = "type";
	protected static final String PLUGIN = "plugin";
	protected static final String GUI = "gui";
	protected static final String IMAGE = "image";
	protected static final String SELECTED = "selected";
	protected static final String LAST_SEEN = "last_seen";
	private static final String TAG = "com.pelrero.iptv.zappa.common.model.StbData";
	private String address = "";
	private boolean changed = false;
	private String code = "";
	/**
	 * Column names given to the storage layer; each one matches a key written by getProperties.
	 */
	private String[] columns = { LAST_SEEN, SELECTED, DESCRIPTION, CODE, MAC, TYPE, PLUGIN, GUI, IMAGE };
	private String description = "";
	private String gui = "";
	private long id = -1;
	/* Image = Firmware */
	private String image = "";
	private long lastSeen = 0;
	private String plugin = "";
	private Boolean selected = false;
	/* The STB model */
	private String type = "";
	// Initialization phase - used to surpress log messages
	private boolean init = true;

	/**
	 * Derived only inside setGui, from the gui version string; never stored as a column.
	 */
	private boolean invertedStandby = false;

	public StbData() {
	}

	/**
	 * Set address and code
	 * 
	 * @param address
	 */
	public StbData(String address) {
		// Without a reply, the address also serves as the code, so the box has a non-empty
		// identifier.
		this.address = address;
		this.code = address;
	}

	public StbData(HashMap<String, String> values) {
		parseStbReply(values);
		// Assigned directly rather than through setLastSeen, so it does not add to the changed
		// flag raised by the parsing above.
		lastSeen = new Date().getTime();
	}

	public boolean isInvertedStandby() {
		return invertedStandby;
	}

	public synchronized String getAddress() {
		return address;
	}

	/**
	 * @return the changed
	 */
	public boolean getChanged() {
		return changed;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String[] getColumns() {
		return columns;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		// Falls back to the model type when no description is set; an empty type then gives an
		// empty result too.
		String result = description;
		if (description.length() == 0) {
			result = type;
		}
		return result;
	}

	@Override
	public long getId() {
		return id;
	}

	public Long getLastSeen() {
		return lastSeen;
	}

	@Override
	public Map<String, String> getProperties() {
		Map<String, String> result = new HashMap<String, String>();
		result.put(MAC, address);
		result.put(CODE, code);
		// Writes the fallback into the field itself, so later getDescription calls and the stored
		// row both hold the type.
		if ("".equals(description)) {
			description = type;
		}
		result.put(DESCRIPTION, description);
		// Stored as "true" or "false", which setProperties reads back with Boolean.parseBoolean.
		result.put(SELECTED, selected.toString());
		result.put(LAST_SEEN, Long.toString(lastSeen));
		result.put(TYPE, type);
		result.put(PLUGIN, plugin);
		result.put(GUI, gui);
		result.put(IMAGE, image);
		return result;
	}

	public boolean getSelected() {
		return selected;
	}

	/**
	 * Any value other than GUI or Image, including Plugin, yields the plugin version.
	 */
	public String getSoftware(StbData.Software what) {
		String result;
		if (what == Software.GUI) {
			result = gui;
		} else if (what == Software.Image) {
			result = image;
		} else {
			result = plugin;
		}
		return result;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public String getType() {
		return type;
	}

	/**
	 * The reply keys "id" and "box" map to code and type; any key that is absent leaves its field
	 * as it was. Only address, id and box appear in the debug line.
	 */
	public synchronized void parseStbReply(HashMap<String, String> values) {
		String tmp = "";
		if (values.containsKey("mac")) {
			setAddress(values.get("mac"));
			tmp += " address=" + address;
		}
		if (values.containsKey("id")) {
			setCode(values.get("id"));
			tmp += " id=" + code;
		}
		if (values.containsKey("box")) {
			setType(values.get("box"));
			tmp += " box=" + type;
		}
		if (values.containsKey("gui")) {
			setGui(values.get("gui"));
		}
		if (values.containsKey("image")) {
			setImage(values.get("image"));
		}
		if (values.containsKey("plugin")) {
			setPlugin(values.get("plugin"));
		}
		Log.d(TAG, "parseStbReply: " + tmp);
	}

	/**
	 * @param value
	 *            the address to set
	 */
	private void setAddress(String value) {
		// Each setter compares against the current value, so writing the same value leaves changed
		// untouched; a null value throws here.
		if (address.compareTo(value) != 0) {
			address = value;
			changed = true;
		}
	}

	/**
	 * @param value
	 *            the code to set
	 */
	private void setCode(String value) {
		if (code.compareTo(value) != 0) {
			code = value;
			changed = true;
			// Stays silent while a stored row is still being loaded.
			if (!init) {
				Log.d(TAG, "Changed, code: " + code + " " + code);
			}
		}

	}

	/**
	 * @param value
	 *            the description to set
	 */
	public void setDescription(String value) {
		if (description.compareTo(value) != 0) {
			description = value;
			changed = true;
			if (!init) {
				Log.d(TAG, "Changed, description: " + description + " " + code);
			}
		}
	}

	/**
	 * @param value
	 *            the gui to set
	 */
	private void setGui(String value) {
		if (value.compareTo(gui) != 0) {
			gui = value;
			changed = true;

			// Set inverted standby
			try {
				// Expects "major_minor_patch". For "6_0_3", patch 3 < 5 gives inverted standby;
				// "6_0_5" or "7_1_0" give false. "abc" fails parsing and "6_0" has no third part,
				// and both drop to the catch as false.
				String[] gui_parts = gui.split("_");
				int major = Integer.parseInt(gui_parts[0]);
				int minor = Integer.parseInt(gui_parts[1]);
				int patch = Integer.parseInt(gui_parts[2]);
				if (major == 6 && minor == 0) {
					invertedStandby = patch < 5;
				}
				else {
					invertedStandby = false;
				}
			}
			catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				invertedStandby = false;
			}
		}
	}

	/**
	 * @param id
	 *            the id to set
	 */

	@Override
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @param value
	 *            the image to set
	 */
	private void setImage(String value) {
		if (value.compareTo(image) != 0) {
			image = value;
			changed = true;
		}
	}

	/**
	 * Only setter that is public and also marks the record changed, so a caller can refresh the
	 * timestamp and have it saved.
	 */
	public void setLastSeen(long value) {
		if (lastSeen != value) {
			lastSeen = value;
			changed = true;
		}
	}

	/**
	 * @param value
	 *            the plugin to set
	 */
	private void setPlugin(String value) {
		if (value.compareTo(plugin) != 0) {
			plugin = value;
			changed = true;
		}
	}

	@Override
	public void setProperties(Map<String, String> values) {
		if (values.containsKey(MAC)) {
			setAddress(values.get(MAC));
		}
		if (values.containsKey(CODE)) {
			setCode(values.get(CODE));
		}
		if (values.containsKey(DESCRIPTION)) {
			setDescription(values.get(DESCRIPTION));
		}
		if (values.containsKey(TYPE)) {
			setType(values.get(TYPE));
		}
		if (values.containsKey(PLUGIN)) {
			setPlugin(values.get(PLUGIN));
		}
		if (values.containsKey(GUI)) {
			setGui(values.get(GUI));
		}
		if (values.containsKey(IMAGE)) {
			setImage(values.get(IMAGE));
		}
		if (values.containsKey(SELECTED)) {
			// Any text other than "true" in any letter case reads as false.
			setSelected(Boolean.parseBoolean(values.get(SELECTED)));
		}
		if (values.containsKey(LAST_SEEN)) {
			// A number that cannot be parsed throws NumberFormatException out of setProperties,
			// and the remaining keys are then not applied.
			setLastSeen(Long.parseLong(values.get(LAST_SEEN)));
		}
		if (values.containsKey(ID)) {
			setId(Long.parseLong(values.get(ID)));
		}

		// From here on, changes through the logging setters are logged.
		init = false;
		Log.d(TAG, "STB: " + address + " " + code + " type=" + type + " selected=" + selected);
	}

	public boolean setSelected(boolean value) {
		if (value != selected) {
			selected = value;
			changed = true;
			if (!init) {
				Log.d(TAG, "Changed - selected: " + selected + " " + code);
			}
		}
		// Returns the whole changed flag, which can already be true from an earlier setter even
		// when value matches.
		return changed;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	private void setType(String type) {
		if (this.type.compareTo(type) != 0) {
			this.type = type;
			changed = true;
		}
	}

	/**
	 * The caller clears this once the record is persisted; no setter resets it.
	 */
	public void clearChanged() {
		changed = false;
	}

}
