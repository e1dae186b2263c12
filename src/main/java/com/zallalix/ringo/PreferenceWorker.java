/*
 * Copies default shared-preference values between two apps using explicit broadcasts aimed at each
 * package's receiver of the same class name. requestPreference sends GET_PREF with a ReplyTo
 * package. The other side's onReceive reads its own value and calls sendPreference back to that
 * package. The SET_PREF broadcast this sends is written into the requester's default preferences
 * by setPrefFromIntent. Only the "String" and "boolean" types are handled, and failures are logged
 * rather than rethrown.
 */
package com.zallalix.ringo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/*
 * pull a preference from Ringo into this app using an intent and broadcast receiver
 */
public class PreferenceWorker extends BroadcastReceiver
{
	/**
	 * Set by requestPreference just before it broadcasts; no other method reads it.
	 */
	Activity mActivity;

	public void requestPreference( Activity a, String prefName, String prefType, String fromPackage )
	{
		try
		{

			mActivity = a;

			EPLog.i( "PreferenceWorker", "Requesting " + prefName + " from " + fromPackage);
			// shoot off an intent 
			Intent i = new Intent( );

			// the calling app is listening to this intent
			i.setClassName( fromPackage, fromPackage + ".PreferenceWorker" );
			// onReceive dispatches on this action, so both apps must use identical action and
			// extra names. For example, fromPackage "a.b" targets receiver class
			// "a.b.PreferenceWorker".
			i.setAction( "com.zallalix.ringopro.GET_PREF" );
			i.putExtra( "PrefName", prefName );
			i.putExtra( "PrefType", prefType );
			// Tells the receiving app which package should get the SET_PREF reply.
			i.putExtra( "ReplyTo", a.getPackageName() );
			mActivity.sendBroadcast( i );
		}
		catch( Exception e )
		{
			EPLog.e( "PreferenceWorker", "requestPreference", e);
		}
	}
	

	/**
	 * String form of the reply. The "String" PrefType makes the receiver read PrefValue with
	 * getStringExtra.
	 */
	public void sendPreference( Context c, String prefName, String prefValue, String toPackage )
	{		
		try
		{
			EPLog.i( "PreferenceWorker", "sending " + prefName + " : " + prefValue + " to " + toPackage);
			// shoot off an intent 
			Intent i = new Intent( );

			// the calling app is listening to this intent
			i.setClassName( toPackage, toPackage + ".PreferenceWorker" );
			i.setAction( "com.zallalix.ringopro.SET_PREF" );
			i.putExtra( "PrefName", prefName );
			i.putExtra( "PrefValue", prefValue );
			i.putExtra( "PrefType", "String" );
			c.sendBroadcast( i );
		}
		catch( Exception e )
		{
			EPLog.e( "PreferenceWorker", "sendPreference" , e);
		}
	}
	
	
	/**
	 * Boolean form of the reply. The value travels as a boolean extra, and the receiver reads it
	 * back with a default of false.
	 */
	public void sendPreference( Context c, String prefName, boolean prefValue, String toPackage )
	{		
		try
		{
			EPLog.i( "PreferenceWorker", "sending " + prefName + " : " + prefValue + " to " + toPackage);
			// shoot off an intent 
			Intent i = new Intent( );

			// the calling app is listening to this intent
			i.setClassName( toPackage, toPackage + ".PreferenceWorker" );
			i.setAction( "com.zallalix.ringopro.SET_PREF" );
			i.putExtra( "PrefName", prefName );
			i.putExtra( "PrefValue", prefValue );
			i.putExtra( "PrefType", "boolean" );
			c.sendBroadcast( i );
		}
		catch( Exception e )
		{
			EPLog.e( "PreferenceWorker", "sendPreference" , e);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		EPLog.i( "PreferenceWorker", "OnReceive " + action );
		// The two checks are independent, and an action matching neither is only logged.
		if( action.equals( "com.zallalix.ringopro.SET_PREF") )
		{
			setPrefFromIntent( context, intent );
		}
		if( action.equals("com.zallalix.ringopro.GET_PREF"))
		{
			getAndSendPrefFromIntent( context, intent );
		}
		
	}
	
	/**
	 * Answers a GET_PREF by looking up prefName locally and broadcasting the value to the ReplyTo
	 * package.
	 */
	private void getAndSendPrefFromIntent(Context c, Intent intent) 
	{
		String prefName = intent.getStringExtra( "PrefName" );
		String prefType = intent.getStringExtra( "PrefType" );
		String replyTo = intent.getStringExtra( "ReplyTo");
		
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( c );
			if( prefType.equals( "String" ) )
			{
				// An absent String preference is sent as null. An absent boolean is sent as false,
				// so the requester cannot tell it from a stored false.
				String prefValue = prefs.getString( prefName, null );
				sendPreference( c, prefName, prefValue, replyTo );
			}
			else if( prefType.equals( "boolean") )
			{
				boolean prefValue = prefs.getBoolean( prefName, false );
				sendPreference( c, prefName, prefValue, replyTo );
			}
		}
		catch( Exception e )
		{
			EPLog.e( "GetAndSendPrefFromIntent", "Exception: " , e);
		}
		
	}

	/**
	 * Applies a SET_PREF to this app's default preferences under the given name.
	 */
	private void setPrefFromIntent(Context context, Intent intent) 
	{
		String prefName = intent.getStringExtra( "PrefName" );
		String prefType = intent.getStringExtra("PrefType");
		
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
			SharedPreferences.Editor editor = prefs.edit();
			// If PrefType is neither "String" nor "boolean", the commit below runs with no pending
			// edits.
			if( prefType.equals( "String" ) )
			{
				String prefValue = intent.getStringExtra( "PrefValue" );
				editor.putString( prefName, prefValue );
				EPLog.i( "PreferenceWorker", "set pref " + prefName + " : " + prefValue);
				
			}
			else if( prefType.equals( "boolean" ) )
			{
				boolean prefValue = intent.getBooleanExtra( "PrefValue" , false);
				editor.putBoolean( prefName, prefValue );
				EPLog.i( "PreferenceWorker", "set pref " + prefName + " : " + prefValue);		
			}
			// commit writes synchronously and returns a success flag that this method does not
			// check.
			editor.commit();
		}
		catch( Exception e )
		{
			EPLog.e( "setPrefFromIntent", "Exception: " , e);
		}
		
	}



}
