/*
 * Gives the rest of the app one User through the IPersistant interface. On the first get, init
 * loads all stored users from DataStorageSQlite. It keeps the first one, or adds the injected
 * singleton User when the table is empty. It sets isInited before loading, so a failed load is
 * logged and not tried again, and user and data stay as they were. save writes to storage only
 * when the user reports a change.
 */
package com.pelrero.iptv.zappa.common.model;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.Log;

import java.util.ArrayList;

/**
 * This class handles the profile, i.e. User, avatar and skin.
 * 
 */
@Singleton
public class UserAdapter implements IPersistant<User> {
	private static final String TAG = "com.pelrero.iptv.zappa.common.model.UserAdapter";
	private DataStorageSQlite dataStorage;

	ArrayList<User> data;

	private boolean isInited = false;

	User user;

	@Inject
	public UserAdapter(DataStorageSQlite dataStorage) {
		this.dataStorage = dataStorage;
	}

	@Override
	public void delete(User data) {
		dataStorage.delete(user.getTableName());
	}

	@Override
	public User get(String id) {
		// The id is not used; there is only the single loaded user.
		init();
		return user;
	}

	@Override
	public ArrayList<User> get() {
		init();
		return data;
	}

	private void init() {
		if (!isInited) {
			isInited = true;
			try {
				ArrayList<User> data = dataStorage.get(this);
				this.data = data;

				if (data.size() == 0) {
					// The new user is added to the cached list only, not to storage, until save is
					// called after a change.
					user = IptvApplication.getInjector().getInstance(User.class);
					data.add(user);
				} else {
					user = data.get(0);
				}
			} catch (Exception e) {
				Log.d(TAG, "Error when initiating database. " + e.getMessage());
			}
		}
	}

	/**
	 * This is how the new data is saved
	 */
	@Override
	public void save(User user) {
		if (user.hasChanged()) {
			dataStorage.update(user);
		}
	}

	@Override
	public IKeyValueStorage create() {
		// User is a Guice singleton, so this returns the same instance each time.
		return IptvApplication.getInjector().getInstance(User.class);
	}

}
