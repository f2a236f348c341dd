/*
 * Binds rows of a feed-items cursor to RecyclerView rows and reports taps through two listeners.
 * The cursor comes from swapCursor; its count sets the row count, and each bind moves it to the
 * row's position before reading title, pubdate and summary. A tap on the row or on its share view
 * moves the cursor to that row and hands it to the matching listener.
 */
package norrovel.com;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * The feed items of a cursor: each row shows the title, date and summary, and a share button.
 */
public class RssListAdapter extends RecyclerView.Adapter<RssListAdapter.ItemHolder> {

	public interface OnItemClickListener {
		void onItemClicked(Cursor cursor, int position);
	}

	public interface OnShareClickListener {
		void onShareClicked(Cursor cursor, int position);
	}

	private final OnItemClickListener itemClickListener;
	private final OnShareClickListener shareClickListener;
	/**
	 * Null until the first swap; it must carry title, pubdate and summary columns.
	 */
	private Cursor cursor;

	public RssListAdapter(OnItemClickListener itemClickListener, OnShareClickListener shareClickListener) {
		this.itemClickListener = itemClickListener;
		this.shareClickListener = shareClickListener;
	}

	/**
	 * The loader owns the cursor, so the old one is not closed here.
	 */
	public void swapCursor(Cursor cursor) {
		this.cursor = cursor;
		// A full refresh, since nothing tells which rows changed.
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// Zero for a null cursor, so the list is empty before the first load.
		return this.cursor != null ? this.cursor.getCount() : 0;
	}

	@Override
	public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ItemHolder holder, int position) {
		// Each bind moves the shared cursor, so a listener must not rely on its position later.
		this.cursor.moveToPosition(position);
		holder.title.setText(this.cursor.getString(this.cursor.getColumnIndexOrThrow("title")));
		long pubdate = this.cursor.getLong(this.cursor.getColumnIndexOrThrow("pubdate"));
		// pubdate is epoch milliseconds, formatted in the default locale's date-time style.
		holder.date.setText(DateFormat.getDateTimeInstance().format(new Date(pubdate)));
		holder.summary.setText(this.cursor.getString(this.cursor.getColumnIndexOrThrow("summary")));
	}

	class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		final TextView title;
		final TextView date;
		final TextView summary;
		final View share;

		ItemHolder(View view) {
			super(view);
			this.title = view.findViewById(R.id.title);
			this.date = view.findViewById(R.id.date);
			this.summary = view.findViewById(R.id.summary);
			this.share = view.findViewById(R.id.share);
			// One listener serves the row and the share view; onClick tells them apart by view.
			view.setOnClickListener(this);
			this.share.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is NO_POSITION (-1) while a change is pending; moveToPosition
			// then fails and the tap is dropped.
			int position = this.getAdapterPosition();
			if (RssListAdapter.this.cursor == null || !RssListAdapter.this.cursor.moveToPosition(position)) {
				return;
			}
			// The cursor already sits at the tapped row, so listeners can read columns directly.
			if (view == this.share) {
				RssListAdapter.this.shareClickListener.onShareClicked(RssListAdapter.this.cursor, position);
			} else {
				RssListAdapter.this.itemClickListener.onItemClicked(RssListAdapter.this.cursor, position);
			}
		}
	}
}
