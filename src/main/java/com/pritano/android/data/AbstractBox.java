/*
 * Holds an ordered list of protocol items together with a DataStore of the records they refer to.
 * Each item added through the constructor, add, addAll or update is also put into the store's
 * matching reference map when the subclass returns one, so key lookups on the store see the list's
 * items. Subclasses supply that map, the per-item id and the encoding.
 */
package com.pritano.android.data;

import com.pritano.android.util.Util;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractBox<T> {

  protected List<T> protoList;
  protected DataStore dataStore;

  protected abstract DataStore.ReferenceMap<?, T> getReferenceMap();

  protected abstract long getItemId(T protoItem);

  public abstract byte[] encode();

  /**
   * The list starts empty and is filled through addAll so that constructor items also pass through
   * onNewData, which reads dataStore; dataStore must be assigned first.
   */
  public AbstractBox(List<T> protoList, DataStore dataStore) {
    this.protoList = new ArrayList<T>();
    Util.checkNotNull(dataStore);
    this.dataStore = dataStore;
    this.addAll(protoList);
  }

  protected void onNewData(T protoItem) {
    DataStore.ReferenceMap<?, T> refer = this.getReferenceMap();
    if (refer != null) {
      refer.putItem(protoItem);
    }
  }

  public void mergeFrom(AbstractBox<T> other) {
    // An empty other box is ignored entirely, including its store; otherwise its store is merged
    // before its items are appended.
    if (!other.isEmpty()) {
      this.dataStore.mergeFrom(other.dataStore);
      this.addAll(other.protoList);
    }
  }

  public void mergeStore(DataStore dataStore) {
    this.dataStore.mergeFrom(dataStore);
  }

  public DataStore getDataStore() {
    return this.dataStore;
  }

  public T get(int index) {
    return this.protoList.get(index);
  }
  
  public int size() {
    return this.protoList.size();
  }

  public List<T> getList() {
    return this.protoList;
  }

  public void add(T item) {
    this.protoList.add(item);
    this.onNewData(item);
  }

  public void addAll(List<T> protoItems) {
    for (T item : protoItems) {
      this.add(item);
    }
  }

  public boolean isEmpty() {
    return protoList.isEmpty();
  }
  
  /**
   * Returns null for an empty list instead of throwing.
   */
  public T getLast() {
    T item = null;
    if (protoList != null && !protoList.isEmpty()) {
      item = protoList.get(protoList.size() - 1);
    }
    return item;
  }
  
  /**
   * An index at or past size returns false and changes nothing; a negative index is passed on to
   * List.set.
   */
  public boolean update(int index, T item) {
    boolean success = true;
    if (index >= this.size()) {
      success = false;
    } else {
      protoList.set(index, item);
      this.onNewData(item);
    }
    return success;
  }
}
