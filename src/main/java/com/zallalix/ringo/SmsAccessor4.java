/*
 * Unpacks SMS broadcasts with android.telephony.SmsMessage, along the same parse, filter and
 * collect path as SmsAccessor3. Two more kinds of part are rejected: CPHS message-waiting
 * indications and message-waiting messages marked don't-store. Kept parts sit at the front of an
 * array sized to the PDU count. unpackMessages turns them into parallel sender and display-body
 * entries and returns how many it added.
 */
package com.zallalix.ringo;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.Vector;

public class SmsAccessor4 extends SmsAccessor {
	final static String TAG = "com.zallalix.ringo.SmsAccessor4";
	/**
	 * A constant that is false here, so logPdu is not reached.
	 */
	final static boolean logThisFile = false;
	
	SmsAccessor4(){}
	
	private SmsMessage[] getMessagesFromIntent(Intent intent){ 

	    SmsMessage retMsgs[] = null; 
	    Bundle bdl = intent.getExtras(); 
	    try{ 
	        Object pdus[] = (Object [])bdl.get("pdus"); 
	        retMsgs  = new SmsMessage[pdus.length]; 
	        int s = 0;
	        
	        for (int n=0;n<pdus.length;n++){ 
	        	
	        	EPLog.e(TAG, "got a part in SmsAccessor4");
	            byte[] byteData = (byte[])pdus[n]; 
	            
	            SmsMessage msg = null;
	            try {
	            	// A failed parse, including running out of memory, leaves msg null, and the
	            	// part is skipped without being logged or filtered.
	            	msg = SmsMessage.createFromPdu(byteData);
	            	
	            } catch (Exception e) {
	            	EPLog.e(TAG, "exception from this part");	
	            	
	            } catch (OutOfMemoryError err) {
	            	EPLog.e(TAG, "OutOfMemoryError from this part");
	            
	            }
	            
	    		// Every parsed part is logged at error level, whether it is kept or not; its raw
	    		// PDU, which holds the sender and the text, only when logThisFile is set.
	    		if ( msg != null  ){
		    		
		            boolean isPush = isRecognisedEmailPush(msg.getMessageBody());
		            boolean numberToIgnore = isNumberToIgnore(msg.getOriginatingAddress());
		            
		    		EPLog.e(TAG, "isPush " + isPush);
		    		EPLog.e(TAG, "numberToIgnore " + numberToIgnore);
		    		EPLog.e(TAG, "Protocol identifier " + msg.getProtocolIdentifier());
		    		EPLog.e(TAG, "Message class " + msg.getMessageClass());
		    		EPLog.e(TAG, "getIndexOnIcc " + msg.getIndexOnIcc());
		    		EPLog.e(TAG, "isReplace " + msg.isReplace());
		    		EPLog.e(TAG, "isCphsMwiMessage " + msg.isCphsMwiMessage());
		    		// The MWI set and clear flags and the status-report flag are only logged; the
		    		// keep test below does not read them.
		    		EPLog.e(TAG, "isMWIClearMessage (ignored!)" + msg.isMWIClearMessage());
		    		EPLog.e(TAG, "isMWISetMessage (ignored!)" + msg.isMWISetMessage());
		    		EPLog.e(TAG, "isMwiDontStore " + msg.isMwiDontStore());
		    		
		    		if (msg.getMessageBody() == null){
		    			EPLog.e(TAG, "Message body is null");
		    		} else {
		    			EPLog.e(TAG, "Message body length " + msg.getMessageBody().length());
		    		}
		    		
		    		EPLog.e(TAG, "isStatusReportMessage (ignored!)" + msg.isStatusReportMessage());
		    		
		    		if (logThisFile) {
	    			logPdu(byteData);
	    		}
		    		
		    		// A part is kept only if every condition holds; for example, a parsed class-1
		    		// message with no flags set, from another sender and with an ordinary body,
		    		// goes into the next free slot.
		    		if (( msg.getMessageClass() != SmsMessage.MessageClass.CLASS_0 ) &&
		    			( msg.isReplace() == false ) &&
		    			( msg.isCphsMwiMessage() == false ) &&
		    			( msg.isMwiDontStore() == false ) &&
		    			( isPush == false ) &&
		    			( numberToIgnore == false ) ) {
		    			
		    			retMsgs[s] = msg;
		    			s++;
		    			EPLog.e(TAG, "using this part");

		    		} else {
		    			EPLog.e(TAG, "ignoring this part");
		    		}
	    		}
	        } 
	    }catch(Exception e){ 
	        // A missing extras bundle or pdus entry leaves retMsgs null; a later failure returns
	        // the array as far as it was filled.
	        EPLog.e(TAG, "Exception in getMessagesFromIntent", e); 
	    } 
	    return retMsgs; 
	}
	
	private void logPdu(byte[] byteData){
		String s = "pdu = { ";
		for (int i = 0; i < byteData.length; i++){
			// Formats each byte as two lowercase hex digits followed by a comma, so bytes 0x00 and
			// 0x1f give "pdu = { 00, 1f,  };".
			s += String.format("%02x, ", byteData[i]);
		}
		s += " };"; 
		EPLog.e(TAG, s);
	}

	@Override
	public int unpackMessages(Intent intent, Vector<String> senders, Vector<String> bodies) {
		SmsMessage[] msg = getMessagesFromIntent(intent);
		int numSent = 0;
		if (msg == null) {
			EPLog.e(TAG, "msg == null, ignoring");
		} else {
			for (int i = 0; i < msg.length; i++){
				if (msg[i] != null) {
					String from = null;
					// Email-gateway messages report the email sender. Otherwise the originating
					// address is used, and an exception leaves the sender null.
					boolean eMail = msg[i].isEmail();
					if (eMail == true){ 
						from = msg[i].getEmailFrom();
					}
					try {
						if (eMail == false){
							from = msg[i].getOriginatingAddress();
						}
					} catch (Exception e) {
						// sender stays null
					}
					String display = msg[i].getDisplayMessageBody();
					senders.add(from);
					bodies.add(display);
					numSent++;
				} else {
					EPLog.e(TAG, "msg[i] == null");
				}
			}
		}
		return numSent;
	}

}
