/*
 * Lets the user pick one of two login screens and prepares the app for them. On create it opens
 * the default database and runs a one-time move of older flat setup preferences into a web server
 * record and a database configuration record. It also moves a user name and password stored in
 * clear text into encrypted preference entries. It then waits for a tap on one of two links,
 * unless a choice is saved under UseEvremexCloud, in which case that login screen starts at once.
 * Each resume refreshes the home-screen widgets, and the options menu opens the configuration
 * screen. Exceptions in these steps are shown in an alert dialog rather than ending the activity.
 */
package evremex.Android.WorkOrder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.configuration.DatabaseServer;
import evremex.Android.WorkOrder.data.configuration.WebServer;
import evremex.Android.WorkOrder.provider.MaintenanceContentProvider;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.SetupUtility;
import evremex.Android.WorkOrder.widget.WOWidgetProvider;

/**
 * 
 * LoginActivity Class.
 * This is the main login screen.  This page lets you choose which login screen to use.
 *
 */
public class LoginActivity extends Activity
{
    /**
     * Request code sent with the configuration screen; onActivityResult below does nothing, so the
     * code is not checked on return.
     */
    private static final int CONFIGURATION_ACTIVITY_CODE = 1;

    private TextView mVoyagerSecurityLogin;
    private TextView mEvremexCloudLogin;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        try
        {
            // in HONEYCOMB+, hide the title bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                findViewById(R.id.woTitleBar).setVisibility(View.GONE);
            }

            mVoyagerSecurityLogin = (TextView)findViewById(R.id.tvVoyagerSecurityLogin);
            mEvremexCloudLogin = (TextView)findViewById(R.id.tvEvremexCloudLogin);

            // open the default database
            MaintenanceContentProvider.openDefaultDatabase(this);
            
            // Runs on every create, but after the first run it only rewrites the SetupConverted
            // flag, because that flag then skips the conversion block.
            ConvertOldSetupToNew();

            mVoyagerSecurityLogin.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    gotoVoyagerLogin();
                }
                

            });

            mEvremexCloudLogin.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    gotoEvremexCloudLogin();
                }
            });

            SecurePreferences prefs = new SecurePreferences(this);
            
        	// An empty decrypted value means no encrypted user exists yet, so the legacy
        	// clear-text Username and Password keys are checked instead.
        	String user = prefs.getDecryptedString("EncryptedUser", "").trim();
        	if (user.trim().equals(""))
        	{
                // check to see if user and password are stored clear text, and not encrypted
    			user = prefs.getString("Username", "");
                String password = prefs.getString("Password", "");
                // Both values must be non-blank before anything moves; if only one is set, the
                // clear-text entries are left untouched.
                if (!user.trim().equals("") && !password.trim().equals(""))
                {            

                	// remove clear text version of user and password, and save encrypted version
                	SecurePreferences.Editor editor = prefs.edit();
                	editor.remove("Username");
                	editor.remove("Password");
                    editor.putEncryptedString("EncryptedUser", user);
                    editor.putEncryptedString("EncryptedPassword", password);
                    // The two removals and two encrypted writes go into one commit, so the
                    // clear-text and encrypted copies are replaced together.
                    editor.commit();
                }                 
        	}
            
            // Once UseEvremexCloud has been saved, this screen forwards straight to the chosen login
            // without waiting for a tap. LoginActivity is not finished, so it stays on the back
            // stack. With no saved choice, the user picks from the two links.
            String UseEvremexCloudKey = "UseEvremexCloud";
            // contains separates "never chosen" from a saved false; getBoolean alone would return
            // false for both and send a user who never chose to the Voyager screen.
            if (prefs.contains(UseEvremexCloudKey))
            {
            	// user has previously selected which login to use, so go straight to that version if saved
            	if (prefs.getBoolean(UseEvremexCloudKey, false))
            	{
                    gotoEvremexCloudLogin();        		
            	}
            	else
            	{
                    gotoVoyagerLogin();
            	}            	
            }
        }
        catch(Exception ex)
        {
            // Listeners and preference changes made before the failing step stay in effect; only
            // the message of the exception is reported.
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every return to this screen, including when the user backs out of either login
        // screen.
        try
        {
            // update the widgets
            WOWidgetProvider.updateAllWidgets(this, 0);             
        }
        catch (Exception ex)
        {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }        
    }

    /**
     * Copies the legacy Server, Webshare, DBServer, DBName, Platform and Alias preferences into
     * one WebServer and one DatabaseServer record and makes both the defaults. The conversion runs
     * only while SetupConverted is unset and Server is non-empty. SetupConverted is then set true
     * in either case, so an install without a Server value is never converted later. If any step
     * throws, the flag is not written and the whole conversion runs again on the next create.
     */
    private void ConvertOldSetupToNew()
    {
        try
        {
            // see if we have not converted the old setup to the new one
            SecurePreferences prefs = new SecurePreferences(this);
            String SetupConvertedKey = "SetupConverted";
            if (!prefs.getBoolean(SetupConvertedKey, false) && !prefs.getString("Server", "").equals(""))
            {
                // re-use alias from setup
                String alias = prefs.getString("Alias", "");
                String webServer = prefs.getString("Server", "");
                String webShare = prefs.getString("Webshare", "");
                String databaseServer = prefs.getString("DBServer", "");
                String databaseServerName = prefs.getString("DBName", "");
                String databaseServerPlatform = prefs.getString("Platform", "");

                // create web server configuration
                WebServer server = new WebServer();                                  
                // With a blank Alias each record takes its own next alias from SetupUtility;
                // otherwise both records share the old alias.
                server.setAlias(alias.equals("") ? SetupUtility.getNextWebServerAlias(this) : alias);
                server.setServer(webServer);
                server.setWebShare(webShare);
                server.write(this);

                // create database configuration
                DatabaseServer database = new DatabaseServer();                                    
                database.setAlias(alias.equals("") ? SetupUtility.getNextDatabaseAlias(this) : alias);
                database.setServer(databaseServer);
                database.setName(databaseServerName);
                database.setPlatform(databaseServerPlatform);
                database.write(this);

                // set to default in preferences
                SetupUtility.setDefaultWebServer(this, server.getId());
                SetupUtility.setDefaultDBServer(this, database.getId());
            }            

            SecurePreferences.Editor editor = prefs.edit();
            editor.putBoolean(SetupConvertedKey, true);
            editor.commit();
        }
        catch (Exception ex)
        {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }
        
    }
    
    // inflate the action buttons for the action bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        final int id = item.getItemId();
        if (id == R.id.configure)
        {
            // The configuration screen opens with the same slide-in animation used for the login
            // screens.
            startActivityForResult(new Intent(this, ConfigurationActivity.class), CONFIGURATION_ACTIVITY_CODE);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
        }
        // Returns true for every item, including ones other than configure.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    
    }

    /**
     * Turns AutoLogin off and leaves any stored user and password as they are.
     */
    private void ResetLogin()
    {
    	SecurePreferences prefs = new SecurePreferences(this);
        SecurePreferences.Editor editor = prefs.edit();
        editor.putBoolean("AutoLogin", false);
        editor.commit();         
    }

    
    /**
     * This activity is not finished, so pressing back on the login screen returns here and
     * onResume runs again.
     */
    private void gotoVoyagerLogin()
    {
        Intent login = new Intent(this, VoyagerSecurityLoginActivity.class);
        startActivity (login);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
    }    

    private void gotoEvremexCloudLogin()
    {
        Intent login = new Intent(this, EvremexCloudLoginActivity.class);
        startActivity (login);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
    }    

}
