package com.ixlerel.dev17782.app801295;

/**
 * Base of the dashboard screens; it adds nothing to AndromoActivity.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
