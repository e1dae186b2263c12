/*
 * Shows a form for reporting a problem. Send passes the typed description to EPLog.sendLogFiles
 * and closes the screen, or shows a dialog if the text is empty; Cancel just closes.
 */
package com.zallalix.ringo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nullwire.trace.ExceptionHandler;

public class ProblemReportActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Register exception handler
        ExceptionHandler.register(this);

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.problem_report);
        
        Button b = (Button)findViewById(R.id.sendReportButton);
        b.setOnClickListener(mSendReportListener);

        b = (Button)findViewById(R.id.cancelButton);
        b.setOnClickListener(mCancelListener);
   }
    
        
    View.OnClickListener mSendReportListener = new View.OnClickListener() {
		public void onClick(View v) {
			EditText editText = (EditText)findViewById(R.id.problemEditText);
			String sProblemDescription = editText.getText().toString();
			// With an empty description the dialog's OK button only dismisses it, and the activity
			// stays open for the user to type.
			if (sProblemDescription.length() < 1) {
			    AlertDialog aDialog = new AlertDialog.Builder(ProblemReportActivity.this)
		        	.setTitle("Please describe the problem.")
		        	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int whichButton) { }
		         	}).create();
		        aDialog.show();
			}
			else {
				// The activity finishes only after the description and logs have been handed to
				// EPLog.
				EPLog.sendLogFiles(ProblemReportActivity.this, sProblemDescription);
	 			finish();
			}
		}
    };
    
    View.OnClickListener mCancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};    
}
