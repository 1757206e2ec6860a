/*
 * Shows one custom table of a work order as an editable form and posts the edited values back.
 * onCreate reads the work order code, table name, caption and write-access flag from the intent
 * extras, then starts GetCustomTableData, which fetches the column list in the background. On
 * success, BuildLayoutAndBindData adds one table row per column and tags each input view with its
 * column name. The save menu item runs ValidateAndSaveData, which finds the views again by those
 * tags and writes their values into the same column objects. Only when no mandatory or format
 * errors were found does it start PostCustomTableData.
 */
package evremex.Android.WorkOrder.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.workorder.WorkOrderCustomTableColumnData;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;
import evremex.Android.WorkOrder.webservice.WorkOrderCustomTableDataFetchWS;
import evremex.Android.WorkOrder.webservice.WorkOrderCustomTableDataPostWS;

public class CustomTableActivity extends BaseActivity {

	/**
	 * Tag used for Log.e when building the options menu fails.
	 */
	private static final String LOG_TAG = "CustomTableActivity";

	/**
	 * Registered in onStart and unregistered in onStop, so it only receives broadcasts while the
	 * activity is visible.
	 */
	private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver =
			new WorkOrderFirebaseMessagingBroadcastReceiver(CustomTableActivity.this);

	/**
	 * Keys of the launching intent's extras; onCreate reads them together with the "WOCODE" key.
	 */
	private static final String ARGS_TABLENAME = "TableName";
	private static final String ARGS_TABLECAPTION = "TableCaption";
	private static final String ARGS_READWRITEACCES = "ReadWriteAccess";

	private String mWOCode;
	private String mTableName;
	private String mTableCaption;
	/**
	 * Stays false when there are no extras or the flag is missing, which hides the save item and
	 * disables every input.
	 */
	private boolean mReadWriteAccess;

	/**
	 * Set only by a fetch that returns Ok; while it is null, ValidateAndSaveData returns without
	 * doing anything.
	 */
	private ArrayList<WorkOrderCustomTableColumnData> mCustomTableData;
	/**
	 * Every generated row is added here, and all findViewWithTag lookups search this layout.
	 */
	private TableLayout parentTable;
	/**
	 * Shared by all date fields: each dialog opens on this date and onDateSet overwrites it, so
	 * the next dialog opens on the last date picked in any field.
	 */
	private Calendar myCalendar = Calendar.getInstance();

	/**
	 * Pattern of the dates exchanged with the service: month/day/year with a 12-hour time and
	 * AM/PM marker. Locale.US keeps the markers in English on any device.
	 */
	private SimpleDateFormat serverDateFormat;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.custom_table);

			serverDateFormat = new SimpleDateFormat ("MM/dd/yyyy hh:mm:ss aa", Locale.US);

			parentTable = findViewById(R.id.tblPage);

			// Without extras the method returns before the fetch, so the table stays empty.
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				return;
			}

			mWOCode = extras.getString("WOCODE");
			mTableName = extras.getString(ARGS_TABLENAME);
			mTableCaption = extras.getString(ARGS_TABLECAPTION);
			mReadWriteAccess = extras.getBoolean(ARGS_READWRITEACCES);

			String currentTitle = getResources().getString(R.string.sort_by_wo) + mWOCode + " (" + mTableCaption + ")";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setTitle(currentTitle);
			}
			// Started last because doInBackground reads mWOCode and mTableName, which must already
			// be set.
			new GetCustomTableData().execute();
		} catch (Exception e) {
			Common.getSimpleAlertDialog(CustomTableActivity.this, getResources().getString(R.string.error), e.toString()).show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The filter action must match the one used by whoever sends these local broadcasts.
		LocalBroadcastManager
				.getInstance(CustomTableActivity.this)
				.registerReceiver(mBroadcastReceiver,
						new IntentFilter("current_activity_intent_filter"));
	}

	@Override
	protected void onStop() {
		// Unregistered before super.onStop so no broadcast is delivered to a stopped activity.
		LocalBroadcastManager.getInstance(CustomTableActivity.this).unregisterReceiver(mBroadcastReceiver);
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		try {
			// Inflate the menu; this adds items to the action bar if it is present.
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.custom_table_menu, menu);
		} catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(CustomTableActivity.this, getResources().getString(R.string.error), e.toString()).show();
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		try {

			//Hiding Save Data if has no readwrite access
			if (!mReadWriteAccess) {
				menu.removeItem(R.id.save_data);
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(CustomTableActivity.this, getResources().getString(R.string.error), e.toString()).show();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.save_data:
				ValidateAndSaveData();
				return true;
			default:
				// Returning false lets other handlers process items this activity does not know.
				return false;
		}
	}

	/**
	 * Runs the fetch off the UI thread between a progress dialog shown in onPreExecute and a
	 * result dispatch in onPostExecute. An AsyncTask instance runs only once, so each retry
	 * creates a new one.
	 */
	private class GetCustomTableData extends AsyncTask<Void, String, BaseWebServiceClass.ResponseResult> {
		private ProgressDialog progressDialog;
		private WorkOrderCustomTableDataFetchWS mCustomDataWS;

		public GetCustomTableData() {
			progressDialog = new ProgressDialog(CustomTableActivity.this);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.fetching_data));
			progressDialog.show();
		}

		@Override
		protected BaseWebServiceClass.ResponseResult doInBackground(final Void... arg0) {
			BaseWebServiceClass.ResponseResult result;
			try {

				mCustomDataWS = new WorkOrderCustomTableDataFetchWS(CustomTableActivity.this, mWOCode, mTableName);
				result = mCustomDataWS.SendWebServiceRequest();

				// Any other result leaves mCustomTableData unchanged.
				if (result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
					mCustomTableData = mCustomDataWS.getCustomTableData();
				}
			} catch (Exception e) {
				// Exceptions become an ApplicationError result, so onPostExecute reports them
				// through the same generic error dialog.
				result = new BaseWebServiceClass.ResponseResult(BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index(), e.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(final BaseWebServiceClass.ResponseResult result) {
			// The progress dialog is closed before any result dialog is shown.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			try {
				if (result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()) {
					Common.getInvalidLoginAlertDialog(CustomTableActivity.this).show();
				} else if (result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()) {
					// If the user accepts the certificate, GetCustomTableDataCallback runs the
					// fetch again.
					Common.getInvalidCertificateAlertDialog(CustomTableActivity.this, GetCustomTableDataCallback).show();
				} else if (result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
					BuildLayoutAndBindData();
				} else {
					Common.getSimpleAlertDialog(CustomTableActivity.this, getResources().getString(R.string.error), result.getMessage()).show();
				}
			} catch (Exception e) {
				Common.getSimpleAlertDialog(CustomTableActivity.this, getResources().getString(R.string.error), e.toString()).show();
			}
		}
	}

	/**
	 * Starts a fresh fetch task after the certificate is accepted.
	 */
	private Common.OnInvalidCertificateAcceptance GetCustomTableDataCallback = new Common.OnInvalidCertificateAcceptance() {
		@Override
		public void accepted() {
			new GetCustomTableData().execute();
		}
	};

	/**
	 * Builds each row in list order: a heading row shows only the caption, and any other row shows
	 * a caption label plus an input chosen by column type. The column name set as the view tag
	 * links each input to ValidateAndSaveData and to the date listener. A column type not handled
	 * here gets a label only.
	 */
	private void BuildLayoutAndBindData() {

		TableRow tr;
		int columnLength;
		LayoutInflater mLayoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (WorkOrderCustomTableColumnData columnData : mCustomTableData) {
			if (columnData.getDisplayType().equalsIgnoreCase("heading")) {
				tr = (TableRow) mLayoutInflater.inflate(R.layout.custom_tablerow_heading, null);
				// Takes the first child of the inflated heading row as its caption TextView.
				TextView tvText = (TextView) tr.getVirtualChildAt(0);
				tvText.setText(columnData.getColumnCaption());
			} else {
				tr = new TableRow(this);
				final TextView tvText = new TextView(this);
				tvText.setText(columnData.getColumnCaption());
				// Below API 23 only the Context-taking setTextAppearance overload exists.
				if (Build.VERSION.SDK_INT < 23) {
					tvText.setTextAppearance(getApplicationContext(), R.style.label_margined_lgrav_end);
				} else {
					tvText.setTextAppearance(R.style.label_margined_lgrav_end);
				}
				tvText.setMinWidth(200);
				tvText.setMaxWidth(350);
				tr.addView(tvText);

				columnLength = columnData.getColumnLength();
				InputFilter[] FilterArray = new InputFilter[1];
				// Caps input at the column length. The filters are set before setText, so a longer
				// stored value is also cut to that length when shown.
				FilterArray[0] = new InputFilter.LengthFilter(columnLength);

				switch (columnData.getColumnType()) {
					case "TEXT":
						EditText edtText = (EditText) mLayoutInflater.inflate(R.layout.custom_edit_text, null);
						edtText.setTag(columnData.getColumnName());
						if (columnData.getColumnIsMandatory()) {
							edtText.setBackground(getDrawable(R.drawable.edit_text_mandatory));
						}
						// An input is editable only when the column is not read-only and the user
						// has write access.
						if (columnData.getIsReadOnly() || !mReadWriteAccess) {
							edtText.setEnabled(false);
						}
						edtText.setFilters(FilterArray);
						edtText.setText(columnData.getColumnValue());
						tr.addView(edtText);
						break;
					// MONEY and NUM use the same custom_edit_money layout; INT uses
					// custom_edit_num.
					case "MONEY":
						EditText mText = (EditText) mLayoutInflater.inflate(R.layout.custom_edit_money, null);
						mText.setTag(columnData.getColumnName());
						if (columnData.getColumnIsMandatory()) {
							mText.setBackground(getDrawable(R.drawable.edit_text_mandatory));
						}
						if (columnData.getIsReadOnly() || !mReadWriteAccess) {
							mText.setEnabled(false);
						}
						mText.setFilters(FilterArray);
						mText.setText(columnData.getColumnValue());
						tr.addView(mText);
						break;
					case "NUM":
						EditText nmText = (EditText) mLayoutInflater.inflate(R.layout.custom_edit_money, null);
						nmText.setTag(columnData.getColumnName());
						if (columnData.getColumnIsMandatory()) {
							nmText.setBackground(getDrawable(R.drawable.edit_text_mandatory));
						}
						if (columnData.getIsReadOnly() || !mReadWriteAccess) {
							nmText.setEnabled(false);
						}
						nmText.setFilters(FilterArray);
						nmText.setText(columnData.getColumnValue());
						tr.addView(nmText);
						break;
					case "INT":
						EditText intEdit = (EditText) mLayoutInflater.inflate(R.layout.custom_edit_num, null);
						intEdit.setTag(columnData.getColumnName());
						if (columnData.getColumnIsMandatory()) {
							intEdit.setBackground(getDrawable(R.drawable.edit_text_mandatory));
						}
						if (columnData.getIsReadOnly() || !mReadWriteAccess) {
							intEdit.setEnabled(false);
						}
						intEdit.setFilters(FilterArray);
						intEdit.setText(columnData.getColumnValue());
						tr.addView(intEdit);
						break;
					case "DATE":
						LinearLayout llDate = new LinearLayout(this);
						// The tag goes on the EditText, not on the wrapping LinearLayout, so
						// findViewWithTag still returns an EditText for DATE columns.
						final EditText tvDate = (EditText) mLayoutInflater.inflate(R.layout.custom_edit_date, null);
						tvDate.setTag(columnData.getColumnName());

						// Always added next to the field, but it gets its "X" text and clear
						// action only when the field is editable; otherwise it stays empty.
						final TextView imgClear = new TextView(this);

						if (columnData.getColumnIsMandatory()) {
							tvDate.setBackground(getDrawable(R.drawable.edit_text_mandatory));
						}
						if (!columnData.getIsReadOnly() && mReadWriteAccess) {
							tvDate.setClickable(true);

							final String currentTag = columnData.getColumnName();

							tvDate.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Records which field this dialog belongs to, because all
									// dialogs share myDateListener.
									mCurrentDatePicker = currentTag;
									new DatePickerDialog(CustomTableActivity.this,
											android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar,
											myDateListener, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
											myCalendar.get(Calendar.DAY_OF_MONTH)).show();

								}
							});

							imgClear.setText("  X  ");
							imgClear.setTextColor(getResources().getColor(R.color.tabBGUnselectedGradientEnd));
							imgClear.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Clearing leaves an empty string, which validation reports as
									// missing when the column is mandatory.
									tvDate.setText("");
								}
							});
						}
						llDate.addView(tvDate);
						llDate.addView(imgClear);

						// Converts the stored server-format value to the device's short date
						// format; if parsing fails, the stack trace is printed and the field stays
						// empty.
						if (columnData.getColumnValue() != null && !columnData.getColumnValue().equals("")) {
							try {
								Date date = serverDateFormat.parse(columnData.getColumnValue());
								tvDate.setText(java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(date));
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						tr.addView(llDate);
						break;
					case "LIST":
						Spinner listSpinner = new Spinner(this);
						listSpinner.setTag(columnData.getColumnName());
						listSpinner.setBackgroundResource(R.drawable.dropdown_default);
						if (columnData.getColumnIsMandatory()) {
							// Replaces the default dropdown background set just above.
							listSpinner.setBackgroundResource(R.drawable.dropdown_required);
						}
						if (columnData.getIsReadOnly() || !mReadWriteAccess) {
							listSpinner.setEnabled(false);
						}
						ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
						listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						listSpinner.setAdapter(listAdapter);
						// Options are separated by '^', which is escaped because split takes a
						// regex. For example, "A^B^C" gives three entries, and "A^B^" gives two
						// because trailing empty strings are dropped.
						String[] listValues = columnData.getListOptions().split("\\^");
						if (listValues != null) {
							for (int i = 0; i < listValues.length; i++) {
								listAdapter.add(listValues[i]);
							}
						}
						// Selects the adapter entry equal to the stored value.
						listSpinner.setSelection(listAdapter.getPosition(columnData.getColumnValue()));
						tr.addView(listSpinner);
						break;
				}
			}
			parentTable.addView(tr);
		}
	}

	/**
	 * Walks mCustomTableData in order, reads each input back by its column-name tag, validates it
	 * by column type and stores the value in the same column object. It posts the updated list
	 * only when both error lists are empty; otherwise it shows every error in one dialog.
	 */
	private void ValidateAndSaveData() {
		try {
			ArrayList<WorkOrderCustomTableColumnData> updData = new ArrayList<>();
			ArrayList<String> errMand = new ArrayList<>();
			ArrayList<String> invalidDataError = new ArrayList<>();
			EditText etValue;

			StringBuilder sb = new StringBuilder();

			if (mCustomTableData == null) {
				return;
			}
			if (!mCustomTableData.isEmpty()) {
				for (WorkOrderCustomTableColumnData columnData : mCustomTableData) {
					// Heading rows have no input and are not sent.
					if (columnData.getDisplayType().equalsIgnoreCase("heading")) {
						continue;
					}

					// Stays -1 for a type not listed in the mapping below, so that value skips
					// validation.
					int intType = -1;

					String currentData = "";
					switch (columnData.getColumnType()) {
						case "LIST":
							Spinner spinner = (Spinner) parentTable.findViewWithTag(columnData.getColumnName());
							currentData = (String) spinner.getSelectedItem();
							columnData.setColumnValue(currentData);
							if (columnData.getColumnIsMandatory()) {
								// A mandatory list counts as missing only when the selected option
								// is the empty string.
								if (currentData.equals("")) {
									errMand.add(columnData.getColumnCaption());
								}
							}
							break;
						default:
							etValue = (EditText) parentTable.findViewWithTag(columnData.getColumnName());
							currentData = String.valueOf(etValue.getText());

							if (columnData.getColumnIsMandatory()) {
								// An empty mandatory field is recorded and stored as empty, and
								// the break leaves the outer switch, so type checks are skipped.
								// The column is still added to updData.
								if (currentData.equals("")) {
									errMand.add(columnData.getColumnCaption());
									columnData.setColumnValue(currentData);
									break;
								}
							}

							switch (columnData.getColumnType()) {
								case "TEXT":
									intType = 0;
									break;
								case "INT":
									intType = 1;
									break;
								case "NUM":
									intType = 2;
									break;
								case "MONEY":
									intType = 3;
									break;
								case "DATE":
									intType = 4;
									break;
							}

							switch (intType) {
								case 0: /* verify email */
									if (!currentData.equals("")) {
										// Only TEXT columns whose display type is Email get the
										// address pattern check; an empty value is never checked.
										if (columnData.getDisplayType().equalsIgnoreCase("Email")) {
											if (!currentData.matches("^.+\\@(\\[?)[a-zA-Z0-9\\-\\.]+\\.([A-Za-z][a-zA-Z0-9\\-]{0,61}[A-Za-z]{1})(\\]?)$")) {
												invalidDataError.add(columnData.getColumnCaption());
											}
										}
									}
									break;

								case 1: /* verify integer */
									try {
										if (!currentData.equals("")) {
											// Fails for anything outside int syntax or range, for
											// example "12.5" or "3000000000".
											Integer.parseInt(currentData);
										}
									} catch (Exception e) {
										invalidDataError.add(columnData.getColumnCaption());
									}
									break;

								case 2: /* verify double */
								case 3: /* verify money */
									try {
										if (!currentData.equals("")) {
											Double testData = Double.parseDouble(currentData);

											//verify Total digits after decimal point is <= Scale of Column and value is within range
											if (Math.max(0, BigDecimal.valueOf(testData).stripTrailingZeros().scale()) > columnData.getNumberScale() ||
													testData < -9.22337203685477E14 || testData > 9.22337203685477E14) {
												// Caught just below, so range and scale failures are
												// reported the same way as parse failures.
												throw new Exception("Invalid Value");
											}
										}
									} catch (Exception e) {
										invalidDataError.add(columnData.getColumnCaption());
									}
									break;
								case 4: /* verify date*/
									try {
										if (!currentData.equals("")) {
											// The field shows the device's short date, so it is
											// parsed in that format and reformatted for the
											// service; the parsed date is at midnight, so the time
											// part becomes 12:00:00 AM.
											java.text.DateFormat parse = SimpleDateFormat.getDateInstance(java.text.DateFormat.SHORT);
											Date date = parse.parse(currentData);
											currentData = serverDateFormat.format(date);
										}
									} catch (Exception e) {
										invalidDataError.add(columnData.getColumnCaption());
									}
							}
							// DATE values are stored in server format, and all other types as
							// typed. An invalid value is stored too, but it is never posted
							// because the errors block the save.
							columnData.setColumnValue(currentData);
							break;
					}

					updData.add(columnData);
				}
			}

			if (!(errMand.isEmpty() && invalidDataError.isEmpty())) {
				if (!errMand.isEmpty()) {
					sb.append(String.format("%s\n", getString(R.string.mandatory_fields)));

					for (String errString : errMand) {
						sb.append(String.format("- %s\n", errString));
					}
				}
				if (!invalidDataError.isEmpty()) {
					// When there were no mandatory errors, the message starts with a blank line.
					if (sb.length() == 0) {
						sb.append("\n");
					}
					sb.append(String.format("%s\n", getString(R.string.provide_valid_data)));

					for (String errString : invalidDataError) {
						sb.append(String.format("- %s\n", errString));
					}
				}
				Common.getSimpleAlertDialog(CustomTableActivity.this, getResources().getString(R.string.error), sb.toString()).show();

			} else {
				// The list holds the same objects as mCustomTableData, now carrying the edited
				// values.
				new CustomTableActivity.PostCustomTableData(updData).execute();
			}
		} catch (Exception ex) {
			// Also catches failed casts or lookups of the tagged views.
			Common.getSimpleAlertDialog(CustomTableActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}

	/**
	 * Tag of the date field whose dialog was opened last; onDateSet uses it to find the target
	 * EditText.
	 */
	private String mCurrentDatePicker;
	private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
		                      int dayOfMonth) {
			// Updates the shared calendar so later dialogs open on this date.
			myCalendar.set(Calendar.YEAR, year);
			myCalendar.set(Calendar.MONTH, monthOfYear);
			myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			EditText etDate = (EditText) parentTable.findViewWithTag(mCurrentDatePicker);
			Date date = null;
			try {
				// DatePicker months are zero-based, hence the +1. For example, monthOfYear 0 and
				// day 5 build "1/5/<year> 12:00:00 AM", which matches serverDateFormat.
				date = serverDateFormat.parse(String.valueOf(monthOfYear+1) + '/' + dayOfMonth + '/' + String.valueOf(year) + " 12:00:00 AM");
				// Shown in the same short format that BuildLayoutAndBindData uses, so
				// ValidateAndSaveData can parse it back.
				etDate.setText(java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Keeps the validated list so that a certificate retry resends exactly the same data.
	 */
	private class PostCustomTableData extends AsyncTask<Void, String, BaseWebServiceClass.ResponseResult> {
		private ProgressDialog progressDialog;
		private ArrayList<WorkOrderCustomTableColumnData> mUpdatedData;
		private WorkOrderCustomTableDataPostWS mCustomDataPostWS;

		public PostCustomTableData(ArrayList<WorkOrderCustomTableColumnData> updatedData) {
			mUpdatedData = updatedData;
			progressDialog = new ProgressDialog(CustomTableActivity.this);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.posting_data));
			progressDialog.show();
		}

		@Override
		protected BaseWebServiceClass.ResponseResult doInBackground(final Void... arg0) {
			BaseWebServiceClass.ResponseResult result;
			try {
				mCustomDataPostWS = new WorkOrderCustomTableDataPostWS(CustomTableActivity.this, mWOCode, mTableName, mUpdatedData);
				result = mCustomDataPostWS.SendWebServiceRequest();

			} catch (Exception e) {
				// As in the fetch task, exceptions become an ApplicationError result with the
				// exception's message.
				result = new BaseWebServiceClass.ResponseResult(BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index(), e.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(final BaseWebServiceClass.ResponseResult result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()) {
				Common.getInvalidLoginAlertDialog(CustomTableActivity.this).show();
			} else if (result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()) {
				// On acceptance, a new task posts the same list again.
				Common.getInvalidCertificateAlertDialog(CustomTableActivity.this, new Common.OnInvalidCertificateAcceptance() {
					@Override
					public void accepted() {
						new PostCustomTableData(mUpdatedData).execute();
					}
				}).show();
			} else if (result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
				// Success only shows a toast; the form keeps its current values and is not
				// reloaded.
				Toast.makeText(CustomTableActivity.this, getString(R.string.data_posted), Toast.LENGTH_SHORT).show();
			} else {
				Common.getSimpleAlertDialog(CustomTableActivity.this, getResources().getString(R.string.error), result.getMessage()).show();
			}
		}
	}



}
