/*
 * Builds a title bar by inflating a layout resource into this LinearLayout and keeping references
 * to its progress bar, title text, text button and three image buttons. Callers set the title and
 * click listeners and reveal buttons through the public methods. No method here hides a button
 * again, so each button starts with whatever visibility the layout declares, and only the progress
 * bar can be toggled both ways.
 */
package evremex.Android.WorkOrder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import evremex.Android.WorkOrder.R;

public class WorkOrderTitleBarWidget extends LinearLayout {

	private ProgressBar _pb;
	private TextView _title;
	private Button _button;
	private ImageButton _routeButton;
	private ImageButton _sortButton;
	private ImageButton _searchButton;

	/**
	 * Used when the widget is inflated from XML. Both constructors end in init, so the child views
	 * exist before any setter is called.
	 */
	public WorkOrderTitleBarWidget(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		init();
	}

	public WorkOrderTitleBarWidget(Context context) {
		super(context);
		init();
	}

	/**
	 * The layout is inflated with a null root, so its own root layout params are ignored, and
	 * addView then attaches it with full width and content height. If an id is absent from the
	 * layout, findViewById returns null and the matching setter throws a NullPointerException when
	 * called.
	 */
	private void init() {
		View view = inflate(getContext(), R.layout.titlebar, null);

		_pb = (ProgressBar) view.findViewById(R.id.pbAutoSync);

		_title = (TextView) view.findViewById(R.id.tvWorkOrderTitle);

		_button = (Button) view.findViewById(R.id.btnTitlebarSave);

		_routeButton = (ImageButton) view.findViewById(R.id.actionbar_route);
		_searchButton = (ImageButton) view.findViewById(R.id.actionbar_search);
		_sortButton = (ImageButton) view.findViewById(R.id.actionbar_sort);

		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	public void setTitle(String title) {
		_title.setText(title);
	}
	
	public void showProgressBar() {
		_pb.setVisibility(View.VISIBLE);
	}
	
	public void hideProgressBar() {
		// INVISIBLE keeps the bar's space in the row, so the other children keep their positions
		// while sync progress toggles.
		_pb.setVisibility(View.INVISIBLE);
	}
	
	public void showButton() {
		_button.setVisibility(View.VISIBLE);
	}
	
	public void setButtonOnClickListener(View.OnClickListener listener) {
		_button.setOnClickListener(listener);
	}

	public void setButtonLabel(String label) {
		_button.setText(label);
	}

	public void showRouteButton() {
		_routeButton.setVisibility(View.VISIBLE);
	}
	public void showSortButton() {
		_sortButton.setVisibility(View.VISIBLE);
	}
	public void showSearchButton() {
		_searchButton.setVisibility(View.VISIBLE);
	}
	
	public void setRouteButtonButtonOnClickListener(View.OnClickListener listener) {
		_routeButton.setOnClickListener(listener);
	}
	public void setSortButtonButtonOnClickListener(View.OnClickListener listener) {
		_sortButton.setOnClickListener(listener);
	}
	public void setSearchButtonButtonOnClickListener(View.OnClickListener listener) {
		_searchButton.setOnClickListener(listener);
	}
	
}
