/*
 * Unpacks SMS broadcasts with the older android.telephony.gsm SmsMessage API.
 * getMessagesFromIntent parses each PDU in the intent's "pdus" extra. It keeps only the parts that
 * parsed and are not class 0, replace messages, recognised push bodies or from the ignored number.
 * unpackMessages then adds a sender and a display body for each kept part and returns how many it
 * added.
 */
package com.zallalix.ringo;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;

import java.util.Vector;

public class SmsAccessor3 extends SmsAccessor {

	final static String TAG = "com.zallalix.ringo.SmsAccessor3";
	
	SmsAccessor3(){}
	
	private SmsMessage[] getMessagesFromIntent(Intent intent){ 

	    SmsMessage retMsgs[] = null; 
	    Bundle bdl = intent.getExtras(); 
	    try{ 
	        Object pdus[] = (Object [])bdl.get("pdus"); 
	        // Sized for every PDU. Kept parts fill the array from index 0, and the unused slots at
	        // the end stay null, which unpackMessages skips; for example, two PDUs with one
	        // rejected give [msg, null] and a count of 1.
	        retMsgs  = new SmsMessage[pdus.length]; 
	        int s = 0;
	        
	        for (int n=0;n<pdus.length;n++){ 
	        	
	        	EPLog.e(TAG, "got a part in SmsAccessor3");
	            byte[] byteData = (byte[])pdus[n]; 
	            
	            SmsMessage msg = null;
	            // A failed parse, including running out of memory, leaves msg null, so that part
	            // is dropped and the loop goes on.
	            try {
	            	msg = SmsMessage.createFromPdu(byteData);
	            	
	            } catch (Exception e) {
	            	EPLog.i(TAG, "exception from this part");
	            	
	            } catch (OutOfMemoryError err) {
	            	EPLog.i(TAG, "OutOfMemoryError from this part");
	            	
	            }
	            boolean isPush = (msg != null) && isRecognisedEmailPush(msg.getMessageBody());
	            boolean numberToIgnore = (msg != null) && isNumberToIgnore(msg.getOriginatingAddress());
	            
	    		if (( msg != null ) && 
	    			(( msg.getMessageClass() != SmsMessage.MessageClass.CLASS_0 )) &&
	    			( msg.isReplace() == false ) &&
	    			( isPush == false) &&
	    			( numberToIgnore == false ) ) {
	    			
	    			retMsgs[s] = msg;
	    			s++;
	    			EPLog.i(TAG, "usign this part");

	    		} else {
	    			EPLog.i(TAG, "ignoring this part");
	    		}
	        } 
	    }catch(Exception e){ 
	        // A missing extras bundle or pdus entry throws before the array exists, so null is
	        // returned; a later failure returns the array as far as it was filled.
	        EPLog.e(TAG, "fail", e); 
	    } 
	    return retMsgs; 
	}
	
	
	
	@Override
	public int unpackMessages(Intent intent, Vector<String> senders, Vector<String> bodies) {
		SmsMessage[] msg = getMessagesFromIntent(intent);
		int numSent = 0;
		if (msg == null) {
			EPLog.i(TAG, "msg == null, ignoring");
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
					EPLog.i(TAG, "msg[i] == null");
				}
			}
		}
		return numSent;
	}

}
