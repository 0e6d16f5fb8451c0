package com.eltetia.dibs.otp;

import app.otp.model.UserRecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.otp.util.UserDatabase;
import app.otp.util.CodeUtils;

import com.eltetia.dibs.datapro.otp.R;

import java.util.Calendar;
import java.util.List;

/**
 * Home screen. It lists registered users by alias and lets the user pick one to register, delete
 * or show an OTP for.
 */
public class MenuActivity extends Activity {

	// BD
	private UserDatabase userDb;

	// REG DIG
	int spareCounter = 0;
	List users = null; 
	
	// Users
	int userCount = 0;
	String[] userNames = null;
	
	//remove from list
	Spinner userSpinner = null;
	int selectedIndex = 0;
	String selectedUser = "";
	
	/**
	 * Delete user
	 * 
	 * @param tmpUserId
	 */
	public void deleteUser(String tmpUserId){
		// Open DB 
		userDb = new UserDatabase(this);
		
		// Delete
		userDb.deleteUser(tmpUserId);
    	
    	// List current users and get user count
    	users = userDb.getUsers();
    	
    	// Once the last user is gone, the stored "UNo45" entry in "myPrefs" is removed.
    	// RegisterUserActivity creates a new key only when no users exist.
    	if(users!=null&&users.size()==0){
    		SharedPreferences refreshPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
    		if(refreshPrefs.contains("UNo45")){
	    		SharedPreferences.Editor editor = refreshPrefs.edit();
	    		editor.remove("UNo45");
	    		editor.apply();
    		}
    	}
    	
    	//refresh
		try{
			// Restarts this screen so the spinner reloads from the database without the deleted
			// user.
			startActivity(new Intent(this, MenuActivity.class));
			finish();
		}catch(Exception e){
			System.out.println(e);
		}
	}
	
	/**
	 * Fills the spinner with aliases in list order, so spinner position i always matches
	 * users.get(i). The delete and OTP handlers rely on this.
	 */
	public void loadUsers(){ 
    	
    	// Open DB 
    	userDb = new UserDatabase(this);
    	
    	// List current users and get user count
    	users = userDb.getUsers();
    	userCount = users.size();

    	// Create array
    	userNames = new String[userCount];
    	
    	// Get reference to text views
    	TextView label_scanusr = (TextView) findViewById(R.id.textscancodemenu);
    	// The label and spinner stay hidden unless at least one user exists.
    	label_scanusr.setVisibility(View.GONE);

    	// Get reference to spinners
    	userSpinner = (Spinner) findViewById(R.id.spinnerusers);
    	userSpinner.setVisibility(View.GONE);
    	
    	if(users!=null&&users.size()>0){
	    	label_scanusr.setVisibility(View.VISIBLE);
	    	userSpinner.setVisibility(View.VISIBLE);
	    	// Read users into array
	    	for (int i = 0; i < users.size(); i++) {
	    		UserRecord user = (UserRecord) users.get(i);
	    		String dis_id = user.getAlias();					// Display alias
	    		userNames[i] = dis_id;
		    }
    	}
    	
		// Fill spinner
    	ArrayAdapter aa = new ArrayAdapter(this, android.R.layout.select_dialog_item, userNames);
    	userSpinner.setAdapter(aa);
	}
	
	
	public void logoutClickHandler(View view){
		
		// Store the timeout ten minutes back
		SharedPreferences myPrefs = this.getSharedPreferences("myPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = myPrefs.edit();
		// Stores the current minute of the hour less ten, as text. At minute 5 this gives "-5", so
		// the value can be negative.
		int timeoutMinute = Calendar.getInstance().getTime().getMinutes();
		timeoutMinute -= 10;
		editor.putString("TIMEOUT", String.valueOf(timeoutMinute));
		editor.commit();
	}


	@Override
	public void onBackPressed(){ 
		// Back closes the menu instead of returning to whatever started it.
		finish(); 
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);
        
        // On a blocked device or environment the screen closes right away and loads no users.
        if(CodeUtils.isDeviceBlocked()||CodeUtils.isEnvironmentBlocked()){
			
			try{
				finish();
			}catch(Exception e){
				System.out.println(e);			}
		}else{
        
	        // Load users into spinners
	    	loadUsers();
	    	
	    		// Check if there are users registered
	    		if(users.size()<1){
		    		try{
			    		// With no users registered, registration opens on top of this menu. The
			    		// menu is not finished, so it stays underneath.
			    		startActivity(new Intent(this, RegisterUserActivity.class));
			    	}catch(Exception e){
			    		System.out.println(e);
			    	}
	    		}
		}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A blocked start finishes before any database is opened.
		if(userDb!=null) userDb.close(); 
	}
    
	/**
	 * Reloads users on every resume so the list reflects registrations and deletions made while
	 * paused.
	 */
	public void onResume()
	{  
	    super.onResume();  // Always call the superclass method first

	    // Load users into spinners
    	loadUsers();
	}
	
	// REGISTER AND DELETE
	
	public void regClickHandler(View view){

    	try{
			startActivity(new Intent(this, RegisterUserActivity.class));
			finish();
		}catch(Exception e){
			System.out.println(e);
		}

	}
	
	public void regDELClickHandler(View view){
    	// Handle REG DEL event
    	
    	// Open DB 
    	userDb = new UserDatabase(this);
    	
    	// Get selected index
    	selectedIndex = userSpinner.getSelectedItemPosition(); 
    	// No selection happens when the spinner is empty. The user gets a notice and no dialog is
    	// shown.
    	if(selectedIndex==AdapterView.INVALID_POSITION){
    		Toast toast = Toast.makeText(this, getResources().getString(R.string.text_no_user), Toast.LENGTH_LONG);
    		toast.show();
    		return;
    	}
    	
    	// Get user data
    	if(users!=null&&users.size()>0){
	    	// The loop stops at the selected position, so selectedUser ends up holding that user's
	    	// alias.
	    	for (int i = 0; i < users.size(); i++) {
	    		UserRecord user = (UserRecord) users.get(i); 
	    		selectedUser = user.getAlias();
	    		if(i==selectedIndex){
	    			break;
	    		}
		    }
    	}
    	
    	// Deletion happens only on "yes". It is keyed by alias, since that is the value getUser
    	// looks up.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.text_del_user) + selectedUser)
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.b_yes), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {

		    	dialog.cancel();
		    	deleteUser(selectedUser);
		    }
		})
		.setNegativeButton(getResources().getString(R.string.b_no), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	dialog.cancel();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
    	
	} 
	
	public void regOTPClickHandler(View view){
    	// Handle REG OTP event
    	
    	// Open DB 
    	userDb = new UserDatabase(this);
    	
    	// User selected
    	String userId = ""; 
    	
    	// Get selected index
    	selectedIndex = userSpinner.getSelectedItemPosition();
    	// An empty spinner gives INVALID_POSITION, so no OTP screen is opened.
    	if(selectedIndex==AdapterView.INVALID_POSITION){
    		Toast toast = Toast.makeText(this, getResources().getString(R.string.text_no_user), Toast.LENGTH_LONG);
    		toast.show();
    		return;
    	}
    	
    	// Get user data
    	if(users!=null&&users.size()>0)
	    	for (int i = 0; i < users.size(); i++) {
	    		UserRecord user = (UserRecord) users.get(i); 
	    		userId = user.getAlias();
	    		if(i==selectedIndex)
	    			break;
		    }
		
    	try{
			Intent nextScreen = new Intent(this, OTPActivity.class);
			// OTPActivity reads the alias from "USERID" and loads the user record by it.
			nextScreen.putExtra("USERID", userId);
			startActivity(nextScreen);
			finish();
		}catch(Exception e){
			System.out.println(e);
		}
	}
	
}
