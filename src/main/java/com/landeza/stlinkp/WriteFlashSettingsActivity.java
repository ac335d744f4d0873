/*
 * Lists the write-flash options from the CWriteFlashSettings singleton as checkboxes, one row per
 * setting. Each click writes the new state straight into the settings by id, so Apply and Cancel
 * only report a result code to the caller and close the screen.
 */
package com.landeza.stlinkp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;

public class WriteFlashSettingsActivity extends Activity
{
	private Button mBtApply, mBtCancel;
	private ListView mLvSettings;
	private CWriteFlashSettings mWriteFlashSettings;
	private CConfigListAdapter mConfigListAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_flash_settings);
		
		mWriteFlashSettings = CWriteFlashSettings.getInstance();

		mBtApply = (Button)findViewById(R.id.btApply);
		mBtCancel = (Button)findViewById(R.id.btCancel);
		mBtApply.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		mBtCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		mLvSettings = (ListView)findViewById(R.id.lvSettings);
		mConfigListAdapter = new CConfigListAdapter(mWriteFlashSettings.getList());
		mLvSettings.setAdapter(mConfigListAdapter);
	}
	
	public class CConfigListAdapter extends ArrayAdapter<CWriteFlashSettings.CSetting>
	{
		/**
		 * One listener serves every row; it finds the setting through the id stored in the
		 * checkbox tag, not through the row position.
		 */
		private View.OnClickListener mOnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				CheckBox cb = (CheckBox)v;
				int id = ((Integer)(cb.getTag())).intValue();
				mWriteFlashSettings.setValueById(id, cb.isChecked());
			}
		};
		
		public CConfigListAdapter(ArrayList<CWriteFlashSettings.CSetting> settings)
		{
			super(WriteFlashSettingsActivity.this, 0, settings);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are recycled, so the text, checked state, tag and listener are all reassigned
			// on every bind to drop the previous row's values.
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.item_config, null);
			}
			
			CWriteFlashSettings.CSetting settings = getItem(position);
			
			CheckBox cb = (CheckBox)convertView.findViewById(R.id.cbConfig);
			cb.setText(settings.getName());
			cb.setChecked(settings.getValue());
			cb.setTag(settings.getId());
			cb.setOnClickListener(mOnClickListener);
			
			return convertView;
		}
	}
}
