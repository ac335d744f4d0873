/*
 * Shows and edits the option bytes held in the shared COptionBytes singleton, then closes with
 * RESULT_OK or RESULT_CANCELED. onCreate looks up every view, attaches the hex keyboard to the two
 * user-data fields and then calls init. init fills the spinners, text fields and check lists from
 * the singleton and hides each group the chip does not support. Every edit handler writes straight
 * into COptionBytes and then calls updateControls, which recomputes the Apply button and the
 * read-out-protection warning. Edits stay in the singleton; apply only validates them and reports
 * the result code.
 */
package com.landeza.stlinkp;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.landeza.hexkeyboardlibrary.CHexKeyboard;

import java.util.ArrayList;

public class OptionByteActivity extends Activity{
    private CHexKeyboard mHexKeyboard;
    private Button mBtApply;
    private Button mBtCancel;
    private Button mBtCheckAll;
    private Button mBtUncheckAll;

    private Spinner mSpROP;
    private Spinner mSpBOR;
    private Spinner mSpBORF;
    private Spinner mSpBORR;
    private Spinner mSpNrstMode;
    private ViewGroup mGbUserData;
    /**
     * Index 0 and 1 match the user-data byte slots and the tag given to each CUserByteWatcher.
     */
    private EditText[] mEdUserData=new EditText[2];
    private ListView mLvUserConf;
    private ListView mLvReadProtection;
    private ViewGroup mGbBOR;
    private ViewGroup mGbBOR2;
    private ViewGroup mGbNrstMode;

    private boolean isRun=false;

    private CWriteProtectListAdapter mWriteProtectAdapter;
    private CConfigListAdapter mConfigAdapter;
    /**
     * The singleton instance, so edits made here outlive this activity.
     */
    private COptionBytes mOptionBytes;

    /**
     * The model is changed first and the adapter is notified after, so the redrawn rows read the
     * new item states.
     */
    private void checkAllWriteProtectPages() {
        mOptionBytes.checkAllWRP();
        mWriteProtectAdapter.notifyDataSetChanged();
        updateControls();
    }

    private void uncheckAllWRiteProtectPages() {
        mOptionBytes.uncheckAllWRP();
        mWriteProtectAdapter.notifyDataSetChanged();
        updateControls();
    }

    /**
     * Apply is enabled only while the model reports a change. For leveled protection, level 2
     * turns the spinner red. If level 2 is also the unchanged level, the spinner is disabled, and
     * nothing in this class enables it again.
     */
    private void updateControls() {
        mBtApply.setEnabled(mOptionBytes.isStateChanged());
        if (mOptionBytes.isROPleveled())
        {
            if (mOptionBytes.readOutProtectionLevel == 2)
            {
                mSpROP.setBackgroundColor(Color.RED);
                if (!mOptionBytes.isROPLevelChanged())
                    mSpROP.setEnabled(false);
            }
            else
                mSpROP.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * mTag is both the index into mEdUserData and the user-data slot written to the model.
     */
    private class CUserByteWatcher implements TextWatcher {
        private int mTag;

        public CUserByteWatcher(int tag) {
            mTag=tag;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The -1 given as the second argument is checked below; when the result is -1 the
            // model keeps its last value.
            int value=(int)CTools.hexStrToInt(mEdUserData[mTag].getText().toString(),-1);
            if (value!=-1) {
                // Only the low 8 bits are kept, so "1FF" parses to 0x1FF and is stored as 0xFF.
                mOptionBytes.setUserData(mTag,(byte)(value&0xFF));
                updateControls();
            }
        }
    }

    private void init() {
        mOptionBytes=COptionBytes.getInstance();
        // fixState runs once, before any control is filled or any listener is set.
        mOptionBytes.fixState();

        //Read out protection
        ArrayList<String> spinnerArray=new ArrayList<>();

        int selectedIndex=0;

        // With leveled protection the list position equals the level, 0 to 2. Otherwise there are
        // two entries, and index 1 means enabled.
        if (mOptionBytes.isROPleveled())
        {
            final String strLevel=CGeneral.getResString(R.string.str_level);
            final String strOff=CGeneral.getResString(R.string.str_off);
            final String strOn=CGeneral.getResString(R.string.str_on);

            spinnerArray.add(strLevel+" 0 ("+strOff+")");
            spinnerArray.add(strLevel+" 1 ("+strOn+")");
            spinnerArray.add(strLevel+" 2 ("+strOn+")");

            selectedIndex=mOptionBytes.readOutProtectionLevel;
        }
        else
        {
            spinnerArray.add("Disabled");
            spinnerArray.add("Enabled");
            selectedIndex=mOptionBytes.readOutProtectionEnabled ? 1 : 0;
        }

        ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpROP.setAdapter(adapter);
        // The selection is set before the listener, but a Spinner can still report its first
        // selection on layout. That writes the same value back and refreshes the controls.
        mSpROP.setSelection(selectedIndex);
        //Set ROP listener
        mSpROP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight back: the level itself, or any position above 0 meaning
                // enabled.
                if (mOptionBytes.isROPleveled())
                    mOptionBytes.setReadOutProtectionLevel(position);
                else
                    mOptionBytes.setReadOutProtectionEnabled(position>0);
                updateControls();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //BOR 0
        if (mOptionBytes.isBOREnabled())
        {
            spinnerArray=new ArrayList<>();
            // The list is filled by level index, so the stored level doubles as the spinner
            // position.
            final int selected=mOptionBytes.BORLevel;
            for (int i = 0; i < mOptionBytes.getBORLevelCount(); i++)
                spinnerArray.add(mOptionBytes.getBORLevelName(i));
            final CBorListAdapter adapterBOR=new CBorListAdapter(spinnerArray);
            mSpBOR.setAdapter(adapterBOR);
            mSpBOR.setSelection(selected);
            mSpBOR.setOnItemSelectedListener(mBorItemSelectedListener);
        }
        else
            mGbBOR.setVisibility(View.GONE);

        //BOR 2
        if (mOptionBytes.isBOR2Enabled()) {
            spinnerArray = new ArrayList<>();
            final int selectedF = mOptionBytes.BORFLevel;
            final int selectedR = mOptionBytes.BORRLevel;
            for (int i = 0; i < mOptionBytes.getBORLevelCount(); i++)
                spinnerArray.add(mOptionBytes.getBORLevelName(i));
            final CBorListAdapter adapterBOR1 = new CBorListAdapter(spinnerArray);
            // Each spinner gets its own adapter, though both wrap the same list instance.
            final CBorListAdapter adapterBOR2 = new CBorListAdapter(spinnerArray);

            mSpBORF.setAdapter(adapterBOR1);
            mSpBORF.setSelection(selectedF);
            mSpBORF.setOnItemSelectedListener(mBorItemSelectedListener);

            mSpBORR.setAdapter(adapterBOR2);
            mSpBORR.setSelection(selectedR);
            mSpBORR.setOnItemSelectedListener(mBorItemSelectedListener);
        }
        else
            mGbBOR2.setVisibility(View.GONE);

        //NrstMode
        if (mOptionBytes.isNrstModeEnabled())
        {
            spinnerArray=new ArrayList<>();
            // NrstMode is used directly as a position, so the filled list must be in mode-value
            // order.
            mOptionBytes.fillNrstModeList(spinnerArray);
            int selectedMode=mOptionBytes.NrstMode;

            final CBorListAdapter adapterMode=new CBorListAdapter(spinnerArray);
            mSpNrstMode.setAdapter(adapterMode);
            mSpNrstMode.setSelection(selectedMode);
            mSpNrstMode.setOnItemSelectedListener(mBorItemSelectedListener);
        }
        else
            mGbNrstMode.setVisibility(View.GONE);

        //User data
        if (mOptionBytes.isUserDataEnabled())
            for (int i=0;i<2;i++)
            {
                mEdUserData[i].setText(YarConverter.ByteToHex(mOptionBytes.getUserData(i)));
                mEdUserData[i].setEnabled(true);
                // The watcher is added after setText, so loading the initial hex text does not
                // write back to the model.
                mEdUserData[i].addTextChangedListener(new CUserByteWatcher(i));
            }
        else
        {
            // When user data is unsupported, the whole group is hidden and the fields keep their
            // layout state.
            mGbUserData.setVisibility(View.GONE);
        }

        //Config
        mConfigAdapter=new CConfigListAdapter(mOptionBytes.getUserConfigList());
        // The adapter wraps the model's own list, so toggles and notifyDataSetChanged work on the
        // same items.
        mLvUserConf.setAdapter(mConfigAdapter);

        //Write protection
        mWriteProtectAdapter =new CWriteProtectListAdapter(mOptionBytes.getWriteProtectList());
        mLvReadProtection.setAdapter(mWriteProtectAdapter);
    }

    private void showSimpleMessageBox(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_dialog_warning_title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    private void apply()
    {
        // A newly chosen level 2 is refused with a warning, and the activity stays open. An
        // unchanged level 2 passes this check.
        if ((mOptionBytes.isROPleveled())&&(mOptionBytes.readOutProtectionLevel==2)&&(mOptionBytes.isROPLevelChanged()))
        {
            showSimpleMessageBox(getResources().getString(R.string.msg_read_protection_restrict));
            return;
        }

        //Checking WRP maximum count
        if (mOptionBytes.isWrpByAreas())
        {
            final int banksCount=mOptionBytes.getBankCount();
            final int maxAreasCount=mOptionBytes.getWrpAreasCount();
            for (int i=0;i<banksCount;i++)
            {
                final int selected=mOptionBytes.getWrpSelectedAreasCount(i);
                if (selected>maxAreasCount)
                {
                    String msg;
                    // A single-bank chip uses the message form without a bank number.
                    if (banksCount==1)
                        msg=getResources().getString(R.string.msg_ob_too_much_protected_area_1,selected, maxAreasCount);
                    else
                        msg=getResources().getString(R.string.msg_ob_too_much_protected_area_2,selected,i+1,maxAreasCount);
                    String msgPart=getResources().getString(R.string.msg_ob_too_much_protected_area_end);
                    showSimpleMessageBox(msg+"\n"+msgPart);
                    return;
                }
            }
        }

        // Reached only when every check passes.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Rows are check boxes whose tag is the list position, which setWRPByIndex uses as the page
     * index.
     */
    public class CWriteProtectListAdapter extends ArrayAdapter<COptionBytes.CCheckItemWriteProtect> {

        public CWriteProtectListAdapter(ArrayList<COptionBytes.CCheckItemWriteProtect> items) {
            super(OptionByteActivity.this, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row layout is inflated only when there is no recycled view. Text, state, tag and
            // listener are reset on every call, so a reused row always points at its new item.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.option_byte_config_item, null);
            }

            COptionBytes.CCheckItemWriteProtect item=getItem(position);
            CheckBox cbConfig=(CheckBox)convertView.findViewById(R.id.cbConfig);
            cbConfig.setText(item.toString());
            cbConfig.setChecked(item.getState());
            cbConfig.setTag(position);
            // One listener instance per adapter serves every row, and the row's tag identifies the
            // item.
            cbConfig.setOnClickListener(mOnClickListener);
            return convertView;
        }

        private View.OnClickListener mOnClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb=(CheckBox)view;
                // The tag was boxed from an int in getView, so the cast unboxes it.
                int tag=(int)cb.getTag();
                mOptionBytes.setWRPByIndex(tag,cb.isChecked());
                updateControls();
            }
        };
    }

    public class CBorListAdapter extends ArrayAdapter<String> {
        public CBorListAdapter(ArrayList<String> items) {
            super(OptionByteActivity.this, android.R.layout.simple_spinner_item, items);
            this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
    }

    /**
     * Unlike the write-protect list, each row is tagged with the item's own tag rather than its
     * position.
     */
    public class CConfigListAdapter extends ArrayAdapter<COptionBytes.CCheckItemConfig> {

        public CConfigListAdapter(ArrayList<COptionBytes.CCheckItemConfig> items) {
            super(OptionByteActivity.this, 0, items);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.option_byte_config_item, null);
            }

            COptionBytes.CCheckItemConfig item=getItem(position);
            CheckBox cbConfig=(CheckBox)convertView.findViewById(R.id.cbConfig);
            cbConfig.setText(item.toString());
            cbConfig.setChecked(item.getState());
            // setConfigStateByTag looks the item up by this tag, so list order does not matter
            // here.
            cbConfig.setTag(item.getTag());
            cbConfig.setOnClickListener(mOnClickListener);
            return convertView;
        }

        private View.OnClickListener mOnClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb=(CheckBox)view;
                int tag=(int)cb.getTag();
                mOptionBytes.setConfigStateByTag(tag,cb.isChecked());
                updateControls();
            }
        };
    }

    /**
     * One listener serves all four optional spinners and picks the model setter by comparing the
     * parent with each field. A spinner not matched here only triggers the refresh.
     */
    private AdapterView.OnItemSelectedListener mBorItemSelectedListener=new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent==mSpBOR)
                mOptionBytes.setBORLevel(position);
            else if (parent==mSpBORF)
                mOptionBytes.setBORFLevel(position);
            else if (parent==mSpBORR)
                mOptionBytes.setBORRLevel(position);
            else if (parent==mSpNrstMode)
                mOptionBytes.setNrstMode(position);
            updateControls();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    @Override
    public void onBackPressed() {
        // Back first closes the hex keyboard if it is showing; only a second press leaves the
        // activity.
        if (mHexKeyboard.isCustomKeyboardVisible()) mHexKeyboard.hideCustomKeyboard(); else super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_option_byte);

        mBtApply =(Button)findViewById(R.id.btApply);
        mBtCancel=(Button)findViewById(R.id.btCancel);
        mBtCheckAll=(Button)findViewById(R.id.btCheckAll);
        mBtUncheckAll=(Button)findViewById(R.id.btUncheckAll);

        mBtApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });

        mBtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mBtCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAllWriteProtectPages();
            }
        });

        mBtUncheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uncheckAllWRiteProtectPages();
            }
        });

        // Apply starts disabled until a handler's call to updateControls finds a change.
        mBtApply.setEnabled(false);

        mSpROP=(Spinner)findViewById(R.id.spROP);
        mSpBOR=(Spinner)findViewById(R.id.spBOR);
        mSpBORF=(Spinner)findViewById(R.id.spBORF);
        mSpBORR=(Spinner)findViewById(R.id.spBORR);
        mSpNrstMode=(Spinner)findViewById(R.id.spNrstMode);
        mGbUserData=(ViewGroup)findViewById(R.id.gbUserData);

        // The IDs match those registered with the hex keyboard below.
        mEdUserData[0]=(EditText)findViewById(R.id.edUserData0);
        mEdUserData[1]=(EditText)findViewById(R.id.edUserData1);

        mLvUserConf=(ListView)findViewById(R.id.lvUserConf);
        mLvReadProtection=(ListView)findViewById(R.id.lvWriteProtection);

        mGbBOR=(ViewGroup)findViewById(R.id.gbBOR);
        mGbBOR2=(ViewGroup)findViewById(R.id.gbBOR2);
        mGbNrstMode=(ViewGroup)findViewById(R.id.gbNrstMode);

        //Hex keyboard
        mHexKeyboard=new CHexKeyboard(this,R.id.keyboardview);
        mHexKeyboard.registerEditText(R.id.edUserData0);
        mHexKeyboard.registerEditText(R.id.edUserData1);

        // init dereferences every view field, so it must run after all the lookups above.
        init();
    }


    @Override
    protected void  onStart()
    {
        super.onStart();
        // Any keyboard left open is hidden when the activity becomes visible again.
        if (mHexKeyboard.isCustomKeyboardVisible()) mHexKeyboard.hideCustomKeyboard();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isRun=true;
    }

    @Override
    protected void onPause()
    {
        isRun=false;
        super.onPause();
    }

}
