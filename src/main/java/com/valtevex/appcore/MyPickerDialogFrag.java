/*
 * Builds date, time and several list-picker dialogs from one fragment, chosen by the type code
 * given to newInstance, and sends the picked value as text to the target fragment. onCreateDialog
 * reads the type, raises the static open flag and creates the dialog; list listeners, the date and
 * time callbacks and the date buttons all end in sendResultToTarget. The target must implement
 * onSendResultListener and receives the target request code rather than the type code, so it can
 * tell apart pickers of the same type. The static flag is shared by every instance and reports
 * whether a picker is showing.
 */
package com.valtevex.appcore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("NewApi")
public class MyPickerDialogFrag extends SherlockDialogFragment implements
		TimePickerDialog.OnTimeSetListener,DatePickerDialog.OnDateSetListener,DialogInterface.OnClickListener {
	
	private static final String KEY="type";
	public static final int TYPE_DATE_PICKER=7;
	public static final int TYPE_TIME_PICKER=14;
	public static final int TYPE_SERVICE_LIST_PICKER=21;
	public static final int TYPE_BRAND_LIST_PICKER=54;
	public static final int TYPE_CHAT_CITY_LIST_PICKER=28;
	/**
	 * Same value as the chat city code, so a CEO city picker runs the TYPE_CHAT_CITY_LIST_PICKER
	 * branch with the LOCS_CHAT_CEO list.
	 */
	public static final int TYPE_CHAT_CEO_CITY_LIST_PICKER=TYPE_CHAT_CITY_LIST_PICKER;
	public static final int TYPE_CHAT_ADVISOR_CITY_LIST_PICKER=42;
	public static final int TYPE_ENQUIRY_LOC_LIST_PICKER=48;
	public static final int TYPE_ENQUIRY_LIST_PICKER=35;
	
	private int myType=0;
	private DatePickerDialog.OnDateSetListener mListener;
	
	/**
	 * Static, so shared across instances: true from onCreateDialog until cancel, dismiss or the
	 * negative date button clears it.
	 */
	private static boolean _current_dialog_is_open=false;

	@Override
	public void onDetach() {
		// drop the date listener reference when detached
		mListener=null;
		super.onDetach();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		_current_dialog_is_open=false;
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// super overriding is needed to be able to determine if a 
		// DateDialog is alive or not.
		_current_dialog_is_open=false;
		super.onDismiss(dialog);
	}
	
	public static MyPickerDialogFrag newInstance(int type)
	{
		Bundle bundle= new Bundle();
		bundle.putInt(KEY, type);
		
		MyPickerDialogFrag dFrag=new MyPickerDialogFrag();
		dFrag.setArguments(bundle);
		
		// never cancel 
		dFrag.setCancelable(false);
		return dFrag;
	}
	
	public static interface onSendResultListener
	{
		public void onSendResult(String value,int type);
	}
	
	private void sendResultToTarget(String value)
	{
		// A target that does not implement the listener causes a ClassCastException, and a missing
		// target a NullPointerException on the call.
		onSendResultListener lstn= (onSendResultListener)getTargetFragment();
		lstn.onSendResult(value, getTargetRequestCode());
	}
	
	public static boolean isPickerDialogOpen(){
		return _current_dialog_is_open;
	}
		
	private static boolean hasJellyBeanAndAbove(){		
		return Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN;
	}
	
	/**
	 * Returns null on Jelly Bean and above, so on those versions the date reaches onDateSet only
	 * through the positive button set in onCreateDialog.
	 */
	private DatePickerDialog.OnDateSetListener getConstructorListener(){
		return hasJellyBeanAndAbove() ? null : mListener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		myType = getArguments().getInt(KEY);
		// Must be set before getConstructorListener runs below, or pre-Jelly Bean date pickers
		// would be built with no listener.
		mListener = this;
		
		// opened new dialog, set true
		_current_dialog_is_open=true;
		
		Dialog dlg=null;
		
		switch(myType)
		{
			case TYPE_DATE_PICKER:
				
				final Calendar c1 = Calendar.getInstance();
				int year = c1.get(Calendar.YEAR);
				int month = c1.get(Calendar.MONTH);
				int day = c1.get(Calendar.DAY_OF_MONTH);				
				final DatePickerDialog dlg1= new DatePickerDialog(getSherlockActivity(), getConstructorListener(), year, month, day); 
				// Today is the minimum, so earlier days cannot be picked. Below Honeycomb the
				// picker has no minimum.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
				dlg1.getDatePicker().setMinDate(c1.getTime().getTime());
						
				if(hasJellyBeanAndAbove()){
					
					// OK reads the picker's current values and calls onDateSet directly, since on
					// these versions the dialog was given no listener.
					dlg1.setButton(DialogInterface.BUTTON_POSITIVE,getSherlockActivity().getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Log.d("dialog-state", "Pos: "+ _current_dialog_is_open);
									
									DatePicker dp= dlg1.getDatePicker();
									onDateSet(dp, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
								}
							});
					
					dlg1.setButton(DialogInterface.BUTTON_NEGATIVE,getActivity().getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Log.d("dialog-state", "Neg: "+ _current_dialog_is_open);
									
									// disable open state on cancel
									_current_dialog_is_open=false;
								}
							});
					
				}
				
				// The title depends on the request code the target set, so one date picker serves
				// both expiry dates; other codes keep the default title.
				if(getTargetRequestCode()==MyCarBaseFragment.REQUEST_CODE_INSURANCE_SET_DATE){
					dlg1.setTitle("Insurance Expiry Date:");
				}
				
				if(getTargetRequestCode()==MyCarBaseFragment.REQUEST_CODE_PUC_SET_DATE){
					dlg1.setTitle("PUC Expiry Date:");
				}
									
				dlg=dlg1;
							
				break;
			
			case TYPE_TIME_PICKER:
				
				final Calendar c = Calendar.getInstance();
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minute = c.get(Calendar.MINUTE);
								
				// The platform dialog is given a 12-hour view, yet onTimeSet always sends 24-hour
				// values.
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
				dlg= new TimePickerDialog(getSherlockActivity(), this, hour, minute, false);
				else 
				{
					dlg= new CustomTimePickerDialog(getSherlockActivity(), this, hour, minute, false);
					dlg.setTitle("Set Time");
				}
					
				break;
				
			case TYPE_SERVICE_LIST_PICKER:
				AlertDialog.Builder builder= new AlertDialog.Builder(getSherlockActivity());
				builder.setTitle("Choose Service Center");
				// Rows are answered by this fragment's onClick, which indexes the same
				// LOCS_SERVICE_STATIONS array.
				builder.setItems(StaticConfig.LOCS_SERVICE_STATIONS, this);
				dlg= builder.create();
				break;
				
			case TYPE_CHAT_CITY_LIST_PICKER:
				AlertDialog.Builder builderLoc= new AlertDialog.Builder(getSherlockActivity());
				builderLoc.setTitle("Choose Your Location");
				
				// The city, advisor and enquiry lists get their own listeners that index the array
				// they display, so onClick never sees those types.
				DialogInterface.OnClickListener cityListener= new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendResultToTarget(StaticConfig.LOCS_CHAT_CEO[which]);
					}
				};
				
				builderLoc.setItems(StaticConfig.LOCS_CHAT_CEO, cityListener);
				builderLoc.setCancelable(false);
				dlg= builderLoc.create();
				break;
				
			case TYPE_BRAND_LIST_PICKER:
				AlertDialog.Builder builderBrand= new AlertDialog.Builder(getSherlockActivity());
				builderBrand.setTitle("Choose Your Car");
				
				ArrayList<String> mainNames= new ArrayList<String>();
				for(int i=0;i<StaticMultiBrandConfig.BRAND_NAMES.size();i++)
				{
					mainNames.add(StaticMultiBrandConfig.BRAND_NAMES.get(i).getDisplayName());
				}
				builderBrand.setItems(mainNames.toArray(new String[mainNames.size()]), this);
				dlg= builderBrand.create();
				break;
				
			case TYPE_CHAT_ADVISOR_CITY_LIST_PICKER:
				AlertDialog.Builder builderLocAdvisor= new AlertDialog.Builder(getSherlockActivity());
				builderLocAdvisor.setTitle("Choose Your Location");
				DialogInterface.OnClickListener advisorCityListener= new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendResultToTarget(StaticConfig.LOCS_CHAT_ADVISOR[which]);
					}
				};
				
				builderLocAdvisor.setItems(StaticConfig.LOCS_CHAT_ADVISOR, advisorCityListener);
				builderLocAdvisor.setCancelable(false);
				dlg= builderLocAdvisor.create();
				break;
			
			case TYPE_ENQUIRY_LIST_PICKER:
				AlertDialog.Builder builderEnqList= new AlertDialog.Builder(getSherlockActivity());
				builderEnqList.setTitle("Select One");
				DialogInterface.OnClickListener enquiryListener= new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendResultToTarget(StaticConfig.ENQUIRY_TYPE_LIST[which]);
					}
				};
				
				builderEnqList.setItems(StaticConfig.ENQUIRY_TYPE_LIST, enquiryListener);
				dlg= builderEnqList.create();
				break;
				
			case TYPE_ENQUIRY_LOC_LIST_PICKER:
				AlertDialog.Builder builderEnqLocList= new AlertDialog.Builder(getSherlockActivity());
				builderEnqLocList.setTitle("Select One");
				DialogInterface.OnClickListener enquiryLocListener= new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendResultToTarget(StaticConfig.LOCS_ENQUIRY[which]);
					}
				};
				
				builderEnqLocList.setItems(StaticConfig.LOCS_ENQUIRY, enquiryLocListener);
				dlg= builderEnqLocList.create();
				break;
			
			default:
				break;
		}
		
		// Unknown type codes reach default and return a null dialog.
		return dlg;
	}

	/**
	 * Handles only the service and brand lists, which were built with this fragment as listener;
	 * brand rows show display names but send the brand name at the same index.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		switch(myType)
		{
		case TYPE_SERVICE_LIST_PICKER:
			sendResultToTarget(StaticConfig.LOCS_SERVICE_STATIONS[which]);
			break;
		case TYPE_BRAND_LIST_PICKER:
			sendResultToTarget(StaticMultiBrandConfig.BRAND_NAMES.get(which).getBrandName());
					break;
		}
		
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Pads day and month to two digits and turns the zero-based month into 1-12, giving
		// dd-MM-yyyy: dayOfMonth 5 and monthOfYear 2 become 05-03 followed by the year, the
		// pattern MyJSONData.parseFileDate reads.
		String dateToSet=""+((dayOfMonth<10)?"0"+dayOfMonth:""+dayOfMonth)+"-"+(((1+monthOfYear)<10)?"0"+(1+monthOfYear):""+(1+monthOfYear))+"-"+year;
		sendResultToTarget(dateToSet);
	}

	
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Zero-pads to HH:mm, e.g. hour 9 and minute 7 give 09:07.
		String timeToSet=""+((hourOfDay<10)?"0"+hourOfDay:""+hourOfDay)+":"+((minute<10)?"0"+minute:""+minute);
		sendResultToTarget(timeToSet);
	}

	
}
