/*
 * Checks the profile screen against the test backend. A profile posted directly fills the screen's
 * text fields and spinners, edits saved from the screen are read back from the backend, and the
 * dialog's positive button leads to HomeActivity. A second test builds Profile objects from a
 * non-JSON reply and from a reply with mixed bookmark entries. post takes the base URL from the
 * ixvolix.backend system property, which the test expects TestSupport.useBackend to have set.
 */
package com.ixvolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixvolix.android.activity.HomeActivity;
import com.ixvolix.android.activity.ProfileActivity;
import com.ixvolix.android.model.Profile;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** Posts to the backend stand-in as the app's servers would be called, and returns the answer. */
    private static String post(String path, String data) throws Exception {
        // setDoOutput turns the request into a POST; the body is written and the stream closed
        // before the reply is read back whole as UTF-8 text.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("ixvolix.backend") + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void profileScreenShowsSavedProfileAndSavesEdits() throws Exception {
        TestSupport.useBackend();
        // Per the assertions below, gender F shows as Female and meal_service_id 1 shows as
        // Ixvolix in the service spinner.
        post("/saveProfile.php", "{'email':'ann@cooks.example','first_name':'Ann','last_name':'Lee','gender':'F',"
                + "'meal_service_id':1,'zipcode':'12345','cooking_skill':'Intermediate'}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("username", "ann@cooks.example");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        EditText firstName = profile.findViewById(R.id.edittext_first_name);
        EditText zipcode = profile.findViewById(R.id.edittext_location);
        Spinner gender = profile.findViewById(R.id.spinner_gender);
        Spinner skill = profile.findViewById(R.id.spinner_skill);
        assertEquals("Ann", firstName.getText().toString());
        assertEquals("Lee", ((EditText) profile.findViewById(R.id.edittext_last_name)).getText().toString());
        assertEquals("12345", zipcode.getText().toString());
        assertEquals("Female", gender.getSelectedItem());
        assertEquals("Ixvolix", ((Spinner) profile.findViewById(R.id.spinner_service)).getSelectedItem());
        assertEquals("Intermediate", skill.getSelectedItem());

        firstName.setText("Anna");
        zipcode.setText("54321");
        // Selecting position 2 in both spinners leads the backend to store gender M and skill
        // Advanced, as checked below.
        gender.setSelection(2);
        skill.setSelection(2);
        profile.findViewById(R.id.button_save_profile).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your profile has been saved.", shadowOf(dialog).getMessage().toString());
        // login2.php takes a form-encoded email, with @ escaped as %40, and returns the stored
        // profile as JSON.
        JSONObject saved = new JSONObject(post("/login2.php", "email=ann%40cooks.example"));
        assertEquals("Anna", saved.getString("first_name"));
        assertEquals("54321", saved.getString("zipcode"));
        assertEquals("M", saved.getString("gender"));
        // The service spinner was left alone, so meal_service_id is still 1.
        assertEquals(1, saved.getInt("meal_service_id"));
        assertEquals("Advanced", saved.getString("cooking_skill"));

        // Clicking the dialog's positive button and idling lets the screen start HomeActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileFromAnOddReplyKeepsItsListsAndTheRest() {
        // A non-JSON reply still gives a Profile, with an empty bookmark list rather than an
        // exception.
        assertTrue(new Profile("<html>Service unavailable</html>").getBookmarks().isEmpty());
        Profile profile = new Profile("{'email':'bo@cooks.example','gender':'','zipcode':'12345',"
                + "'bookmarks':['https://www.garden.example/salad',{'title':'Soup','url':'https://www.garden.example/soup'}],"
                + "'favorites':[{'recipe_id':3,'title':'Tomato Basil Soup'}]}");
        // The bare-string bookmark is dropped and only the object with title and url is kept, so
        // one bookmark; an empty gender does not stop the zipcode or favorites being read.
        assertEquals("12345", profile.getZipcode());
        assertEquals("https://www.garden.example/soup", profile.getBookmarks().get(0).getUrl());
        assertEquals(1, profile.getBookmarks().size());
        assertEquals(1, profile.getFavorites().size());
    }
}
