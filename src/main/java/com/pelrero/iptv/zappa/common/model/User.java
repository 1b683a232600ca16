/*
 * Keeps the profile of the one app user, which is the name, avatar, remote skin, first-use flag,
 * demo mode and installed version, and maps it to and from the "user" table. Avatars and skins are
 * indices into resource lists built in init. Avatars have a selection list and a parallel "box"
 * list whose image is written to avatar.png. Name, avatar and skin changes publish a ModifiedEvent
 * through the EventBroker, and every setter raises the changed flag that hasChanged reports.
 * setProperties loads a stored row and then clears the flag, so loading alone is never a change to
 * save.
 */
package com.pelrero.iptv.zappa.common.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelrero.iptv.zappa.common.ContextHelper;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.event.ModifiedEvent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles the user properties, like avatar, name, remote skin, first use,
 * demo mode and installed version.
 * <p>
 * Avatars are identified by their index in the list of avatar resources, skins
 * by their index in the list of skins.
 * <p>
 * The selected avatar is also written to a PNG file, so that it can be read
 * as a stream.
 */
@Singleton
public class User implements IKeyValueStorage {
	/**
	 * Skin constants are indices into the skins list built in init.
	 */
	public static final int RCU_LILAC_SKIN = 0;
	public static final int RCU_GREY_SKIN = 1;

	protected static final String ID = "_id";
	protected static final String NAME = "name";
	protected static final String AVATAR = "avatar";
	protected static final String REMOTE = "remote";
	protected static final String FIRST_USE = "first_use";
	protected static final String DEMO_MODE = "demo_mode";
	protected static final String VERSION = "install_version";
	private static final String AVATAR_PNG = "avatar.png";
	private static final String TABLE_NAME = "user";
	private static final String TAG = "com.pelrero.iptv.zappa.common.model.User";

	/**
	 * Set by setters when a value differs; cleared only by setProperties and init.
	 */
	boolean changed;
	long id;
	int selectedSkinIndex;
	private ArrayList<Integer> avatars;
	/**
	 * Same length and order as avatars, so one index selects both the list image and the image
	 * written to the file.
	 */
	private ArrayList<Integer> avatar_box;
	private EventBroker eventBroker;
	private String[] columns = { NAME, AVATAR, REMOTE, FIRST_USE, DEMO_MODE, VERSION };

	Context context;

	private ArrayList<Integer> skins;

	/**
	 * Index whose image is currently in avatar.png; -1 means nothing has been written yet.
	 */
	private int storedAvatarIndex;

	private String name = "";

	String icon = "image/";

	private int selectedAvatarIndex;

	int version;

	private boolean demoMode = false;

	private boolean firstUse = true;

	@Inject
	public User(ContextHelper contextWrapper, EventBroker eventBroker) {
		this.eventBroker = eventBroker;
		context = contextWrapper.getContext();
		init();
	}

	public void reset() {
		init();
	}

	/**
	 * Create file containing selected avatar. Checks if the file already
	 * contains the selected avatar =storedAvatar to prevent unnecessary writes.
	 */
	private void createAvatarFile() {
		// Writes only when the selection differs from what the file holds. If writing fails,
		// storedAvatarIndex keeps its old value, so the next call tries again.
		if (storedAvatarIndex != selectedAvatarIndex) {
			int id = avatar_box.get(selectedAvatarIndex);
			Bitmap avatar = BitmapFactory.decodeResource(context.getResources(), id);
			FileOutputStream out = null;
			try {
				out = context.openFileOutput(AVATAR_PNG, Context.MODE_WORLD_READABLE);
				avatar.compress(Bitmap.CompressFormat.PNG, 50, out);
				out.flush();
				// Updated only after a successful compress and flush.
				storedAvatarIndex = selectedAvatarIndex;
			} catch (Exception e) {
				Log.e(TAG, "Exception: " + e.getMessage(), e);
			} finally {
				// Frees the decoded bitmap whether or not the write worked.
				avatar.recycle();
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * @return the avatar as a stream
	 */
	public InputStream getAvatarAsStream() {
		// If the file cannot be opened, writes it and tries once more. This still returns null
		// when the write also failed.
		FileInputStream file = tryGetFileAsStream(AVATAR_PNG);
		if (file == null) {
			createAvatarFile();
			file = tryGetFileAsStream(AVATAR_PNG);
		}
		return file;
	}

	public String getAvatarIcon() {
		// With the default "image/" prefix and index 3 this gives "image/app3.png".
		return icon + "app" + selectedAvatarIndex + ".png";
	}

	/**
	 * @return a list of the available avatars for selection.
	 */
	public ArrayList<Integer> getAvatarsAsResources() {
		return avatars;
	}

	@Override
	public String[] getColumns() {
		return columns;
	}

	public boolean getDemoMode() {
		return demoMode;
	}

	public boolean getFirstUse() {
		return firstUse;
	}

	@Override
	public long getId() {
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	@Override
	public Map<String, String> getProperties() {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(NAME, name);
		properties.put(AVATAR, Integer.toString(selectedAvatarIndex));
		properties.put(REMOTE, Integer.toString(selectedSkinIndex));
		properties.put(FIRST_USE, Boolean.toString(firstUse));
		properties.put(DEMO_MODE, Boolean.toString(demoMode));
		properties.put(VERSION, Integer.toString(version));
		return properties;
	}

	public int getSelectedAvatar() {
		// Throws if the index is out of range, but the setter keeps it within the list.
		return avatars.get(selectedAvatarIndex);
	}

	public int getSelectedAvatarIndex() {
		return selectedAvatarIndex;
	}

	/**
	 * @return the application skin
	 */
	public int getSelectedSkin() {
		return skins.get(selectedSkinIndex);
	}

	/**
	 * @return currently selected skin index. This to allow persist the selected
	 *         skin index
	 */
	public int getSelectedSkinIndex() {
		return selectedSkinIndex;
	}

	public int getSkinIconAsResource() {
		// Any index other than lilac, in practice only grey, gives the second skin icon.
		return selectedSkinIndex == RCU_LILAC_SKIN ? R.drawable.rcu_ikon_skin1 : R.drawable.rcu_ikon_skin2;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public boolean hasChanged() {
		return changed;
	}

	/**
	 * Shared by the constructor and reset. Restores defaults and rebuilds the lists, and the -1
	 * stored index forces the avatar file to be rewritten for avatar 0.
	 */
	private void init() {
		id = -1;
		selectedSkinIndex = RCU_LILAC_SKIN;
		storedAvatarIndex = -1;
		selectedAvatarIndex = 0;
		changed = false;
		version = 0;
		demoMode = false;
		firstUse = true;

		skins = new ArrayList<Integer>();
		skins.add(R.drawable.rcu_lilac);
		skins.add(R.drawable.rcu_grey);

		avatars = new ArrayList<Integer>();
		avatars.add(R.drawable.avatar_1);
		avatars.add(R.drawable.avatar_2);
		avatars.add(R.drawable.avatar_3);
		avatars.add(R.drawable.avatar_4);
		avatars.add(R.drawable.avatar_5);
		avatars.add(R.drawable.avatar_6);
		avatars.add(R.drawable.avatar_7);
		avatars.add(R.drawable.avatar_8);
		
		avatar_box = new ArrayList<Integer>();
		avatar_box.add(R.drawable.avatar_01_box);
		avatar_box.add(R.drawable.avatar_02_box);
		avatar_box.add(R.drawable.avatar_03_box);
		avatar_box.add(R.drawable.avatar_04_box);
		avatar_box.add(R.drawable.avatar_05_box);
		avatar_box.add(R.drawable.avatar_06_box);
		avatar_box.add(R.drawable.avatar_07_box);
		avatar_box.add(R.drawable.avatar_08_box);
		
		// Create avatar file
		createAvatarFile();

		// The default name is the device name from the injected Device.
		name = IptvApplication.getInjector().getInstance(Device.class).getDevice();
	}

	/**
	 * Set demo mode.
	 * 
	 * @param demo
	 */
	public void setDemoMode(boolean demo) {
		if (demo != demoMode) {
			demoMode = demo;
			changed = true;
		}
	}

	public void setFirstUse(boolean firstUse) {
		if (firstUse != this.firstUse) {
			this.firstUse = firstUse;
			changed = true;
		}
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		if (name.compareTo(this.name) != 0) {
			this.name = name;
			// Listeners are told before the changed flag is raised.
			eventBroker.publish(new ModifiedEvent(), true);
			changed = true;
		}
	}

	@Override
	public void setProperties(Map<String, String> values) {
		if (values.containsKey(NAME)) {
			setName(values.get(NAME));
		}
		if (values.containsKey(AVATAR)) {
			// A bad avatar or skin number is logged and the current selection is kept.
			try {
				setSelectedAvatarIndex(Integer.parseInt(values.get(AVATAR)));
			} catch (NumberFormatException e) {
				Log.d(TAG, "Failed to parse saved avatar, will use default");
			}
		}
		if (values.containsKey(REMOTE)) {
			try {
				setSelectedSkinIndex(Integer.parseInt(values.get(REMOTE)));
			} catch (NumberFormatException e) {
				Log.d(TAG, "Failed to parse saved skin, will use default");
			}
		}
		if (values.containsKey(ID)) {
			// Unlike avatar and skin, a bad id or version number throws out of this method and
			// leaves changed as it is.
			setId(Long.parseLong(values.get(ID)));
		}
		if (values.containsKey(FIRST_USE)) {
			setFirstUse(Boolean.parseBoolean(values.get(FIRST_USE)));
		}

		if (values.containsKey(DEMO_MODE)) {
			setDemoMode(Boolean.parseBoolean(values.get(DEMO_MODE)));
		}

		if (values.containsKey(VERSION)) {
			setInstalledVersion(Integer.parseInt(values.get(VERSION)));
		}
		// Cleared after all setters have run, because their calls raise it while the stored values
		// are only being loaded.
		changed = false;
	}

	public void setSelectedAvatarIndex(int avatar) {
		// Out-of-range values become avatar 0; with eight avatars, 9 or -1 both select index 0.
		if (avatar < 0 || avatar > avatars.size() - 1) {
			avatar = 0;
		}
		if (avatar != selectedAvatarIndex) {
			changed = true;
			selectedAvatarIndex = avatar;
			eventBroker.publish(new ModifiedEvent(), true);
			// Keeps avatar.png in step with the new selection.
			createAvatarFile();
		}
	}

	/**
	 * Selected index is limited to the available skins.
	 * 
	 * @param skinIndex
	 *            to select
	 */
	public void setSelectedSkinIndex(int skinIndex) {
		// Out-of-range values fall back to lilac; with two skins, 2 becomes 0.
		if (skinIndex < 0 || skinIndex > skins.size() - 1) {
			skinIndex = RCU_LILAC_SKIN;
		}
		if (skinIndex != selectedSkinIndex) {
			changed = true;
			selectedSkinIndex = skinIndex;
			eventBroker.publish(new ModifiedEvent(), true);
		}
	}

	/**
	 * @param filename
	 *            within application
	 * @return Open file as stream or null
	 */
	private FileInputStream tryGetFileAsStream(String filename) {
		FileInputStream file = null;
		try {
			file = context.openFileInput(filename);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}
		return file;
	}

	public int getInstalledVersion() {
		return version;
	}

	public void setInstalledVersion(int version) {
		if (version != this.version) {
			changed = true;
			this.version = version;
		}
	}

}
