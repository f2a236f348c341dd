/*
 * Lists a cursor's rows in a vertical RecyclerView through an RssListAdapter that is built once
 * the layout is set.
 */
package norrovel.com;

import android.database.Cursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A screen that lists a cursor's rows, with the screen as the listener of the row taps and share buttons.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {

	private RssListAdapter adapter;

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.recycler_main);
		// The subclass must implement both listener interfaces, or this cast throws
		// ClassCastException during onCreate.
		this.adapter = new RssListAdapter((RssListAdapter.OnItemClickListener) this, (RssListAdapter.OnShareClickListener) this);
		RecyclerView list = this.findViewById(R.id.list);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(this.adapter);
	}

	/**
	 * The adapter exists only after onCreate has called setContentView.
	 */
	protected void swapCursor(Cursor cursor) {
		this.adapter.swapCursor(cursor);
	}
}
