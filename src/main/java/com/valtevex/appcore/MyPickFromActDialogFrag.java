/*
 * Shows a single-choice list dialog, either locator options or car brands, chosen by the type code
 * given to newInstance, and hands the picked value to the hosting activity. onCreateDialog reads
 * the type and fills mList and listMap, which onClick later uses, so clicks rely on the dialog
 * having been built first. The activity must implement onSendResultListener and receives the
 * result with this fragment's type code.
 */
package com.valtevex.appcore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MyPickFromActDialogFrag extends SherlockDialogFragment implements
		DialogInterface.OnClickListener {
	
	private static final String KEY="type";
	public static final int TYPE_LOCATE_LIST_PICKER=11;
	public static final int TYPE_BRAND_LIST_PICKER=22;
	
	/**
	 * Read from the arguments in onCreateDialog and used by onClick to decide how a row index
	 * becomes a result.
	 */
	private int myType=0;
	private String[] mList;
	private HashMap<Integer, String> listMap;
	
	
	public static MyPickFromActDialogFrag newInstance(int type)
	{
		Bundle bundle= new Bundle();
		bundle.putInt(KEY, type);
		
		MyPickFromActDialogFrag dFrag=new MyPickFromActDialogFrag();
		dFrag.setArguments(bundle);
		
		return dFrag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		myType = getArguments().getInt(KEY);
		
		AlertDialog dlg= null;
		
		switch(myType)
		{
			case TYPE_LOCATE_LIST_PICKER:
				AlertDialog.Builder builderLoc= new AlertDialog.Builder(getSherlockActivity());
				mList= StaticConfig.getLocatorList();
				// listMap holds numeric codes keyed to the labels shown in mList; onClick searches
				// it by label to get the code back.
				listMap=(HashMap<Integer, String>) StaticConfig.LOCATOR_OPTIONS;
				builderLoc.setTitle("Locator Options: ");
				builderLoc.setItems(mList, this);
				dlg= builderLoc.create();
				break;
			
			case TYPE_BRAND_LIST_PICKER:
				AlertDialog.Builder builder= new AlertDialog.Builder(getSherlockActivity());
				builder.setTitle("Choose Your Car");
				
				ArrayList<String> mainNames= new ArrayList<String>();
				for(int i=0;i<StaticMultiBrandConfig.BRAND_NAMES.size();i++)
				{
					mainNames.add(StaticMultiBrandConfig.BRAND_NAMES.get(i).getDisplayName());
				}
				builder.setItems(mainNames.toArray(new String[mainNames.size()]), this);
				dlg= builder.create();
				break;
		
			
		}
		
		return dlg;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		String valueSel="";
		Iterator<Map.Entry<Integer, String>> it;
		
		switch(myType)
		{
		case TYPE_LOCATE_LIST_PICKER:
			// Finds the entry whose label matches the clicked row ignoring case and sends its key
			// as text; if no label matches, nothing is sent.
			it= listMap.entrySet().iterator();
			
			Map.Entry<Integer, String> tempPair;
			while(it.hasNext())
			{
				tempPair= it.next();
				if(tempPair.getValue().equalsIgnoreCase(mList[which]))
				{
					valueSel= "" + tempPair.getKey();
					sendResultToTarget(valueSel);
					break;
				}
			}
			break;
			
		case TYPE_BRAND_LIST_PICKER:
			// Rows show display names, but the result is the brand name at the same index.
			sendResultToTarget(StaticMultiBrandConfig.BRAND_NAMES.get(which).getBrandName());
			break;
				
		}
		
	}
	
	public static interface onSendResultListener
	{
		public void onSendResult(String value,int type);
	}
	
	private void sendResultToTarget(String value)
	{
		// The cast requires the hosting activity to implement the listener interface, otherwise it
		// throws ClassCastException.
		onSendResultListener lstn= (onSendResultListener)getActivity();
		lstn.onSendResult(value, myType);
	}

}
