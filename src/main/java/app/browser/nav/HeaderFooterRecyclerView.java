/*
 * A RecyclerView that always installs a HeaderFooterAdapter, wrapping any plain adapter passed to
 * setAdapter. Its header and footer methods forward to that wrapper. An observer on the inner
 * adapter relays each change to the wrapper, with positions shifted by the header count. Header
 * and footer calls made before setAdapter are ignored.
 */
package app.browser.nav;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 通用的镶嵌Header和Footer的RecyclerView
 */
public class HeaderFooterRecyclerView extends RecyclerView
{
	private HeaderFooterAdapter wrapperAdapter;
	private RecyclerView.Adapter innerAdapter;

	public HeaderFooterRecyclerView(Context context)
	{
		super(context);
	}


	/**
	 * 底部增加item
	 *
	 * @param v 视图
	 */
	public void addFooterView(View v)
	{
		if(wrapperAdapter != null) wrapperAdapter.addFooterView(v);
	}

	/**
	 * 底部删除item
	 *
	 * @param v 视图
	 */
	public void removeFooterView(View v)
	{
		if(wrapperAdapter != null) wrapperAdapter.removeFooterView(v);
	}

	/**
	 * 头部增加item
	 *
	 * @param v 视图
	 */
	public void addHeaderView(View v)
	{
		if(wrapperAdapter != null) wrapperAdapter.addHeaderView(v);
	}


	/**
	 * 头部删除item
	 *
	 * @param v 视图
	 */
	public void removeHeaderView(View v)
	{
		if(wrapperAdapter != null) wrapperAdapter.removeHeaderView(v);
	}

	public int getFooterViewsCount()
	{
		// Needs setAdapter first; without a wrapper this throws NullPointerException.
		return wrapperAdapter.getFooterViewsCount();
	}

	public int getHeaderViewsCount()
	{
		return wrapperAdapter.getHeaderViewsCount();
	}

	@Override
	public void setAdapter(Adapter adapter)
	{
		// Unregistering the previous inner adapter stops it from still driving the wrapper after a
		// swap.
		if(innerAdapter != null)
		{
			innerAdapter.unregisterAdapterDataObserver(this.dataObserver);
			innerAdapter = null;
		}

		// A wrapper handed in is observed through the data adapter it wraps.
		innerAdapter = adapter instanceof HeaderFooterAdapter ? ((HeaderFooterAdapter)adapter).wrappedAdapter : adapter;

		if(adapter instanceof HeaderFooterAdapter)
		{
			wrapperAdapter = (HeaderFooterAdapter)adapter;
		}
		else
		{
			// Rows with headers or footers added before now are lost, because a fresh wrapper
			// starts empty.
			wrapperAdapter = new HeaderFooterAdapter(adapter);
		}
		super.setAdapter(wrapperAdapter);
		// Registered only after the wrapper is installed, since the observer sends its calls
		// through wrapperAdapter.
		innerAdapter.registerAdapterDataObserver(dataObserver);
		// The span lookup is applied only now, so a grid layout manager must be set before
		// setAdapter for headers to span full rows.
		wrapperAdapter.applyGridSpan(this);
	}


	/**
	 * Relays the inner adapter's changes to the wrapper, at the rows after the headers. This is
	 * skipped when the inner adapter is the wrapper itself, so it never notifies itself.
	 */
	private RecyclerView.AdapterDataObserver dataObserver = new AdapterDataObserver()
	{
		@Override
		public void onChanged() {
			if(innerAdapter == null) return;
			if(wrapperAdapter != innerAdapter) wrapperAdapter.notifyDataSetChanged();
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount) {
			if(innerAdapter == null) return;
			// With 2 headers, a change at inner position 0 for 3 items becomes wrapper positions 2
			// to 4.
			if(wrapperAdapter != innerAdapter) wrapperAdapter.notifyItemRangeChanged(positionStart + wrapperAdapter.getHeaderViewsCount(), itemCount);
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			if(innerAdapter == null) return;
			if(wrapperAdapter != innerAdapter) wrapperAdapter.notifyItemRangeInserted(positionStart + wrapperAdapter.getHeaderViewsCount(), itemCount);
		}

		@Override
		public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
			if(innerAdapter == null) return;
			// Both ends are shifted; with 1 header, a move from 3 to 5 becomes a move from 4 to 6.
			if(wrapperAdapter != innerAdapter) wrapperAdapter.notifyItemMoved(fromPosition + wrapperAdapter.getHeaderViewsCount(), toPosition + wrapperAdapter.getHeaderViewsCount());
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			if(innerAdapter == null) return;
			if(wrapperAdapter != innerAdapter) wrapperAdapter.notifyItemRangeRemoved(positionStart + wrapperAdapter.getHeaderViewsCount(), itemCount);
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
			if(innerAdapter == null) return;
			if(wrapperAdapter != innerAdapter) wrapperAdapter.notifyItemRangeChanged(positionStart + wrapperAdapter.getHeaderViewsCount(), itemCount, payload);
		}
	};
}
