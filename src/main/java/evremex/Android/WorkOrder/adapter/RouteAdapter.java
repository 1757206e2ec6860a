/*
 * Displays an ordered work-order route as list rows. The first stop is labelled Start and the last
 * Finish. Each stop between them gets a coloured letter badge and a count of its work orders.
 * Outside edit mode, every row after the first shows the stop's distance and duration and has a
 * map icon that opens driving directions from the previous stop. setRouteData pulls the stop list
 * and the excluded stops from a WorkOrderRoute. The distance unit comes from SecurePreferences or
 * the locale, and setMeasurementType writes it back.
 */
package evremex.Android.WorkOrder.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.PropertyMarker;
import evremex.Android.WorkOrder.data.WorkOrderRoute;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;

public class RouteAdapter extends BaseAdapter {
    /**
     * Miles per kilometre. It is applied after the stored distance is divided by 1000, so 5000
     * becomes 5 km and then 3.11 mi at two decimals.
     */
    private final static double KM_TO_MI_FACTOR = 0.62137;

    private LayoutInflater mInflater;
    private ArrayList<PropertyMarker> mLocationList;
    /**
     * Stops whose badge is drawn green. When the route has a filter key, this list comes from the
     * active date filter.
     */
    private ArrayList<PropertyMarker> mExcludeList;
    private Measurement mMeasurementType;
    private DecimalFormat mDecFormat;
    /**
     * getView reads this route's work-order map and filter key for every middle row.
     */
    WorkOrderRoute mRoute;
    private boolean mEditable;
    private Context mContext;

    private OnMapAppClickListener mMapAppClickListener = null;

    /**
     * Invoked just before the directions activity is started from a row's map icon.
     */
    public interface OnMapAppClickListener {
        public void onMapAppClick();
    }

    public static enum Measurement {
        Miles,
        Kilometers
    }

    private static class ViewHolder {
        TextView addressInfo;
        TextView addressName;
        TextView numWOs;
        TextView letter;
        ImageView map;
        TextView distance;
        TextView duration;
        ImageView dragHandle;
    }

    /**
     * Reads the saved DistanceType first. When it is blank, miles are chosen only for the exact US
     * default locale and kilometres otherwise. A saved value must be a Measurement constant name,
     * because valueOf throws on anything else. The number format is capped at two fraction digits.
     * Rows start non-editable, and the route is loaded last because setRouteData notifies
     * observers.
     */
    public RouteAdapter(Context context, WorkOrderRoute route) throws IOException {
        super();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext  = context;

        String prefMeasType = new SecurePreferences(mContext).getString("DistanceType", "");
        if (prefMeasType.trim().equals("")) {
            mMeasurementType = (Locale.getDefault().equals(Locale.US)) ? Measurement.Miles : Measurement.Kilometers;
        } else {
            mMeasurementType = Measurement.valueOf(prefMeasType);
        }

        mDecFormat = (DecimalFormat) NumberFormat.getNumberInstance();
        mDecFormat.setMaximumFractionDigits(2);

        mEditable = false;

        setRouteData(route);
    }

    /**
     * Set map app listener
     */
    public void setOnMapAppClickListener(OnMapAppClickListener listener) {
        this.mMapAppClickListener = listener;
    }

    /**
     * Sets data for object
     *
     * @param route WorkOrderRoute object
     */
    public void setRouteData(WorkOrderRoute route) {
        // A null route gives empty stop and exclude lists, so the list shows no rows.
        this.mRoute = route;
        if (mRoute != null) {
            mLocationList = route.getRouteList();

            // A non-blank filter key selects a DateFilter from the route's date filter map. A
            // blank key falls back to the route-wide excluded list.
            if (route.getFilterKey() != null && !route.getFilterKey().trim().equals("")) {
                // get only excludes whose filter key matches the string passed
                WorkOrderRoute.DateFilter filter = (WorkOrderRoute.DateFilter) route.getDateFilterHash().get(route.getFilterKey());
                mExcludeList = filter.getExcludedList();
            } else {
                mExcludeList = route.getExcludedList();
            }

        } else {
            mLocationList = new ArrayList<PropertyMarker>();
            mExcludeList  = new ArrayList<PropertyMarker>();
        }

        notifyDataSetChanged();
    }

    /**
     * Set editable
     *
     * @param editable True allow for reordering of {@link PropertyMarker} items, False otherwise.
     */
    public void setEditable(boolean editable) {
        mEditable = editable;
        notifyDataSetChanged();
    }

    /**
     * Sets measurement type
     *
     * @param measurement Measurement Type
     */
    public void setMeasurementType(Measurement measurement) {
        // Saves the choice under the same DistanceType key the constructor reads, so the unit
        // survives a restart. It then redraws so distances switch units.
        mMeasurementType = measurement;
        SecurePreferences.Editor editor = new SecurePreferences(mContext).edit();
        editor.putString("DistanceType", mMeasurementType.name());
        editor.commit();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mLocationList == null) ? 0 : mLocationList.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public PropertyMarker getItem(int position) {
        return (mLocationList != null) ? mLocationList.get(position) : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.route_list_item, parent, false);

            holder = new ViewHolder();
            holder.letter      = (TextView)  convertView.findViewById(R.id.tvLetter);
            holder.addressName = (TextView)  convertView.findViewById(R.id.tvAddressName);
            holder.numWOs      = (TextView)  convertView.findViewById(R.id.tvWONum);
            holder.addressInfo = (TextView)  convertView.findViewById(R.id.tvAddressInfo);
            holder.map         = (ImageView) convertView.findViewById(R.id.mapIcon);
            holder.distance    = (TextView)  convertView.findViewById(R.id.tvDistance);
            holder.duration    = (TextView)  convertView.findViewById(R.id.tvDuration);
            holder.dragHandle  = (ImageView) convertView.findViewById(R.id.drag_sort_handle);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Setting the tag on both fresh and recycled views keeps the holder reachable for the next
        // reuse.
        convertView.setTag(holder);

        final PropertyMarker propMarker = getItem(position);

        // Only the first and last positions count as route endpoints; every stop between them
        // shows its property code.
        if (position == 0) {
            holder.addressName.setText(mContext.getResources().getString(R.string.loc_start));
        } else if (position == mLocationList.size() - 1) {
            holder.addressName.setText(mContext.getResources().getString(R.string.loc_finish));
        } else {
            holder.addressName.setText(propMarker.getPropCode());
        }
        
        // Counts only middle rows. With a filter key, only work orders whose schedule from-date
        // equals the key are counted, so a stop with three orders of which one falls on the
        // filtered date shows 1. Without a key, every mapped order counts.
        int numItems = 0;
        if (position > 0 && position < mLocationList.size() - 1) {

            ArrayList<WorkOrder> woList = (ArrayList<WorkOrder>) mRoute.getPropertyMarkerHash().get(propMarker);

            if (mRoute.getFilterKey() != null && !mRoute.getFilterKey().trim().equals("")) {
                if (woList != null) {
                    for (WorkOrder wo : woList) {
                        if (wo.getScheduleDateTime() != null && wo.getScheduleDateTime().getFromDate() != null && mRoute.getFilterKey() != null && mRoute.getFilterKey().equals(wo.getScheduleDateTime().getFromDate())) {
                            numItems++;
                        }
                    }
                }
            } else {
                numItems = (woList != null) ? woList.size() : 0;
            }

            holder.numWOs.setText(mContext.getResources().getString(R.string.num_wos, numItems));
            holder.letter.setVisibility(View.VISIBLE);

            if (position >= mLocationList.size()) {
                holder.letter.setText("*");
            } else {
                // The letter is 'A' plus (the stop's route index minus one) mod 26: index 1 gives
                // A, index 3 gives C, and index 27 wraps to A. It is reassigned only outside edit
                // mode, so badges keep their letters while stops are dragged. setEditable's redraw
                // renumbers them once editing ends.
                if (!mEditable) {
                    char num = (char) (65 + (((mRoute.getRouteList().indexOf(propMarker) - 1) % 26)));
                    propMarker.setLetterIndex(num);
                }

                // Badge colour rule: red when no work orders were counted, green when the stop is
                // in the excluded list, sky blue otherwise.
                if (numItems > 0) {
                    if (mExcludeList != null && mExcludeList.size() > 0 && mExcludeList.contains(propMarker)) {
                        Common.CompatSetBackground(mContext, holder.letter, R.drawable.cell_round_green);
                    } else {
                        Common.CompatSetBackground(mContext, holder.letter, R.drawable.cell_round_skyblue);
                    }
                } else {
                    Common.CompatSetBackground(mContext, holder.letter, R.drawable.cell_round_red);
                }

                holder.letter.setText(String.valueOf(propMarker.getLetterIndex()));
            }
        } else {
            holder.numWOs.setText("");
            holder.letter.setVisibility(View.INVISIBLE);
        }

        holder.addressInfo.setText(propMarker.getTitle());

        // Row 0 is the start point with no previous stop, so it hides the map, distance and
        // duration. Edit mode hides them too and shows the drag handle instead.
        if (position == 0) {
            holder.dragHandle.setVisibility(View.GONE);
            holder.map.setVisibility(View.INVISIBLE);
            holder.map.setOnClickListener(null);
            holder.distance.setVisibility(View.INVISIBLE);
            holder.duration.setVisibility(View.INVISIBLE);
        } else if (mEditable) {
            holder.map.setVisibility(View.GONE);
            holder.map.setOnClickListener(null);
            holder.distance.setVisibility(View.GONE);
            holder.duration.setVisibility(View.GONE);
            holder.dragHandle.setVisibility(View.VISIBLE);
        } else {
            holder.dragHandle.setVisibility(View.GONE);

            holder.map.setVisibility(View.VISIBLE);

            // Reads the previous and current stops' coordinates into finals, so the click listener
            // routes between the stops of this row's position at bind time.
            final double latSrc = mLocationList.get(position-1).getLatLng().latitude;
            final double lngSrc = mLocationList.get(position-1).getLatLng().longitude;
            final double latDest = mLocationList.get(position).getLatLng().latitude;
            final double lngDest = mLocationList.get(position).getLatLng().longitude;

            holder.map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Builds a driving-directions query from the two coordinate pairs and pins
                        // the intent to the Google Maps activity. If that activity can't be
                        // started, the exception is logged and shown in an alert dialog.
                        String mapUri = "http://maps.google.com/maps?saddr=" + latSrc + "," + lngSrc + "&daddr=" + latDest + "," + lngDest + "&mode=driving";
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mapUri));
                        intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");

                        if (mMapAppClickListener != null) {
                            mMapAppClickListener.onMapAppClick();
                        }

                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        Log.e("evremex.Android.WorkOrder", "Error", e);
                        Common.getSimpleAlertDialog(mContext, mContext.getResources().getString(R.string.error), e.toString()).show();
                    }
                }
            });

            holder.distance.setVisibility(View.VISIBLE);
            holder.duration.setVisibility(View.VISIBLE);

            // The stored distance divided by 1000 gives kilometres, and miles multiply that by
            // KM_TO_MI_FACTOR. For example, 8000 shows 8 km or 4.97 mi.
            switch (mMeasurementType) {
                case Miles:
                    holder.distance.setText(mContext.getResources().getString(R.string.distance_mi, mDecFormat.format((propMarker.getDistance() / 1000) * KM_TO_MI_FACTOR)));
                    break;
                case Kilometers:
                    holder.distance.setText(mContext.getResources().getString(R.string.distance_km, mDecFormat.format(propMarker.getDistance() / 1000)));
                    break;
                default:
                    break;
            }

            // Durations of zero or less leave the field blank.
            if (propMarker.getDuration() > 0) {
                holder.duration.setText(toShortFormatTime((long)propMarker.getDuration()));
            } else {
                holder.duration.setText("");
            }
        }

        return convertView;
    }

    /**
     * Formats a duration as its hours and minutes parts
     * @param waitSeconds total duration in seconds
     * @return formatted string value
     */
    private String toShortFormatTime(long waitSeconds) {
        StringBuilder formatted = new StringBuilder();
        long hours = waitSeconds / 3600;
        if (hours > 0) {
            formatted.append(mContext.getString(R.string.duration_hrs, hours));
        }

        // Takes the seconds left after whole hours and truncates them to minutes. For 3725 s, that
        // is 1 hour and 125 s, shown as the hours text followed by 2 minutes. Leftover seconds are
        // dropped, so anything under 60 s yields an empty string.
        long minutes = waitSeconds % 3600 / 60;

        if (minutes > 0) {
            formatted.append(mContext.getString(R.string.duration_min, minutes));
        }

        return formatted.toString();
    }
}
