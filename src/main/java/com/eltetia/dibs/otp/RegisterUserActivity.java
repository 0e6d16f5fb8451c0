/*
 * Registers a new user from an alias and two entered codes, then returns to MenuActivity.
 * regSCANClickHandler validates the inputs and builds a secret string from the codes and their
 * product. It encrypts that string with the shared key stored under "UNo45" in "myPrefs", creating
 * the key when no users exist yet, and saves a UserRecord holding the encrypted seed. It then
 * shows a code built from the stored "IMEI" preference value, which is also created for the first
 * user, wrapped in three random salts. onResume clears the three input fields each time the screen
 * is shown.
 */
package com.eltetia.dibs.otp;

import app.otp.model.UserRecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.otp.util.UserDatabase;
import app.otp.util.KeyCipher;
import app.otp.util.CodeUtils;

import com.eltetia.dibs.datapro.otp.R;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

public class RegisterUserActivity extends Activity {

	// BD
	private UserDatabase userDb;

	// REG DIG
	List users = null; 
	
	public void returnToMenu(){

		try{
			startActivity(new Intent(this, MenuActivity.class));
			finish();
		}catch(Exception e){
			System.out.println(e);
		}
	}
	
	
	/**
	 * Back reopens MenuActivity rather than only finishing, because the menu's register button
	 * finishes the menu before opening this screen.
	 */
	@Override
	public void onBackPressed(){ 
		try{
			startActivity(new Intent(this, MenuActivity.class));
			finish();
		}catch(Exception e){
			System.out.println(e);
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registeruser);
    }
	    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume(){
	    super.onResume(); 
	    
	    // LIMPIAR
	    TextView tmptxtview = (TextView) findViewById(R.id.text_alias);
    	tmptxtview.setText("");
    	tmptxtview = (TextView) findViewById(R.id.text_bolcode);
    	tmptxtview.setText("");
    	tmptxtview = (TextView) findViewById(R.id.text_smscode);
    	tmptxtview.setText("");
	}
	
	/**
	 * Unlike returnToMenu, this leaves the activity on the back stack.
	 */
	public void regCancelClickHandler(View view){
    	try{
			startActivity(new Intent(this, MenuActivity.class));
		}catch(Exception e){
			System.out.println(e);
		}
	}
	
	public void regSCANClickHandler(View view){
	    
    	// Handle SCAN button
	    
	    // Get textViews
    	TextView tmptxtview = (TextView) findViewById(R.id.text_alias);
    	String r_alias = tmptxtview.getText().toString().trim();
    	tmptxtview = (TextView) findViewById(R.id.text_bolcode);
    	String r_bolcode = tmptxtview.getText().toString().trim();
    	tmptxtview = (TextView) findViewById(R.id.text_smscode);
    	String r_smscode = tmptxtview.getText().toString().trim();
    	
    	// Open DB, search if the user name has been used 
    	userDb = new UserDatabase(this);
    	
    	// Validate
    	// Check if the alias is already in use
    	UserRecord user = userDb.getUser(r_alias);
    	String tmpAlias = user.getAlias();					// Display alias
    	
    	// The code treats an empty alias from getUser as meaning no stored user has this alias, so
    	// any other value rejects the registration.
    	if(tmpAlias.equals("")==false){
    		Toast toast = Toast.makeText(this, getResources().getString(R.string.text_alias_used), Toast.LENGTH_LONG);
        	toast.show();
    		return;
    	}
    	
    	if(r_alias.equals("")){
    		Toast toast = Toast.makeText(this, getResources().getString(R.string.text_alias_invalid), Toast.LENGTH_LONG);
        	toast.show();
    		return;
    	}
    	
    	// The length is checked after trimming, so an alias of five characters plus spaces is
    	// still rejected.
    	if(r_alias.length()<6){
    		Toast toast = Toast.makeText(this, getResources().getString(R.string.text_alias_invalid_len), Toast.LENGTH_LONG);
        	toast.show();
    		return;
    	}
    	
    	// Both codes need at least ten characters because the ten-character substrings below would
    	// otherwise throw; only the code fields are cleared.
    	if(r_bolcode.length()<10 || r_smscode.length()<10){
    		
    		tmptxtview = (TextView) findViewById(R.id.text_bolcode);
	    	tmptxtview.setText("");
	    	tmptxtview = (TextView) findViewById(R.id.text_smscode);
	    	tmptxtview.setText("");
	    	
    		Toast toast = Toast.makeText(this, getResources().getString(R.string.text_key_invalid), Toast.LENGTH_LONG);
        	toast.show();
    		return;
    	}
    	
    	if(CodeUtils.isValidBolCode(r_bolcode)==false || CodeUtils.isValidSmsCode(r_smscode)==false){
    		Toast toast = Toast.makeText(this, getResources().getString(R.string.text_key_invalid), Toast.LENGTH_LONG);
        	toast.show();
    		return;
    	}
    	
    	// Big integer product
    	String bolCodePref1 = r_bolcode.substring(0, 5);
    	String bolCodePref2 = r_bolcode.substring(5, 10);
    	String smsCodePref1 = r_smscode.substring(0, 5);
    	String smsCodePref2 = r_smscode.substring(5, 10);
    	// The text has no decimal point, so the BigDecimal has scale 0 and prints plain digits;
    	// padding multiplies by ten until there are at least 20, e.g. 1234567890 × 1000000000
    	// gives 19 digits and becomes 20 after one step.
    	BigDecimal secret = new BigDecimal(r_bolcode);
    	secret = secret.multiply(new BigDecimal(r_smscode));
    	
    	while(String.valueOf(secret).length()<20){
    		secret = secret.multiply(new BigDecimal("10"));
    	}
    	
    	// Append prefixes
    	String secretStr = bolCodePref2 + smsCodePref1 + secret + smsCodePref2 + bolCodePref1;
    	
    	// Retrieve encryption key
    	String pswd = "";
    	userDb = new UserDatabase(this);
    	users = userDb.getUsers();
    	// The users list is read before this user is added, so a non-empty list reuses the
    	// existing key and every seed shares it; MenuActivity removes the key when the last user
    	// is deleted.
    	if(users.size()>0){
    		SharedPreferences refreshPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
    		pswd = refreshPrefs.getString("UNo45", "");
    	}
    	else{
    		Random rand = new SecureRandom();
	    	int rnd[] = new int[8];
	    	// Eight SecureRandom values, each in 1..33, each pick one key part.
	    	for(int c=0;c<rnd.length;c++)
	    		rnd[c] = rand.nextInt(33)+1;
	    	
	    	// Generate key parts
	    	String k1 = CodeUtils.keyPart(rnd[0]);
	    	String k2 = CodeUtils.keyPart(rnd[1]);
	    	String k3 = CodeUtils.keyPart(rnd[2]);
	    	String k4 = CodeUtils.keyPart(rnd[3]);
	    	k1 += CodeUtils.keyPart(rnd[4]);
	    	k2 += CodeUtils.keyPart(rnd[5]);
	    	k3 += CodeUtils.keyPart(rnd[6]);
	    	k4 += CodeUtils.keyPart(rnd[7]);
	    	String longKey = bolCodePref1 + k1 + smsCodePref2 + k2 + smsCodePref1
	    			+ k3 + bolCodePref2 + k4 + secret;
	    	SharedPreferences refreshPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
    		SharedPreferences.Editor editor = refreshPrefs.edit();
    		editor.putString("UNo45", longKey);
    		editor.apply();
	    	
    		pswd = longKey;
    	}
    	
    	// Encrypt
    	String enc = "";
    	
		try {
	    	// The inner catch rethrows so that an encryption failure reaches the outer handler,
	    	// which shows the failure toast and stores nothing.
	    	try {
				KeyCipher kc = new KeyCipher(pswd);
				enc = kc.encrypt(secretStr);
			} catch (Exception e2) {
				e2.printStackTrace();
				throw e2;
			}
			
	    	// Add user to DB

			// Get current date
	    	String cDate = String.valueOf( 
	    			10000*Integer.parseInt(CodeUtils.getYear()) + 
	    			100*Integer.parseInt(CodeUtils.getMonth()) + 
	    			Integer.parseInt(CodeUtils.getDay()));
			// cDate packs the date as year*10000 + month*100 + day, so month 3 and day 7 give a
			// value ending in 0307.
			UserRecord newUser = new UserRecord();
			newUser.setSeed(enc);
			newUser.setAlias(r_alias);
			newUser.setUserType("1");
			newUser.setRegDate(cDate);
			userDb.addUser(newUser);
		} catch (Exception e1) {
			System.out.println(e1);
			Toast toast = Toast.makeText(this, getResources().getString(R.string.text_reg_failed), Toast.LENGTH_LONG);
        	toast.show();
			return;
		}
		
		String salt1 = CodeUtils.randomSalt();
		String salt2 = CodeUtils.randomSalt();
		String salt3 = CodeUtils.randomSalt();
		SharedPreferences myPrefs = this.getSharedPreferences("myPrefs", MODE_PRIVATE);
		
    	// Compose final user code
    	String tmpCode = "";
    	
		// An empty list here again means this is the first user, so the "IMEI" value is generated
		// and stored only then.
		if(users.size()>0){
			tmpCode = myPrefs.getString("IMEI", "");
		}
		else{
			// Generate device code
			tmpCode = CodeUtils.randomCode(10);
			// The loop regenerates until there are at least ten characters, because the line below
			// takes the first five and the last five.
			while(tmpCode.length()<10)
				tmpCode = CodeUtils.randomCode(10);
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putString("IMEI", tmpCode);
			editor.apply();
		}
		// OTPActivity builds its key from the same first and last five characters of the stored
		// value; the salts only wrap them in the displayed code.
		tmpCode = salt1 + tmpCode.substring(0, 5) + salt2 + tmpCode.substring(tmpCode.length() - 5, tmpCode.length()) + salt3;
		
		// Show user key and OK button
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so OK is the only way out, and it returns to the menu.
		builder.setMessage(getResources().getString(R.string.text_enter_code) + tmpCode)
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.b_ok), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {

		    	// Return to menu
		    	returnToMenu(); 
				dialog.cancel();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	} 
}
