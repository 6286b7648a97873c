/*
 * Builds an activity's other-games screen from catalog categories. Each category becomes one
 * inflated block with its title. Inside each block there is one row per application, and tapping a
 * row opens that application's market page. The activity must already show the layout that holds
 * the top and other_games_list views.
 */
package com.taldetor.android.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldetor.android.R;
import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.ApplicationSubCatalog;
import com.taldetor.android.util.NetUtils;

import java.util.List;

/**
 * Fills si_common_othergames_layout with the catalog: each category's name and its applications;
 * a tap on an application opens its market page.
 */
public class OtherGamesViewHelper {

	private final Activity activity;

	public OtherGamesViewHelper(Activity activity) {
		this.activity = activity;
	}

	public void applyFonts() {
		((TextView) activity.findViewById(R.id.top)).setTypeface(Typeface.DEFAULT_BOLD);
	}

	public void initView(List<ApplicationSubCatalog> categories) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewGroup list = (ViewGroup) activity.findViewById(R.id.other_games_list);
		for (ApplicationSubCatalog category : categories) {
			// Inflating with the list as parent and attachToRoot false gives the view the parent's
			// layout params without adding it; addView below adds it once it is filled.
			View categoryView = inflater.inflate(R.layout.si_common_othergames_list_layout, list, false);
			((TextView) categoryView.findViewById(R.id.si_app_category_title_text_id)).setText(category.getName());
			ViewGroup apps = (ViewGroup) categoryView.findViewById(R.id.si_app_category_list_view);
			for (final Application app : category.getApplications()) {
				View row = inflater.inflate(R.layout.si_common_othergames_row_layout, apps, false);
				((TextView) row.findViewById(R.id.si_app_category_text_id)).setText(app.getName());
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						NetUtils.openUrl(activity, "market://details?id=" + app.getPackageName());
					}
				});
				apps.addView(row);
			}
			// Views are only appended, so a second call shows every category twice.
			list.addView(categoryView);
		}
	}
}
