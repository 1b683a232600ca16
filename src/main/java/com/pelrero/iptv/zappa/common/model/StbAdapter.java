/*
 * Persists Stb records through DataStorageSQlite. get builds an Stb for each stored StbData row,
 * save writes an Stb's data back, and delete and clear remove rows. A load failure is logged, and
 * the list built so far is returned.
 */
package com.pelrero.iptv.zappa.common.model;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelrero.iptv.zappa.common.Log;

import java.util.ArrayList;

/**
 * Class responsible for 
 * saving/deleting/retrieving Stb data. 
 *
 */
@Singleton
public class StbAdapter implements IPersistant<IStb> {
  private final static String TAG = "com.pelrero.iptv.zappa.common.model.StbAdapter";
   
  private DataStorageSQlite dataStorage;
  private ArrayList<IStb> array;  
  private boolean isInited;
  /**
   * An Stb on an empty StbData, built once so delete and clear can reach the table without a real
   * record.
   */
  private IStb nullStb;
  
  @Inject
  public StbAdapter(DataStorageSQlite dataStorage) {
    this.dataStorage = dataStorage;
    this.array = null;
    this.nullStb = new Stb(this);    
  }
  
  @Override
  public ArrayList<IStb> get() {
    if (!isInited) {
      array = new ArrayList<IStb>();
      try {
        ArrayList<StbData> data = dataStorage.get(this);
        for (int i = 0; i < data.size(); i++) {
          StbData stbData = data.get(i);
          array.add(new Stb(stbData, this));
        }  
      }
      catch (Exception e) {
        Log.d(TAG, "Error when initiating database. " + e.getMessage());
      }
    }      
    return array;
  }  

  @Override
  public IStb get(String key) {
    // Returns null for any key.
    return null;
  }

  @Override
  public IKeyValueStorage create() {    
    return new StbData();
  }

  @Override
  public void save(IStb t) {
    dataStorage.update(t.getData());
  }

  @Override
  public void delete(IStb t) {
    if (t == null) {
      // A null argument deletes by the table name taken from nullStb rather than a single record.
      dataStorage.delete(nullStb.getData().getTableName());
    } else {
      dataStorage.delete(t.getData());
    }    
  }

  public void  clear() {
    dataStorage.clear(nullStb.getData());
  }
}
