/*
 * Wraps another RecyclerView adapter and orders positions as headers first, then the wrapped
 * items, then footers. Each header or footer view is stored under a view-type key from a static
 * counter that starts at 10000000 or 20000000. getItemViewType returns that key, and
 * onCreateViewHolder maps it back to the stored view. All other types and positions go to the
 * wrapped adapter, shifted past the headers. Header and footer rows are never bound, and in a grid
 * each one spans a full row.
 */
package app.browser.nav;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

/**
 * 通用的头部和底部Adapter
 */
public class HeaderFooterAdapter extends RecyclerView.Adapter<ViewHolder>
{

	/**
	 * Call after the layout manager is set; only a GridLayoutManager is changed. With 3 spans and
	 * 2 headers, positions 0 and 1 span 3 and each item spans 1.
	 */
	public void applyGridSpan(RecyclerView recyclerView) {
		if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
			final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// headers and footers take the whole row
					boolean isHeaderOrFooter = isHeaderPosition(position) || isFooterPosition(position);
					return isHeaderOrFooter ? layoutManager.getSpanCount() : 1;
				}
			});
		}
	}

	/**
	 * BASE KEY of header
	 */
	private static int headerKeyBase = 10000000; 
	/**
	 * BASE KEY of footer
	 */
	private static int footerKeyBase = 20000000; 

	/**
	 * 被包装的Adapter
	 */
	RecyclerView.Adapter wrappedAdapter;

	/**
	 * Keys only grow, and SparseArray keeps keys sorted, so keyAt(position) returns headers in the
	 * order they were added. A wrapped-adapter type equal to a stored key would be taken as a
	 * header or footer.
	 */
	private SparseArray<View> headerViews;
	private SparseArray<View> footerViews;

	public HeaderFooterAdapter(RecyclerView.Adapter wrappedAdapter)
	{
		this.wrappedAdapter = wrappedAdapter;
		this.headerViews = new SparseArray<View>();
		this.footerViews = new SparseArray<View>();
	}

	private ViewHolder wrapView(View v)
	{
		return new ViewHolder(v)
		{
		};
	}

	private boolean isFooterPosition(int pos)
	{
		// With 2 headers and 5 items, positions 7 and up are footers.
		return pos >= (headerViews.size() + wrappedAdapter.getItemCount());
	}

	private boolean isFooterType(int type)
	{
		return footerViews.indexOfKey(type) >= 0;
	}

	private boolean isHeaderPosition(int pos)
	{
		return pos < headerViews.size();
	}

	private boolean isHeaderType(int type)
	{
		return headerViews.indexOfKey(type) >= 0;
	}

	/**
	 * 添加底部的视图
	 */
	public void addFooterView(View footer)
	{
		// A view already present is not added again, but the change is still notified.
		if(footerViews.indexOfValue(footer) < 0)
		{
			footerViews.put(footerKeyBase++, footer);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * 添加头部的视图
	 */
	public void addHeaderView(View header)
	{
		if(headerViews.indexOfValue(header) < 0)
		{
			headerViews.put(headerKeyBase++, header);
		}
		this.notifyDataSetChanged();
	}

	public int getFooterViewsCount()
	{
		return footerViews.size();
	}

	@Override
	public int getItemCount()
	{
		return wrappedAdapter.getItemCount() + headerViews.size() + footerViews.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		if (isHeaderPosition(position))
		{
			return headerViews.keyAt(position);
		}
		else if(isFooterPosition(position))
		{
			// With 2 headers and 5 items, position 8 maps to footer index 8 - 2 - 5 = 1.
			int index = position - headerViews.size() - wrappedAdapter.getItemCount();
			return footerViews.keyAt(index);
		}
		else
		{
			int pos = position - headerViews.size();
			return wrappedAdapter.getItemViewType(pos);
		}
	}

	public int getHeaderViewsCount()
	{
		return headerViews.size();
	}

	/**
	 * 删除底部的视图
	 */
	public void removeFooterView(View footer)
	{
		int index = footerViews.indexOfValue(footer);
		if(index < 0) return;
		// The remaining keys are left as they were, so their order is kept.
		footerViews.removeAt(index);
		this.notifyDataSetChanged();
	}

	/**
	 * 删除头部的视图
	 */
	public void removeHeaderView(View header)
	{
		int index = headerViews.indexOfValue(header);
		if(index < 0) return;
		headerViews.removeAt(index);
		this.notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position)
	{
		// Header and footer views are shown as given and never rebound.
		if(!isHeaderPosition(position) && !isFooterPosition(position))
		{
			int pos = position - this.headerViews.size();
			this.wrappedAdapter.onBindViewHolder(viewHolder, pos);
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		if (isHeaderType(viewType))
		{
			return wrapView(headerViews.get(viewType));
		}
		else if (isFooterType(viewType))
		{
			return wrapView(footerViews.get(viewType));
		}
		else
		{
			return this.wrappedAdapter.onCreateViewHolder(viewGroup, viewType);
		}
	}
}
