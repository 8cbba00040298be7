/*
 * Feeds a sticky-header list of schools, where each row's schoolType string ("0", "1", "2" or
 * "-1") picks both its styling and its header group. The constructor and refreshSchoolsList build
 * dataSet in one fixed order: stored current school, type "1" results, type "2" results, then an
 * optional add-school row. That order keeps rows of equal type together, so each header spans one
 * contiguous run. getHeaderId and getHeaderView read the same type, and getView checks rows
 * against currentSchoolId from shared preferences.
 */
package com.lorvanix.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvanix.R;
import com.lorvanix.model.School;
import com.lorvanix.util.SharedPrefsUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SchoolsStickyAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	private Context context;
	private List<School> dataSet;
	private LayoutInflater inflater;
	/**
	 * Read only in the constructor; refreshSchoolsList does not reload it, so getView's bold and
	 * checkmark styling follows the id captured when the adapter was built.
	 */
	private String currentSchoolId = "";
	private String currentSchoolHeaderCaption, collegeHeaderCaption, schoolHeaderCaption;

	public SchoolsStickyAdapter(Context context) {
		dataSet = new ArrayList<School>();
		this.context = context;
		inflater = LayoutInflater.from(context);

		collegeHeaderCaption = context.getString(R.string.select_school_type_college);
		schoolHeaderCaption = context.getString(R.string.select_school_type_hschool);
		currentSchoolHeaderCaption = context.getString(R.string.select_school_type_current);
		currentSchoolId = SharedPrefsUtils.getSchoolZoneId();
		// Add user's current school (if applicable) in 1st position
		addMySchool();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		String headerCaption = "";

		// A recycled header that is not a FrameLayout, such as the bare View returned for type -1,
		// carries no holder tag, so a new header is inflated instead of casting its tag.
		if (convertView == null || !(convertView instanceof FrameLayout)) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.school_list_header, parent, false);
			holder.type = (TextView) convertView.findViewById(R.id.textView);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// set header text by school type: 0 current, 1 college, 2 high school, -1 "add school" entry
		int schoolType = Integer.valueOf(dataSet.get(position).getSchoolType());
		// Integer.valueOf throws NumberFormatException on a non-numeric type, and any number
		// outside these four cases reaches default and gets an empty caption.
		switch (schoolType) {
		case 0:
			headerCaption = currentSchoolHeaderCaption;
			break;
		case 1:
			headerCaption = collegeHeaderCaption;
			break;
		case 2:
			headerCaption = schoolHeaderCaption;
			break;
		case -1:
			// The add-school row gets an empty View with no caption, built fresh each time rather
			// than reusing convertView.
			return new View(parent.getContext());
		default:
			break;
		}
		holder.type.setText(headerCaption);
		return convertView;
	}

	/**
	 * Rows share one header only while adjacent and equal in id, which is why dataSet is built
	 * grouped; types 0,1,1,2 give ids 0,1,1,2 and three headers.
	 */
	@Override
	public long getHeaderId(int position) {
		// headers are grouped by school type
		return Integer.valueOf(dataSet.get(position).getSchoolType());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.school_list_item, parent, false);
			holder.name = (TextView) convertView.findViewById(R.id.textView);
			holder.checkmarkImageView = convertView.findViewById(R.id.checkmarkImageView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(dataSet.get(position).schoolName);
		// Only the row added by addMySchool gets the bold style and checkmark, because it needs
		// both the stored id and type "0"; the same school returned again as type "1" or "2" stays
		// normal. Every branch sets typeface, color and checkmark visibility, since a recycled
		// view keeps the styling of its previous row.
		if (dataSet.get(position).schoolId.equals(currentSchoolId)
				&& dataSet.get(position).getSchoolType().equals("0")) {
			holder.name.setTypeface(null, Typeface.BOLD);
			holder.checkmarkImageView.setVisibility(View.VISIBLE);
			holder.name.setTextColor(context.getResources().getColor(R.color.black));
			// add school text in different color
		} else if (dataSet.get(position).getSchoolType().equals("-1")) {
			holder.name.setTypeface(null, Typeface.ITALIC);
			holder.name.setTextColor(context.getResources().getColor(R.color.school_list_header_text));
			holder.checkmarkImageView.setVisibility(View.GONE);
		} else {
			holder.name.setTypeface(null, Typeface.NORMAL);
			holder.name.setTextColor(context.getResources().getColor(R.color.black));
			holder.checkmarkImageView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Returns the live list itself, so changes made through it reach the screen only after
	 * notifyDataSetChanged.
	 */
	public List<School> getDataSet() {
		return dataSet;
	}

	@Override
	public int getCount() {
		return dataSet.size();
	}

	@Override
	public Object getItem(int position) {
		return dataSet.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id names a row slot, not a school, and shifts whenever the list
		// is rebuilt.
		return position;
	}

	private class HeaderViewHolder {
		TextView type;
	}

	private class ViewHolder {
		TextView name;
		View checkmarkImageView;
	}

	/**
	 * The steps must run in this order to keep header groups contiguous: current school first,
	 * results next, add-school row last. The add-school row is added only when
	 * isSearchByQueryString is true.
	 */
	public void refreshSchoolsList(ArrayList<School> newSchoolList, boolean isSearchByQueryString) {
		dataSet.clear();
		addMySchool();
		orderAndAddSchools(newSchoolList);
		if (isSearchByQueryString) // if user searched, add "add school" box at the end
			addNewSchoolButton();
		notifyDataSetChanged();
	}

	private Comparator<School> schoolComparator = new Comparator<School>() {
		@Override
		public int compare(School lhs, School rhs) {
			int lhsType = Integer.valueOf(lhs.getSchoolType());
			int rhsType = Integer.valueOf(rhs.getSchoolType());
			// Orders by numeric type, then by name with case-sensitive compareTo; (1,"B") comes
			// before (2,"A"), and "Zeta" comes before "alpha" because uppercase sorts first.
			return (lhsType == rhsType) ? lhs.schoolName.compareTo(rhs.schoolName)
					: (lhsType > rhsType) ? 1 : -1;
		}
	};

	private void addMySchool() {
		// add my school to the top of the list (and set the current school type)
		if (SharedPrefsUtils.hasSchool()) {
			School mySchool = SharedPrefsUtils.getSchool();
			// Forcing type "0" puts the stored school under the current-school header and
			// satisfies getView's check for the checkmark row.
			mySchool.setSchoolType("0");
			dataSet.add(mySchool);
		}

	}

	private void addNewSchoolButton() {
		// add "add school" box to the bottom of the list
		School addSchool = new School();
		// Id and type "-1" mark this synthetic row: getView draws it italic in the header color
		// and getHeaderView gives it a blank header.
		addSchool.setSchoolId("-1");
		addSchool.setSchoolType("-1");
		addSchool.setSchoolName(context.getString(R.string.select_school_type_add));
		dataSet.add(addSchool);
	}

	private void orderAndAddSchools(ArrayList<School> result) {
		// A null or empty result adds nothing, leaving only the current school and, if requested,
		// the add-school row.
		if (result != null && !result.isEmpty() && dataSet != null) {
			// separate to colleges and high schools
			ArrayList<School> colleges = new ArrayList<School>();
			ArrayList<School> hschools = new ArrayList<School>();
			// Types other than "1" and "2" are dropped, so no result joins the current-school or
			// add-school groups. Incoming order is kept within each type.
			for (School oneSchool : result)
				if (oneSchool.getSchoolType().equals("1"))
					colleges.add(oneSchool);
				else if (oneSchool.getSchoolType().equals("2"))
					hschools.add(oneSchool);
			
			// add nearby colleges and school to the list
			dataSet.addAll(colleges);
			dataSet.addAll(hschools);
		}
	}

}
