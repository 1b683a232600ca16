package com.pelrero.iptv.zappa.common.model;

import java.util.ArrayList;

/**
 * Interface for a class that needs data persisted to DataStorage
 *
 * @param <T> The type of the persisted items
 */
public interface IPersistant<T>
{
	/**
	 * Factory method to create a KeyValueStorage adapter
	 *
	 * @return A new IKeyValueStorage
	 */
	IKeyValueStorage create();


	/**
	 * Retrieve a StorageAdapter for a specified id
	 *
	 * @param id The requested id
	 * @return Storageadapter
	 */
	T get(String id);


	/**
	 * Retrieve a list of StorageAdapters
	 *
	 * @return ArrayList of items
	 */
	ArrayList<T> get();


	/**
	 * Create/update a storageAdapter in database
	 *
	 * @param item StorageAdapter
	 */
	void save(T item);


	/**
	 * Deletes item from database
	 *
	 * @param item
	 *            StorageAdapter
	 */
	void delete(T item);
};
