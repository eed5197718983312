/*
 * Feeds the left navigation drawer from a list of MenuItem2 entries, using one row layout that
 * holds both a plain title area and a language panel. Type 2 entries show the language panel,
 * whose English and Vietnamese flags switch the app locale and whose avatar opens a web page; all
 * other entries show only their title. The flag handlers cast the context to MainActivity, close
 * its drawer and ask it to rebuild its menus, so this adapter must be created with a MainActivity.
 */
package dvms.driverplus.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dvms.driverplus.MainActivity;
import dvms.driverplus.R;
import dvms.driverplus.model.MenuItem2;
import dvms.driverplus.util.DriverUtils;

import java.util.List;

public class LeftMenuAdapter extends BaseAdapter {
    private List<MenuItem2> items;
    private Context context;

    public LeftMenuAdapter(Context context, List<MenuItem2> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Replaces the list without refreshing; call notifyDataSetChanged afterwards.
     */
    public void setItems(List<MenuItem2> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private class LeftMenuHolder {
        TextView titleView;
        LinearLayout itemLayout;
        RelativeLayout langLayout;
        ImageView enFlag;
        ImageView vnFlag;
        ImageView avatarView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LeftMenuHolder leftMenuHolder;

        // Every row uses the same layout, so any recycled view already carries a LeftMenuHolder
        // under TAG_HOLDVIEW.
        if (convertView == null) {
        	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_menu_left, null);
            leftMenuHolder = new LeftMenuHolder();
            leftMenuHolder.itemLayout = (LinearLayout)convertView.findViewById(R.id.item_menu_li);
            leftMenuHolder.titleView = (TextView) convertView.findViewById(R.id.item_menu_tv);

            leftMenuHolder.langLayout = (RelativeLayout) convertView.findViewById(R.id.item_menu_rela_lang);
            leftMenuHolder.enFlag = (ImageView)convertView.findViewById(R.id.item_img_en);
            leftMenuHolder.vnFlag = (ImageView)convertView.findViewById(R.id.item_img_vn);
            leftMenuHolder.avatarView = (ImageView)convertView.findViewById(R.id.item_img_avatar);
            convertView.setTag(R.id.TAG_HOLDVIEW, leftMenuHolder);
        } else {
            leftMenuHolder = (LeftMenuHolder) convertView.getTag(R.id.TAG_HOLDVIEW);
        }

        MenuItem2 menuItem = items.get(position);
        // Type 2 is the language selection row
        if(menuItem.getType() == 2) {
        	// Both areas have their visibility set on every bind because a recycled view may last
        	// have shown the other kind of row.
        	leftMenuHolder.itemLayout.setVisibility(View.GONE);
        	leftMenuHolder.langLayout.setVisibility(View.VISIBLE);
        	// Listeners are rebound on each bind; they capture nothing from the position, only the
        	// context.
        	leftMenuHolder.enFlag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DriverUtils.logInfo("Click Eng Land");
					MainActivity mainActivity = (MainActivity)context;
					// The drawer closes first. Then the locale is applied and saved under
					// "language", marked chosen under "is_getlang" so that no later start detects
					// the country over it, and the menus are rebuilt so they show the new strings.
					mainActivity.setDrawerOpen(false, Gravity.START);
        			DriverUtils.setLanguage(mainActivity, "en");
        			DriverUtils.saveSetting(mainActivity, "language", "en");
        			DriverUtils.saveSetting(mainActivity, "is_getlang", "1");
        			mainActivity.refreshMenus();
        			mainActivity.getMainFragmentManager().findFragmentById(R.id.content_frame).getView();
				}
			});
        	
        	leftMenuHolder.vnFlag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DriverUtils.logInfo("click Viet nam");
					MainActivity mainActivity = (MainActivity)context;
					// Same sequence as the English flag, with the "vi" locale.
					mainActivity.setDrawerOpen(false, Gravity.START);
					DriverUtils.setLanguage(mainActivity, "vi");
					DriverUtils.saveSetting(mainActivity, "language", "vi");
					DriverUtils.saveSetting(mainActivity, "is_getlang", "1");
					mainActivity.refreshMenus();
					mainActivity.getMainFragmentManager().findFragmentById(R.id.content_frame).getView();
				}
			});
        	
        	leftMenuHolder.avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens a fixed web address through ACTION_VIEW; startActivity throws
					// ActivityNotFoundException if no installed app handles it.
					Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("http://vendor.example"));
	        		context.startActivity(i);
				}
			});
        	
        } else {
        	leftMenuHolder.itemLayout.setVisibility(View.VISIBLE);
        	// Plain rows hide the language panel and show only the entry's title.
        	leftMenuHolder.langLayout.setVisibility(View.GONE);
        	leftMenuHolder.titleView.setText(menuItem.getTitle());
        }
        return convertView;
    }
}
