// Stand-in for the Facebook SDK's Profile (facebook-core), a sign-in service that is not rebuilt: no one is signed in,
// so there is no current profile.
package com.facebook;

public final class Profile {
    private final String firstName;
    private final String lastName;

    public Profile(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public static Profile getCurrentProfile() {
        return null;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
