/*
 * Abstract base that joins the app's activity with list item click handling.
 */
package com.ixlerel.dev17782.app801295;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
