/*
 * Abstract dashboard variant that also receives list item clicks.
 */
package com.ixlerel.dev17782.app801295;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
