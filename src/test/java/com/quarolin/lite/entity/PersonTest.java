package com.quarolin.lite.entity;

import android.os.Bundle;
import android.os.Parcel;

import com.quarolin.lite.fragments.dialogs.PdfViewDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PersonTest {

    /**
     * The preview's arguments carry the person through a parcel when the dialog is restored: a
     * minor with all parts, and a release listed by the server with none, come back whole, and
     * the arguments after the person still read right.
     */
    @Test
    public void aPersonCrossesTheParcelAsThePdfDialogReceivesIt() throws Exception {
        Person minor = new Person();
        minor.setLocalId(7);
        minor.setFirstName("Lia");
        minor.setLastName("Brun");
        minor.setGender(1);
        minor.setAgeGroups(4);
        minor.setEthnics(3);
        minor.setCountry(73);
        minor.setState(Person.State.NEW);
        minor.setMinor(true);
        minor.setFilePath("/cache/mr_Lia_Brun.pdf");
        minor.setBirthday("05202012");
        minor.setCity("Lyon");
        minor.setPhotoIdPath("/cache/mr_lia.jpg");
        Person.Photographer photographer = new Person.Photographer();
        photographer.setFirstName("Paul");
        photographer.setLastName("Martin");
        minor.setPhotographer(photographer);
        minor.setWitness(new Person.Witness());
        Person.Parent parent = new Person.Parent();
        parent.setFirstName("Marc");
        parent.setLastName("Brun");
        parent.setEmail("marc@example.com");
        parent.setPhone("0698765432");
        parent.setStreetAddress("8 quai Est");
        minor.setParent(parent);

        Person back = throughArguments(minor);
        assertEquals(7, back.getLocalId());
        assertEquals("Brun", back.getLastName());
        assertEquals(1, back.getGender());
        assertEquals(4, back.getAgeGroups());
        assertEquals(3, back.getEthnics());
        assertEquals(73, back.getCountry());
        assertEquals(Person.State.NEW, back.getState());
        assertTrue(back.isMinor());
        assertEquals("/cache/mr_Lia_Brun.pdf", back.getFilePath());
        assertEquals("05202012", back.getBirthday());
        assertEquals("/cache/mr_lia.jpg", back.getPhotoIdPath());
        assertEquals("Martin", back.getPhotographer().getLastName());
        assertNull(back.getWitness().getFirstName());
        assertEquals("8 quai Est", back.getParent().getStreetAddress());
        assertEquals("marc@example.com", back.getParent().getEmail());

        Person listed = Person.createFromJson(new JSONObject("{\"ModelReleaseId\":704,\"FirstName\":\"Omar\","
                + "\"LastName\":\"Said\",\"Gender\":0,\"Country\":38}"));
        back = throughArguments(listed);
        assertEquals(704, back.getServerId());
        assertEquals("Omar", back.getFirstName());
        assertEquals(38, back.getCountry());
        assertEquals(0, back.getAgeGroups());
        assertNull(back.getState());
        assertNull(back.getPhotographer());
        assertNull(back.getParent());
    }

    private static Person throughArguments(Person person) {
        Bundle args = new Bundle();
        args.putString(PdfViewDialog.PDF_FILE_PATH, person.getFilePath());
        args.putParcelable(PdfViewDialog.PDF_PERSON, person);
        args.putBoolean(PdfViewDialog.PDF_SIGNED, true);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(args);
        parcel.setDataPosition(0);
        Bundle read = parcel.readBundle(Person.class.getClassLoader());
        parcel.recycle();
        assertTrue(read.getBoolean(PdfViewDialog.PDF_SIGNED));
        assertEquals(person.getFilePath(), read.getString(PdfViewDialog.PDF_FILE_PATH));
        return read.getParcelable(PdfViewDialog.PDF_PERSON);
    }
}
