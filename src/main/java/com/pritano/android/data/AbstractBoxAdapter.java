/*
 * Base list adapter that shows a box's items plus two optional placeholder rows: an empty view
 * once a load has finished with no items, and a trailing no-more view when the last load reported
 * no further pages. Callers feed results through onDataLoaded or onLoadFailed; each marks the
 * adapter as loaded and notifies the list. Subclasses render the NORMAL rows, while getView here
 * returns only the placeholder views and null for anything else.
 */
package com.pritano.android.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pritano.android.base.Proto;
import com.pritano.android.util.Util;

public abstract class AbstractBoxAdapter<T> extends BaseAdapter {
  
  protected enum ItemType {
    
    /**
     * These values double as Android view types, so they must stay between 0 and
     * getViewTypeCount() - 1.
     */
    EMPTY_VIEW(0), NORMAL(1), NOMORE_VIEW(2);
    
    private final int value;
    
    ItemType(int value) {
      this.value = value;
    }
  }
  
  protected Context context;
  protected View emptyView = null;
  protected View noMoreView = null;
  protected AbstractBox<T> listBox;
  /**
   * Kept across loads; a null noMore argument leaves the previous value in place.
   */
  private boolean noMore = false;
  /**
   * Until a load finishes or fails, the empty view stays hidden, so an empty list is not shown as
   * "empty" while still loading.
   */
  private boolean hasLoaded = false;
  
  public AbstractBoxAdapter(Context context) {
    this.context = context;
  }
  
  public AbstractBoxAdapter(Context context, View emptyView, View noMoreHolder) {
    this.context = context;
    this.emptyView = emptyView;
    this.noMoreView = noMoreHolder;
  }
  
  public void onDataLoaded(AbstractBox<T> box, Proto.LoadType type, Boolean noMore) {
    Util.checkNotNull(box);
    this.hasLoaded = true;
    if (noMore != null) {
      this.noMore = noMore;
    }
    // The first load replaces the box whatever its type, since there is nothing yet to merge into;
    // later LOAD_MORE results are appended through mergeFrom.
    if (Proto.LoadType.REFRESH == type || listBox == null) {
      this.listBox = box;
    } else if (Proto.LoadType.LOAD_MORE == type) {
      this.listBox.mergeFrom(box);
    } else {
      throw new RuntimeException("Unknow LoadType:" + type);
    }
    notifyDataSetChanged();
  }

  public void onLoadFailed() {
    this.hasLoaded = true;
    notifyDataSetChanged();
  }
  
  public int getEntityCount() {
    return listBox == null ? 0 : listBox.size();
  }
  
  public T getLast() {
    return listBox == null ? null : listBox.getLast();
  }
  
  public boolean hasLoaded() {
    return this.hasLoaded;
  }
  
  /**
   * Example: with 5 items and the no-more view visible, getCount is 6, positions 0 to 4 are NORMAL
   * and 5 is NOMORE_VIEW. With the empty view visible, getCount is 1 and position 0 is EMPTY_VIEW.
   */
  protected ItemType getItemType(int position) {
    return isEmptyViewVisible() && position == 0 ? ItemType.EMPTY_VIEW
        : isNoMoreViewVisible() && position == getCount() - 1 ? ItemType.NOMORE_VIEW
          : ItemType.NORMAL;
  }
  
  @Override
  public int getCount() {
    int count;
    // The empty view replaces every other row, and isNoMoreViewVisible is false whenever it shows,
    // so the count is exactly 1.
    if (this.isEmptyViewVisible()) {
      count = 1;
    } else {
      count = listBox == null ? 0 : listBox.size();
      if (this.isNoMoreViewVisible()) {
        count += 1;
      }
    }
    return count;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ItemType itemType = this.getItemType(position);
    return ItemType.EMPTY_VIEW == itemType ? emptyView
        : ItemType.NOMORE_VIEW == itemType ? noMoreView : null;
  }
  
  @Override
  public int getViewTypeCount() {
    return 3;
  }
  
  @Override
  public int getItemViewType(int position) {
    return this.getItemType(position).value;
  }

  @Override
  public boolean isEnabled(int position) {
    ItemType itemType = this.getItemType(position);
    return itemType != ItemType.EMPTY_VIEW && itemType != ItemType.NOMORE_VIEW;
  }
  
  @Override
  public T getItem(int position) {
    ItemType itemType = this.getItemType(position);
    T item = null;
    if (ItemType.EMPTY_VIEW != itemType && ItemType.NOMORE_VIEW != itemType) {
      if (ItemType.NORMAL == itemType) {
        item = listBox.get(position);
      } else {
        throw new RuntimeException("Unknown type:" + itemType);
      }
    }
    return item;
  }
  
  @Override
  public long getItemId(int position) {
    T item = this.getItem(position);
    // Placeholder rows have no item, so their position serves as the id.
    return item == null ? position : listBox.getItemId(item);
  }
  
  public boolean isEmptyViewVisible() {
    // Needs a finished load and no items. A missing emptyView disables it.
    return emptyView != null && this.hasLoaded &&
        (listBox == null || listBox.isEmpty());
  }
  
  private boolean isNoMoreViewVisible() {
    // Never shown together with the empty view, so an empty list never gets both rows.
    return noMoreView != null && noMore && !this.isEmptyViewVisible();
  }
}
