package com.pelrero.iptv.zappa.common.model;

import java.util.Map;

/**
 * Interface for holding a dbColumnName - value pair Typically used when persisting a StorageAdapter
 * 
 * 
 */
public interface IKeyValueStorage
{
	/**
	 * Returns a Map of strings of column names and values
	 * 
	 * @return Map
	 */
	Map<String, String> getProperties();


	/**
	 * Set the attributes in a StorageAdapter
	 * 
	 * @param properties
	 *            Map of column names and values
	 */
	void setProperties(Map<String, String> properties);


	/**
	 * @return The names for the columns in the table
	 */
	String[] getColumns();


	/**
	 * @return tableName The name of the table
	 */
	String getTableName();


	/**
	 * @return id The id for a object in a specific table
	 */
	long getId();


	/**
	 * @param id
	 *            The id for a record in a table
	 */
	void setId(long id);
}
