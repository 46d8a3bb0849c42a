/*
 * Concatenates the rows of several child adapters into one list adapter, so one list can show them
 * back to back. Each composite position is mapped to a child and a local position by walking the
 * children in order and subtracting each child's count. One shared observer is registered on every
 * child while it is held, so a change in any child is announced as a change of the whole list.
 * View types are shifted by the type counts of the children before each one, so no two children
 * share a type number. SimpleViewAdapter wraps one fixed view as a single row that can be hidden.
 */
package com.pritano.android.view;

import android.database.DataSetObserver;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pritano.android.base.Clog;

import java.util.ArrayList;
import java.util.List;

public class CompositeAdapter extends BaseAdapter {
	private List<BaseAdapter> adapters = new ArrayList<BaseAdapter>();
	/**
	 * Registered on every held child, so a change in any child makes this adapter notify its own
	 * observers.
	 */
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		};

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public CompositeAdapter() {
		super();
	}

	/**
	 * Shows one fixed view as a single row. setAvailable(false) drops its count to zero, and the
	 * row starts disabled (not clickable) until setEnabled(true) is called.
	 */
	public static class SimpleViewAdapter extends BaseAdapter {
		private View view;
		private boolean enabled = false;
		private boolean available = true;

		public SimpleViewAdapter(View view) {
			this.view = view;
		}

		/**
		 * Notifies only on an actual change, which through the composite's observer refreshes the
		 * whole list.
		 */
		public void setAvailable(boolean show) {
			if (available != show) {
				available = show;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return available ? 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return view;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The same view instance is returned on every call whatever convertView is, and its
			// tag is replaced each time.
			ViewHolder viewHolder = new ViewHolder();
			view.setTag(viewHolder);
			return view;
		}

		private class ViewHolder {

		}

		@Override
		public boolean isEnabled(int position) {
			return enabled;
		}

		/**
		 * Unlike setAvailable, this sends no change notification.
		 */
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}

	public void addAdapter(BaseAdapter adapter) {
		// Rejecting duplicates keeps each child in the list once with the observer registered
		// once. Adding does not itself notify observers.
		if (adapters.contains(adapter)) {
			throw new IllegalStateException("Adapter " + adapter + " is already added.");
		}

		adapter.registerDataSetObserver(observer);
		adapters.add(adapter);
	}

	public void changeAdapter(int position, BaseAdapter adapter) {
		// A position out of range is logged and ignored, and a null or identical adapter is a
		// no-op.
		if (position < 0 || position >= getAdapterCount()) {
			Clog.e("changeAdapter position out of bounds !");
			return;
		}

		if (adapter == null || getAdapterOfPosition(position) == adapter) {
			return;
		}

		// The old child is unregistered before removal so it stops driving this adapter, and the
		// new one takes the same index.
		getAdapterOfPosition(position).unregisterDataSetObserver(observer);
		adapters.remove(position);

		adapter.registerDataSetObserver(observer);
		adapters.add(position, adapter);

		notifyDataSetChanged();
	}

	public void deleteAdapter(BaseAdapter adapter) {
		if (adapters.contains(adapter)) {
			adapter.unregisterDataSetObserver(observer);
			adapters.remove(adapter);

			notifyDataSetChanged();
		}

	}

	/**
	 * Matches by identity (==), while addAdapter and deleteAdapter check membership with equals.
	 */
	public int getPositionOfAdapter(BaseAdapter adapter) {
		int position;
		for (position = 0; position < adapters.size(); position++) {
			if (adapters.get(position) == adapter) {
				return position;
			}
		}
		return -1;
	}

	public BaseAdapter getAdapterOfPosition(int position) {
		if (position < 0 || position > getAdapterCount() - 1) {
			return null;
		}
		return adapters.get(position);
	}

	public int getAdapterCount() {
		return adapters.size();
	}

	@Override
	public int getViewTypeCount() {
		int typeCount = 0;
		for (BaseAdapter adapter : adapters) {
			typeCount += adapter.getViewTypeCount();
		}
		// a list takes no fewer than one view type, even before any child is added
		return Math.max(typeCount, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		// Example: child A has 3 rows and 1 type, and child B has 2 rows and 2 types. For position
		// 4, 4 < 3 fails, so the offset becomes 1 and the position becomes 1. Then 1 < 2, so the
		// result is B's type at row 1 plus 1.
		for (BaseAdapter adapter : adapters) {
			if (position < adapter.getCount()) {
				return adapter.getItemViewType(position) + typeOffset;
			}

			typeOffset += adapter.getViewTypeCount();
			position -= adapter.getCount();
		}

		// Reached only when the position is at or past getCount().
		throw new IllegalStateException("Should not reach here!");
	}

	@Override
	public int getCount() {
		int count = 0;
		for (BaseAdapter adapter : adapters) {
			count += adapter.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		Pair<BaseAdapter, Integer> stub = decomposePos(position);
		return stub.first.getItem(stub.second);
	}

	@Override
	public long getItemId(int position) {
		Pair<BaseAdapter, Integer> stub = decomposePos(position);
		return stub.first.getItemId(stub.second);
	}

	@Override
	public boolean isEnabled(int position) {
		Pair<BaseAdapter, Integer> stub = decomposePos(position);
		return stub.first.isEnabled(stub.second);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Pair<BaseAdapter, Integer> stub = decomposePos(position);
		return stub.first.getView(stub.second, convertView, parent);
	}

	/**
	 * Example: with children of 3 and 2 rows, position 4 yields (B, 1). A negative position is
	 * returned unchanged against the first child.
	 */
	public Pair<BaseAdapter, Integer> decomposePos(int position) {
		for (BaseAdapter adapter : adapters) {
			if (position < adapter.getCount()) {
				return Pair.create(adapter, position);
			}
			position -= adapter.getCount();
		}

		throw new IllegalStateException("Should not reach here!");
	}
}
