/*
 * Offers the upgrade choices: three buttons each open UpgradeWebActivity for a result, passing a
 * fixed term string ("CODE", "MONTHLY" or "YEARLY") under UpgradeWebActivity.TERM, while a list
 * below is filled by UpgradeExpandableListAdapter. However the web screen ends, onActivityResult
 * then closes this screen as well.
 */
package me.disconnect.pro.ux.upgrade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import me.disconnect.pro.R;

public class UpgradeActivity extends Activity {

    private static final int WEB_ACTIVITY_RESULT = 0;

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        setContentView(R.layout.upgrade_page_layout);
        // Enabling the home button is what lets android.R.id.home reach onOptionsItemSelected,
        // where it simply finishes.
        getActionBar().setHomeButtonEnabled(true);

        View code_button = findViewById(R.id.code_button);
        code_button.setOnClickListener(new WebButtonListener("CODE"));

        View monthly_button = findViewById(R.id.monthly_button);
        monthly_button.setOnClickListener(new WebButtonListener("MONTHLY"));

        View yearly_button = findViewById(R.id.yearly_button);
        yearly_button.setOnClickListener(new WebButtonListener("YEARLY"));

        ListView upgradeInfoListView = (ListView) findViewById(R.id.upgrade_info_list);
        UpgradeExpandableListAdapter adapter = new UpgradeExpandableListAdapter(this);
        upgradeInfoListView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                rc = true;
                break;
            default:
                rc = super.onOptionsItemSelected(item);
        }
        return rc;
    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        super.onActivityResult(aRequestCode, aResultCode, aData);
        // Neither the request code nor the result code is checked, so a cancel, a back press or a
        // completed page all close this screen.
        finish();
    }

    /**
     * One instance per button; its term is fixed at construction and sent unchanged on every
     * click.
     */
    private class WebButtonListener implements View.OnClickListener {

        private String mUpgradeType;

        public WebButtonListener(String aUpgradeType) {
            mUpgradeType = aUpgradeType;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(UpgradeActivity.this, UpgradeWebActivity.class);
            intent.putExtra(UpgradeWebActivity.TERM, mUpgradeType);
            startActivityForResult(intent, WEB_ACTIVITY_RESULT);
        }
    }
}
