/*
 * Builds and shows Android dialogs from static helpers, on the Context the caller passes in. A
 * single static ProgressDialog is set by the string-only showDialog and cancelled by close(),
 * while every other overload builds a new AlertDialog on each call. Every dialog here gets
 * setCanceledOnTouchOutside(false), so a tap outside does not close it. Because the overloads
 * differ only in parameter types, a null listener argument can make a call ambiguous at compile
 * time and then needs a cast.
 */
package com.jaltenex.jiezu.passenger.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.jaltenex.jiezu.passenger.ui.R;

public class DialogUtil {

	/**
	 * Holds only the latest progress dialog: a second call to showDialog(Context, String) replaces
	 * the reference, and close() can then reach only the newer one.
	 */
	private static ProgressDialog dialog;

	public static void showDialog(Context context, String msg) {
		// requestWindowFeature has to run before show(), since the window content is set when the
		// dialog is first shown. With setCancelable(false) the back key cannot dismiss it either,
		// so close() is the way to remove it.
		dialog = new ProgressDialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setMessage(msg);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Does nothing if no progress dialog has been shown yet.
	 */
	public static void close(){
		if(dialog != null)dialog.cancel();
	}
	
	public static void showDialog(Context context, int title, int content,
			DialogInterface.OnClickListener okLis,
			DialogInterface.OnClickListener cancelLis) {
		Builder b = new AlertDialog.Builder(context).setMessage(content).setTitle(title);
		b.setPositiveButton(android.R.string.ok, okLis);
		b.setNegativeButton(android.R.string.cancel, cancelLis);
		AlertDialog d = b.create();
		d.setCanceledOnTouchOutside(false);
		d.show();
	}
	
	/**
	 * Same as the int-content version above, but it takes the message as text and returns the
	 * dialog so the caller can dismiss it later.
	 */
	public static AlertDialog showDialog(Context context, int title, String content,
			DialogInterface.OnClickListener okLis,
			DialogInterface.OnClickListener cancelLis) {
		Builder b = new AlertDialog.Builder(context).setMessage(content).setTitle(title);
		b.setPositiveButton(android.R.string.ok, okLis);
		b.setNegativeButton(android.R.string.cancel, cancelLis);
		AlertDialog d = b.create();
		d.setCanceledOnTouchOutside(false);
		d.show();
		return d;
	}
	
	public static void showDialog(Context context, int title, int content,
			DialogInterface.OnClickListener okLis) {
		Builder b = new AlertDialog.Builder(context).setMessage(content).setTitle(title);
		b.setPositiveButton(android.R.string.ok, okLis);
		AlertDialog d = b.create();
		d.setCanceledOnTouchOutside(false);
		d.show();
	}
	
	public static void showDialog(Context context, String title, String content,
			DialogInterface.OnClickListener okLis) {
		Builder b = new AlertDialog.Builder(context).setMessage(content).setTitle(title);
		b.setPositiveButton(android.R.string.ok, okLis);
		AlertDialog d = b.create();
		d.setCanceledOnTouchOutside(false);
		d.show();
	}
	
	public static void showDialog(Context context, String[] items, DialogInterface.OnClickListener l ){
		Builder dialog = new AlertDialog.Builder(context);
		dialog.setItems(items, l);
		AlertDialog d = dialog.create();
		d.setCanceledOnTouchOutside(false);
		d.show();
	}
	
	public static void showDialog(Context context, String message, DialogInterface.OnClickListener l ){
		Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(message);
		dialog.setPositiveButton(android.R.string.ok, l);
		AlertDialog d = dialog.create();
		d.setCanceledOnTouchOutside(false);
		d.show();
	}
	
	/**
	 * setCancelable(false) stops the back key from cancelling the list, so leaving it depends on
	 * an item click or on what keyListener does with key events.
	 */
	public static void showDialog(Context context, String[] items, DialogInterface.OnClickListener l, DialogInterface.OnKeyListener keyListener ){
		Builder dialog = new AlertDialog.Builder(context);
		dialog.setItems(items, l);
		dialog.setOnKeyListener(keyListener);
		dialog.setCancelable(false);
		AlertDialog d = dialog.create();
		d.setCanceledOnTouchOutside(false);
		d.show();
	}
	
	/**
	 * This dialog stays cancelable, so the back key still closes it unless keyListener returns
	 * true for that event.
	 */
	public static void showDialog(Context context, String content, DialogInterface.OnClickListener okLis, DialogInterface.OnKeyListener keyListener){
		Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(content);
		dialog.setPositiveButton(android.R.string.ok, okLis);
		dialog.setOnKeyListener(keyListener);
		AlertDialog d = dialog.create();
		d.setCanceledOnTouchOutside(false);
		d.show();
	}
	
	public static void showDialog(Context context, String content, DialogInterface.OnClickListener okLis, DialogInterface.OnClickListener cancelLis){
		Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(content);
		dialog.setPositiveButton(android.R.string.ok, okLis);
		dialog.setNegativeButton(android.R.string.cancel, cancelLis);
		AlertDialog d = dialog.create();
		d.setCanceledOnTouchOutside(false);
		d.show();
	}
	
	public static void showDialog(Context context, String[] items, String title, DialogInterface.OnClickListener l,DialogInterface.OnClickListener okLis, DialogInterface.OnClickListener cancelLis,DialogInterface.OnKeyListener keyListener){
		Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		// Item 0 is checked when the dialog opens. l fires on each item tap while the OK and
		// Cancel listeners fire only on the buttons, so the caller must track the chosen index
		// through l.
		dialog.setSingleChoiceItems(items, 0, l);
		dialog.setPositiveButton(android.R.string.ok, okLis);
        dialog.setNegativeButton(android.R.string.cancel, cancelLis);
        dialog.setOnKeyListener(keyListener);
		AlertDialog d = dialog.create();
		d.setCanceledOnTouchOutside(false);
		d.show();
	}
	
	/**
	 * The positive, negative and neutral buttons carry the success, failed and ignore grading
	 * labels, in that order.
	 */
	public static void showDialog(Context context, String content, DialogInterface.OnClickListener success,DialogInterface.OnClickListener failed, DialogInterface.OnClickListener ignore){
		Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(content);
		dialog.setPositiveButton(R.string.grade_for_driver_success, success);
        dialog.setNegativeButton(R.string.grade_for_driver_failed, failed);
        dialog.setNeutralButton(R.string.grade_for_driver_ignore, ignore);
        AlertDialog d = dialog.create();
        d.setCanceledOnTouchOutside(false);
		d.show();
	}
	
	/**
	 * context must be an Activity, because it is cast to one to inflate the rating layout; any
	 * other context throws a ClassCastException. Clicks on views inside a custom layout do not
	 * close the dialog, so callers use the returned dialog to dismiss it.
	 */
	public static AlertDialog showDialog(Context context, String content, View.OnClickListener success,View.OnClickListener failed, View.OnClickListener ignore){
		Builder dialog = new AlertDialog.Builder(context);
		View view = ((Activity) context).getLayoutInflater().inflate(R.layout.rate_dialog_view, null);
		view.findViewById(R.id.good).setOnClickListener(success);
		view.findViewById(R.id.bad).setOnClickListener(failed);
		view.findViewById(R.id.ignore).setOnClickListener(ignore);
		dialog.setView(view);
		AlertDialog d = dialog.create();
        d.setCanceledOnTouchOutside(false);
		d.show();
		return d;
	}
}
