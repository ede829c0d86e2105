/*
 * Shows and edits a user profile. The "username" extra marks a new user and supplies the id;
 * without it, the id of the current Cognito user is read from the user pool. Util.getProfile fills
 * the fields, and the spinners are matched back from stored values through the resource key
 * arrays. Saving builds a new Profile from the on-screen values, stores the debug preference, and
 * confirms with a dialog; for a new user, the dialog then opens HomeActivity in a fresh task.
 */
package com.ixvolix.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.ixvolix.android.R;
import com.ixvolix.android.Util;
import com.ixvolix.android.model.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfileActivity extends AppCompatActivity {
    /**
     * True only when the screen was opened with a username extra; it decides whether confirming
     * the save opens HomeActivity.
     */
    private boolean newUser = false;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setSupportActionBar(findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        preferences = getSharedPreferences("com.ixvolix", Context.MODE_PRIVATE);

        // Both arrays are indexed by spinner position, so their order must match the entries of
        // the gender and meal-service spinners.
        final String[] genderKeys = getResources().getStringArray(R.array.array_gender_keys);
        final int[] mealPrepServiceKeys = getResources().getIntArray(R.array.array_meal_prep_service_keys);

        String username = getIntent().getStringExtra("username");

        String userId;
        if (null == username) {
            // no username passed in: use the currently signed-in user
            CognitoUserPool userPool = new CognitoUserPool(this, AWSMobileClient.getInstance().getConfiguration());
            userId = userPool.getCurrentUser().getUserId();
        } else {
            newUser = true;
            userId = username;
        }

        final TextView userText = findViewById(R.id.textview_email);
        userText.setText(userId);

        final EditText firstNameText = findViewById(R.id.edittext_first_name);
        final EditText lastNameText = findViewById(R.id.edittext_last_name);
        final Spinner cookingSkillSpinner = findViewById(R.id.spinner_skill);
        final Spinner mealServiceIdSpinner = findViewById(R.id.spinner_service);
        final EditText zipcodeText = findViewById(R.id.edittext_location);
        final Spinner genderSpinner = findViewById(R.id.spinner_gender);

        CheckBox debugCheckbox = findViewById(R.id.checkbox_enable_debugging);
        // The checkbox starts from the stored "debug" preference, which defaults to false.
        debugCheckbox.setChecked(preferences.getBoolean("debug", false));

        Button saveButton = findViewById(R.id.button_save_profile);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The Profile is built only from the screen's values; the object loaded below is
                // not reused.
                Profile profile = new Profile();

                profile.setEmail(userText.getText().toString());
                profile.setFirstName(firstNameText.getText().toString());
                profile.setLastName(lastNameText.getText().toString());
                // The skill is stored as the spinner's display item, and on load it is matched
                // back with equals against the items.
                profile.setCookingSkill((String) cookingSkillSpinner.getSelectedItem());
                Log.e("getSelectedItem 1", "" + mealServiceIdSpinner.getSelectedItem());
                // Position 0 leaves the meal service unset; position 2, for example, stores
                // mealPrepServiceKeys[2].
                if (mealServiceIdSpinner.getSelectedItemPosition() >= 1) {
                    profile.setMealServiceId(mealPrepServiceKeys[mealServiceIdSpinner.getSelectedItemPosition()]);
                }
                profile.setZipcode(zipcodeText.getText().toString());
                Log.e("getSelectedItem 2", "" + genderSpinner.getSelectedItem());
                if (genderSpinner.getSelectedItemPosition() >= 1) {
                    // Only the first character of the selected gender key is stored; position 0
                    // leaves the gender unset.
                    profile.setGender(genderKeys[genderSpinner.getSelectedItemPosition()].charAt(0));
                }
                Util.saveProfile(profile);

                // The debug preference is saved on every save, whether or not the checkbox is
                // visible.
                preferences.edit().putBoolean("debug", debugCheckbox.isChecked()).apply();
                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                // The dialog cannot be dismissed except by Ok, so the screen finishes only after
                // the user confirms.
                builder.setCancelable(false);
                builder.setMessage("Your profile has been saved.");
                builder.setPositiveButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Log.e("newUser", "" + newUser);
                                if (newUser) {
                                    Intent intent = new Intent(ProfileActivity.this, HomeActivity.class);
                                    // NEW_TASK together with CLEAR_TASK removes the activities
                                    // already in the task, so Back from HomeActivity does not
                                    // return to this profile or to the screens before it.
                                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                }
                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        Button subscribeButton = findViewById(R.id.button_subscribe);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> skuList = new ArrayList<>();
                skuList.add("monthly_initial");
                skuList.add("yearly_initial");
            }
        });

        // When this returns null, the fields keep their layout defaults and the debug checkbox
        // keeps its layout visibility.
        Profile profile = Util.getProfile(userId);


        if (null != profile) {
            firstNameText.setText(profile.getFirstName());
            lastNameText.setText(profile.getLastName());
            List<String> genderKeysList = Arrays.asList(genderKeys);
            // The stored gender character is turned into a String and looked up among genderKeys,
            // and the index found becomes the spinner selection.
            int gender_position = genderKeysList.indexOf(profile.getGender() == null ? null : profile.getGender().toString());
            genderSpinner.setSelection(gender_position);
            if (profile.getMealServiceId() != null) {
                for (int i = 0; i < mealServiceIdSpinner.getCount(); i++) {
                    // The loop runs over the spinner's item count and indexes mealPrepServiceKeys
                    // with it. The first key equal to the stored service id (unboxed for the ==
                    // comparison) selects that position.
                    if (mealPrepServiceKeys[i] == profile.getMealServiceId()) {
                        mealServiceIdSpinner.setSelection(i);
                        break;
                    }
                }
            }
            zipcodeText.setText(profile.getZipcode());
            if (profile.getCookingSkill() != null) {
                for (int i = 0; i < cookingSkillSpinner.getCount(); i++) {
                    if (cookingSkillSpinner.getItemAtPosition(i).equals(profile.getCookingSkill())) {
                        cookingSkillSpinner.setSelection(i);
                        break;
                    }
                }
            }

            // When a profile is loaded, the debug checkbox is shown only if the profile is an
            // admin.
            debugCheckbox.setVisibility(profile.isAdmin() ? View.VISIBLE : View.GONE);
        }
        // Keeps the soft keyboard hidden when the screen opens, even though a text field may take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item selection
        return Util.processMenuClick(this, item) || super.onOptionsItemSelected(item);

    }

    /**
     * Bundles five strings for one product row: the sku, title, price, description and type.
     */
    private class SkuRowData {
        public String sku;
        public String title;
        public String price;
        public String description;
        public String type;

        public SkuRowData(String sku, String title, String price, String description, String type) {
            this.sku = sku;
            this.title = title;
            this.price = price;
            this.description = description;
            this.type = type;
        }
    }

}
