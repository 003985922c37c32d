package com.renlanix.bruce;

import android.app.AlertDialog;
import android.content.DialogInterface;

/*
 * This class will display an alert on AlertDialog
 * and send some result when the user choosed some button.
 * 
 * The cause code and data are passed back by queueEvent()
 * after the user choosed some button.
 * 
 * Now we use 2 kinds of alert:
 *  OK: AlertDialog only displays Ok button
 *  YesNo: AlertDialog displays Yes and No button
 * And use 3 codes for results:
 *  OK: result for Ok button
 *  Yes: result for Yes button
 *  No: result for No button 
 * 
 */
class RunnableForAlert implements Runnable {
	public final static int kAlertTypeOk = 0;
	public final static int kAlertTypeYesNo = 1;
	/**
	 * Button codes are separate from alert types; Ok and Yes differ, so callers must compare
	 * against these constants.
	 */
	public final static int kAlertBtnOk = 0;
	public final static int kAlertBtnYes = 1;
	public final static int kAlertBtnNo = 2;
	String mTitle, mPrompt;
	BruceActivity mAct;
	int mCauseCode, mData;
	int mType;
	
	/**
	 * The cause code is returned unchanged with data, letting the caller tell which alert was
	 * answered.
	 */
	public RunnableForAlert(BruceActivity act, String title, String prompt, int type, int cause, int data) {
		mAct = act;
		mTitle = title;
		mPrompt = prompt;
		mType = type;
		mCauseCode = cause;
		mData = data; 
	}
	
	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mAct)
								.setTitle(mTitle).setMessage(mPrompt);
		// An unknown type falls through to default, so the dialog shows with no buttons and no
		// result is ever reported.
		switch (mType) {
			case kAlertTypeOk:
				builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The click arrives on the UI thread; queueEvent hands the result to the
						// view's own event thread, so handleAlertResult runs there rather than on
						// the UI thread.
						mAct.getView().queueEvent(new Runnable() {
							@Override
							public void run() {
								mAct.getAppDriver().handleAlertResult(kAlertBtnOk, mCauseCode, mData);
							}
						});
					}
				});
				break;
			case kAlertTypeYesNo:
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						mAct.getView().queueEvent(new Runnable() {
							@Override
							public void run() {
								mAct.getAppDriver().handleAlertResult(kAlertBtnYes, mCauseCode, mData);
							}
						});
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						mAct.getView().queueEvent(new Runnable() {
							@Override
							public void run() {
								mAct.getAppDriver().handleAlertResult(kAlertBtnNo, mCauseCode, mData);
							}
						});
					}
				});
				break;
			default:
				break;
		}
		// The builder needs an activity context, so run this on the UI thread.
		builder.show(); 
	}
	
}
